/*
 * Serves as the app-facing facade over the library's stores: geofence calls go straight to
 * GeofenceDAO, pace and stop write TSConfig, destroyLog empties TSLog's table, and sync reads
 * LocationDAO, posts through Http and deletes what the server accepted. The methods taking a
 * TSCallback run on the caller's thread and report through it before returning. sync instead runs
 * on the shared cached pool, which TSLog.uploadLog also uses, and reports through a TSSyncCallback
 * on a pool thread. Instances, like those of the DAOs and TSConfig, are kept per application
 * context.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.Http;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The library's entry point for geofences, tracking, its log and sync. */
public class BackgroundGeolocation {
    /**
     * Cached pool: idle threads are reused and new ones are created as needed, so queued syncs and
     * log uploads don't wait for a fixed number of workers.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Held for a whole sync run so that two syncs never read and post the same rows at once;
     * uploadLog doesn't take it.
     */
    private static final Object syncLock = new Object();
    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance for the application context; a call with a different application context
     * replaces it. Synchronized so that concurrent first calls build a single instance.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    /**
     * Stores each geofence in list order. A RuntimeException from the database, such as the
     * SQLException that replaceOrThrow throws, stops the loop and reports its message, leaving the
     * geofences stored before it in place; onSuccess follows only when every one was stored.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        try {
            for (TSGeofence geofence : geofences) {
                addGeofence(geofence);
            }
        } catch (RuntimeException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    /**
     * Reports failure when no row had that identifier, since destroy returns false only when zero
     * rows were deleted.
     */
    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Geofence not found: " + identifier);
        }
    }

    /** Removes the geofences named; all of them for an empty list. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Example: an empty list wipes every geofence; a list of two deletes just those two, and
        // unknown identifiers are passed over without a failure.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    /**
     * Only records the flag in the stored settings; TSLocation copies it into each location built
     * afterwards as is_moving.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        // Failures while emptying the log table come back as onFailure with the exception's
        // message instead of being thrown.
        try {
            TSLog.destroyLog(context);
        } catch (RuntimeException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    /**
     * Posts the stored locations (the config's params beside a "location" array) to the
     * configured url, on the thread pool, and deletes them once the server answers 2xx.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The whole read-post-delete sequence holds syncLock, so a second sync waits and
                // then sees only the rows the first didn't delete.
                synchronized (syncLock) {
                    TSConfig config = TSConfig.getInstance(context);
                    LocationDAO dao = LocationDAO.getInstance(context);
                    String url = config.getUrl();
                    // Snapshot of the rows; locations persisted during the post aren't in it and
                    // stay stored for the next sync, since only these ids are deleted.
                    List<LocationModel> locations = dao.all();
                    String error;
                    // Nothing stored: succeed with the empty list and make no request, even when
                    // no url is set.
                    if (locations.isEmpty()) {
                        callback.onSuccess(locations);
                        return;
                    } else if (url.isEmpty()) {
                        error = "sync: no url is configured";
                    } else {
                        try {
                            JSONArray records = new JSONArray();
                            for (LocationModel location : locations) {
                                records.put(location.getJson());
                            }
                            // Example: params {"user":"a"} and two rows give
                            // {"user":"a","location":[{...},{...}]}; a "location" key in params is
                            // overwritten by the records.
                            JSONObject body = new JSONObject(config.getParams().toString()).put("location", records);
                            int status = Http.post(url, body.toString());
                            // Any 2xx counts as accepted; any other status leaves the rows in
                            // place for the next try and is reported as "sync: HTTP <status>".
                            if (status >= 200 && status < 300) {
                                dao.destroy(locations);
                                TSLog.logger.info("sync: " + locations.size() + " location(s) posted");
                                callback.onSuccess(locations);
                                return;
                            }
                            error = "sync: HTTP " + status;
                        } catch (IOException | JSONException e) {
                            error = "sync: " + e;
                        }
                    }
                    // Each failure path (no url, non-2xx status, I/O or JSON error) ends here:
                    // logged as a warning, reported, and no rows deleted.
                    TSLog.logger.warn(TSLog.warn(error));
                    callback.onFailure(error);
                }
            }
        });
    }
}
