package com.velnenor.nlp.shared.listener;

import com.velnenor.nlp.shared.api.ISensorManager;

/**
 * Listener of Compass data.
 */
public class HeadingListener implements ISensorManager.CompassListener {
    /**
     * Volatile so other threads see the latest value.
     */
    private volatile double mBearing = 0.0;
    private volatile boolean mHasBearing = false;

    public HeadingListener() {
    }

    /**
     * Get the latest reported bearing.
     *
     * @return the latest reported bearing in radians
     */
    public double getBearingRadians() {
        return mBearing;
    }

    /**
     * Does this listener have a bearing?
     * @return true if it has a bearing
     */
    public boolean hasBearing() {
        return mHasBearing;
    }

    @Override
    public void onCompassChanged(long timestamp, double angleToNorthRadians) {
        // Write the bearing before the flag. A reader that sees mHasBearing true then also sees
        // this bearing.
        mBearing = angleToNorthRadians;
        mHasBearing = true;
    }
}
