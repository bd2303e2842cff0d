package com.dorbefen.locationmanager.config;

/** One setting of SettingsManager: its type (see there), key, default and rules. */
public class SettingEntry {
    /**
     * Plain public fields; nothing in this class checks minimum or readOnly.
     */
    public int type;
    public String key;
    public Object defaultValue;
    public String transform;
    public Object minimum;
    public boolean persistent;
    public boolean readOnly;
}
