/*
 * Marks the given location with the geofence's identifier, the transition code from the platform
 * event and the geofence's extras, then holds that location.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/** A geofence transition: the location, with the geofence and the transition attached. */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        try {
            // Modifies the caller's TSLocation in place, so every holder of that object, including
            // getLocation's callers, sees the geofence key.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", event.getGeofenceTransition())
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
