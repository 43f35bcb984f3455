/*
 * Shows a short toast for the given message, centred on screen with no x or y offset.
 */
package com.calvodex.serverhealthmonitor.Views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {

    public static void display(Context context, String message){

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
