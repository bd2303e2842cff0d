/*
 * Builds a location's JSON once, at construction: a random uuid, a UTC timestamp, the coordinates,
 * the current moving flag and odometer from TSConfig, the activity and an optional provider
 * object. setGeofence adds to that same object, and toJson hands out the live object, which
 * LocationDAO stores as text.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** A recorded location; its JSON is what is stored and synced. */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        // A new formatter per instance, set to UTC: a fix time of 0 ms formats as
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A fresh random uuid per TSLocation, so two objects for the same fix carry different
            // ids.
            json.put("uuid", UUID.randomUUID().toString());
            json.put("timestamp", format.format(new Date(location.getTime())));
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
            // Read from TSConfig now; later changes to the settings don't alter this location.
            json.put("is_moving", config.getIsMoving());
            json.put("odometer", config.getOdometer());
            // JSONObject.put with a null value removes the key, so a null activity leaves no
            // activity field.
            json.put("activity", activity);
            if (provider != null) {
                json.put("provider", provider);
            }
        } catch (JSONException e) {
            // JSON errors, such as a NaN coordinate, come back as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /** Attaches the geofence that this location was recorded for. */
    public void setGeofence(JSONObject geofence) {
        try {
            json.put("geofence", geofence);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the object itself, not a copy; changes made through it change this location.
     */
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
