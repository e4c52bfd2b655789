package com.velnenor.sonymap.connectivity;

import android.os.Handler;
import android.os.Message;

/**
 * A {@link ConnectivityTracker.ConnectivityListener} base class that not only prevents spurious
 * events from occuring by causing events to stay on one thread, the thread that created the
 * listener, but also coalesces duplicate events transmitted in quick succession, in the case of
 * connectivity loss events.
 */
public abstract class DelayedConnectivityListener implements ConnectivityTracker.ConnectivityListener, Handler.Callback {
    protected abstract void handleOnChanged();

    private static final int MIN_ERROR_MILLIS = 3000; // 3 seconds minimum between onErrors
    private static final int MARSHAL = 1;
    private static final int DELAY = 2;

    private final Handler mHandler;
    private long mLastFailureWhen = 0;

    public DelayedConnectivityListener() {
        // Handler(this) binds to the looper of the constructing thread, so that thread must have a
        // looper, and every event is handled there.
        mHandler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MARSHAL:
                //DELAY should be directly after onError.
                //If not, there is a newer onChanged that will provide a onError/onConnected event.
                mHandler.removeMessages(DELAY);
                if (msg.arg1 == 0) { //onError
                    // getWhen() is the uptime at which the message was due, so failure and
                    // recovery times are measured on one clock.
                    mLastFailureWhen = msg.getWhen();
                    // A failure is delivered at once; only recoveries are held back.
                    handleOnChanged();
                } else { //onConnected
                    // Example: failure at 10000 ms and recovery at 11200 ms give diff 1200, so the
                    // recovery is delayed 1800 ms, until 3000 ms after the failure.
                    long diff = msg.getWhen() - mLastFailureWhen;
                    if (diff < MIN_ERROR_MILLIS) {
                        mHandler.sendEmptyMessageDelayed(DELAY, MIN_ERROR_MILLIS - diff);
                    } else { //no recent failure, deliver it now
                        handleOnChanged();
                    }
                }
                break;

            case DELAY:
                // Passed any delay, no older onError provides a onConnected message
                // deliver the last event.
                handleOnChanged();
                break;
        }

        return true;
    }

    @Override
    public void onChanged(ConnectivityState oldState, ConnectivityState newState) {
        Message message = Message.obtain(mHandler, MARSHAL);
        // Only the success flag crosses threads; handleOnChanged receives no state.
        message.arg1 = newState.getSuccess() ? 1 : 0;
        message.sendToTarget();
    }
}
