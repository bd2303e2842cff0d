/*
 * Wraps the platform LocationManager for one-off and continuous fixes, preferring the GPS provider
 * and falling back to network. requestLocation asks for one current fix and hands the callback
 * either a TSLocation or an error code. changeTrackingMode first unregisters any running listener
 * through stop, then in mode 1 registers one that stores each fix when the config allows and posts
 * it on the EventBus, and finally requests one current fix. The single static listener is the
 * shared state, touched only under the class lock.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/** Gets locations from the device's LocationManager. */
public class TrackingService {
    public static final int LOCATION_ERROR_DISABLED = 1;
    public static final int LOCATION_ERROR_TIMEOUT = 408;

    /**
     * The one registered continuous-update listener, or null; it is kept so stop can unregister
     * exactly this instance later.
     */
    private static LocationListener updates;

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Answers null when neither GPS nor network is enabled, which callers report as
     * LOCATION_ERROR_DISABLED.
     */
    private static String provider(LocationManager manager) {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
    }

    private static TSLocation build(Context context, Location location) {
        return new TSLocation(context, location, ActivityRecognitionService.getMostRecentActivity(),
                TSLocationManager.getInstance(context).getCurrentLocationProvider());
    }

    /** Answers the device's current location, or an error when none comes or location is off. */
    public static void requestLocation(Context context, final TSLocationCallback callback) {
        final Context app = context.getApplicationContext();
        LocationManager manager = locationManager(app);
        String provider = provider(manager);
        if (provider == null) {
            callback.onError(LOCATION_ERROR_DISABLED);
            return;
        }
        // A null location in the result means no fix came, and it is reported as the timeout code
        // 408.
        manager.getCurrentLocation(provider, null, app.getMainExecutor(), location -> {
            if (location == null) {
                callback.onError(LOCATION_ERROR_TIMEOUT);
            } else {
                callback.onLocation(build(app, location));
            }
        });
    }

    /** Mode 1 turns continuous location updates on, mode 0 off; then requests a location. */
    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        final Context app = context.getApplicationContext();
        synchronized (TrackingService.class) {
            // Removing the previous listener first means that switching modes, or choosing mode 1
            // twice, never leaves two listeners registered.
            stop(app);
            LocationManager manager = locationManager(app);
            String provider = provider(manager);
            if (mode == 1 && provider != null) {
                updates = location -> {
                    TSLocation tsLocation = build(app, location);
                    // A fix is stored only when shouldPersist accepts it; a failed store is
                    // logged, but the fix is still posted.
                    if (TSConfig.getInstance(app).shouldPersist(tsLocation) && !LocationDAO.getInstance(app).persist(tsLocation)) {
                        TSLog.logger.error(TSLog.error("Failed to store " + tsLocation));
                    }
                    EventBus.getDefault().post(tsLocation);
                };
                // Updates come at most every 1000 ms with no minimum distance and are delivered on
                // the main looper.
                manager.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
            }
        }
        // This runs outside the lock and after either mode, so one fix is always requested; with
        // no provider, it answers the disabled code.
        requestLocation(app, callback);
    }

    /** Turns continuous location updates off. */
    public static synchronized void stop(Context context) {
        if (updates != null) {
            locationManager(context).removeUpdates(updates);
            updates = null;
        }
    }
}
