/*
 * Robolectric tests of geofence transitions from broadcast to storage and sync, plus the store's
 * record limit, sync failures and the geofence builder's checks. setUp starts a local HTTP server
 * on a free port that parses each body into posted and answers with the status field. It then
 * points the config's url there with a params object, adds the geofences home and work at one
 * spot, and registers this test for TSLocation and GeofenceEvent posts. sendTransition broadcasts
 * a geofencing intent straight to GeofenceBroadcastReceiver, and waitFor advances simulated time
 * while polling for background work to finish.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofenceevents.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    /**
     * Holds every TSLocation and GeofenceEvent posted on the EventBus, in arrival order.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the request bodies the server received, parsed as JSON objects.
     */
    private final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    /**
     * Holds the status the server answers with; it is volatile because the server thread reads it
     * while a test changes it.
     */
    private volatile int status = 200;
    private Context context;
    private HttpServer server;

    @Subscribe
    public void onLocation(TSLocation location) {
        events.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A body that is not a JSON object is rethrown as an IOException, the only checked
        // exception the handler may throw.
        server.createContext("/", exchange -> {
            try {
                posted.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            // -1 means the response has no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The params object is expected back as top-level fields of each sync body, as checked by
        // device equal to test.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations")
                .put("params", new JSONObject().put("device", "test")));
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        // home carries extras with floor 1 so the stored geofence data can be checked; both
        // geofences share centre 45.5, -73.6 and radius 200, and notify on entry.
        adapter.addGeofence(geofence("home", new JSONObject().put("floor", 1)));
        adapter.addGeofence(geofence("work", new JSONObject()));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    private static TSGeofence geofence(String identifier, JSONObject extras) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.5).setLongitude(-73.6)
                .setRadius(200f).setNotifyOnEntry(true).setExtras(extras).build();
    }

    private void sendTransition(int transition, String... ids) {
        // The location sits on both geofences' centre with accuracy 10.
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        // The intent is addressed to the receiver's component; idling then runs onReceive and
        // whatever it posts to the main thread.
        context.sendBroadcast(new Intent()
                .setComponent(new ComponentName(context, GeofenceBroadcastReceiver.class))
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(ids)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper a second at a time until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 100 rounds, each sleeping 50 ms in real time for background threads and
        // advancing one simulated second for delayed main-thread work, about 100 simulated seconds
        // in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<GeofenceEvent> geofenceEvents() {
        List<GeofenceEvent> result = new ArrayList<>();
        for (Object event : events) {
            if (event instanceof GeofenceEvent) {
                result.add((GeofenceEvent) event);
            }
        }
        return result;
    }

    /**
     * Reads the geofence identifier of every location in every posted body, in arrival order; each
     * body must hold a location array.
     */
    private List<String> syncedIdentifiers() {
        List<String> synced = new ArrayList<>();
        for (JSONObject body : posted) {
            JSONArray locations = body.optJSONArray("location");
            for (int i = 0; i < locations.length(); i++) {
                synced.add(locations.optJSONObject(i).optJSONObject("geofence").optString("identifier"));
            }
        }
        return synced;
    }

    @Test
    public void enterTransitionIsPostedStoredAndSynced() throws Exception {
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "work");

        // The latest wake lock belongs to the background task the receiver started, and it must
        // still be held right after the broadcast.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // One TSLocation comes first, then one GeofenceEvent per geofence, home before work, for
        // three posts in all.
        assertEquals(3, events.size());
        assertTrue(events.get(0) instanceof TSLocation);
        List<GeofenceEvent> geofenceEvents = geofenceEvents();
        JSONObject home = geofenceEvents.get(0).getLocation().toJson().getJSONObject("geofence");
        assertEquals("home", home.getString("identifier"));
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, home.getInt("action"));
        // The geofence's extras are carried into the geofence object of the stored location.
        assertEquals(1, home.getJSONObject("extras").getInt("floor"));
        assertEquals("work", geofenceEvents.get(1).getLocation().toJson().getJSONObject("geofence").getString("identifier"));

        // Sent, answered 2xx and deleted; the task ended after the handler's delay.
        waitFor(() -> !wakeLock.isHeld() && syncedIdentifiers().size() == 2 && LocationDAO.getInstance(context).all().isEmpty());
        // The two records are synced in transition order, home then work.
        assertEquals(Arrays.asList("home", "work"), syncedIdentifiers());
        // Every posted body carries the params field device.
        for (JSONObject body : posted) {
            assertEquals("test", body.getString("device"));
        }
    }

    @Test
    public void unknownGeofenceIsSkippedAndPersistOffStoresNothing() throws Exception {
        // With persist off, nothing is stored, and with nothing stored nothing is posted.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("persist", false));
        // nowhere is not a known geofence, so it is skipped with its id logged, and only home
        // yields an event.
        sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "home", "nowhere");

        assertEquals(1, geofenceEvents().size());
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(log -> log.msg.equals("nowhere")));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        // The background task must end before the check that nothing was posted can mean anything.
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(posted.isEmpty());
    }

    @Test
    public void maxRecordsZeroStoresNothingButStillPostsEvents() throws Exception {
        // With maxRecordsToPersist 0, the store stays empty while the GeofenceEvent is still
        // posted.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");

        assertEquals(1, geofenceEvents().size());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    /**
     * This test expects that once any PersistEvent subscriber is registered, each location goes to
     * it instead of the store.
     */
    public static class PersistSubscriber {
        final List<PersistEvent> events = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @Test
    public void persistEventSubscriberReceivesLocationsInsteadOfStore() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // Unregistering in finally keeps this subscriber out of later posts even if the
            // broadcast throws.
            sendTransition(Geofence.GEOFENCE_TRANSITION_DWELL, "home", "work");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        // Two events arrive, one per geofence, and the first carries the configured params object.
        assertEquals(2, subscriber.events.size());
        assertEquals("test", subscriber.events.get(0).getParams().getString("device"));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    /**
     * Runs a manual sync and answers null on success or the error text, waiting at most 10
     * seconds.
     */
    private String syncFailure() throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> locations) {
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
    public void failedSyncKeepsRecordsAndReportsWhy() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // With autoSync off, the record stays in the store, so the manual syncs below act on it.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        assertEquals(1, LocationDAO.getInstance(context).all().size());

        // A 500 answer and then an empty url both fail, and the record stays stored after each.
        status = 500;
        assertTrue(syncFailure().contains("500"));
        config.updateWithJSONObject(new JSONObject().put("url", ""));
        assertTrue(syncFailure().contains("no url"));
        assertEquals(1, LocationDAO.getInstance(context).all().size());

        // Once the store is empty, sync succeeds with nothing to send.
        LocationDAO.getInstance(context).destroy(LocationDAO.getInstance(context).all());
        assertNull(syncFailure());
    }

    @Test
    public void storeKeepsToMaxRecordsToPersist() throws Exception {
        // With a limit of 2, persisting a third record drops the oldest, so the second and third
        // uuids remain in insertion order.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        LocationDAO dao = LocationDAO.getInstance(context);
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each new TSLocation gets its own uuid, read before the location is stored.
            TSLocation location = new TSLocation(context, new Location("gps"), "still");
            uuids.add(location.toJson().getString("uuid"));
            assertTrue(dao.persist(location));
        }
        List<LocationModel> kept = dao.all();
        assertEquals(2, kept.size());
        assertEquals(uuids.get(1), kept.get(0).getJson().getString("uuid"));
        assertEquals(uuids.get(2), kept.get(1).getJson().getString("uuid"));
    }

    @Test
    public void geofenceBuilderRefusesMissingFields() {
        // Each builder lacks one of identifier, latitude, longitude or radius in turn.
        TSGeofence.Builder[] incomplete = {
            new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(3f),
            new TSGeofence.Builder().setIdentifier("a").setLongitude(2).setRadius(3f),
            new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setRadius(3f),
            new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2),
        };
        for (TSGeofence.Builder builder : incomplete) {
            try {
                builder.build();
                fail("built an incomplete geofence");
            } catch (TSGeofence.Exception expected) {
                // Each refusal must come with a non-empty message.
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }
}
