// Stand-in for the analytics SDK's ZAnalytics (not served here): it sends nothing and only keeps
// the analytics and crash-report switches, in the app's preferences, so the settings screen shows
// back what the app set.
package com.zoho.zanalytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ZAnalytics {
    static final String PREFS = "zanalytics_standin";
    static SharedPreferences prefs;

    static SharedPreferences prefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    static boolean get(String key) {
        return prefs == null || prefs.getBoolean(key, true);
    }

    static void set(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static void init(Application application) {
        prefs(application);
    }

    public static void enable(Context context) {
        prefs(context);
        set("analytics", true);
    }

    public static void disable(Context context) {
        prefs(context);
        set("analytics", false);
    }

    public static boolean isEnabled() {
        return get("analytics");
    }

    public static void reportCrashForCurrentUser() {
        set("crash", true);
    }

    public static void dontReportCrashForCurrentUser() {
        set("crash", false);
    }

    public static boolean getCrashReportingStatusForCurrentUser() {
        return get("crash");
    }
}
