// Stand-in for the data binding mapper that the com.zoho.zanalytics library generates (not served here): it
// binds no layouts.
package com.zoho.zanalytics;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
