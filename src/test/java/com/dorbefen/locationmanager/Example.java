/*
 * Walks through the library once and prints what happens instead of asserting anything. A local
 * HTTP server on a free port is set as the config's url and prints each body it receives. Two
 * geofences are added, and this object subscribes to the EventBus, so a broadcast to
 * GeofenceBroadcastReceiver naming both prints their GeofenceEvents and leads to posts that the
 * server prints. It then queues a blank command and prints the enabled flag, prints
 * SettingsManager.isValid, and prints the text of the latest toast.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.GeolocationCommand;
import com.dorbefen.locationmanager.config.SettingsManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofenceevents.GeofenceBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What a caller and the device do with the library: run with mvn -B test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Prints each GeofenceEvent that arrives between registering before the broadcast and
     * unregistering after it.
     */
    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        System.out.println("GeofenceEvent: " + event.getLocation());
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("Server got: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every post is answered 200, with -1 meaning no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        TSConfig config = TSConfig.getInstance(context);
        // Only the url is merged, so every other setting keeps its current value.
        config.updateWithJSONObject(new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations"));

        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        adapter.addGeofence(new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200f).build());
        adapter.addGeofence(new TSGeofence.Builder().setIdentifier("work").setLatitude(45.6).setLongitude(-73.5).setRadius(150f).build());
        // Registering after the geofences are added and before the broadcast lets their events
        // reach onGeofence.
        EventBus.getDefault().register(this);

        // The device: a geofencing intent for both geofences.
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setTime(System.currentTimeMillis());
        // The intent carries the extras that GeofencingEvent reads: an enter transition, both
        // request ids and the triggering location. It is addressed to the receiver component
        // directly.
        context.sendBroadcast(new Intent()
                .setComponent(new ComponentName(context, GeofenceBroadcastReceiver.class))
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList("home", "work")))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        // Idling runs the receiver; the real sleep and two further simulated seconds give
        // background syncing time to post before the server stops.
        shadowOf(getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        EventBus.getDefault().unregister(this);
        server.stop(0);

        // A remote command: the blank action stops tracking.
        config.setEnabled(true);
        // The one-element array is a command with a blank action, and the sleep lets the queue run
        // it before the enabled flag is read.
        GeolocationCommand.enqueue(context, new JSONArray("[\"\"]"));
        Thread.sleep(1000);
        System.out.println("enabled after the command: " + config.getEnabled());

        System.out.println("licensed: " + SettingsManager.isValid(context));
        // Idling runs any work still posted to the main thread before the latest toast text is
        // read; the text is null if no toast was shown.
        shadowOf(getMainLooper()).idle();
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
    }
}
