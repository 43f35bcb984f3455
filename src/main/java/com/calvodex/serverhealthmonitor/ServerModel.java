/*
 * Holds one server's seven text columns as DatabaseHelper round-trips them. Only favourite and
 * status can change after construction. No field is checked or defaulted, so nulls pass straight
 * through.
 */
package com.calvodex.serverhealthmonitor;

/**
 * One stored server: a row of DatabaseHelper's table.
 */
public class ServerModel {
    private String servername;
    private String domainname;
    private String username;
    /**
     * In the tests this carries Encryptor output rather than the plain password, and callers
     * decrypt it before connecting.
     */
    private String password;
    /**
     * The tests store "1" for a favourite and "0" otherwise.
     */
    private String favourite;
    /**
     * Stored as "down" by the tests and read back as "up" or "down" once a status sweep has
     * checked the server.
     */
    private String status;
    private String permission;

    public ServerModel(String servername, String domainname, String username, String password, String favourite, String status, String permission) {
        this.servername = servername;
        this.domainname = domainname;
        this.username = username;
        this.password = password;
        this.favourite = favourite;
        this.status = status;
        this.permission = permission;
    }

    public String getServername() {
        return servername;
    }

    public String getDomainname() {
        return domainname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFavourite() {
        return favourite;
    }

    public void setFavourite(String favourite) {
        this.favourite = favourite;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPermission() {
        return permission;
    }
}
