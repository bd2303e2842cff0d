/*
 * Maps TSGeofence objects to rows of the geofences table: create writes all nine fields, find
 * reads one back through TSGeofence.Builder, and destroy and destroyAll delete rows. Each method
 * opens the database through DatabaseHelper on every call.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the geofences that the library holds. */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final Context context;

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public void create(TSGeofence geofence) {
        // Booleans go in as SQLite integers 1 or 0 and extras as JSON text; find reverses both.
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        values.put("extras", geofence.getExtras().toString());
        // replaceOrThrow deletes any row with the same identifier before inserting, and throws
        // SQLException on failure, which addGeofences turns into onFailure.
        DatabaseHelper.open(context).replaceOrThrow("geofences", null, values);
    }

    public TSGeofence find(String identifier) {
        // The cursor closes when the block ends, on every path.
        try (Cursor c = DatabaseHelper.open(context).query("geofences", null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            // No row for the identifier gives null, not an exception.
            if (!c.moveToFirst()) {
                return null;
            }
            // Integer columns become true for any non-zero value; the builder re-validates the
            // row, and the identifier comes from the argument, not from the column.
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(new JSONObject(c.getString(c.getColumnIndexOrThrow("extras"))))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // Unparsable extras or a row the builder rejects become an unchecked exception naming
            // the identifier.
            throw new IllegalStateException("Stored geofence " + identifier + " is unreadable", e);
        }
    }

    /** Deletes one geofence; false when it isn't there. */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed; with identifier as primary key that is 0 or
        // 1.
        return DatabaseHelper.open(context).delete("geofences", "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        // A null where-clause deletes every row.
        DatabaseHelper.open(context).delete("geofences", null, null);
    }
}
