/*
 * Decides from the shared TSConfig whether locations may be stored: persisting must be on and
 * maxDaysToPersist must not be zero, so any other value passes, negative ones included.
 */
package com.dorbefen.locationmanager.persist;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

/** Tells whether the config lets locations be kept. */
public class PersistGuard {
    private static final PersistGuard instance = new PersistGuard();

    public static PersistGuard getInstance() {
        return instance;
    }

    public boolean canPersist(Context context) {
        TSConfig config = TSConfig.getInstance(context);
        return config.getPersist() && config.getMaxDaysToPersist() != 0;
    }
}
