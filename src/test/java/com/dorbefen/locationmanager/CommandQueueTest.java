/*
 * Robolectric tests of the command queue, the stored config, TrackingService, log upload and
 * geofence removal, all working on the running application's shared singletons. Before each test,
 * the GPS provider is enabled through the shadow LocationManager. Fixes are injected with
 * simulate, which advances the main looper past the 1000 ms update interval so the tracking
 * listener accepts each one. Asynchronous answers are caught in CompletableFutures that are read
 * after the looper idles, or polled with waitUntil, and command runs are read back from the INFO
 * lines logged under the library's tag.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.GeolocationCommand;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    private Context context;
    private TSConfig config;
    /**
     * This is the shadow of the system LocationManager; it turns providers on and off and injects
     * fixes.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(context);
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // With GPS enabled, the library picks it as its provider;
        // requestLocationAnswersLocationOrError later turns it and network off to reach the
        // disabled error.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds a GPS fix at the given latitude and longitude 2, stamped with the current wall-clock
     * and elapsed-realtime times so that it counts as fresh.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device reports a location, past the update interval. */
    private void simulate(double latitude) {
        // Two simulated seconds exceed the 1000 ms minimum interval, so back-to-back fixes are not
        // throttled; the later idle runs the listener and any pending main-thread callbacks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        locationManager.simulateLocation(location(latitude));
        shadowOf(getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, for about five seconds, and then fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long logged(String message) {
        // Counts the lines under the library tag whose message starts with the given text, as used
        // for the error lines of failing commands.
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(log -> log.msg.startsWith(message)).count();
    }

    /** The commands run so far, in order: each logs its action and argument. */
    private List<String> runs() {
        // Only INFO-level lines count as runs, so the error line of a failing command is matched
        // separately with logged.
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(log -> log.type == Log.INFO).map(log -> log.msg).collect(Collectors.toList());
    }

    /** Answers what the location request gave: a TSLocation or the error code. */
    private Object requestLocation(int trackingMode) throws Exception {
        // Whichever callback fires completes the future; getNow(null) then answers null when
        // neither fired during the idle.
        CompletableFuture<Object> result = new CompletableFuture<>();
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                result.complete(location);
            }

            @Override
            public void onError(Integer error) {
                result.complete(error);
            }
        };
        // A negative mode means a plain one-off request, while 0 or 1 goes through
        // changeTrackingMode, which also stops or starts continuous updates.
        if (trackingMode < 0) {
            TrackingService.requestLocation(context, callback);
        } else {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        }
        // Running the main looper delivers the getCurrentLocation result, which is dispatched on
        // the main executor.
        shadowOf(getMainLooper()).idle();
        return result.getNow(null);
    }

    @Test
    public void queueRunsEachCommandInTurn() throws Exception {
        // Mode 1 leaves the tracking listener registered, so a fix would be stored while tracking
        // stays enabled.
        requestLocation(1);
        config.setEnabled(true);
        // Three commands run in turn: a blank action, the unknown action nope and another blank
        // one. The unknown one logs one error, and the blank action turns tracking off.
        GeolocationCommand.enqueue(context, new JSONArray("[[\"\"], [\"nope\"], [\"\"]]"));
        waitUntil(() -> runs().size() == 3 && logged(TSLog.error("nope")) == 1);
        // Each run logs its action followed by its absent argument, which shows as null, so the
        // blank action gives null and nope gives nopenull.
        assertEquals(Arrays.asList("null", "nopenull", "null"), runs());
        assertFalse(config.getEnabled());
        // Once a command has disabled tracking, a fresh fix must leave the stored count unchanged.
        int stored = LocationDAO.getInstance(context).all().size();
        simulate(1);
        assertEquals(stored, LocationDAO.getInstance(context).all().size());

        config.setEnabled(true);
        // The empty command has no element 0 and fails with a single logged index error, yet the
        // blank command queued after it still runs and disables tracking, for four INFO runs in
        // all.
        GeolocationCommand.enqueue(context, new JSONArray("[]"));
        GeolocationCommand.enqueue(context, new JSONArray("[\"\"]"));
        waitUntil(() -> !config.getEnabled());
        waitUntil(() -> runs().size() == 4);
        assertEquals(1, logged(TSLog.error("Index 0 out of range")));
    }

    @Test
    public void configKeepsMergedSettings() throws Exception {
        // The defaults are checked before any change: tracking mode 1 and -1 for
        // maxRecordsToPersist.
        assertEquals(1, config.getTrackingMode());
        assertEquals(-1, config.getMaxRecordsToPersist());
        // Merging changes only the named keys, so autoSync, which is not named here, keeps its
        // default true, as checked below.
        config.updateWithJSONObject(new JSONObject().put("url", "http://localhost/x").put("maxDaysToPersist", 7));
        config.setTrackingMode(0);
        // A second getInstance must see both the merged keys and the change made through the
        // setter.
        TSConfig again = TSConfig.getInstance(context);
        assertEquals("http://localhost/x", again.getUrl());
        assertEquals(7, again.getMaxDaysToPersist());
        assertEquals(0, again.getTrackingMode());
        assertTrue(again.getAutoSync());
        // The merged settings are also written as JSON under the config key of the TSConfig shared
        // preferences.
        assertTrue(context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE).getString("config", "").contains("maxDaysToPersist"));
    }

    @Test
    public void trackingModeTurnsUpdatesOnAndOff() throws Exception {
        LocationDAO dao = LocationDAO.getInstance(context);
        // No fix has been simulated yet, so the mode 1 request has no answer during the idle and
        // returns null.
        assertEquals(null, requestLocation(1));
        // The first fix is simulated before counting, so the count taken next already includes
        // whatever it stored.
        simulate(1);
        int stored = dao.all().size();
        simulate(2);
        // A second fix while tracking adds exactly one record, appended last, with latitude 2.
        assertEquals(stored + 1, dao.all().size());
        assertEquals(2.0, dao.all().get(stored).getJson().getJSONObject("coords").getDouble("latitude"), 0);

        // Mode 0 unregisters the listener, so the fix at latitude 3 is not stored.
        requestLocation(0);
        simulate(3);
        assertEquals(stored + 1, dao.all().size());
    }

    @Test
    public void requestLocationAnswersLocationOrError() throws Exception {
        // Before any fix, the one-off request gets no answer during the idle.
        assertNull(requestLocation(-1));
        simulate(5);

        // After the fix at latitude 5, a new request answers at once with that location.
        TSLocation current = (TSLocation) requestLocation(-1);
        assertEquals(5.0, current.toJson().getJSONObject("coords").getDouble("latitude"), 0);

        // Five simulated minutes pass before asking, then one more minute after, and the request
        // ends with the timeout code instead of a location.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        CompletableFuture<Integer> timeout = new CompletableFuture<>();
        TrackingService.requestLocation(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
            }

            @Override
            public void onError(Integer error) {
                timeout.complete(error);
            }
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(Integer.valueOf(TrackingService.LOCATION_ERROR_TIMEOUT), timeout.getNow(null));

        // With both providers off, provider() finds none, and the disabled code is answered before
        // any request is made.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(TrackingService.LOCATION_ERROR_DISABLED, requestLocation(-1));
    }

    /**
     * Answers null on success or the failure text, waiting at most 10 seconds for either callback.
     */
    private String uploadLog(String url) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        TSLog.uploadLog(context, url, SQLQuery.create(), new TSCallback() {
            @Override
            public void onSuccess() {
                result.complete(null);
            }

            @Override
            public void onFailure(String error) {
                result.complete(error);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void uploadLogPostsRecordsOldestFirst() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // A one-element array lets the server's handler lambda see the later change to 503.
        int[] status = {200};
        // Port 0 lets the system choose a free port, which is read back for the URL; each exchange
        // records its body and replies with the current status and no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
        try {
            LocationDAO.getInstance(context).all(); // opens the database, which the log is kept in from then on
            TSLog.logger.info("first record");
            TSLog.logger.warn("second record");
            // The first post is a JSON array of records with a message each, and the two lines
            // must sit next to each other in logging order.
            assertNull(uploadLog(url));
            JSONArray records = new JSONArray(bodies.get(0));
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                messages.add(records.getJSONObject(i).getString("message"));
            }
            assertTrue(messages.indexOf("first record") >= 0);
            assertEquals(messages.indexOf("first record") + 1, messages.indexOf("second record"));

            status[0] = 503;
            // When the server answers 503, the failure text names that status.
            assertTrue(uploadLog(url).contains("503"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void removeGeofencesWithEmptyListRemovesAll() throws Exception {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        // Three geofences share one centre and radius, so they differ only in identifier.
        for (String id : Arrays.asList("a", "b", "c")) {
            adapter.addGeofence(new TSGeofence.Builder().setIdentifier(id).setLatitude(1).setLongitude(2).setRadius(100f).build());
        }
        List<String> results = new ArrayList<>();
        TSCallback callback = new TSCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(String error) {
                results.add(error);
            }
        };
        // A one-element list removes only that geofence and leaves b and c.
        adapter.removeGeofences(Collections.singletonList("a"), callback);
        assertNull(GeofenceDAO.getInstance(context).find("a"));
        assertEquals("b", GeofenceDAO.getInstance(context).find("b").getIdentifier());
        // An empty list removes every remaining geofence rather than none.
        adapter.removeGeofences(Collections.emptyList(), callback);
        assertNull(GeofenceDAO.getInstance(context).find("b"));
        assertNull(GeofenceDAO.getInstance(context).find("c"));
        // Removing a geofence that is already gone fails with its identifier in the message, while
        // both list removals reported success.
        adapter.removeGeofence("c", callback);
        assertEquals(Arrays.asList("ok", "ok", "Geofence not found: c"), results);
    }
}
