package com.velnenor.sonymap.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Broadcast receiver that listens for network connectivity changes.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    private final Context mContext;
    private boolean mRegisteredReceiver;
    private ConnectivityListener mListener;

    /**
     * Creates a new network status receiver instance.
     * <p>
     * Note that calling {@link #start()} may be necessary in order to start listening for network
     * connectivity changes.
     * @param context The context
     * @param listener network connectivity listener
     */
    public NetworkStatusReceiver(Context context, ConnectivityListener listener) {
        mListener = listener;
        mContext = context;
    }

    public void setListener(ConnectivityListener listener) {
        mListener = listener;
    }

    /**
     * Start listening for network connectivity changes and check the current state.
     * @see #reportConnectivityStatus()
     */
    public void start() {
        // The flag keeps repeated start() calls from registering twice; the current status is
        // still reported on every call.
        if (!mRegisteredReceiver) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, filter);
            mRegisteredReceiver = true;
        }
        // Reports even when nothing changed, so the listener can receive the same value twice in a
        // row.
        reportConnectivityStatus();
    }

    /**
     * Stop listening to network connectivity changes.
     */
    public void stop() {
        // unregisterReceiver throws if the receiver is not registered, so the flag makes stop()
        // before start(), or twice in a row, do nothing.
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(this);
            mRegisteredReceiver = false;
        }
    }

    /**
     * Check if there is any connectivity.
     * @return True if the active network is connected, otherwise false.
     */
    public boolean isConnected()  {
        return hasNetworkConnection(mContext);
    }

    /**
     * Report the current connection status to the listener.
     */
    private void reportConnectivityStatus() {
        if (mListener != null) {
            mListener.onNetworkAvailabilityChanged(hasNetworkConnection(mContext));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, broadcasts are dropped, not queued for a later listener.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                && mListener != null) {
            mListener.onNetworkAvailabilityChanged(hasNetworkConnection(context));
        }
    }

    private static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; that counts as not
        // connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Listener for network connectivity changes.
     */
    public interface ConnectivityListener {
        /**
         * Called when network availability changes.
         * @param isConnected true if there currently is network connectivity.
         */
        void onNetworkAvailabilityChanged(boolean isConnected);
    }
}
