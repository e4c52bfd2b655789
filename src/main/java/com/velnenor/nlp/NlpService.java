/*
 * Runs the positioning engine as an Android service that is both bound and started, and talks to
 * clients only through a Messenger. onCreate connects a LocationManager to the ranging, sensor and
 * debug managers and starts a handler thread. It builds the TriggerManager only when BLE ranging
 * is available. MessageHandler processes client messages one at a time on that thread, dispatches
 * them by their what code and replies to msg.replyTo when a response exists. Location fixes come
 * back through mLocationListener, get posted onto the same thread and go out to each client still
 * held in mLocationRequestMap, which is guarded by locking the map itself.
 */
package com.velnenor.nlp;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.LocationRequest;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.nlp.data.ObservedBeaconDatabase;
import com.velnenor.nlp.db.BluetoothDatabase;
import com.velnenor.nlp.history.HistoryManager;
import com.velnenor.nlp.scanner.BleRangingManagerCompat;
import com.velnenor.nlp.shared.api.IDebugManager;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.api.LocationManager;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.trigger.TriggerManager;
import com.velnenor.nlp.utils.ComparableWeakReference;
import com.velnenor.nlp.utils.NlpAlarmManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * NlpService is the main service for NLP.
 * It gathers ble data, and calculates positioning info.
 */
public class NlpService extends Service {
    /**
     * Static lock for mForegroundCounter, so requestForeground and releaseForeground calls made
     * from different threads keep the count consistent.
     */
    private static final Object FOREGROUND_LOCK = new Object();
    /**
     * Message what codes shared with clients; for a request code ending in _REQ, the handler sends
     * its matching _RESP code back to msg.replyTo.
     */
    public static final int MSG_GET_LAST_KNOWN_REQ = 1;
    public static final int MSG_GET_LAST_KNOWN_RESP = 2;
    public static final int MSG_REQUEST_UPDATES = 3;
    public static final int MSG_REMOVE_UPDATES = 4;
    public static final int MSG_ADD_TRIGGER = 5;
    public static final int MSG_REMOVE_TRIGGER = 6;
    public static final int MSG_LOCATION_UPDATE = 7;
    public static final int MSG_UPDATE_DATABASE = 8;
    public static final int MSG_SEND_LOCATION_UPDATE = 9;
    public static final int MSG_SET_HISTORY_LOGGING_STATUS = 10;
    public static final int MSG_GET_HISTORY_REQ = 11;
    public static final int MSG_GET_HISTORY_RESP = 12;
    public static final int MSG_MARK_HISTORY = 13;
    public static final int MSG_PURGE_HISTORY = 14;
    public static final int MSG_SINGLE_LOCATION_REQ = 15;
    public static final int MSG_SINGLE_LOCATION_RESP = 16;
    public static final int MSG_GET_OBSERVED_REQ = 17;
    public static final int MSG_GET_OBSERVED_RESP = 18;
    public static final int MSG_PURGE_OBSERVED = 19;
    public static final int MSG_GET_ALL_BEACONS = 20;
    public static final int MSG_ADD_HISTORY_LISTENER = 21;
    public static final int MSG_REMOVE_HISTORY_LISTENER = 22;
    /**
     * Bundle keys under which MessageHandler reads request parameters from Message.getData().
     */
    public static final String DATA_TRIGGER_REQUEST = "trigger_request";
    public static final String DATA_REQUEST_ID = "request_id";
    public static final String DATA_COMPONENT_NAME = "component_name";
    public static final String DATA_SEND_EXIT_EVENT = "send_exit_event";
    public static final String DATA_FILE = "file";
    public static final String DATA_LOCATION_REQUEST = "location_request";
    /**
     * Single-thread scheduler handed to both BleRangingManagerCompat.init and TriggerManager; it
     * is shut down as the last step of mHandleDestroy.
     */
    ScheduledExecutorService mExecutor;
    BluetoothDatabase mBluetoothDatabase;
    IDebugManager mDebugManager;
    RangingManagerImpl mRangingManager;
    SensorManagerImpl mSensorManager;
    /**
     * Number of outstanding requestForeground calls; the notification is removed only when
     * releaseForeground brings it back to zero.
     */
    private int mForegroundCounter;
    private HandlerThread mHandlerThread;
    private MessageHandler mMessageHandler;
    private LocationManager mLocationManager;
    /**
     * One entry per client reply Messenger, so a second request from the same client replaces its
     * first. Removal wraps msg.replyTo in a fresh ComparableWeakReference, so it finds the entry
     * only if that class's equality matches wrappers of the same Messenger.
     */
    private final HashMap<ComparableWeakReference<Messenger>, LocationRequest> mLocationRequestMap = new HashMap<>();
    /**
     * Null when BLE ranging is unavailable, which is why every use checks it first.
     */
    @Nullable
    private TriggerManager mTriggerManager;
    private HistoryManager mHistoryManager;
    private Messenger mMessenger;

    /**
     * Creates the services, and instantiates them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created first because both the BLE ranging init and TriggerManager take it.
        mExecutor = Executors.newSingleThreadScheduledExecutor();

        // getInstance may return null; in that case ranging is not initialised and trigger support
        // is skipped further down.
        BleRangingManagerCompat rangingManager = BleRangingManagerCompat.getInstance();
        if (rangingManager != null) {
            rangingManager.init(this, mExecutor);
        }

        mDebugManager = new DebugManagerImpl();
        mRangingManager = new RangingManagerImpl(this);
        mLocationManager = new LocationManager();
        mLocationManager.setDebugManager(mDebugManager);
        mLocationManager.setRangingManager(mRangingManager);
        mSensorManager = new SensorManagerImpl(this);
        mLocationManager.setSensorManager(mSensorManager);

        mHistoryManager = new HistoryManager(this, mLocationManager);

        // All client messages run one after another on this thread, so the handle methods never
        // run at the same time as one another.
        mHandlerThread = new HandlerThread("nlp_server_message_handler");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // getLooper waits for the thread's looper and returns null only if the thread is not
        // alive, so a failed start aborts onCreate.
        if (looper == null) {
            throw new RuntimeException("Couldn't create thread");
        }

        mMessageHandler = new MessageHandler(this, looper);
        // Its binder is what onBind returns, so every client call lands in mMessageHandler.
        mMessenger = new Messenger(mMessageHandler);

        mBluetoothDatabase = new BluetoothDatabase(getApplicationContext());

        if (rangingManager != null) {
            mTriggerManager = new TriggerManager(this, mExecutor);
        } else {
            Debug.D.logW(getClass(), "TriggerManager not supported. Needs ble.");
        }
    }

    /**
     * Handles cleanup for other services and stops service.
     */
    @Override
    public void onDestroy() {
        // Posting the teardown to the handler thread lets messages already queued run first, and
        // the cleanup then runs on the same thread that handles client requests.
        mMessageHandler.post(mHandleDestroy);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Clears all update requests, and removes the listener.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping every request also stops engine updates, but removeUpdates is called only if a
        // request existed. Returning true makes the system call onRebind when clients bind again.
        synchronized (mLocationRequestMap) {
            if (mLocationRequestMap.size() > 0) {
                mLocationRequestMap.clear();
                mLocationManager.removeUpdates(mLocationListener);
            }

            return true;

        }
    }

    /**
     * Handles the given intent and starts the enabled services.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stays alive if triggers exist or history logging is on. For example, with no
        // triggers and logging enabled, the TriggerManager stops, history starts and START_STICKY
        // is returned.
        boolean keepRunning = false;

        // The intent can be null when the system restarts a sticky service; it is passed on
        // unchanged.
        NlpAlarmManager.handleIntent(this, intent);
        if (mTriggerManager != null) {
            if (mTriggerManager.hasTriggers()) {
                keepRunning = true;
                if (!mTriggerManager.isRunning()) {
                    mTriggerManager.start();
                }
            } else {
                mTriggerManager.stop();
            }
        }
        if (mHistoryManager != null) {
            if (mHistoryManager.getLoggingStatus()) {
                mHistoryManager.start();
                keepRunning = true;
            } else {
                mHistoryManager.stop();
            }
            // The gather_history action is honoured whatever the logging status, and only when a
            // HistoryManager exists.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("gather_history")) {
                    mHistoryManager.gatherHistory();
                }
            }
        }

        int mode;
        // Calling stopSelf with START_NOT_STICKY ends a started run with nothing to keep it alive;
        // active bindings still hold the service.
        if (!keepRunning) {
            stopSelf();
            mode = START_NOT_STICKY;
        } else {
            mode = START_STICKY;
        }

        return mode;

    }

    /**
     * Runnable with code to execute when the service is destroyed.
     */
    private Runnable mHandleDestroy = new Runnable() {

        // Stops engine updates before quitting the thread, and stops the managers that use the
        // executor before shutting it down. quitSafely lets messages that are already due finish,
        // while plain quit on older platforms discards pending ones.
        @Override
        public void run() {
            NlpAlarmManager.cleanUp();
            synchronized (mLocationRequestMap) {
                if (mLocationRequestMap.size() > 0) {
                    mLocationRequestMap.clear();
                    mLocationManager.removeUpdates(mLocationListener);
                }
            }
            mMessenger = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandlerThread.quitSafely();
            } else {
                mHandlerThread.quit();
            }

            if (mTriggerManager != null) {
                mTriggerManager.stop();
            }
            mTriggerManager = null;
            if (mHistoryManager != null) {
                mHistoryManager.stop();
            }
            mHistoryManager = null;
            mLocationManager = null;
            mMessageHandler = null;
            mRangingManager = null;

            synchronized (mExecutor) {
                mExecutor.shutdown();
            }
        }
    };

    /**
     * Listener used by locationmanager to get all the location updates.
     */
    private LocationManager.Listener mLocationListener = new LocationManager.Listener() {

        // Converts each non-null fix and posts it as MSG_SEND_LOCATION_UPDATE, so the fan-out to
        // clients always runs on the handler thread. The same converted location is stored with
        // the beacons observed for that fix.
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                android.location.Location androidLocation = getAndroidLocation(location);
                Message msg = Message.obtain(null, MSG_SEND_LOCATION_UPDATE, androidLocation);
                mMessageHandler.sendMessage(msg);
                //Add current observed beacons
                if (location.getObservedBeacons() != null) {
                    ObservedBeaconDatabase.addObservedBeacons(androidLocation, location.getObservedBeacons(), getApplicationContext());
                }
            }

        }
    };

    /**
     * Gets the last known location.
     */
    private android.location.Location handleGetLastKnown() {
        // Converts whatever LocationManager last produced through getAndroidLocation.
        return getAndroidLocation(mLocationManager.getLastKnownLocation());
    }

    /**
     * Activates the history logging depending on the parameter.
     */
    private void handleSetHistoryLoggingStatus(boolean status) {
        if (mHistoryManager != null) {
            mHistoryManager.setLoggingStatus(status);
        }
    }

    /**
     * Reads from a new BluetoothDatabase with its defaults loaded, separate from
     * mBluetoothDatabase, which handleUpdateDatabase fills.
     */
    private ArrayList<BleBeacon> getAllBeacons() {
        BluetoothDatabase btDb = new BluetoothDatabase(this);
        btDb.loadDefaults();
        return btDb.getAllBeacons();
    }

    /**
     * Marks the history.
     */
    public void handleMarkHistory() {
        if (mHistoryManager != null) {
            mHistoryManager.markHistory();
        }
    }

    /**
     * Purges the history.
     */
    public void handlePurgeHistory() {
        if (mHistoryManager != null) {
            mHistoryManager.purgeHistory();
        }
    }

    /**
     * Returns history locations, optionally including marked locations.
     */
    private List<android.location.Location> handleGetHistory(boolean includeMarked) {
        // Returns null when there is no history manager; the handler still replies, with a null
        // obj.
        return mHistoryManager != null ? mHistoryManager.getLocations(includeMarked) : null;
    }

    /**
     * Adds a new location request.
     */
    private void handleRequestUpdates(LocationRequest request, ComparableWeakReference<Messenger> replyTo) {
        // Stores or replaces this client's request, then asks LocationManager for updates through
        // the one shared listener on every request, even when updates are already running.
        synchronized (mLocationRequestMap) {
            mLocationRequestMap.put(replyTo, request);
            int minInterval = Integer.MAX_VALUE;
            for (LocationRequest requestItem : mLocationRequestMap.values()) {
                minInterval = Math.min(minInterval, requestItem.getInterval());
            }
            mLocationManager.requestLocationUpdates(mLocationListener);
        }
    }

    /**
     * Removes given location request.
     */
    private void handleRemoveUpdates(ComparableWeakReference<Messenger> replyTo) {
        // Engine updates stop only when the last client is gone. This method is also called from
        // handleSendLocationUpdate while that method holds the same lock, which works because Java
        // monitors are reentrant.
        synchronized (mLocationRequestMap) {
            mLocationRequestMap.remove(replyTo);
            if (mLocationRequestMap.size() == 0) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
    }

    /**
     * Sends new location update to all requesters.
     */
    private void handleSendLocationUpdate(android.location.Location location) {
        // Dead clients are collected first and removed after the loop, because removing from the
        // map while iterating its keySet would throw ConcurrentModificationException.
        ArrayList<ComparableWeakReference<Messenger>> deadMessengers = new ArrayList<>();
        synchronized (mLocationRequestMap) {
            for (ComparableWeakReference<Messenger> weakMessenger : mLocationRequestMap.keySet()) {
                Messenger messenger = weakMessenger.get();
                // A Messenger that has been garbage collected, or one whose send throws
                // RemoteException, counts as dead; each live client gets its own Message.
                if (messenger != null) {
                    Message msg = Message.obtain(null, MSG_LOCATION_UPDATE, location);
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        deadMessengers.add(weakMessenger);
                    }
                } else {
                    deadMessengers.add(weakMessenger);
                }
            }
            for (ComparableWeakReference<Messenger> weakMessenger : deadMessengers) {
                handleRemoveUpdates(weakMessenger);
            }
        }
    }

    /**
     * Update the database with new values.
     */
    private void handleUpdateDatabase(File file) {
        // TriggerManager is restarted only when populateDatabase reports a change, so it starts
        // again after the beacon data has changed.
        boolean updated = mBluetoothDatabase.populateDatabase(file);
        if (updated && mTriggerManager != null) {
            mTriggerManager.stop();
            mTriggerManager.start();
        }
    }

    /**
     * Does nothing when BLE is unavailable and there is no TriggerManager.
     */
    private void handleAddTrigger(TriggerRequest request, ComponentName componentName) {
        if (mTriggerManager != null) {
            mTriggerManager.addTrigger(request, componentName);
        }
    }

    private void handleRemoveTrigger(String requestId, ComponentName componentName, boolean sendExitEvent) {
        if (mTriggerManager != null) {
            mTriggerManager.removeTrigger(requestId, componentName, sendExitEvent);
        }
    }

    /**
     * Does nothing when HistoryManager is null, which happens after teardown.
     */
    private void handleAddHistoryListener(ComponentName listener) {
        if (mHistoryManager != null) {
            mHistoryManager.addListener(listener);
        }
    }

    private void handleRemoveHistoryListener(ComponentName listener) {
        if (mHistoryManager != null) {
            mHistoryManager.removeListener(listener);
        }
    }

    /**
     * Returns null when the engine yields no location; the handler then replies with a null obj.
     */
    private android.location.Location handleSingleLocationUpdate() {
        Location loc = mLocationManager.requestSingleLocationUpdate();
        android.location.Location out = null;
        if (loc != null) {
            out = getAndroidLocation(loc);
        }
        return out;
    }

    /**
     * Both observed-beacon operations go through the shared ObservedBeaconDatabase instance for
     * the application context.
     */
    private Map<BleBeacon, android.location.Location> handleGetObserved() {
        return ObservedBeaconDatabase.getInstance(getApplicationContext()).getBeaconData();
    }

    private void handlePurgeObserved() {
        ObservedBeaconDatabase.getInstance(getApplicationContext()).purge();
    }

    /**
     * Builds a location with provider nlp that carries latitude, longitude, accuracy and time.
     * Building and floor ids and three arrays of beacon latitude, longitude and distance go in the
     * extras. The argument is read without a null check.
     */
    public static android.location.Location getAndroidLocation(Location location) {
        android.location.Location androidLocation;
        androidLocation = new android.location.Location("nlp");
        androidLocation.setLatitude(location.getLatitude());
        androidLocation.setLongitude(location.getLongitude());
        androidLocation.setAccuracy(location.getAccuracy());
        androidLocation.setTime(location.getTime());
        Bundle extras = new Bundle();
        extras.putString("buildingID", location.getBuilding());
        extras.putString("floorID", location.getFloor());
        extras.putDoubleArray("apLat", location.getBeaconLatitudes());
        extras.putDoubleArray("apLng", location.getBeaconLongitudes());
        extras.putDoubleArray("apRad", location.getBeaconDistances());
        androidLocation.setExtras(extras);
        return androidLocation;
    }

    /**
     * Each call increments the counter and reposts the notification under the fixed id 777. Calls
     * must be paired with releaseForeground: after two requests and one release the count is 1 and
     * the service stays in the foreground.
     */
    public void requestForeground() {
        synchronized (FOREGROUND_LOCK) {
            mForegroundCounter++;
            Notification notification = new NotificationCompat.Builder(this)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.sonymap_statusbar)
                    .setShowWhen(false)
                    .setContentTitle(getString(R.string.scanning_for_floorplan_notification_title))
                    .setContentText(getString(R.string.scanning_for_floorplan_notification_content))
                    .build();
            startForeground(777, notification);
        }
    }

    /**
     * The notification is removed only when the count reaches exactly zero; an unpaired release
     * makes it negative, so it never reaches zero again.
     */
    public void releaseForeground() {
        synchronized (FOREGROUND_LOCK) {
            mForegroundCounter--;
            if (mForegroundCounter == 0) {
                stopForeground(true);
            }
        }
    }

    /**
     * Handles the messages given to the service.
     */
    static class MessageHandler extends Handler {
        /**
         * Holds the service weakly so that the handler does not keep it alive; messages that
         * arrive after the service has been collected are dropped without a reply.
         */
        private final WeakReference<NlpService> mService;

        public MessageHandler(final NlpService service, final Looper looper) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            NlpService service = mService.get();
            if (service != null) {
                Message reply = null;
                switch (msg.what) {
                    case MSG_GET_LAST_KNOWN_REQ:
                        android.location.Location lastKnown = service.handleGetLastKnown();
                        reply = Message.obtain(null, MSG_GET_LAST_KNOWN_RESP, lastKnown);
                        break;
                    case MSG_REQUEST_UPDATES:
                        // The parcelled LocationRequest comes from the data bundle; the sender's
                        // replyTo becomes the map key that identifies this client.
                        LocationRequest request = msg.getData().getParcelable(DATA_LOCATION_REQUEST);
                        service.handleRequestUpdates(request, new ComparableWeakReference<Messenger>(msg.replyTo));
                        break;
                    case MSG_REMOVE_UPDATES:
                        service.handleRemoveUpdates(new ComparableWeakReference<>(msg.replyTo));
                        break;
                    case MSG_ADD_TRIGGER:
                        TriggerRequest triggerRequest = msg.getData().getParcelable(DATA_TRIGGER_REQUEST);
                        ComponentName componentName = msg.getData().getParcelable(DATA_COMPONENT_NAME);
                        service.handleAddTrigger(triggerRequest, componentName);
                        break;
                    case MSG_ADD_HISTORY_LISTENER:
                        ComponentName extListener = msg.getData().getParcelable(DATA_COMPONENT_NAME);
                        service.handleAddHistoryListener(extListener);
                        break;
                    case MSG_REMOVE_TRIGGER:
                        String triggerId = msg.getData().getString(DATA_REQUEST_ID);
                        componentName = msg.getData().getParcelable(DATA_COMPONENT_NAME);
                        boolean sendExitEvent = msg.getData().getBoolean(DATA_SEND_EXIT_EVENT);
                        service.handleRemoveTrigger(triggerId, componentName, sendExitEvent);
                        break;
                    case MSG_REMOVE_HISTORY_LISTENER:
                        ComponentName extListener2 = msg.getData().getParcelable(DATA_COMPONENT_NAME);
                        service.handleRemoveHistoryListener(extListener2);
                        break;
                    case MSG_SEND_LOCATION_UPDATE:
                        service.handleSendLocationUpdate((android.location.Location) msg.obj);
                        break;
                    case MSG_UPDATE_DATABASE:
                        // The file to import arrives as a Serializable in the data bundle.
                        File file = (File) msg.getData().getSerializable(DATA_FILE);
                        service.handleUpdateDatabase(file);
                        break;
                    case MSG_SET_HISTORY_LOGGING_STATUS:
                        // Only arg1 == 1 enables logging; any other value disables it. The history
                        // request reads includeMarked the same way.
                        service.handleSetHistoryLoggingStatus(msg.arg1 == 1);
                        break;
                    case MSG_GET_HISTORY_REQ:
                        List<android.location.Location> list = service.handleGetHistory(msg.arg1 == 1);
                        reply = Message.obtain(null, MSG_GET_HISTORY_RESP, list);
                        break;
                    case MSG_GET_ALL_BEACONS:
                        ArrayList<BleBeacon> beacons = service.getAllBeacons();
                        reply = Message.obtain(null, MSG_GET_HISTORY_RESP, beacons);
                        break;
                    case MSG_MARK_HISTORY:
                        service.handleMarkHistory();
                        break;
                    case MSG_PURGE_HISTORY:
                        service.handlePurgeHistory();
                        break;
                    case MSG_SINGLE_LOCATION_REQ:
                        android.location.Location loc = service.handleSingleLocationUpdate();
                        reply = Message.obtain(null, MSG_SINGLE_LOCATION_RESP, loc);
                        break;
                    case MSG_GET_OBSERVED_REQ:
                        Map<BleBeacon, android.location.Location> beaconData = service.handleGetObserved();
                        reply = Message.obtain(null, MSG_GET_OBSERVED_RESP, beaconData);
                        break;
                    case MSG_PURGE_OBSERVED:
                        service.handlePurgeObserved();
                        break;
                    default:
                        // Unknown codes are only logged; reply stays null, so nothing is sent
                        // back.
                        Debug.D.logW(getClass(), "Unknown message: " + msg.what);
                }
                // A reply is sent only for codes that built one and only when the sender gave a
                // replyTo; send failures are only logged.
                if (reply != null && msg.replyTo != null) {
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
