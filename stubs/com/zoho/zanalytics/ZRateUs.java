// Stand-in for the analytics SDK's ZRateUs (not served here): it prompts for nothing.
package com.zoho.zanalytics;

public class ZRateUs {
    public static void init() {
    }
}
