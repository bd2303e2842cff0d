/*
 * Queues geolocation commands described as JSON arrays and runs them one at a time on the
 * BackgroundGeolocation thread pool. enqueue parses each command into a GeolocationCommand and
 * adds it to a shared list under that list's lock, and the caller that flips the running flag
 * starts processQueue. processQueue hands the oldest command to execute, which stores a context
 * and callback and submits the command to the pool, where run dispatches on the action name to one
 * handler. Each handler reports through the callback, which calls processQueue again. The chain
 * ends, clearing the flag, once the list is empty.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parsed command, built from an array holding an action name and an optional argument; it runs
 * as a Runnable on the adapter's pool.
 */
public class GeolocationCommand implements Runnable {
    
    /**
     * Handlers report completion here; the implementation in processQueue moves on to the next
     * command on either outcome.
     */
    interface ResultCallback {
    
        void onSuccess();
    
        void onError(CommandException error);
    
    }
    
    /**
     * The text is kept in its own field, not passed to super, so getMessage() returns null and
     * only toString() carries it, prefixed.
     */
    static class CommandException extends Exception {
    
        private String message;
    
        CommandException(String message) {
            super();
            this.message = message;
        }
    
        @Override
        public String toString() {
            return Application.D("") + message;
        }
    
    }
    
    public static final String TAG = Application.D("");
    private static final String PREFIX = Application.D("");
    /**
     * Shared FIFO of commands not yet started; every read and write here happens inside
     * synchronized(pendingCommands).
     */
    private static final List<GeolocationCommand> pendingCommands = new ArrayList<>();
    /**
     * True while a drain chain is active; set by enqueue's compareAndSet and cleared only by
     * processQueue when it finds the list empty.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    
    private ResultCallback callback;
    /**
     * Weakly held, so a waiting command does not keep the context alive; getContext fails once it
     * has been collected.
     */
    private WeakReference<Context> contextRef;
    private String action;
    /**
     * Stays null for a one-element array; otherwise it holds whatever type org.json produced,
     * which checkArgumentType compares by exact class.
     */
    private Object argument = null;
    
    /**
     * For example, ["x", {...}] gives action "x" and a JSONObject argument; an empty array makes
     * getString throw, which becomes a CommandException.
     */
    private GeolocationCommand(JSONArray parameters) throws CommandException {
        super();
        try {
            this.action = parameters.getString(0);
            if (parameters.length() > 1) {
                this.argument = parameters.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.D(""));
        }
    }
    
    /**
     * The adapter call returns synchronously here, so success is reported right after it; builder
     * and geofence exceptions go to onError instead of being thrown.
     */
    private void addGeofence() throws CommandException {
        this.checkArgumentType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(this.getContext()).addGeofence(buildGeofence(((JSONObject) (this.argument))));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }
    
    /**
     * Every key is optional, so a missing one leaves the builder's default; build() may still
     * throw TSGeofence.Exception, which callers report.
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (config.has(Application.D(""))) {
            builder.setIdentifier(config.getString(Application.D("")));
        }
        if (config.has(Application.D(""))) {
            builder.setLatitude(config.getDouble(Application.D("")));
        }
        if (config.has(Application.D(""))) {
            builder.setLongitude(config.getDouble(Application.D("")));
        }
        if (config.has(Application.D(""))) {
            builder.setRadius(((float)(config.getDouble(Application.D("")))));
        }
        // The raw value is cast, so it must already be a JSON Boolean; a string such as "true"
        // raises ClassCastException, which no caller here catches.
        if (config.has(Application.D(""))) {
            builder.setNotifyOnEntry(((boolean) (config.get(Application.D("")))));
        }
        if (config.has(Application.D(""))) {
            builder.setNotifyOnExit(((boolean) (config.get(Application.D("")))));
        }
        if (config.has(Application.D(""))) {
            builder.setNotifyOnDwell(((boolean) (config.get(Application.D("")))));
        }
        // The cast unboxes an Integer; a number that org.json parsed as Long or Double fails with
        // ClassCastException.
        if (config.has(Application.D(""))) {
            builder.setLoiteringDelay(((int) (config.get(Application.D("")))));
        }
        if (config.has(Application.D(""))) {
            builder.setExtras(config.getJSONObject(Application.D("")));
        }
        return builder.build();
    }
    
    /**
     * All geofences are built before any is added: with three configs and a bad second one,
     * onError fires and none reach the adapter.
     */
    private void addGeofences() throws CommandException {
        this.checkArgumentType(JSONArray.class);
        final JSONArray configs = ((JSONArray) (this.argument));
        final List<TSGeofence> items = new ArrayList<>();
        for (int n = 0; n < configs.length(); ++n) {
            try {
                final JSONObject config = configs.getJSONObject(n);
                final TSGeofence geofence = buildGeofence(config);
                items.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(this.getContext()).addGeofences(items, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
    
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }
    
    /**
     * Compares exact classes rather than using instanceof, so a number passed where a String is
     * expected fails; null gets its own message. The exception propagates to run, which reports
     * it.
     */
    private void checkArgumentType(Class<?> expectedType) throws CommandException {
        if (this.argument == null) {
            throw new CommandException(this.action
                + Application.D("")
                + expectedType
                + Application.D(""));
        }
        if (this.argument.getClass() != expectedType) {
            throw new CommandException(this.action
                + Application.D("")
                + expectedType
                + Application.D("")
                + this.argument.getClass().toString());
        }
    }
    
    /**
     * A malformed command is logged and dropped, and the rest of a batch is still queued; callers
     * already hold the list's lock.
     */
    private static void addToQueue(JSONArray parameters) {
        try {
            final GeolocationCommand command = new GeolocationCommand(parameters);
            pendingCommands.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }
    
    // Runs the next queued command; each finished command triggers the next one.
    private static void processQueue(Context context) {
        // execute only submits to the pool, so the callback normally fires later on a pool thread
        // and re-enters this method separately.
        synchronized(pendingCommands) {
            if (pendingCommands.isEmpty()) {
                // Clearing the flag while holding the lock means an enqueue that adds after this
                // check sees false and restarts the chain, while one that added before it is found
                // here.
                running.set(false);
                return;
            }
            // Removing from the head keeps commands in enqueue order.
            final GeolocationCommand command = pendingCommands.remove(0);
            command.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processQueue(context);
                }
    
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.D("")), error);
                    processQueue(context);
                }
            });
        }
    }
    
    /**
     * The argument must be a String holding the geofence identifier.
     */
    private void removeGeofence() throws CommandException {
        this.checkArgumentType(String.class);
        final Context context = this.getContext();
        final String identifier = String.valueOf(this.argument);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
    
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }
    
    /**
     * A missing argument becomes an empty array, so it passes the type check; each element is
     * stringified, so [1,"a"] yields "1" and "a".
     */
    private void removeGeofences() throws CommandException {
        if (this.argument == null) {
            argument = new JSONArray();
        }
        this.checkArgumentType(JSONArray.class);
        final List<String> identifiers = new ArrayList<>();
        try {
            final JSONArray list = ((JSONArray) (this.argument));
            for (int n = 0; n < list.length(); ++n) {
                identifiers.add(list.get(n).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(this.getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
    
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }
    
    /**
     * The config update is synchronous, so success is reported right after it.
     */
    private void updateConfig() throws CommandException {
        this.checkArgumentType(JSONObject.class);
        final TSConfig config = TSConfig.getInstance(this.getContext());
        config.updateWithJSONObject(((JSONObject) (this.argument)));
        callback.onSuccess();
    }
    
    /**
     * Only a JSON true or false passes the check. When the stored moving state already matches,
     * for example true and true, the adapter is not called.
     */
    private void changePace() throws CommandException {
        this.checkArgumentType(Boolean.class);
        final Context context = this.getContext();
        final BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        final TSConfig config = TSConfig.getInstance(context);
        final boolean isMoving = ((boolean) (this.argument));
        if (config.getIsMoving() == isMoving) {
            callback.onSuccess();
        } else {
            adapter.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
    
                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        }
    }
    
    /**
     * Takes no argument; any argument supplied is ignored.
     */
    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(this.getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
    
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }
    
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(this.getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
    
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }
    
    /**
     * The argument is the upload URL as a String; an unmodified SQLQuery is passed along with it.
     */
    private void uploadLog() throws CommandException {
        this.checkArgumentType(String.class);
        final String url = String.valueOf(this.argument);
        final SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(this.getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
    
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }
    
    /**
     * Handlers call this before doing any work, so a collected context surfaces as a
     * CommandException through run's catch.
     */
    private Context getContext() throws CommandException {
        final Context context = contextRef.get();
        if (context != null) {
            return context;
        } else {
            throw new CommandException(Application.D(""));
        }
    }
    
    @Override
    public void run() {
        // Logs the command, then compares the action case-insensitively against each name, and the
        // first match wins. Two names map to setTrackingMode with modes 1 and 0. Exceptions a
        // handler throws synchronously are reported by the catch below, and failures that happen
        // later arrive through the adapter callbacks.
        TSLog.logger.info(Application.D("") + action + Application.D("") + argument + Application.D(""));
        try {
            if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.stop();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.setTrackingMode(1);
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.setTrackingMode(0);
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.changePace();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.updateConfig();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.addGeofence();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.addGeofences();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.removeGeofence();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.removeGeofences();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.uploadLog();
            } else if (this.action.equalsIgnoreCase(Application.D(""))) {
                this.destroyLog();
            } else {
                // An unknown action is reported as an error and the queue continues.
                callback.onError(new CommandException(Application.D("") + action));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }
    
    
    /**
     * changed is computed before the new mode is stored; computing it afterwards would always give
     * false. For example, with tracking enabled, stored mode 0 and requested mode 1, the service
     * switches mode; if tracking is disabled or the mode is unchanged, it only requests a
     * location. The first location counts as success, and an error code becomes the exception
     * message.
     */
    private void setTrackingMode(int mode) throws CommandException {
        final Context context = this.getContext();
        final TSConfig config = TSConfig.getInstance(context);
        final boolean enabled = config.getEnabled();
        final boolean changed = config.getTrackingMode() != mode;
        
        config.setTrackingMode(mode);
        TSLocationCallback locationCallback = new TSLocationCallback() {
            
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer error) {
                callback.onError(new CommandException(error.toString()));
            }
        };
        
        if (changed && enabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.requestLocation(context, locationCallback);
        }
    }
    
    /**
     * The context and callback must be set before submitting, because run reads them on a pool
     * thread.
     */
    private void execute(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }
    
    // Accepts either a single command array or an array of command arrays.
    public static void enqueue(Context context, JSONArray parameters) {
        // The type of the first element decides the form: [["a",1],["b"]] queues two commands,
        // while ["a",1] queues one. An empty array, or a non-array element inside a batch, throws
        // JSONException; it is logged, and commands queued before it stay queued.
        synchronized(pendingCommands) {
            try {
                final Object first = parameters.get(0);
                if (first.getClass() == JSONArray.class) {
                    final int len = parameters.length();
                    for (int n = 0; n < len; ++n) {
                        final JSONArray params = parameters.getJSONArray(n);
                        addToQueue(params);
                    }
                } else {
                    addToQueue(parameters);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.D("") + e.getMessage()));
            }
        }
        // Runs after the lock is released, and only the caller that flips false to true starts
        // draining. Its context is then used for every command in that chain, including ones other
        // callers add while the chain is running.
        if (running.compareAndSet(false, true)) {
            processQueue(context);
        }
    }

}
