/*
 * Routes records from Logger through one level filter to logcat and, once DatabaseHelper has
 * handed over the opened database, into the log table. Table rows older than maxHistory days are
 * pruned when the database arrives and when that limit changes. Level, history and database are
 * static volatile fields shared by every thread. Also formats message prefixes and boxed headers,
 * empties the table, and uploads its rows as JSON on BackgroundGeolocation's pool.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.util.Http;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's log: each record goes to logcat and, once the database is open, to its log
 * table. Levels: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    private static final String LINE = "════════════════════════════════════════════════";
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static final Logger logger = new Logger();

    /**
     * Null until DatabaseHelper.onOpen runs; until then records reach logcat only.
     */
    private static volatile SQLiteDatabase database;
    /**
     * The default of 5 keeps every level; 0 drops all, since the lowest level used is 1.
     */
    private static volatile int logLevel = 5;
    private static volatile int maxHistory = 3;

    public static class Logger {
        public void error(String message) {
            log(1, "ERROR", message, null);
        }

        public void error(String message, Throwable error) {
            log(1, "ERROR", message, error);
        }

        public void warn(String message) {
            log(2, "WARN", message, null);
        }

        public void info(String message) {
            log(3, "INFO", message, null);
        }

        public void debug(String message) {
            log(4, "DEBUG", message, null);
        }
    }

    private static void log(int level, String name, String message, Throwable error) {
        // Example: at logLevel 2 an info record (3) is dropped before logcat and the table, while
        // error and warn pass.
        if (level > logLevel) {
            return;
        }
        // Levels 4 and above go to logcat as DEBUG; logcat gets the full stack trace, while the
        // table gets only the exception's toString.
        Log.println(level == 1 ? Log.ERROR : level == 2 ? Log.WARN : level == 3 ? Log.INFO : Log.DEBUG, TAG,
                (error != null) ? message + "\n" + Log.getStackTraceString(error) : message);
        // Read once into a local so that the field can't change between the null check and the
        // insert.
        SQLiteDatabase db = database;
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", name);
        values.put("message", (error != null) ? message + " " + error : message);
        try {
            db.insert("log", null, values);
        } catch (RuntimeException e) {
            // A failed insert is written straight to logcat, not back through log, so it can't
            // recurse.
            Log.w(TAG, "log table unavailable: " + e);
        }
    }

    /** Called when the database opens: records are kept from then on. */
    public static void setDatabase(SQLiteDatabase db) {
        database = db;
        pruneHistory();
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Records older than this many days go. */
    public static void setMaxHistory(int days) {
        maxHistory = days;
        pruneHistory();
    }

    /**
     * Pruning runs only from setDatabase and setMaxHistory, not on each insert.
     */
    private static void pruneHistory() {
        SQLiteDatabase db = database;
        if (db == null) {
            return;
        }
        try {
            // Example: maxHistory 3 deletes rows stamped more than 259,200,000 ms before now.
            db.delete("log", "timestamp < ?", new String[]{String.valueOf(System.currentTimeMillis() - maxHistory * DAY)});
        } catch (RuntimeException e) {
            Log.w(TAG, "log table unavailable: " + e);
        }
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        // Example: header("Sync") yields a newline, a top border, "║ Sync", a divider and a
        // newline; boxRow lines fit under it.
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /** Empties the log table. */
    public static void destroyLog(Context context) {
        DatabaseHelper.open(context).delete("log", null, null);
    }

    /** Posts the log records that the query selects to the url, on the thread pool. */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONArray records = new JSONArray();
                int status;
                // The query supplies only the ORDER BY; every row of the table is selected.
                try (Cursor cursor = DatabaseHelper.open(context).query("log", null, null, null, null, null, query.getOrderBy())) {
                    while (cursor.moveToNext()) {
                        records.put(new JSONObject()
                                .put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")))
                                .put("level", cursor.getString(cursor.getColumnIndexOrThrow("level")))
                                .put("message", cursor.getString(cursor.getColumnIndexOrThrow("message"))));
                    }
                    // The body is a bare JSON array of timestamp, level and message objects;
                    // uploaded rows stay in the table.
                    status = Http.post(url, records.toString());
                } catch (IOException | JSONException | RuntimeException e) {
                    // Database, JSON and I/O errors all end in onFailure, and every callback runs
                    // on a pool thread.
                    callback.onFailure("uploadLog: " + e);
                    return;
                }
                // As in sync, any 2xx is success and any other status a failure naming it.
                if (status >= 200 && status < 300) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("uploadLog: HTTP " + status);
                }
            }
        });
    }
}
