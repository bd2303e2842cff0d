/*
 * Handles one Google Play geofencing event: picks a debug sound and log label from the transition
 * type, logs the triggering geofence ids, and enriches the triggering location with odometer,
 * battery and motion extras. It posts that location on the default EventBus, then one
 * GeofenceEvent per triggering geofence that is found in GeofenceDAO, persisting each location
 * when configured. All work runs from the constructor, and every path ends by scheduling
 * BackgroundTaskManager to stop the background task identified by taskId, either directly or once
 * an auto-sync finishes.
 */
package com.dorbefen.locationmanager.geofenceevents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.persist.PersistGuard;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {
    public static String logTag = Application.decode("");
    /**
     * Background task id passed to BackgroundTaskManager when the work is done.
     */
    private int taskId;
    private Context context;

    public GeofenceTransitionHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(geofencingEvent);
    }

    private void stopAfterDelay(long delay) {
        // The handler is bound to the main looper, so the stop runs on the main thread after the
        // delay whichever thread built this handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Add odometer-reading and battery state as extras to location.
     */
    private void addLocationExtras(Location location) {
        // Existing extras are kept and added to; a fresh Bundle is used only when the location has
        // none.
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // Add battery-level to extras.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if (batteryStatus != null) {
            // The level is cast to float before dividing by the scale to avoid integer division,
            // e.g. level 45 and scale 100 give 0.45 rather than 0.
            float batteryLevel = (float) batteryStatus.getIntExtra(Application.decode(""), -1) / batteryStatus.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), batteryLevel);

            // Add battery is_charging
            int status = batteryStatus.getIntExtra(Application.decode(""), -1);
            // A full battery is reported as charging as well as one that is actively charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decode(""), isCharging);
        }
        // Writing the bundle back is needed because a newly created Bundle is not attached to the
        // location until here.
        location.setExtras(extras);
    }

    /**
     * Handle 1 or more fired Geofences.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String action = Application.decode("");
        String debugSound;

        // For an unrecognised transition the action keeps its initial value and the debug sound is
        // empty.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                debugSound = Application.decode("");
                action = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                debugSound = Application.decode("");
                action = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                debugSound = Application.decode("");
                action = Application.decode("");
                break;
            default:
                debugSound = "";
                break;
        }

        TSMediaPlayer.getInstance().debug(context, debugSound);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decode("") + action));
        // Each triggering geofence's request id becomes one row of the logged box.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(context);

        // This cannot be null because addLocationExtras always sets a non-null bundle on the
        // location.
        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decode(""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // This location event is posted once per geofencing event, before any per-geofence events,
        // and also carries the current location provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getMostRecentActivity(), tsLocationManager.getCurrentLocationProvider()));

        // Notify client-registered Geofences.
        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            // A request id with no stored geofence is logged and skipped, so it yields no
            // GeofenceEvent and no persistence.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                continue;
            }
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostRecentActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tsLocation);
            // A maximum record count of 0 turns persistence off; otherwise persistLocation takes
            // over scheduling the stop, once for each geofence it is called for.
            if (config.getMaxRecordsToPersist() != 0) {
                persisting = true;
                persistLocation(geofenceEvent.getLocation());
            }
            EventBus.getDefault().post(geofenceEvent);
        }
        // Covers an empty trigger list, geofences that were all unknown, and persistence being
        // turned off; in each case the task stops one second later.
        if (!persisting) {
            stopAfterDelay(1000);
        }
    }

    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        // Locations rejected by the configuration's persist filter are not stored, and the task
        // stops.
        if (!config.shouldPersist(location)) {
            stopAfterDelay(1000);
            return;
        }

        // When a PersistEvent subscriber exists, storage goes to it through the event bus instead
        // of LocationDAO. PersistGuard decides whether posting is allowed, and either way control
        // falls through to the final stop.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            PersistGuard guard = PersistGuard.getInstance();
            if (guard.canPersist(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else {
            // A maximum of 0 days or a disabled persist setting means nothing is written locally.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopAfterDelay(1000);
                return;
            }
            LocationDAO locationDAO = LocationDAO.getInstance(context);
            if (locationDAO.persist(location)) {
                // With auto-sync on, the stop is deferred until the sync calls back, whether it
                // succeeds or fails.
                if (config.getAutoSync()) {
                    // The background task is stopped once the sync completes.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String error) {
                            stopAfterDelay(1000);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopAfterDelay(1000);
                        }
                    });
                } else {
                    stopAfterDelay(1000);
                }
                // Returning here keeps the final stop below from being scheduled a second time for
                // a successful write.
                return;
            } else {
                TSLog.logger.error(TSLog.error(Application.decode("") + location));
            }
        }
        // Reached by the PersistEvent path and by a failed LocationDAO write.
        stopAfterDelay(1000);
    }
}
