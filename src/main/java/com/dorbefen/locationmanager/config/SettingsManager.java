/*
 * Keeps runtime settings as static fields of SettingsManager and mirrors them in
 * SharedPreferences. Each SettingEntry in settingEntries ties a key to a type code, a default, an
 * optional minimum, a transform method name and flags. readPreference and writeToEditor move
 * values between preferences and Java types, readFromJson parses and clamps incoming JSON,
 * applyTransform runs the named transform through reflection, and setFieldValue stores the result
 * in the static field whose name equals the key. applySettings and saveDefaults drive that chain
 * entry by entry, and buildSettingsJson and logSettings read it back. A separate path reads a key
 * from manifest meta-data, hashes the package name, compares the two and reports a mismatch
 * through the log and EventBus; every preference access needs preferences set first.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the settings, their defaults and their persistence in SharedPreferences.
 *
 * Setting types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingsManager {
    /**
     * Constants built through Application.decrypt are computed in the static initialiser, so those
     * calls run once, before any other member of this class can be used.
     */
    public static final String DEFAULT_NAME = Application.decrypt("");
    public final static String DEFAULT_LABEL = Application.decrypt("");
    public final static String DEFAULT_TITLE = Application.decrypt("");
    public static final String DEFAULT_GROUP = Application.decrypt("");

    /**
     * The EMPTY_ constants are literal empty strings, unlike the neighbouring DEFAULT_ ones, which
     * go through Application.decrypt.
     */
    public final static String EMPTY_URL = "";
    public final static String EMPTY_TOKEN = "";
    public final static String DEFAULT_ENVIRONMENT = Application.decrypt("");
    public final static String EMPTY_KEY = "";
    public static final String EMPTY_NAME = "";
    public final static String DEFAULT_LOCALE = Application.decrypt("");
    private static final String PREFERENCE_KEY = Application.decrypt("");
    public static final String DEFAULT_PROJECT = Application.decrypt("");
    public final static String EMPTY_SECRET = "";
    public final static String EMPTY_ACCOUNT = "";
    public static final String DEFAULT_API_KEY = Application.decrypt("");
    public final static Float HUNDRED = 100.0f;

    /**
     * Every settings loop walks this list in index order, so its order decides the order in which
     * fields are assigned and preferences are written.
     */
    public static ArrayList<SettingEntry> settingEntries = new ArrayList<>();
    /**
     * Cleared at the start of each applySettings call, so it only names the keys that the latest
     * call wrote.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();
    /**
     * When true, isStarted reports false whatever startedFlag holds.
     */
    private static boolean overrideLogLevel = false;
    /**
     * verifying is set by markVerifying, foundInManifest by readLicenseKey, debuggable by
     * verifySignature and loaded by applySettings; checkAndInit reads the combination of these
     * flags.
     */
    private static boolean verifying = false;
    private static boolean licenseVerified = false;
    private static boolean checkedFlag = false;
    private static boolean foundInManifest = false;
    private static boolean debuggable = false;
    private static boolean loaded = false;

    public final static Float TEN = 10.0f;
    public final static Integer SIXTY = 60;
    public final static Float ONE = 1.0f;
    public static final Integer DEFAULT_SIZE = 25;
    public final static Boolean DEFAULT_FALSE = false;
    public static final Integer ZERO_COUNT = 0;
    public final static Integer ONE_MINUTE = 60000;
    /**
     * Shares the boxed value of ZERO_COUNT instead of holding a separate constant.
     */
    public final static Integer DEFAULT_ZERO = ZERO_COUNT;
    public final static String NULL_NAME = null;

    public static Boolean initialized = DEFAULT_FALSE;
    /**
     * Pushed to TSLog at the end of applySettings; a setting whose key is logLevel or maxHistory
     * overwrites them through setFieldValue first.
     */
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    public final static boolean FLAG_ON = true;
    public final static boolean FLAG_OFF = false;

    public static final long LOCATION_TIMEOUT = 10000L;
    public final static long RETRY_DELAY = 5L;

    public final static long NO_TIME = 0L;
    public final static long ONE_SECOND = 1000L;
    public final static long TEN_SECONDS = 10000L;
    public final static long MIN_INTERVAL = 1000L;

    public static final int NO_ID = -1;
    public static final boolean ENABLED = false;
    public static final int BATTERY_THRESHOLD = 75;
    public static final boolean DEBUG_MODE = false;
    public static final int MODE_ONE = 1;
    public static final int NO_VALUE = 0;
    public static final int DEFAULT_INDEX = 0;
    public static final int NO_RESULT = -1;
    public static final int NO_COUNT = -1;
    public static final boolean STRICT_MODE = false;
    public static final boolean TEST_MODE = false;
    public static final boolean SILENT_MODE = false;
    public static final boolean DEFAULT_OFF = false;
    public static final boolean DEFAULT_ON = true;
    public static final boolean AUTO_START = true;
    public static final boolean AUTO_STOP = false;
    public static final int DEFAULT_ENTRIES = 25;
    public static final int DEFAULT_LIMIT = 5;
    public static final int DEFAULT_COUNT = 3;
    public static final float MAX_ACCURACY = 100.0F;

    /**
     * Boxed fields start as null; getters that return a primitive unbox them and throw
     * NullPointerException until a value is assigned, for example by setFieldValue.
     */
    public static Long lastTimestampMs;
    public static Long lastUpdate;
    public static Float scale;
    public static Float baseValue;
    public static Float threshold;
    public static Float multiplier;
    public static Boolean clamped;

    public static Long lastFix;
    public static Long lastReportedTime;
    public static Long lastKnownTimestamp;
    public static Long lastSyncTime;

    public static Boolean enabledFlag;
    public static Boolean customFlag;
    public static Boolean oreoFlag;
    public static Boolean overrideFlag;
    public static Boolean autoSyncEnabled;

    public static JSONObject initialSettings;
    public static JSONObject pendingJson;
    public static JSONObject extraSettings;

    /**
     * Every method that reads or writes a setting dereferences this, so it must be assigned before
     * any of them runs.
     */
    private static SharedPreferences preferences;

    public static Integer displayLimit;
    public static Integer failureCount;
    public static Integer maxRetries;
    public static Integer intervalCount;
    public static Integer locationCount;
    public static Integer batchSize;
    public static Integer pollCount;
    public static Integer activeCount;
    public static Integer cachedVersion;
    public static Integer sampleRate;
    public static Integer timeoutSeconds;
    public static Integer maxDelay;
    public static Integer sessionCount;

    public static Boolean foregroundFlag;
    public static Boolean startedFlag;
    public static Boolean verboseFlag;
    public static Boolean hasCustomLevel;
    public static Boolean debugFlag;
    public static Boolean batteryFlag;
    public static Boolean persistFlag;
    public static Boolean notifyFlag;
    public static Boolean notificationFlag;
    public static Boolean compactFlag;
    public static Boolean secondaryFlag;
    public static Boolean syncFlag;
    public static Boolean ready;
    public static Boolean trackingEnabled;

    public static Boolean reachable;

    public static String sdkVersion;
    public static String token;
    public static ArrayList<Integer> pendingTimestamps;

    public static String projectId;
    public static String serverUrl;
    public static String apiKey;
    public static String secondaryKey;
    public static String environmentName;
    public static String licenseState;
    public static String locale;
    public static JSONArray jsonArrayValues;
    public static String customLogTag;
    public static String deviceModel;
    public static String overrideKey;
    public static String overrideName;
    public static String userAgent;
    public static String accountId;

    /**
     * Only ever sets the flag to true; below API 26 it returns whatever oreoFlag already held.
     */
    private static boolean isAndroidOreoOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoFlag = true;
        }
        return oreoFlag;
    }

    private static boolean isEnabled() {
        return enabledFlag;
    }

    private static long getLastReportedTime() {
        return lastReportedTime;
    }

    /**
     * True only when the custom level is switched on and activeCount is non-zero.
     */
    private static boolean hasActiveCustomLevel() {
        return hasCustomLevel && activeCount.intValue() != 0;
    }

    private static JSONObject getPendingChanges() {
        return pendingJson;
    }

    private static long getLastTimestampMs() {
        return lastTimestampMs;
    }

    private static long getLastKnownTimestamp() {
        return lastKnownTimestamp;
    }

    private static boolean isSyncFlag() {
        return syncFlag;
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    /**
     * The field changes at once, while apply() writes the preference to disk asynchronously; the
     * persisting setters below follow the same pattern.
     */
    private static void setCustomFlag(Boolean custom) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        customFlag = custom;
        preferenceEditor.putBoolean(Application.decrypt(""), custom);
        preferenceEditor.apply();
    }

    private static boolean isCustomFlag() {
        return customFlag;
    }

    private static String getProjectId() {
        return projectId;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxRetries() {
        return maxRetries;
    }

    private static Integer getIntervalCount() {
        return intervalCount;
    }

    private static JSONArray getJsonArrayValues() {
        return jsonArrayValues;
    }

    private static Integer getLocationCount() {
        return locationCount;
    }

    private static Integer getDisplayLimit() {
        return displayLimit;
    }

    private static Integer getMaxDelay() {
        return maxDelay;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static Integer getCachedVersion() {
        return cachedVersion;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * An empty key is reported as null, so callers can treat empty and unset alike.
     */
    private static String getOverrideKey() {
        return !overrideKey.isEmpty() ? overrideKey : null;
    }

    /**
     * Reflects only the keys written by the most recent applySettings call.
     */
    private static Boolean isChangedKey(String name) {
        return changedKeys.contains(name);
    }

    /**
     * Reads the stored preference value of a setting according to its type.
     *
     * @param setting SettingEntry configuration
     */
    private static Object readPreference(SettingEntry setting) {
        try {
            switch (setting.type) {
                case 0:
                    // A null default stays null instead of becoming the text of null.
                    return preferences.getString(setting.key, (setting.defaultValue != null) ? setting.defaultValue.toString() : null);
                case 1:
                    return preferences.getInt(setting.key, (Integer) setting.defaultValue);
                case 2:
                    return preferences.getFloat(setting.key, (Float) setting.defaultValue);
                case 3:
                    return preferences.getBoolean(setting.key, (Boolean) setting.defaultValue);
                case 4:
                    return preferences.getLong(setting.key, (Long) setting.defaultValue);
                case 5:
                    try {
                        // JSON settings are stored as strings; unparsable text yields an empty
                        // object or array, not the default.
                        return new JSONObject(preferences.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(preferences.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            // Thrown when the stored value or the default has a different type from the one the
            // type code expects; the default is returned unchanged.
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + setting.key + Application.decrypt("")));
            return setting.defaultValue;
        }
    }

    /**
     * Passes the value through the setting's transform method, looked up by name on this class.
     *
     * @param value the object to be transformed
     * @param setting the SettingEntry relative to the value being transformed
     */
    private static Object applyTransform(Object value, SettingEntry setting) {
        // A missing value is replaced by the default before any transform runs.
        if (value == null) {
            value = setting.defaultValue;
        }
        if (setting.transform == null) {
            return value;
        }

        try {
            Method method = null;
            // Only types 0, 1, 2 and 4 look up a method; for 3, 5 and 6 a named transform leaves
            // method null and the default is returned in place of the input.
            switch (setting.type) {
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(setting.transform, String.class);
                    break;
                case 1:
                    method = SettingsManager.class.getDeclaredMethod(setting.transform, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getDeclaredMethod(setting.transform, Float.class);
                    break;
                case 4:
                    method = SettingsManager.class.getDeclaredMethod(setting.transform, Long.class);
                    break;
            }

            // The transform is a static method, so the receiver passed to invoke is ignored.
            return (method != null) ? method.invoke(SettingsManager.class, value) : setting.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any lookup or invocation failure ends here, and the caller then assigns null to the
        // field.
        return null;
    }

    /**
     * Retrieves setting value from JSON object, raised to the setting's minimum where it has one.
     *
     * @param setting SettingEntry configuration
     */
    private static Object readFromJson(JSONObject json, SettingEntry setting) throws JSONException {
        // json.get throws JSONException when the key is absent; applySettings calls has() first to
        // avoid that.
        Object value = json.get(setting.key);
        // org.json's JSONObject.NULL compares equal to null, so an explicit JSON null falls back
        // to the default.
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            // Numbers and booleans are re-read in the setting's type, e.g. a JSON 12.5 for a float
            // setting becomes 12.5f; string and JSON types keep the raw object.
            switch (setting.type) {
                case 2:
                    value = (float) json.getDouble(setting.key);
                    break;
                case 1:
                    value = json.getInt(setting.key);
                    break;
                case 4:
                    value = json.getLong(setting.key);
                    break;
                case 3:
                    value = json.getBoolean(setting.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + setting.key + Application.decrypt("") + value + Application.decrypt("") + setting.defaultValue + Application.decrypt("")));
            // A value that cannot be converted, such as text for an integer setting, yields the
            // default instead of stopping the caller's loop.
            return setting.defaultValue;
        }


        Object min = null;
        if (setting.minimum == null) {
            return value;
        }

        // Values below the minimum are raised to it: a long setting with minimum 1000 and input
        // 500 becomes 1000, while 1500 passes through; booleans and strings are never clamped.
        switch (setting.type) {
            case 4:
                if ((Long) value < (Long) setting.minimum) {
                    min = setting.minimum;
                }
                break;
            case 2:
                if ((Float) value < (Float) setting.minimum) {
                    min = setting.minimum;
                }
                break;
            case 1:
                if ((Integer) value < (Integer) setting.minimum) {
                    min = setting.minimum;
                }
                break;

        }

        if (min != null) {
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + setting.key + Application.decrypt("") + value + Application.decrypt("") + min));
            value = min;
        }
        return value;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Updates the field and persists it under its own preference key, separate from the
     * settingEntries keys.
     */
    private static void setLastKnownTimestamp(long lastKnownTimestamp) {
        SettingsManager.lastKnownTimestamp = lastKnownTimestamp;
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putLong(Application.decrypt(""), SettingsManager.lastKnownTimestamp);
        preferenceEditor.apply();
    }

    private static boolean isReady() {
        return ready;
    }

    private static void setThreshold(Float threshold) {
        SettingsManager.threshold = threshold;
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putFloat(Application.decrypt(""), SettingsManager.threshold);
        preferenceEditor.apply();
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static String getToken() {
        return token;
    }

    /**
     * Changes memory only; nothing is written to preferences, and the same holds for setBaseValue.
     */
    private static void setCachedVersion(Integer version) {
        SettingsManager.cachedVersion = version;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static void setBaseValue(float baseValue) {
        SettingsManager.baseValue = baseValue;
    }

    /**
     * Resets every setting to its default, except persistent ones that already have a stored
     * value, and writes them all in one editor.
     */
    private static void saveDefaults() {
        SharedPreferences.Editor preferenceEditor = preferences.edit();

        int count = settingEntries.size();

        for (int i = 0; i < count; i++) {
            SettingEntry setting = settingEntries.get(i);

            // keep the stored value of persistent settings
            if (preferences.contains(setting.key) && setting.persistent) {
                continue;
            }
            // The field receives the transformed default, while preferences keep the raw default
            // written by writeToEditor below.
            Object defaultValue = applyTransform(setting.defaultValue, setting);

            setFieldValue(defaultValue, setting);
            writeToEditor(setting.defaultValue, setting, preferenceEditor);
        }
        // A single apply after the loop records all defaults together instead of one write per
        // setting.
        preferenceEditor.apply();
    }

    /**
     * Unknown type codes write nothing; types 5 and 6 store the JSON text and need a non-null
     * value.
     */
    private static void writeToEditor(Object value, SettingEntry setting, SharedPreferences.Editor preferenceEditor) {
        switch (setting.type) {
            case 0:
                preferenceEditor.putString(setting.key, (value != null) ? value.toString() : null);
                return;
            case 1:
                preferenceEditor.putInt(setting.key, (Integer) value);
                return;
            case 2:
                preferenceEditor.putFloat(setting.key, (Float) value);
                return;
            case 3:
                preferenceEditor.putBoolean(setting.key, (Boolean) value);
                return;
            case 4:
                preferenceEditor.putLong(setting.key, (Long) value);
                return;
            case 5:
            case 6:
                preferenceEditor.putString(setting.key, value.toString());
                return;
            default:
                return;
        }
    }

    /**
     * Copies each writable setting present in config into its field and its preference, collecting
     * the written keys in changedKeys.
     */
    private static void applySettings(JSONObject config) {
        changedKeys.clear();
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry setting = settingEntries.get(i);
            // Read-only settings and keys absent from config are left untouched.
            if (!setting.readOnly && config.has(setting.key)) {
                try {
                    Object value = readFromJson(config, setting);
                    setFieldValue(applyTransform(value, setting), setting);
                    // Like saveDefaults, the preference keeps the untransformed value while the
                    // field holds the transformed one.
                    writeToEditor(value, setting, preferenceEditor);
                    changedKeys.add(setting.key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that logLevel and maxHistory values assigned by reflection reach
        // TSLog; e.g. {"logLevel":3} ends with TSLog at level 3.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        preferenceEditor.apply();
        // Set even when no key in config matched a setting.
        loaded = true;
    }

    private static long getLastFix() {
        return lastFix;
    }

    private static ArrayList<Integer> getPendingTimestamps() {
        return pendingTimestamps;
    }

    /**
     * Returns baseValue for non-positive input or when clamping is on; otherwise rounds source/5
     * to the nearest whole number and scales.
     */
    private static float adjustValue(float source) {
        if (source <= 0 || isClamped()) {
            return baseValue;
        }
        // For source 12: 12/5 = 2.4, plus 0.5 is 2.9, floored to 2, and *5/5 keeps 2, so the
        // result is baseValue + baseValue * multiplier * 2.
        float val = (float) (Math.floor(source / 5.0 + 0.5) * 5.0 / 5.0);
        if (val < 0) {
            val = 0.0f;
        }
        return baseValue + (baseValue * multiplier * val);
    }

    private static String getUserAgent() {
        // A null userAgent is answered with a constant instead of null.
        return userAgent == null ? Application.decrypt("") : userAgent;
    }

    /**
     * Assigns the value to the static field named by the setting's key, using reflection.
     *
     * @param source value to assign
     * @param setting SettingEntry definition
     */
    private static void setFieldValue(Object source, SettingEntry setting) {
        // The setting's key must match a declared static field name exactly; otherwise the error
        // is logged and the value is dropped.
        try {
            Field field = SettingsManager.class.getDeclaredField(setting.key);
            // For a static field the object argument of set is ignored, so passing the Field
            // itself works.
            field.set(field, source);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key));
            e.printStackTrace();
        }
    }

    private static String getAccountId() {
        return accountId;
    }

    /**
     * The environment name is persisted under its own preference key, separate from the
     * settingEntries keys.
     */
    private static void setEnvironment(String environment) {
        SettingsManager.environmentName = environment;
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putString(Application.decrypt(""), environmentName);
        preferenceEditor.apply();
    }

    private static boolean isReachable() {
        return reachable;
    }

    private static void setSecondaryFlag(boolean isPrimary) {
        SettingsManager.secondaryFlag = isPrimary;
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean(Application.decrypt(""), isPrimary);
        preferenceEditor.apply();
    }

    private static String getCustomLogTag() {
        return customLogTag;
    }

    /**
     * Looks up the flag constant on ApplicationInfo by reflection and tests it against the
     * application's flags.
     */
    private static boolean isDebuggable(Context context) {
        final String str = context.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decrypt(""));
            int flags = context.getPackageManager().getApplicationInfo(str, 0).flags;
            // getInt on a static field ignores its argument; a non-zero AND means the flag bit is
            // set.
            return (flags & field.getInt(field)) != 0;
        } catch (NoSuchFieldException e2) {
            TSLog.logger.error(TSLog.error(e2.getMessage()));
        } catch (IllegalAccessException e3) {
            TSLog.logger.error(TSLog.error(e3.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package, like a failed reflection lookup, counts as not debuggable.
            return false;
        }
        return false;
    }

    /**
     * Delegates entirely to LicenseChecker.
     */
    public static boolean isValid(Context context) {
        return (LicenseChecker.isLicensed(context));
    }

    private static void setOverrideLogLevel(boolean value) {
        overrideLogLevel = value;
    }

    private static boolean isOverrideLogLevel() {
        return overrideLogLevel;
    }

    private static boolean isSecondaryFlag() {
        return secondaryFlag;
    }

    /**
     * Turns a delimited level list into numeric codes 0, 1, 2, 8 and 7, matching each token
     * without regard to case.
     */
    private static ArrayList<Integer> parseLogLevels(String levelString) {
        ArrayList<Integer> result = new ArrayList<>();
        // Characters matching the pattern are removed before splitting, so surrounding
        // whitespace-like padding does not affect token matching.
        String nospace = levelString.replaceAll(Application.decrypt(""), "");
        for (String level : Arrays.asList(nospace.split(Application.decrypt("")))) {
            int value;
            if (level.equalsIgnoreCase(Application.decrypt(""))) {
                value = 0;
            } else if (level.equalsIgnoreCase(Application.decrypt(""))) {
                value = 1;
            } else if (level.equalsIgnoreCase(Application.decrypt(""))) {
                value = 2;
            } else if (level.equalsIgnoreCase(Application.decrypt(""))) {
                value = 8;
            } else if (level.equalsIgnoreCase(Application.decrypt(""))) {
                value = 7;
            } else {
                // Unrecognised tokens are logged and skipped, so the list may be shorter than the
                // input or empty.
                TSLog.logger.warn(TSLog.error(Application.decrypt("") + level));
                continue;
            }
            result.add(value);
        }
        return result;
    }

    private static boolean verifyLicense(Context context) {
        return verifySignature(context);
    }

    /**
     * With checkedFlag set it verifies the signature; otherwise it saves defaults unless the app
     * is debuggable or verification, license and manifest key have all succeeded.
     */
    private static void checkAndInit(Context context) {
        if (checkedFlag) {
            verifySignature(context);
        } else {
            if (!isDebuggable(context) && !(verifying && licenseVerified && foundInManifest)) {
                saveDefaults();
            }
        }
    }

    /**
     * Reads the key from the application's manifest meta-data; only a non-null value sets
     * foundInManifest.
     */
    private static String readLicenseKey(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String license = applicationInfo.metaData.getString(Application.decrypt(""));
            if (license == null) {
                return null;
            }
            foundInManifest = true;
            return license;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setCustomLogTag(String logTag) {
        customLogTag = logTag;
    }

    private static boolean isOverrideFlag() {
        return overrideFlag;
    }

    private static void setOverrideFlag(boolean value) {
        SettingsManager.overrideFlag = value;
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean(Application.decrypt(""), value);
        preferenceEditor.apply();
    }

    private static boolean isClamped() {
        return clamped;
    }

    /**
     * Any state other than the two accepted names is logged and replaced with a fixed name, which
     * is then returned.
     */
    private static String getValidatedLicenseName() {
        if (!licenseState.equalsIgnoreCase(Application.decrypt("")) &&
                !licenseState.equalsIgnoreCase(Application.decrypt(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decrypt("") + licenseState));
            licenseState = Application.decrypt("");
        }
        return licenseState;
    }

    private static boolean isForeground() {
        return foregroundFlag;
    }

    private static Float getThreshold() {
        return threshold;
    }

    private static int getFailureCount() {
        return failureCount;
    }

    private static float getScale() {
        return scale;
    }

    private static long getLastUpdate() {
        return lastUpdate;
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static Integer getActiveCount() {
        return activeCount;
    }

    private static Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private static String getOverrideName() {
        return !overrideName.isEmpty() ? overrideName : null;
    }

    private static float getBaseValue() {
        return baseValue;
    }

    private static Integer getSampleRate() {
        return sampleRate;
    }

    private static String getLocale() {
        return locale;
    }

    private static boolean isStarted() {
        // Reports started only while overrideLogLevel is off.
        return startedFlag && !overrideLogLevel;
    }

    private static String getEffectiveApiKey() {
        // A non-empty secondary key takes precedence over apiKey.
        return !secondaryKey.isEmpty() ? secondaryKey : apiKey;
    }

    private static boolean isDefaultEnvironment() {
        return environmentName.equalsIgnoreCase(Application.decrypt(""));
    }

    private static Integer getPollCount() {
        return pollCount;
    }

    private static boolean isDebugFlag() {
        return debugFlag;
    }

    private static boolean isBatteryFlag() {
        return batteryFlag;
    }

    private static String getEnvironment() {
        return environmentName;
    }

    private static boolean isNotifyFlag() {
        return notifyFlag;
    }

    private static boolean isNotificationFlag() {
        return notificationFlag;
    }

    private static boolean isPersistFlag() {
        return persistFlag;
    }

    private static boolean isCompact() {
        return compactFlag;
    }

    private static boolean isVerbose() {
        return verboseFlag;
    }

    private static Integer getSessionCount() {
        return sessionCount;
    }

    private static JSONObject getInitialSettings() {
        return initialSettings;
    }

    private static JSONObject getExtraSettings() {
        return extraSettings;
    }

    public static void initLicense(Context context) {
        LicenseChecker.checkLicense(context);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void noOp() {}

    /**
     * Maps a result code to a status code.
     *
     * @param result the result code.
     * @return the status code for the result.
     */
    private static Integer mapErrorCode(Integer result) {
        // Several codes collapse to one status: -2, -1 and 0 give 100, 10 gives 102, 100 gives
        // 104, 1000 and 3000 give 105, and anything else, such as 50, gives 102.
        int value = result;
        if (value == -2 || value == -1 || value == 0) {
            return 100;
        }
        if (value == 10) {
            return 102;
        }
        if (value == 100) {
            return 104;
        }
        if (value == 1000 || value == 3000) {
            return 105;
        }
        return 102;
    }

    /**
     * Returns the level unchanged; -2 to 2 are passed through as new values.
     */
    private static Integer normalizeLevel(Integer level) {
        int value = level;
        if (value == -2 || value == -1 || value == 0 || value == 1 || value == 2) {
            return value;
        }
        return level;
    }

    private static float getMultiplier() {
        return multiplier;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    /**
     * Writes a boxed failure message to the Android log and posts a SettingsFailureEvent so
     * subscribers on the default EventBus learn of it.
     */
    private static void reportFailure(String failure, String trigger) {
        // On debuggable builds both texts are replaced by fixed ones before logging and posting.
        if (debuggable) {
            failure = Application.decrypt("");
            trigger = Application.decrypt("");
        }
        StringBuilder events = new StringBuilder(TSLog.header(failure));
        events.append(TSLog.boxRow(trigger));

        Log.i(Application.decrypt(""), events.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(failure, trigger));
    }

    private static void markVerifying() {
        verifying = true;
    }

    /**
     * Hashes the package name joined with two fixed strings and compares the formatted digest with
     * the manifest key, reporting failure on any mismatch or error.
     */
    private static boolean verifySignature(Context context) {
        // Refreshed on every call, so reportFailure sees the current build's state.
        debuggable = isDebuggable(context);

        final String packageName = context.getPackageName();
        final String key = readLicenseKey(context);

        // Without a manifest key no hash is computed and a separate failure is reported.
        if (key == null) {
            reportFailure(Application.decrypt(""), Application.decrypt(""));
            return false;
        }
        try {
            final MessageDigest digest = MessageDigest.getInstance(Application.decrypt(""));
            byte[] hashBytes;

            // Set before the comparison, so verifying stays true even when the comparison fails.
            markVerifying();

            try {
                final String source = packageName + Application.decrypt("") + Application.decrypt("");
                // format the digest as a number and compare it with the key
                hashBytes = digest.digest(source.getBytes(Application.decrypt("")));
                // The digest's byte count times two is put into the format pattern; a 32-byte
                // digest places 64 there.
                if (String.format(Application.decrypt("") + (hashBytes.length * 2) + Application.decrypt(""), new BigInteger(1, hashBytes)).equalsIgnoreCase(key)) {
                    return true;
                }
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(Application.decrypt("")));
            }
        } catch (Exception e) {
            // MessageDigest not available
        }
        // Reached after a mismatch or any exception, with the package name as the trigger.
        reportFailure(Application.decrypt(""), packageName);
        return false;
    }

    /**
     * Includes only keys that have a stored preference, read back through readPreference.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingEntry setting = settingEntries.get(i);
            if (preferences.contains(setting.key)) {
                Object value = readPreference(setting);
                if (setting.type == 2) {
                    // Floats go through their text form so JSON shows the short value: 0.1f
                    // becomes 0.1, not 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(setting.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decrypt("") + setting.key + Application.decrypt("")), e);
                }
            }
        }
        return json;
    }

    private static void logSettings() {
        // StringBuffer with room for 4096 characters, sized for the whole dump.
        StringBuffer events = new StringBuffer(4096);
        events.append(TSLog.header(Application.decrypt("")));

        try {
            // toString(2) indents nested JSON by two spaces; on failure the header and trailer are
            // still logged.
            events.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        events.append(Application.decrypt(""));
        TSLog.logger.info(events.toString());
    }
}
