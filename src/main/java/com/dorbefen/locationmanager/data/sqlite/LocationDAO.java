/*
 * Keeps locations in the locations table as JSON text with a creation time. persist inserts one
 * and then prunes by age and by count from TSConfig, all reads them back oldest first, and destroy
 * removes the rows that sync posted. Rows are identified by their autoincrement id throughout.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores recorded locations until they are synced. */
public class LocationDAO {
    /**
     * Milliseconds in a day, as a long so that maxDays * DAY is computed in long arithmetic and
     * can't overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static LocationDAO instance;

    private final Context context;

    private LocationDAO(Context context) {
        this.context = context;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDAO(app);
        }
        return instance;
    }

    /**
     * Stores the location; keeps at most maxRecordsToPersist rows and none older than
     * maxDaysToPersist days, where those are above 0. True when stored.
     */
    public boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase db = DatabaseHelper.open(context);
        ContentValues values = new ContentValues();
        // created is the insert time, not the fix time inside the JSON, so age pruning goes by
        // when a row was stored.
        values.put("created", System.currentTimeMillis());
        values.put("json", location.toJson().toString());
        // insert reports failure as -1 instead of throwing; no pruning runs then.
        if (db.insert("locations", null, values) == -1) {
            return false;
        }
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 at now = T deletes rows created before T − 86,400,000; the row
            // just inserted is never older than that.
            db.delete("locations", "created < ?", new String[]{String.valueOf(System.currentTimeMillis() - maxDays * DAY)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the maxRecords highest ids, i.e. the newest rows: with a cap of 3 and ids 1 to
            // 5, ids 1 and 2 go. The bound argument is text, so CAST makes the LIMIT an integer.
            db.delete("locations", "id NOT IN (SELECT id FROM locations ORDER BY id DESC LIMIT CAST(? AS INTEGER))",
                    new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        // Ordered by id so the list runs from oldest to newest row.
        try (Cursor c = DatabaseHelper.open(context).query("locations", null, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow("id"));
                try {
                    // A row whose JSON won't parse is logged and left out, so it stays in the
                    // table after sync deletes the rest.
                    result.add(new LocationModel(id, new JSONObject(c.getString(c.getColumnIndexOrThrow("json")))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable stored location " + id), e);
                }
            }
        }
        return result;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = DatabaseHelper.open(context);
        for (LocationModel location : locations) {
            // One delete per id; an id already gone deletes nothing and raises no error.
            db.delete("locations", "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
