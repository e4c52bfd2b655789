/*
 * Defines the at-work contract: listeners get atWork or notAtWork. getInstance keeps one shared
 * detector, a beacon-based one if MotionHandler yields an instance and a fixed-schedule one
 * otherwise.
 */
package com.velnenor.nlp.utils.atwork;

import android.content.Context;

import com.velnenor.nlp.utils.MotionHandler;

public abstract class AtWorkDetector {

    public interface AtWorkListener {
        void atWork();

        void notAtWork();
    }

    public abstract boolean isAtWork();

    public abstract void requestAtWorkUpdates(AtWorkListener listener);

    public abstract void removeAtWorkUpdates(AtWorkListener listener);

    private static AtWorkDetector sInstance;

    public static synchronized AtWorkDetector getInstance(Context context) {
        if(sInstance == null) {
            if (MotionHandler.getInstance(context) != null) {
                sInstance = new BeaconBasedAtWorkDetector(context);
            } else {
                sInstance = new TimedAtWorkDetector(context);
            }
        }
        return sInstance;
    }
}
