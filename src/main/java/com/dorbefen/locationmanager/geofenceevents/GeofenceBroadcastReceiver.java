/*
 * Turns each received intent into a GeofencingEvent, starts a background task through
 * BackgroundTaskManager, and passes the event and that task's id to a new
 * GeofenceTransitionHandler.
 */
package com.dorbefen.locationmanager.geofenceevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/** Receives the device's geofencing intents and hands each to a GeofenceTransitionHandler. */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // The handler object isn't stored here; the task id is its only link to the task started
        // above.
        new GeofenceTransitionHandler(context, event, taskId);
    }
}
