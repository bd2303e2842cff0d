package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/** Asks the app that subscribes to it to keep a location, with the config's params. */
public class PersistEvent {
    private final Context context;
    private final TSLocation location;
    private final JSONObject params;

    /**
     * Holds the objects as given, so later changes to the location or params show through here.
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject getParams() {
        return params;
    }
}
