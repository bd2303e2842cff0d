/*
 * Decides whether the host app is licensed by checking a key from the app's manifest meta-data
 * against a hash built from the package name and a build flavor. The flavor comes from which
 * marker classes are loadable, and the hash is produced through reflection. isLicensed runs
 * validateLicense once and caches the outcome in static fields. A failed check on a non-debuggable
 * app clears the checked flag so the next call validates again. Every failure is logged as a boxed
 * message and also posted to the main thread through ErrorNotifier.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    private static final String encodedConstantA  = Application.D("");
    private static final String encodedConstantB  = Application.D("");
    private static final String encodedConstantC  = Application.D("");
    private static final String encodedConstantD = Application.D("");
    private static final String encodedConstantE  = Application.D("");
    private static final String encodedConstantF  = Application.D("");
    private static final String encodedConstantG = Application.D("");
    private static final String encodedConstantH  = Application.D("");
    private static final String encodedConstantI = Application.D("");
    private static final String encodedConstantJ  = Application.D("");
    private static final String encodedConstantK  = Application.D("");
    private static final String encodedConstantL  = Application.D("");
    private static final String encodedConstantM  = Application.D("");
    private static final String encodedConstantN = Application.D("");
    private static final String encodedConstantO = Application.D("");
    private static final String encodedConstantQ  = Application.D("");
    private static final String encodedConstantR  = Application.D("");
    private static final String encodedConstantS  = Application.D("");
    private static final String encodedConstantT = Application.D("");

    private static final List<String> knownSuffixes = Arrays.asList(
        Application.D(""),
            Application.D(""),
        Application.D(""),
            Application.D(""),
        Application.D(""),
        Application.D(""),
        Application.D("")
    );

    /**
     * Set by markChecked at the start of every validation; validateLicense clears it again on
     * failure unless the app is debuggable.
     */
    private static boolean checked = false;
    /**
     * Becomes true only when readLicenseKey finds a non-null value, and stays true; isLicensed
     * requires it for a positive result on non-debuggable apps.
     */
    private static boolean foundInManifest = false;
    private static boolean cachedResult = false;
    private static Handler mainHandler;

    /**
     * Probes are tried in a fixed order (primary, secondary, quaternary, tertiary) and the first
     * that matches picks the flavor; if none matches, the last literal is used. The order matters
     * when several marker classes are present.
     */
    public static String getFlavor() {
        return Application.D(
            hasPrimaryEnv() ? "" :
                    hasSecondaryEnv() ? "" :
                            hasQuaternaryEnv() ? "" :
                                    hasTertiaryEnv() ? "" : ""
        );
    }

    private static boolean hasTertiaryEnv() {
        return classExists(Application.D(""));
    }

    private static boolean hasSecondaryEnv() {
        return classExists(Application.D("")) || classExists(Application.D(""));
    }

    private static boolean hasPrimaryEnv() {
        return classExists(Application.D("")) || classExists(Application.D(""));
    }

    private static boolean hasQuaternaryEnv() {
        return classExists(Application.D("")) ||
                classExists(Application.D(""));
    }

    /**
     * Class.forName also initializes the class when it is found; only ClassNotFoundException
     * counts as absent, so any other loading error propagates.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) { return false; }
    }

    private static String readLicenseKey(Context context) {
        try {
            Bundle aiBundle = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData;
            if (aiBundle == null) {
                return null;
            }

            String licenseKey;
            String licenseKeyAttribute;
            // The first meta-data key that is present wins. If it is present but does not hold a
            // string value, the method returns null and never looks at the second key.
            if (aiBundle.containsKey(Application.D(""))) {
                licenseKeyAttribute = Application.D("");
                licenseKey = aiBundle.getString(licenseKeyAttribute);
            } else if (aiBundle.containsKey(Application.D(""))) {
                licenseKeyAttribute = Application.D("");
                licenseKey = aiBundle.getString(licenseKeyAttribute);
            } else {
                return null;
            }

            if (licenseKey == null) {
                return null;
            }
            // Set only on a successful read, so a missing key leaves foundInManifest false and
            // isLicensed stays false for non-debuggable apps.
            foundInManifest = true;
            return licenseKey;
        } catch (PackageManager.NameNotFoundException e) {
            String errorText = e.getMessage();
            showError(context, Application.D(""), errorText);
            return null;
        }
    }

    private static boolean validateLicense(Context context) {
        String flavor = getFlavor();
        String packageName = context.getPackageName();
        String licenseKey = LicenseChecker.readLicenseKey(context);
        boolean isDebug = isDebuggable(context);

        // Marked before any outcome is known, so a debuggable app counts as checked even when
        // validation fails and is not revalidated.
        LicenseChecker.markChecked();

        if (licenseKey == null) {
            showError(context, Application.D(""), Application.D(""));
            // Clearing the flag makes the next isLicensed call validate again, which repeats the
            // error report each time.
            if (!isDebug) LicenseChecker.checked = false;
            return false;
        }

        boolean verifiedOriginal = false;
        try {
            verifiedOriginal = LicenseChecker.verifyHash(packageName, flavor, licenseKey);
            if (verifiedOriginal) {
                return true;
            }

            // Retry for variant package names: for parts [x, y, z] where z is in knownSuffixes, x
            // and y are rejoined and hashed again. A package with no separator yields one part, so
            // that part itself is tested as a suffix.
            String[] nameParts = packageName.split(Application.D(""));
            String lastPart = nameParts[nameParts.length - 1];

            if (knownSuffixes.contains(lastPart)) {
                String newPackage = join(Arrays.asList(Arrays.copyOf(nameParts, nameParts.length-1)), Application.D(""));
                boolean verifyVariant = LicenseChecker.verifyHash(newPackage, flavor, licenseKey);
                if (verifyVariant) {
                    return true;
                }
            }
        } catch (Exception e) {
            String errorText = TSLog.error(Application.D("") + e.getMessage());
            Log.e(Application.D(""), errorText);
            // fallthru
        }

        // If we reach this point, the license is invalid.
        String errorText = Application.D("") + licenseKey;
        showError(context, Application.D(""), errorText);
        if (!isDebug) LicenseChecker.checked = false;
        return false;
    }

    /**
     * No delimiter precedes the first element; an empty list gives an empty string.
     */
    private static String join(List<String> list, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String line : list) {
            if (first)
                first = false;
            else
                builder.append(delimiter);
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * The message is logged at once and also posted to the main looper, so ErrorNotifier runs on
     * the main thread even when the check runs on a background thread.
     */
    private static void showError(Context context, String errorTitle, String errorText) {
        StringBuffer error = new StringBuffer();
        String packageName = context.getPackageName();
        error.append(TSLog.header(errorTitle + Application.D("") + packageName));
        error.append(TSLog.boxRow(errorText));
        if (isDebuggable(context)) {
            error.append(TSLog.boxRow(Application.D("")));
        }
        error.append(Application.D(""));
        Log.e(Application.D(""), error.toString());
        getHandler().post(new ErrorNotifier(context, errorTitle, errorText));
    }

    private static boolean isDebuggable(Context context) {
        boolean result = false;
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            try {
                // The flag's bit mask is read from a static field of ApplicationInfo by
                // reflection; the object passed to getInt is ignored for a static field. If the
                // field lookup fails, the error is logged and the app is treated as not
                // debuggable.
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.D(""));
                flagField.getInt(flagField);
                int flagValue = flagField.getInt(flagField);
                result = (appInfo.flags & flagValue) != 0;

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

        } catch (PackageManager.NameNotFoundException e) { }
        return result;
    }

    private static boolean verifyHash(String packageName, String flavor, String encodedHashedLicenseKey) {
        // The hashed input joins the flavor, the package name and fixed parts, so the same key
        // only matches for one flavor and package pair.
        String input = flavor + Application.D("") + packageName + Application.D("") + Application.D("");
        byte[] digest = computeHash(input);
        if (digest != null) {
            // Format the digest and compare it with the key
            String formatSpec = Application.D("") + (digest.length * 2) + Application.D("");
            return String.format(formatSpec, new BigInteger(1, digest)).equalsIgnoreCase(encodedHashedLicenseKey);
        } else {
            return false;
        }
    }
    /**
     * A factory method taking a name and a method taking bytes are both looked up by reflection.
     * The factory is called with the algorithm name and the input bytes are encoded with a named
     * charset. Every failure is logged and gives null, which verifyHash treats as a mismatch.
     */
    private static byte[] computeHash(String input) {
        try {
            Class<?> appClazz = Class.forName(Application.D(""));
            Method method = appClazz.getMethod(Application.D(""), String.class);
            Method method2 = appClazz.getMethod(Application.D(""), byte[].class);

            Object instance = method.invoke(appClazz, Application.D(""));
            return (byte[]) method2.invoke(instance, input.getBytes(Application.D("")));
        } catch (ClassNotFoundException e) {
            String errorText = Application.D("") + e.getMessage();
            Log.e(Application.D(""), errorText);
        } catch (NoSuchMethodException e) {
            String errorText = Application.D("") + e.getMessage();
            Log.e(Application.D(""), errorText);
        } catch (IllegalAccessException e) {
            String errorText = Application.D("") + e.getMessage();
            Log.e(Application.D(""), errorText);
        } catch (InvocationTargetException e) {
            String errorText = Application.D("") + e.getMessage();
            Log.e(Application.D(""), errorText);
        } catch (Exception e) {
            String errorText = Application.D("") + e.getMessage();
            Log.e(Application.D(""), errorText);
        }
        return null;
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Runs validation for its side effects of caching and error reporting, and discards the
     * result.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    public static boolean isLicensed(Context context) {
        if (!checked) {
            cachedResult = validateLicense(context);
        }
        // A debuggable app is always reported as licensed. Otherwise all three flags must hold,
        // and because checked is reset on failure, a failed non-debuggable app will revalidate on
        // the next call.
        return isDebuggable(context) || (checked && cachedResult && foundInManifest);
    }

    /**
     * The handler is created lazily on first use and bound to the main looper, so posted notifiers
     * run on the UI thread whichever thread calls this.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
