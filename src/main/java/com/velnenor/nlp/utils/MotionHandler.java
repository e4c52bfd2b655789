/*
 * Reports to listeners whether the user is moving or still. It uses the step detector while the
 * user moves and the one-shot significant-motion sensor while the user is still. The first
 * listener sets the state to UNKNOWN, registers for steps and starts a 2-second timer. Each step
 * restarts the timer, and the first step in UNKNOWN reports movement. When the timer fires, the
 * state becomes STILL, step listening is swapped for the significant-motion trigger, and that
 * trigger later restores MOVING and step listening. State changes happen under the mListeners
 * lock, and listeners are called on the main thread. Removing the last listener cancels the timer
 * and both sensors.
 */
package com.velnenor.nlp.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.velnenor.debug.Debug;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Monitors the user's motion.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MotionHandler {

    /**
     * If no step arrives for this long, the user is reported as stopped.
     */
    private static final long USER_STOPPED_DELAY = TimeUnit.SECONDS.toMillis(2);
    private Context mContext;

    /**
     * Stays null when construction fails, so each getInstance() call tries construction again.
     */
    private static MotionHandler sMotionHandler = null;
    private final Set<MotionListener> mListeners = new HashSet<MotionHandler.MotionListener>();
    /**
     * UNKNOWN from the first listener until the first step or the first timer firing.
     */
    private State mState;

    private SensorManager mSensorManager;
    private Sensor mStepDetector;
    private Sensor mSignificantMotion;
    private Handler mMainHandler;

    private final SignificantMotionListener mSignificantMotionListener;

    private enum State {
        UNKNOWN, MOVING, STILL
    }

    private MotionHandler(Context context) throws Exception {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mStepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        mSignificantMotion = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

        // Both sensors are required, because the handler alternates between them.
        if (mStepDetector == null || mSignificantMotion == null) {
            throw new Exception("Motion handler not supported by HW");
        }

        mSignificantMotionListener = new SignificantMotionListener();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get a handler for monitoring the user's motion.
     *
     * @param context used to get system services
     * @return a singleton instance of the handler
     */
    @Nullable
    public synchronized static MotionHandler getInstance(Context context) {
        // Returns null on hardware without the sensors; the warning is logged only in debug mode.
        try {
            if (sMotionHandler == null) {
                sMotionHandler = new MotionHandler(context);
            }
        } catch (Exception e) {
            if (Debug.DEBUGMODE) Debug.D.logW(MotionHandler.class, e.getMessage());
        }

        return sMotionHandler;
    }

    /**
     * @param listener will receive movement notifications
     */
    public void addMotionListener(final MotionListener listener) {
        synchronized (mListeners) {
            // Only the first listener arms the timer and step listening, and it resets the state.
            if (mListeners.size() == 0) {
                mState = State.UNKNOWN;
                mMainHandler.postDelayed(mUserStoppedRunnable, USER_STOPPED_DELAY);
                mSensorManager.registerListener(mStepListener, mStepDetector,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

            // Adding a listener that is already present changes nothing and sends no callback.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);

                // A listener that joins later is told the current state at once; in UNKNOWN it
                // hears nothing until the state changes.
                if (mState == State.MOVING) {
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onMovementStarted();
                        }
                    });
                } else if (mState == State.STILL) {
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onMovementStopped();
                        }
                    });
                }
            }
        }
    }

    /**
     * @param listener will no longer receive movement notifications
     */
    public void removeMotionListener(MotionListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
            // When the last listener leaves, the timer, step listening and the trigger request are
            // all cancelled, so no callback acts after teardown.
            if (mListeners.size() == 0) {
                mMainHandler.removeCallbacks(mUserStoppedRunnable);
                mSensorManager.unregisterListener(mStepListener);
                mSensorManager.cancelTriggerSensor(mSignificantMotionListener, mSignificantMotion);
            }
        }
    }

    /**
     * Used to register an observer for the motion detection.
     */
    public interface MotionListener {

        /**
         * Called when starting to move.
         */
        void onMovementStarted();

        /**
         * Called when stopping to move.
         */
        void onMovementStopped();
    }

    SensorEventListener mStepListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (mListeners) {
                if (mListeners.size() != 0) {
                    // Steps arrive only in UNKNOWN or MOVING, because step listening is
                    // unregistered on entering STILL. So only the first step after UNKNOWN
                    // notifies listeners.
                    if (mState == State.UNKNOWN) {
                        mState = State.MOVING;
                        for (final MotionListener listener : mListeners) {
                            mMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onMovementStarted();
                                }
                            });
                        }
                    }
                    // Each step pushes the stop back: steps at 0 s and 1.5 s make the stopped
                    // runnable run at 3.5 s.
                    mMainHandler.removeCallbacks(mUserStoppedRunnable);
                    mMainHandler.postDelayed(mUserStoppedRunnable, USER_STOPPED_DELAY);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not needed
        }
    };

    /**
     * The trigger fires once per request, so it is requested again only when the user is next seen
     * as stopped.
     */
    private class SignificantMotionListener extends TriggerEventListener {

        @Override
        public void onTrigger(TriggerEvent event) {
            synchronized (mListeners) {
                if (mListeners.size() != 0) {
                    // This runs only after a STILL period, so listeners are always told movement
                    // started.
                    mState = State.MOVING;
                    for (final MotionListener listener : mListeners) {
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onMovementStarted();
                            }
                        });
                    }
                    mMainHandler.removeCallbacks(mUserStoppedRunnable);
                    mMainHandler.postDelayed(mUserStoppedRunnable, USER_STOPPED_DELAY);
                    // Step listening is registered again so that the next quiet period can be
                    // detected.
                    mSensorManager.registerListener(mStepListener, mStepDetector,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    /**
     * Runs after USER_STOPPED_DELAY with no step or significant motion.
     */
    Runnable mUserStoppedRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (mListeners) {
                if (mListeners.size() != 0) {
                    mState = State.STILL;
                    // Swaps step listening for the one-shot significant-motion trigger while the
                    // user is still.
                    mSensorManager.unregisterListener(mStepListener);
                    mSensorManager.requestTriggerSensor(mSignificantMotionListener,
                            mSignificantMotion);

                    for (final MotionListener listener : mListeners) {
                        // Posting runs the listener callbacks later on the main thread, outside
                        // the lock.
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onMovementStopped();
                            }
                        });
                    }
                }
            }
        }
    };

}
