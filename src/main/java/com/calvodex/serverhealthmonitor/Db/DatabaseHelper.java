/*
 * Stores saved server entries in a single SQLite table and offers add, update, delete and lookup
 * calls keyed by server name. Every call opens the database through SQLiteOpenHelper and runs one
 * statement, and most writers close it again before returning. Reads either return one column of
 * the matching row or build ServerModel lists from whole rows. onCreate builds the full schema on
 * new installs, while onUpgrade only adds columns to older tables, so the two must agree on the
 * column set.
 */
package com.calvodex.serverhealthmonitor.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvodex.serverhealthmonitor.ServerModel;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used as the table name in every statement below, not only as the database file name passed
     * to the superclass.
     */
    public static String dataBaseName = "serverdetailstable";
    public static String serverDetailTable = "servers";

    public static String colServerId = "id";
    public static String colServerName = "servername";
    public static String colServerName1 = "servername1";
    public static String colDomainName = "domainname";
    public static String colUserName = "username";
    public static String colPassword = "password";
    /**
     * Favourite is stored as text, and getFavouriteServers and hasFavouriteServers treat the value
     * "1" as marked.
     */
    public static String colFavourite = "favourite";
    /**
     * Status and permission exist in new tables from onCreate, while onUpgrade adds them to old
     * tables with the defaults 'down' and 'disabled'.
     */
    public static String colStatus = "status";
    public static String colPermission = "permission";


    Context context;


    public DatabaseHelper(Context context){

        // Version 36 is what makes SQLiteOpenHelper call onUpgrade on devices holding a lower
        // version; raising it without a matching onUpgrade step leaves old tables unchanged.
        super(context,dataBaseName,null,36);
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // servername is both the primary key and unique, so a second insert with the same name
        // fails instead of adding a row.
        String table1 = "CREATE TABLE "+ dataBaseName + "(" +
                colServerName + " Text PRIMARY KEY,"+
                colServerName1 + " TEXT ," +
                colDomainName + " TEXT ," +
                colUserName + " TEXT ," +
                colPassword + " TEXT ," +
                colFavourite + " TEXT ," +
                colStatus + " TEXT ," +
                colPermission + " TEXT ," +
                "UNIQUE (" +colServerName+")"+
                ")";


        db.execSQL(table1);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so they add up: a database at version 5 gets
        // both columns, one at version 8 gets only permission, and versions 9 to 35 need no
        // change.
        if(oldVersion < 7){
            db.execSQL("ALTER TABLE "+ dataBaseName +" ADD COLUMN " + colStatus + " TEXT DEFAULT 'down'");
        }
        if(oldVersion < 9){
            db.execSQL("ALTER TABLE "+ dataBaseName +" ADD COLUMN " + colPermission + " TEXT DEFAULT 'disabled'");
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
     * server name.
     */
    public long addServer(ServerModel server){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(colServerName,server.getServername());
        values.put(colDomainName,server.getDomainname());
        values.put(colUserName,server.getUsername());
        values.put(colPassword,server.getPassword());
        values.put(colFavourite,server.getFavourite());
        values.put(colStatus,server.getStatus());
        values.put(colPermission,server.getPermission());

        long insert =  db.insert(dataBaseName,null,values);
        db.close();

        return insert;
    }

    /**
     * Matches on server name and rewrites only domain, user, favourite and status, so password and
     * permission keep their stored values; a name with no row changes nothing.
     */
    public void updateServer(ServerModel server) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(colDomainName,server.getDomainname());
        values.put(colUserName,server.getUsername());
        values.put(colFavourite,server.getFavourite());
        values.put(colStatus,server.getStatus());
        // String.valueOf turns a null name into the text "null", so the where clause then matches
        // only a server literally named that.
        db.update(dataBaseName,values, colServerName +"=?",new String[]{String.valueOf(server.getServername())});
        db.close();
    }

    /**
     * Replaces the three credential columns of the named row and leaves favourite, status and
     * permission untouched.
     */
    public void updateCredentials(String serverName, String domainname, String username, String password) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(colDomainName,domainname);
        values.put(colUserName,username);
        values.put(colPassword,password);

        db.update(dataBaseName,values, colServerName + "=?",new String[]{String.valueOf(serverName)});
        db.close();
    }




    public void updateFavourite(String servername,String favourite) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colFavourite,favourite);
        db.update(dataBaseName,values,colServerName+"=?",new String[]{servername});
        db.close();
    }

    /**
     * This call only ever writes "enabled"; any other permission value comes from addServer or the
     * upgrade default.
     */
    public void updatePermission(String servername) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colPermission,"enabled");
        db.update(dataBaseName,values,colServerName+"=?",new String[]{servername});
        db.close();
    }

    /**
     * Deletes every row but keeps the table; failures are printed and swallowed, so callers get no
     * signal.
     */
    public void removeAllServers(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from "+ dataBaseName );
            db.close();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Rows are matched on servername alone, which the primary key limits to at most one row; the
     * user and domain arguments do not narrow the delete.
     */
    public void removeServer(String servername,String username, String domainname) {
        try {
            String whereClause = colServerName + "=?" ;
            String[] whereArgs = new String[] {servername};

            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(dataBaseName, whereClause, whereArgs);
            db.close();
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }


    /**
     * The single-column getters share one pattern: query by server name, take the first row if
     * there is one, and return null when no row matches. A null argument throws
     * NullPointerException at toString.
     */
    public String getServerName1(String servername) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query( dataBaseName, new String[]{colServerName1}, colServerName +" = ?", new String[]{servername.toString()}, null, null, null);

        String retVal = null;
        if(cursor!= null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
            cursor.close();
        }
        return retVal;
    }

    public String getDomainName(String servername) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query( dataBaseName, new String[]{colDomainName}, colServerName +" = ?", new String[]{servername.toString()}, null, null, null);

        String retVal = null;
        if(cursor!= null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Falls back to "enabled" both when the server has no row and when its stored permission is
     * null, so callers never receive null here.
     */
    public String getPermission(String servername) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query( dataBaseName, new String[]{colPermission}, colServerName +" = ?", new String[]{servername.toString()}, null, null, null);

        String retVal = null;
        if(cursor!= null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
            cursor.close();
        }
        if(retVal != null) {
            return retVal;
        }else {
            return "enabled";
        }
    }

    public String getUserName(String servername) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query( dataBaseName, new String[]{colUserName}, colServerName +" = ?", new String[]{servername.toString()}, null, null,null);

        String retVal = null;
        if(cursor!= null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
            cursor.close();
        }
        return retVal;
    }


    public String getPassword(String servername) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query( dataBaseName, new String[]{colPassword}, colServerName +" = ?", new String[]{servername.toString()}, null, null, null);

        String retVal = null;
        if(cursor!= null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
            cursor.close();
        }
        return retVal;
    }




    public String getFavourite(String servername) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query( dataBaseName, new String[]{colFavourite}, colServerName +" = ?", new String[]{servername.toString()}, null, null, null);

        String retVal = null;
        if(cursor!= null) {
            if (cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
            cursor.close();
        }
        return retVal;
    }


    /**
     * Counts by loading all rows into a cursor, so an empty table yields 0.
     */
    public int getRowCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "select * from " + dataBaseName;

        Cursor cursor = db.rawQuery(query, null);
        int rowCount =cursor.getCount();
        cursor.close();

        return rowCount;

    }


    /**
     * Builds a ServerModel for each row whose favourite column equals "1". An empty result gives
     * an empty list, not null, and the database is closed before returning.
     */
    public ArrayList<ServerModel> getFavouriteServers(){
        ArrayList<ServerModel> listServers = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select * from " + dataBaseName + " where "+ colFavourite + "=\"1\""  ;
        Cursor cursor = db.rawQuery(query, null);

        if(cursor.getCount() != 0 && cursor.moveToFirst()){
            do{
                // Columns are looked up by name with getColumnIndex, so the column order returned
                // by select * does not matter.
                ServerModel server = new ServerModel(cursor.getString(cursor.getColumnIndex(colServerName)),
                        cursor.getString(cursor.getColumnIndex(colDomainName)),
                        cursor.getString(cursor.getColumnIndex(colUserName)),
                        cursor.getString(cursor.getColumnIndex(colFavourite)),
                        cursor.getString(cursor.getColumnIndex(colFavourite)),
                        cursor.getString(cursor.getColumnIndex(colStatus)),
                        cursor.getString(cursor.getColumnIndex(colPermission)));

                listServers.add(server);
            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return listServers;
    }

    /**
     * Returns true as soon as the cursor holds at least one favourite row. The cursor is closed on
     * every path, but the database is left open.
     */
    public Boolean hasFavouriteServers(){
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select * from " + dataBaseName + " where "+ colFavourite + "=\"1\""  ;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.getCount() == 0){
            cursor.close();
            return false;
        }

        if(cursor != null && cursor.moveToFirst()){
            do{
                cursor.close();
                return true;
            }while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }

    /**
     * Uses the same row-to-model mapping as getFavouriteServers, but over every row. There is no
     * ORDER BY, so list order is whatever SQLite returns.
     */
    public ArrayList<ServerModel> getServers(){
        ArrayList<ServerModel> listServers = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select * from " + dataBaseName ;
        Cursor cursor = db.rawQuery(query, null);

        if(cursor.getCount() != 0 && cursor.moveToFirst()){
            do{
                ServerModel server = new ServerModel(cursor.getString(cursor.getColumnIndex(colServerName)),
                        cursor.getString(cursor.getColumnIndex(colDomainName)),
                        cursor.getString(cursor.getColumnIndex(colUserName)),
                        cursor.getString(cursor.getColumnIndex(colFavourite)),
                        cursor.getString(cursor.getColumnIndex(colFavourite)),
                        cursor.getString(cursor.getColumnIndex(colStatus)),
                        cursor.getString(cursor.getColumnIndex(colPermission)));

                listServers.add(server);
            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return listServers;
    }
}
