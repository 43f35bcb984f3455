/*
 * Holds one ping outcome: either a packet number and reply time, or an error message. The
 * two-argument constructor leaves the error null and the one-argument constructor leaves number
 * and time null, and PacketListAdapter relies on that null error to tell successes from errors.
 */
package com.calvodex.serverhealthmonitor.PingTool;

public class PingResultPacket {
    private String packetNumber, time, errorMessage;

    public PingResultPacket(String packetNumber, String time) {
        this(packetNumber, time, null);
    }

    public PingResultPacket(String errorMessage) {
        this(null, null, errorMessage);
    }

    /**
     * Both shorter constructors funnel into this one.
     */
    public PingResultPacket(String packetNumber, String time, String error) {
        this.packetNumber = packetNumber;
        this.time = time;
        this.errorMessage = error;
    }

    public String getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(String packetNumber) {
        this.packetNumber = packetNumber;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
