/*
 * Runs under Robolectric and checks two licence paths with the test application context.
 * SettingsManager.isValid and LicenseChecker.isLicensed must both report false, and each must lead
 * to a toast that appears only after the main looper runs. The first path must also write an error
 * log that contains the package name.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.config.SettingsManager;
import com.dorbefen.locationmanager.license.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void licenceCheckRefusesAndTellsTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SettingsManager.isValid(context));
        assertNull(ShadowToast.getLatestToast());
        // The null check above must run before this idle, since pending main-looper tasks are what
        // show the toast.
        shadowOf(getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains(context.getPackageName())));

        // Clears the first toast so the next check can only pass on a toast from the checkLicense
        // call.
        ShadowToast.reset();
        LicenseChecker.checkLicense(context);
        assertFalse(LicenseChecker.isLicensed(context));
        shadowOf(getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }
}
