// Stand-in for the analytics SDK's event interface (not served here).
package com.zoho.zanalytics;

public interface ZAEventProtocol {
    long getValue();
}
