/*
 * Hands out increasing task ids, each tied to a partial wake lock that is acquired with a
 * three-minute timeout and kept in a map until stopBackgroundTask releases it. Both methods
 * synchronize on the shared instance, so ids and the map stay consistent across threads.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Keeps the device awake, with a partial wake lock, while a background task runs. */
public class BackgroundTaskManager {
    private static final long TIMEOUT = 3 * 60 * 1000L;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        // The timeout lets the lock lapse after 180000 ms even if stopBackgroundTask is never
        // called for this id.
        wakeLock.acquire(TIMEOUT);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown or already stopped id finds nothing, and isHeld skips a lock that has already
        // timed out.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
