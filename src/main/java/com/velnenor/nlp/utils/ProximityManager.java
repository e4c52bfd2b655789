/*
 * Shares the device proximity sensor through a process-wide singleton that counts start() calls
 * against stop() calls. The listener is registered on the first start and unregistered on the last
 * stop. Readings update a close flag, which reverts to false once sensing ends. init() must run
 * before start() or stop(), because both use the SensorManager it obtains.
 */
package com.velnenor.nlp.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.velnenor.debug.Debug;

/**
 * Manage access to the proximity sensor.
 */
public class ProximityManager {

    private static ProximityManager sInstance;

    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    /**
     * True while the latest reading is exactly 0.
     */
    private boolean mIsClose;

    /**
     * The number of start() calls not yet matched by a stop().
     */
    private int mStarted;

    private ProximityManager() {
    }

    /**
     * @return non-null instance
     */
    public synchronized static ProximityManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProximityManager();
        }

        return sInstance;
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Only a reading of exactly 0 counts as close; any other distance counts as far.
                boolean isClose = (event.values[0] == 0) ? true : false;
                // Logs only on a change between close and far, not on each reading.
                if (!mIsClose && isClose) {
                    Debug.D.logD(getClass(), "Is close");
                } else if (mIsClose && !isClose) {
                    Debug.D.logD(getClass(), "Is far");
                }
                mIsClose = isClose;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not needed
        }
    };

    /**
     * Initialize the manager.
     * @param context application context
     */
    public void init(Context context) {
        // Only the first init() has an effect; contexts passed later are ignored.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(
                    Context.SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    /**
     * Start receiving proximity sensor readings.
     */
    public void start() {
        // Registers only on the transition from 0 to 1 users.
        if (mStarted == 0) {
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        mStarted++;
    }

    /**
     * Stop receiving proximity sensor readings.
     */
    public void stop() {
        mStarted--;
        // Clamping stops extra stop() calls from driving the count negative, so the next start()
        // still registers the listener.
        if (mStarted < 0) {
            mStarted = 0;
        }
        if (mStarted == 0) {
            mSensorManager.unregisterListener(mSensorEventListener);
            // Clears the flag, so isClose() reports false while the sensor is not being read.
            mIsClose = false;
        }
    }

    /**
     * @return true if the device is to be considered close, false otherwise
     */
    public boolean isClose() {
        return mIsClose;
    }

}
