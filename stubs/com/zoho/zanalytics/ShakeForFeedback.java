// Stand-in for the feedback SDK's ShakeForFeedback (not served here): no shake detection and no
// feedback screen; it keeps the on/off switch that the app sets and reads.
package com.zoho.zanalytics;

import android.app.Application;

public class ShakeForFeedback {

    public static void init(Application application, SupportStatus status) {
        ZAnalytics.prefs(application);
    }

    public static void setShakeCount(int count) {
    }

    public static void setFeedbackStyle(int style) {
    }

    public static void switchOn() {
        ZAnalytics.set("shake", true);
    }

    public static void switchOff() {
        ZAnalytics.set("shake", false);
    }

    public static boolean isShakeForFeedbackOn() {
        return ZAnalytics.get("shake");
    }
}
