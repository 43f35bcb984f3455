/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.calvodex.serverhealthmonitor;

public class DataBindingInfo {
  public DataBindingInfo() {
  }
}
