// Stand-in for Google Play services' GeofencingEvent (not served by any registry here).
// The device's part is played by whoever sends the intent: it carries the transition, the
// triggering request ids and the triggering Location as the extras named below.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "gms.location.transition";
    public static final String EXTRA_REQUEST_IDS = "gms.location.request_ids";
    public static final String EXTRA_LOCATION = "gms.location.location";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (final String id : ids) {
                geofences.add(() -> id);
            }
        }
        location = intent.getParcelableExtra(EXTRA_LOCATION, Location.class);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
