// Stand-in for the analytics SDK's ZAnalyticsEvents (not served here): events are dropped.
package com.zoho.zanalytics;

public class ZAnalyticsEvents {
    public static void addEvent(ZAEventProtocol event) {
    }
}
