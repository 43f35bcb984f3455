// Stand-in for the data binding mapper that the com.zoho.zanalytics.inappupdates library generates (not served here): it
// binds no layouts.
package com.zoho.zanalytics.inappupdates;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
