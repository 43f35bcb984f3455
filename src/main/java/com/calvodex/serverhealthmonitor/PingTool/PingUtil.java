/*
 * Static helpers for the ping tool, grouped in a single-constant enum: a converter that turns a
 * host-name cursor row into its HOSTNAME text, and a check for a connected network.
 */
package com.calvodex.serverhealthmonitor.PingTool;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public enum PingUtil {
    INSTANCE;

    /**
     * Lets a cursor-backed adapter show or insert the host name for a chosen row. The cursor must
     * carry the HOSTNAME column, as both HostDatabaseHelper queries do, or getColumnIndexOrThrow
     * throws IllegalArgumentException.
     */
    public static SimpleCursorAdapter.CursorToStringConverter mCursorToStringConverter = new SimpleCursorAdapter.CursorToStringConverter() {
        @Override
        public CharSequence convertToString(Cursor cursor) {
            final int columnIndex = cursor.getColumnIndexOrThrow("HOSTNAME");
            return cursor.getString(columnIndex);
        }
    };

    /**
     * Returns false for a null context, no active network, a network that is not connected, or any
     * exception raised while asking.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkConnected = false;
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isNetworkConnected = true;
            }
        } catch (Exception e) {

        }
        return isNetworkConnected;
    }
}
