/*
 * Holds one settings row's text and switch state. status is a boxed Boolean, so it may be null and
 * needs a check before unboxing.
 */
package com.calvodex.serverhealthmonitor.datamodels;

/**
 * One row of the Privacy and Security list: a title, its description and its switch state.
 */
public class SettingsDataModel {
    public String title;
    public String description;
    public Boolean status;

    public SettingsDataModel(String title, String description, Boolean status) {
        this.title = title;
        this.description = description;
        this.status = status;
    }
}
