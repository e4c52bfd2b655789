/*
 * Forwards every connectivity change to handleOnChanged on the looper thread that constructed the
 * listener, by posting itself as a Runnable; the old and new states are not passed on.
 */
package com.velnenor.sonymap.connectivity;

import android.os.Handler;

/**
 * A {@link ConnectivityTracker.ConnectivityListener} base class that routes all events to
 * {@link #handleOnChanged()}
 */
public abstract class SimpleConnectivityListener implements ConnectivityTracker.ConnectivityListener, Runnable {
    protected abstract void handleOnChanged();
    private final Handler mHandler;

    public SimpleConnectivityListener() {
        mHandler = new Handler();
    }

    @Override
    public void onChanged(ConnectivityState oldState, ConnectivityState newState) {
        // Each call posts again, so repeated changes are not merged and handleOnChanged runs once
        // per change.
        mHandler.post(this);
    }

    @Override
    public void run() {
        handleOnChanged();
    }
}
