/*
 * Reports, as a small JSON object, whether location is switched on for the device and whether the
 * GPS and network providers are enabled; one instance is kept per application context.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the state of the device's location providers. */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    public JSONObject getCurrentLocationProvider() {
        // Each call asks the system service anew, so the result reflects the moment of the call.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // isLocationEnabled gives the device-wide switch, separate from the two per-provider
            // flags.
            return new JSONObject()
                    .put("enabled", manager.isLocationEnabled())
                    .put("gps", manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    .put("network", manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
