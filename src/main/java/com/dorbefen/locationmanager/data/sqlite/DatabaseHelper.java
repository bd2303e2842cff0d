/*
 * Opens the library's single SQLite file, creating the three tables on first use, and hands each
 * opened database to TSLog so that logging reaches the log table.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.logger.TSLog;

/** The library's database: the geofences, locations and log tables. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    /**
     * Keeps one helper per application context; getWritableDatabase creates or opens the file,
     * running onCreate the first time and onOpen when it opens it.
     */
    public static synchronized SQLiteDatabase open(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // identifier is the primary key, so GeofenceDAO.create's replace overwrites any geofence
        // with the same identifier.
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        // AUTOINCREMENT ids rise with each insert and are never reused, which LocationDAO relies
        // on for its oldest-first order and its record cap.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // TSLog also prunes old log rows as soon as it gets the database.
        TSLog.setDatabase(db);
    }
}
