/*
 * Tracks whether the user is at work from BLE region enter and exit events. The first listener
 * registration looks up the work beacon regions from stored trigger data, creates a
 * BleRegionManager and starts monitoring. Removing the last listener stops monitoring and discards
 * the manager. Region callbacks update mAtWork and notify every registered listener. A newly
 * registered listener gets atWork posted to the main thread if presence is already known, and
 * otherwise a notAtWork after 5 seconds unless a region entry arrives first.
 */
package com.velnenor.nlp.utils.atwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.nlp.scanner.BleRegion;
import com.velnenor.nlp.scanner.BleRegionManager;
import com.velnenor.nlp.trigger.TriggerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * AtWorkDetector implementation that utilizes BleRegionManager.
 */
public class BeaconBasedAtWorkDetector extends AtWorkDetector {

    /**
     * Set only by region events and cleared whenever monitoring starts or the last listener
     * leaves.
     */
    private boolean mAtWork;

    private Context mContext;

    /**
     * Null until a registration finds stored regions, and null again after the last listener is
     * removed, so the next registration rebuilds it from current data.
     */
    private BleRegionManager mRegionManger;

    private final ArrayList<AtWorkListener> mListeners = new ArrayList<AtWorkListener>();

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected BeaconBasedAtWorkDetector(Context context) {
        mContext = context.getApplicationContext();

    }

    @Override
    public synchronized void requestAtWorkUpdates(final AtWorkListener listener) {
        // When no work regions are stored, the method returns before adding the listener, so that
        // listener receives no callbacks at all.
        if (mRegionManger == null) {
            // Look up the beacon regions stored for the work place
            final TriggerRequest req = new TriggerRequest("work")
                    .setProximityType("%");
            List<BleRegion> regions = TriggerUtils.getRegionsFromTriggerRequest(mContext, req);
            if (regions.size() == 0) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "No beacons in db. Don't start scanning.");
                }
                return;
            }
            mRegionManger = new BleRegionManager(mContext, mRegionListener, regions, getClass()
                    .getSimpleName(), 0);
        }
        synchronized (mListeners) {
            // Monitoring starts only when the listener count goes from zero to one, and state
            // starts as not at work until an entry event arrives.
            if (mListeners.size() == 0) {
                mRegionManger.startMonitoring();
                mAtWork = false;
            }
            // A duplicate registration is not added twice, but it still gets its own posted
            // callback below.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            if (mAtWork) {
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.atWork();
                    }
                });
            } else {
                //We might be at work but not yet detect via BLE. If no scan result come in 5 seconds
                // we have to send not at work.
                mMainHandler.postDelayed(new ReportNotAtWork(listener), 5000);
            }
        }
    }

    @Override
    public synchronized void removeAtWorkUpdates(AtWorkListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
            if (mListeners.size() == 0) {
                if (mRegionManger != null) {
                    mRegionManger.stopMonitoring();
                    mRegionManger = null;
                }
                mAtWork = false;
            }
        }
    }

    @Override
    public boolean isAtWork() {
        return mAtWork;
    }

    /**
     * Delayed check that reports notAtWork only if still not at work and the listener is still
     * registered, so a region entry or removal within the 5 seconds suppresses it.
     */
    private class ReportNotAtWork implements Runnable {

        private AtWorkListener mListener;

        public ReportNotAtWork(AtWorkListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            synchronized (BeaconBasedAtWorkDetector.this) {
                if (mAtWork == false && mListeners.contains(mListener)) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(BeaconBasedAtWorkDetector.class, "Reporting notAtWork");
                    }
                    mListener.notAtWork();
                }
            }
        }
    }


    private BleRegionManager.BleRegionListener mRegionListener = new BleRegionManager.BleRegionListener() {

        @Override
        public void didEnterRegion() {
            synchronized (mListeners) {
                // An entry with no listeners is ignored and leaves mAtWork unchanged.
                if (mListeners.size() != 0) {
                    mAtWork = true;
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(BeaconBasedAtWorkDetector.class, "Reporting atWork");
                    }

                    for (AtWorkListener l : mListeners) {
                        l.atWork();
                    }
                }
            }
        }

        @Override
        public void didExitRegion() {
            // An exit clears the flag whether or not anyone listens, and listeners are called
            // directly on the callback's thread rather than through mMainHandler.
            mAtWork = false;
            if (Debug.DEBUGMODE) {
                Debug.D.logD(BeaconBasedAtWorkDetector.class, "Reporting notAtWork");
            }
            synchronized (mListeners) {
                for (AtWorkListener l : mListeners) {
                    l.notAtWork();
                }
            }
        }
    };
}
