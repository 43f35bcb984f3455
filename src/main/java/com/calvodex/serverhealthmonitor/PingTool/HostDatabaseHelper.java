/*
 * Keeps entered host names in one SQLite table, one unique row per name, and reads them back as
 * cursors for lists and prefix matching. A single process-wide instance comes from getInstance.
 * insertData and deleteData wrap their writes in transactions and skip null or empty names.
 * fetchAllHosts and fetchDataWithConstraints hand back cursors that the caller then owns and
 * closes.
 */
package com.calvodex.serverhealthmonitor.PingTool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class HostDatabaseHelper extends SQLiteOpenHelper {
    private static HostDatabaseHelper hostDatabaseHelperInstance;
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "HostNames.db";
    private static final String KEY_ROWID = "_id";
    private static final String KEY_HOSTNAME = "HOSTNAME";
    private static final String TABLE_NAME = "HostTable";
    private static final String TAG = "SQLiteOpenHelper";

    public static synchronized HostDatabaseHelper getInstance(Context context) {
        if (hostDatabaseHelperInstance == null) {
            // The application context keeps the shared instance from holding on to an activity.
            hostDatabaseHelperInstance = new HostDatabaseHelper(context.getApplicationContext());
        }
        return hostDatabaseHelperInstance;
    }

    public HostDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on HOSTNAME makes a repeated name a conflict, which insertData settles by
        // replacing the row.
        String create_table_string = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ROWID + " integer PRIMARY KEY autoincrement," + KEY_HOSTNAME + " TEXT UNIQUE" + ")";
        db.execSQL(create_table_string);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, discarding every saved host.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public long insertData(String host) {
        SQLiteDatabase db = getWritableDatabase();
        long newRowId = -1;
        // Insert the new row, returning the primary key value of the new row
        db.beginTransaction();
        try {
            if (host != null && host.length() > 0) {
                ContentValues valuesToInsert = new ContentValues();
                valuesToInsert.put(KEY_HOSTNAME, host);
                // With CONFLICT_REPLACE, inserting a name already stored deletes the old row and
                // inserts a new one, so its _id changes and the new id is returned.
                // insertWithOnConflict itself returns -1 on failure.
                newRowId = db.insertWithOnConflict(TABLE_NAME, KEY_HOSTNAME, valuesToInsert, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } else {
                Log.e(TAG, "Insert error :: host is null");
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Stays -1 when the host is null or empty or an SQLiteException was caught.
        return newRowId;
    }

    public boolean deleteData(String host) {
        SQLiteDatabase db = this.getWritableDatabase();

        boolean result = false;
        if (host != null && host.length() > 0) {
            try {
                db.beginTransaction();
                int rowsAffected = db.delete(TABLE_NAME, KEY_HOSTNAME + "=?", new String[]{host});
                // At most one row can match because names are unique, so true means that name was
                // removed.
                if (rowsAffected > 0) {
                    result = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } else {
            Log.e(TAG, "Delete error :: host is null");
        }
        return result;
    }

    public Cursor fetchAllHosts() {
        SQLiteDatabase db = this.getWritableDatabase();
        // rowid is aliased as _id so cursor adapters find the _id column they need, followed by
        // every table column.
        Cursor c = db.rawQuery("SELECT rowid _id,* FROM " + TABLE_NAME, null);
        try {
            // An empty table yields null, not an empty cursor, so callers must check for null.
            if (c.moveToFirst()) {
                return c;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching hosts from database");
        }
        c.close();
        return null;
    }

    public Cursor fetchDataWithConstraints(String hostName) {
        SQLiteDatabase mDb = this.getWritableDatabase();
        if (hostName == null)
            hostName = "";
        hostName = hostName.trim();
        // A null name becomes empty, and after trimming a % is appended so LIKE matches names that
        // start with the text. For " ex " the pattern is "ex%". Empty input gives "%", which
        // matches every row. Any % or _ the user types also acts as a wildcard.
        String hostNameLike = hostName + "%";
        String sql = "SELECT " + KEY_ROWID + "," + KEY_HOSTNAME + " FROM " + TABLE_NAME

                + " WHERE " + KEY_HOSTNAME + " LIKE ?";
        Cursor mCursor = null;
        try {
            String[] selectionArgs = hostNameLike == null ? null : new String[]{hostNameLike};
            mDb.beginTransaction();
            mCursor = mDb.rawQuery(sql, selectionArgs);
            if (mCursor != null) {
                mCursor.moveToFirst();
                return mCursor;
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("AutoCompleteDbAdapter", e.toString());
            // Rethrown after logging, so callers see the failure.
            throw e;
        } finally {
            mDb.endTransaction();
        }
        return mCursor;
    }
}
