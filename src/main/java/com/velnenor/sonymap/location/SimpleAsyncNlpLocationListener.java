package com.velnenor.sonymap.location;

import android.location.Location;

import com.velnenor.nlp.api.NlpManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Same latch scheme as the Play services listener, but for NlpManager callbacks. With a count of
 * n, the n-th fix is the one returned.
 */
public class SimpleAsyncNlpLocationListener implements NlpManager.LocationListener {

    private final CountDownLatch mLatch;
    private volatile Location mLocation = null;
    private volatile boolean mIsReady = false;

    public SimpleAsyncNlpLocationListener() {
        mLatch = new CountDownLatch(1);
    }

    public SimpleAsyncNlpLocationListener(int waitNbrLocations) {
        mLatch = new CountDownLatch(waitNbrLocations);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix that brings the count to zero is kept before the count drops, so the waiting
        // thread never wakes to a null; mIsReady stops later fixes from replacing it.
        if (!mIsReady && mLatch.getCount() == 1) {
            mLocation = location;
            mIsReady = true;
        }
        mLatch.countDown();
    }

    public Location getLocation(long timeout, TimeUnit timeUnit)
            throws NoLocationReceivedException, InterruptedException {
        if (mLatch.await(timeout, timeUnit)) {
            return mLocation;
        } else {
            // Whole seconds only: a 500 ms timeout reports "0s".
            throw new NoLocationReceivedException(
                    "Didn't receive a location for " + timeUnit.toSeconds(timeout) + "s");
        }
    }
}
