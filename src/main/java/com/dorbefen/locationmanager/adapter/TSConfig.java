/*
 * Stores every setting as a key of one JSON object under a single SharedPreferences entry. Getters
 * reparse the whole object on each call and fall back to fixed defaults; setters merge one key and
 * rewrite the entry. TSConfig keeps no copy of its own, so a value written through any instance is
 * seen by the next read. LocationDAO, TSLocation and BackgroundGeolocation read it for retention
 * limits, location fields, pace and sync.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept as one JSON document in SharedPreferences so that they
 * outlive the process. Each getter reads the stored value or its default.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSConfig";
    private static final String KEY = "config";
    private static TSConfig instance;

    private final Context context;

    private TSConfig(Context context) {
        this.context = context;
    }

    /**
     * Same per-application-context singleton rule as BackgroundGeolocation.getInstance.
     */
    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A missing entry reads as "{}" and unparsable stored text as an empty object, so every getter
     * then returns its default instead of throwing.
     */
    private JSONObject load() {
        try {
            return new JSONObject(preferences().getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Merges the given keys into the stored settings and saves them. */
    public synchronized void updateWithJSONObject(JSONObject changes) {
        // Load, merge and write happen under the instance lock so that two setters on this
        // instance don't overwrite each other's keys. Keys absent from changes keep their stored
        // values, and commit writes synchronously.
        JSONObject config = load();
        try {
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, changes.get(key));
            }
        } catch (JSONException e) {
            // A JSON error surfaces as an unchecked IllegalArgumentException, and nothing is
            // saved.
            throw new IllegalArgumentException(e);
        }
        preferences().edit().putString(KEY, config.toString()).commit();
    }

    private void set(String key, Object value) {
        try {
            // Wraps one key as a changes object; JSONObject.put rejects NaN and infinite numbers,
            // which end up as IllegalArgumentException.
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean getIsMoving() {
        return load().optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public boolean getEnabled() {
        return load().optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /** 1: track locations; 0: geofences only. */
    public int getTrackingMode() {
        return load().optInt("trackingMode", 1);
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public float getOdometer() {
        // Stored as a JSON number and narrowed to float, so large values lose precision.
        return (float) load().optDouble("odometer", 0);
    }

    /** -1: no cap. */
    public int getMaxRecordsToPersist() {
        // LocationDAO applies a cap only above 0, so 0 also means no cap.
        return load().optInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        // Unset means one day: LocationDAO deletes rows created more than 24 hours before each
        // insert; 0 or below turns the age limit off.
        return load().optInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return load().optBoolean("persist", true);
    }

    public JSONObject getParams() {
        // optJSONObject yields null when the key is missing or isn't an object, and a fresh empty
        // object is returned then. Each call parses anew, so changes to the result are not stored.
        JSONObject params = load().optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    public boolean getAutoSync() {
        return load().optBoolean("autoSync", true);
    }

    /** The url that sync posts to; empty when none is set. */
    public String getUrl() {
        return load().optString("url", "");
    }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }
}
