package com.calvodex.serverhealthmonitor.utils;

/**
 * Renaming any of these values makes data already saved under the old name unreadable.
 */
public class MEConstants {
    public static final String APP_NAME="SERVERMONITOR";
    public static final String USERCONSENT= "privacy_userconsent";

    // Preference File Name
    public static final String PREF_FILE_NAME = "SMONITOR";
    // Performance Removal keys
    public static final String PERFORMANCE_REMOVAL_FLAG = "REMOVAL_FLAG_PERFORMANCE";
    public static final String PERFORMANCE_REMOVAL_LIST = "REMOVAL_LIST_PERFORMANCE";
    // Address the feedback form is posted to
    public static final String FEEDBACK_URL = "FEEDBACK_URL";
}
