// Stand-in for the feedback SDK's SupportStatus callback (not served here).
package com.zoho.zanalytics;

public interface SupportStatus {
    void onThemeChanged(int theme);

    void onExternalAppOpen();

    void onSuccess();

    void onFailure();
}
