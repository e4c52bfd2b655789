package com.velnenor.nlp.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.NlpService;
import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for NlpService. Requests go through a Messenger from a private HandlerThread, and
 * blocking queries wait for the reply on RESPONSE_LOCK. Location updates reach listeners on the
 * main thread.
 */
public class NlpManager {

    public static final String LOCATION_SETTINGS_UPDATED_ACTION =
            "com.velnenor.nlp.LOCATION_SETTINGS_UPDATED";

    public static final String ACTION_TRIGGER = "action_trigger";

    public static final String EXTRA_TRIGGER_REQUEST = "trigger_request";

    public static final String EXTRA_TRANSITION_TIMESTAMP = "transition_timestamp";

    public static final String EXTRA_MILLIS_SINCE_ENTER = "millis_since_enter";

    public static final String EXTRA_TRANSITION_TYPE = "transition_type";

    public static final String EXTRA_BUILDING_ID = "building_id";

    public static final String EXTRA_FLOOR_ID = "floor_id";

    public static final String EXTRA_PROXIMITY_ID = "proximity_id";

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public static class SimpleServiceReadyCallback implements ServiceReadyCallback {
        @Override
        public void onServiceReady() {
        }
    }

    public interface LocationListener {

        void onLocationChanged(Location location);
    }

    /**
     * Static, as is CONNECTION_LOCK, so every NlpManager in the process shares the same monitors.
     */
    private static final Object RESPONSE_LOCK = new Object();

    private static final Object CONNECTION_LOCK = new Object();

    private static final int MSG_CONNECT = 100;

    private static final int MSG_DISCONNECT = 101;

    private static final int MSG_SEND_MESSAGE = 102;

    private final HashMap<LocationListener, LocationRequest> mLocationListeners =
            new HashMap<LocationListener, LocationRequest>();

    private Handler mMainHandler;

    private ServiceReadyCallback mServiceCallback;

    private HandlerThread mHandlerThread;

    private MessageHandler mMessageHandler;

    private Object mResponseObject;

    private boolean mResponseReceived;

    private final Object mQueryLock = new Object();

    private Context mContext;

    private Messenger mService;

    private Messenger mMessenger;

    /**
     * Set by disconnect(). After that connect() always throws, so an instance connects only once.
     */
    private boolean mDead;

    public NlpManager(Context context) {
        mContext = context;
        // Location callbacks are posted here so that listeners run on the main thread.
        mMainHandler = new Handler(context.getMainLooper());
    }

    public void connect(ServiceReadyCallback callback) {
        if (mDead) {
            throw new IllegalStateException("Cannot reconnect. Create a new NlpManager.");
        }
        if (mServiceCallback != null) {
            throw new IllegalStateException("A client already connected");
        }
        mServiceCallback = callback;

        mHandlerThread = new HandlerThread("nlp_client_message_handler");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // getLooper() returns null when the thread is not alive.
        if (looper == null) {
            throw new RuntimeException("Couldn't create thread");
        }
        mMessageHandler = new MessageHandler(looper);
        mMessenger = new Messenger(mMessageHandler);
        // MSG_CONNECT blocks this thread until the service is bound, so every message queued after
        // connect() is sent only after binding. connect() itself returns before binding completes.
        mMessageHandler.sendEmptyMessage(MSG_CONNECT);
    }

    public void disconnectAndWait() {
        if (mServiceCallback != null) {
            disconnect();
            synchronized (CONNECTION_LOCK) {
                // Returns at once if the service was never bound. Otherwise it polls each second
                // until MSG_DISCONNECT clears mService; an interrupt is logged and the wait goes
                // on.
                while (mService != null) {
                    try {
                        CONNECTION_LOCK.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void disconnect() {
        if (mServiceCallback != null) {
            mDead = true;
            // The empty request asks the service to stop location updates. It must be queued
            // before mServiceCallback is cleared, because queueMessage() throws once that field is
            // null.
            synchronized (mLocationListeners) {
                if (mLocationListeners.size() > 0) {
                    mLocationListeners.clear();
                    updateServiceLocationRequest();
                }
            }
            mServiceCallback = null;
            // Queued behind any pending sends, so those still go out before the unbind.
            mMessageHandler.sendEmptyMessage(MSG_DISCONNECT);
        }
    }

    private void queueMessage(Message msg) {
        if (mServiceCallback == null) {
            throw new IllegalStateException(
                    "Call connect() before trying to send messages to service");
        }
        // The service replies to this Messenger, so replies arrive in MessageHandler.
        msg.replyTo = mMessenger;
        Message localMessage = Message.obtain(null, MSG_SEND_MESSAGE, msg);
        mMessageHandler.sendMessage(localMessage);
    }

    private Object queueMessageAndWait(Message msg, long timeToWaitMillis) {
        // Holding mQueryLock lets only one query of this instance wait at a time, and wait()
        // releases RESPONSE_LOCK so the handler thread can store the reply. Calling this on the
        // handler thread would block the reply from ever being delivered.
        synchronized (mQueryLock) {
            synchronized (RESPONSE_LOCK) {
                Object response = null;
                mResponseObject = null;
                mResponseReceived = false;
                queueMessage(msg);
                try {
                    // Returns null on timeout or interrupt. Replies 2, 12, 16 and 18 all fill the
                    // same slot, so the first one to arrive is returned.
                    long deadline = SystemClock.uptimeMillis() + timeToWaitMillis;
                    long remaining = timeToWaitMillis;
                    while (!mResponseReceived && remaining > 0) {
                        RESPONSE_LOCK.wait(remaining);
                        remaining = deadline - SystemClock.uptimeMillis();
                    }
                    response = mResponseObject;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return response;
            }
        }
    }

    private void updateServiceLocationRequest() {
        // Sent with no data when no listener remains.
        Message msg = Message.obtain(null, NlpService.MSG_REMOVE_UPDATES);
        synchronized (mLocationListeners) {
            if (mLocationListeners.size() > 0) {
                // All listeners share one service request at their smallest interval. For example,
                // listeners at 1000 and 5000 give a request of 1000.
                int minInterval = Integer.MAX_VALUE;
                for (LocationRequest request : mLocationListeners.values()) {
                    minInterval = Math.min(minInterval, request.getInterval());
                }
                LocationRequest request = new LocationRequest().setInterval(minInterval);
                msg = Message.obtain(null, NlpService.MSG_REQUEST_UPDATES);
                msg.getData().putParcelable("location_request", request);
            }
        }
        queueMessage(msg);
    }

    public Location getLastKnown() {
        Message msg = Message.obtain(null, NlpService.MSG_GET_LAST_KNOWN_REQ);
        // Null if the service has not replied within 5 s.
        Location lastKnown = (Location)queueMessageAndWait(msg, 5000L);
        return lastKnown;
    }

    public Location requestSingleLocationUpdate() {
        Message msg = Message.obtain(null, NlpService.MSG_SINGLE_LOCATION_REQ);
        // Waits up to 11 s and returns null on timeout.
        Location loc = (Location)queueMessageAndWait(msg, 11000L);
        return loc;
    }

    public List<BleBeacon> getAllBeacons() {
        Message msg = Message.obtain(null, NlpService.MSG_GET_ALL_BEACONS);
        // Waits up to 30 s and returns null on timeout.
        List<BleBeacon> beacons = (List<BleBeacon>)queueMessageAndWait(msg, 30000L);
        return beacons;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        synchronized (mLocationListeners) {
            // Registering the same listener again replaces its earlier request.
            mLocationListeners.put(listener, new LocationRequest(request));
            updateServiceLocationRequest();
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        synchronized (mLocationListeners) {
            mLocationListeners.remove(listener);
            updateServiceLocationRequest();
        }
    }

    public void updateDatabase(File file) {
        if (file == null) {
            throw new NullPointerException();
        }

        Message msg = Message.obtain(null, NlpService.MSG_UPDATE_DATABASE);
        msg.getData().putSerializable("file", file);
        queueMessage(msg);
    }

    public void addTrigger(TriggerRequest triggerRequest, ComponentName componentName) {
        if (triggerRequest == null || componentName == null) {
            throw new NullPointerException();
        }

        Message msg = Message.obtain(null, NlpService.MSG_ADD_TRIGGER);
        msg.getData().putParcelable("component_name", componentName);
        msg.getData().putParcelable("trigger_request", triggerRequest);
        queueMessage(msg);
    }

    public void removeTrigger(String requestId, ComponentName componentName,
            boolean sendExitEvent) {

        if (componentName == null) {
            throw new NullPointerException();
        }

        Message msg = Message.obtain(null, NlpService.MSG_REMOVE_TRIGGER);
        msg.getData().putParcelable("component_name", componentName);
        msg.getData().putString("request_id", requestId);
        msg.getData().putBoolean("send_exit_event", sendExitEvent);
        queueMessage(msg);
    }

    public void addHistoryListener(ComponentName historyListener) {
        if (historyListener == null) {
            throw new NullPointerException();
        }

        Message msg = Message.obtain(null, NlpService.MSG_ADD_HISTORY_LISTENER);
        msg.getData().putParcelable("component_name", historyListener);
        queueMessage(msg);
    }

    public void removeHistoryListener(ComponentName historyListener) {
        if (historyListener == null) {
            throw new NullPointerException();
        }

        Message msg = Message.obtain(null, NlpService.MSG_REMOVE_HISTORY_LISTENER);
        msg.getData().putParcelable("component_name", historyListener);
        queueMessage(msg);
    }

    public void setHistoryLoggingStatus(boolean status) {
        Message msg = Message.obtain(null, NlpService.MSG_SET_HISTORY_LOGGING_STATUS);
        msg.arg1 = status ? 1 : 0;
        queueMessage(msg);
    }

    @Nullable
    public List<Location> getHistory(boolean includeMarked) {
        Message msg = Message.obtain(null, NlpService.MSG_GET_HISTORY_REQ);
        msg.arg1 = includeMarked ? 1 : 0;
        List<Location> locations = (List<Location>)queueMessageAndWait(msg, 5000L);
        return locations;
    }

    public void markHistory() {
        Message msg = Message.obtain(null, NlpService.MSG_MARK_HISTORY);
        queueMessage(msg);
    }

    public void purgeHistory() {
        Message msg = Message.obtain(null, NlpService.MSG_PURGE_HISTORY);
        queueMessage(msg);
    }

    public Map<BleBeacon, Location> getObservedBeacons() {
        Message msg = Message.obtain(null, NlpService.MSG_GET_OBSERVED_REQ);
        Map<BleBeacon, Location> observed = (Map<BleBeacon, Location>)queueMessageAndWait(msg, 5000L);
        return observed;
    }

    public void purgeObservedBeacons() {
        Message msg = Message.obtain(null, NlpService.MSG_PURGE_OBSERVED);
        queueMessage(msg);
    }

    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CONNECT:
                synchronized (CONNECTION_LOCK) {
                    Intent intent = new Intent(mContext, NlpService.class);
                    mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                    // Waits without a timeout until onServiceConnected sets mService, which holds
                    // back every later message on this thread.
                    while (mService == null) {
                        try {
                            CONNECTION_LOCK.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case MSG_DISCONNECT:
                synchronized (CONNECTION_LOCK) {
                    try {
                        // Unbinding when not bound throws. That case is ignored so the rest of the
                        // cleanup still runs.
                        mContext.unbindService(mConnection);
                    } catch (IllegalArgumentException e) {
                        // Ignored.
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Ignored.
                    }
                    mService = null;
                    // Wakes disconnectAndWait(). quit() then drops any message queued after this
                    // one.
                    CONNECTION_LOCK.notifyAll();
                    mHandlerThread.quit();
                }
                break;

            case MSG_SEND_MESSAGE:
                synchronized (CONNECTION_LOCK) {
                    // Messages are dropped without notice while no service is bound.
                    if (mService != null) {
                        try {
                            mService.send((Message)msg.obj);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case NlpService.MSG_LOCATION_UPDATE:
                final Location location = (Location)msg.obj;
                // The loop runs on the main thread, not the handler thread.
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The listener map is locked for the whole loop. The loop runs over a
                        // copy, so a callback may add or remove listeners.
                        synchronized (mLocationListeners) {
                            for (LocationListener listener :
                                    new ArrayList<LocationListener>(mLocationListeners.keySet())) {
                                listener.onLocationChanged(location);
                            }
                        }
                    }
                });
                break;

            case NlpService.MSG_GET_LAST_KNOWN_RESP:
                synchronized (RESPONSE_LOCK) {
                    mResponseObject = msg.obj;
                    mResponseReceived = true;
                    RESPONSE_LOCK.notifyAll();
                }
                break;

            case NlpService.MSG_SINGLE_LOCATION_RESP:
                synchronized (RESPONSE_LOCK) {
                    mResponseObject = msg.obj;
                    mResponseReceived = true;
                    RESPONSE_LOCK.notifyAll();
                }
                break;

            case NlpService.MSG_GET_HISTORY_RESP:
                synchronized (RESPONSE_LOCK) {
                    mResponseObject = msg.obj;
                    mResponseReceived = true;
                    RESPONSE_LOCK.notifyAll();
                }
                break;

            case NlpService.MSG_GET_OBSERVED_RESP:
                synchronized (RESPONSE_LOCK) {
                    mResponseObject = msg.obj;
                    mResponseReceived = true;
                    RESPONSE_LOCK.notifyAll();
                }
                break;

            default:
                if (Debug.DEBUGMODE) {
                    Debug.D.logW(getClass(), "Unknown message: " + msg.what);
                }
                break;
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (CONNECTION_LOCK) {
                // Only the first binder is kept, and notifyAll releases the wait in MSG_CONNECT.
                if (mService == null) {
                    mService = new Messenger(service);
                }
                CONNECTION_LOCK.notifyAll();
            }
            // Skipped if disconnect() ran before binding finished.
            if (mServiceCallback != null) {
                mServiceCallback.onServiceReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (CONNECTION_LOCK) {
                // Later sends are dropped until onServiceConnected runs again.
                mService = null;
            }
        }
    };
}
