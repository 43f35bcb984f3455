/*
 * Data-binding mapper for this module. It owns no layouts, so creating a binder and looking up a
 * layout always come back empty. It turns BR ids into names and reports three library mappers as
 * dependencies. Both lookup tables are static; the BR table is filled by a static initializer the
 * first time InnerBrLookup is used.
 */
package com.calvodex.serverhealthmonitor;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  public DataBinderMapperImpl() {
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mBindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, and this table is never filled, so the tag
    // check is skipped and every layout id gets null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mBindingComponent, View[] views,
      int layoutId) {
    // Guards views[0] below: a null or empty array gives null instead of an exception.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The map is empty, so any non-null tag also yields 0, the same answer as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Gives the name for ids 0 to 17; SparseArray.get returns null for any other id.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.zoho.zanalytics.DataBinderMapperImpl());
    result.add(new com.zoho.zanalytics.inappupdates.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * The capacity of 18 matches the 18 entries put in below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(18);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "arrowIcon");
      sKeys.put(2, "attachVar");
      sKeys.put(3, "attachmentsTitle");
      sKeys.put(4, "backgroundRes");
      sKeys.put(5, "blurIcon");
      sKeys.put(6, "buttonColor");
      sKeys.put(7, "defaultImpl");
      sKeys.put(8, "diagnosisVar");
      sKeys.put(9, "dialogVar");
      sKeys.put(10, "fileSize");
      sKeys.put(11, "maskIcon");
      sKeys.put(12, "scribbleIcon");
      sKeys.put(13, "separatorColor");
      sKeys.put(14, "textColor");
      sKeys.put(15, "title");
      sKeys.put(16, "ui");
      sKeys.put(17, "url");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
