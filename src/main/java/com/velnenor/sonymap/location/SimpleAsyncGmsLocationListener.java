package com.velnenor.sonymap.location;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocks a waiting thread until the given number of fixes has arrived. Keeps only the fix that
 * brings the count to zero and ignores all later ones.
 */
public class SimpleAsyncGmsLocationListener implements LocationListener {

    private final CountDownLatch mLatch;
    private volatile Location mLocation = null;
    private volatile boolean mIsReady = false;

    public SimpleAsyncGmsLocationListener() {
        mLatch = new CountDownLatch(1);
    }

    public SimpleAsyncGmsLocationListener(int waitNbrLocations) {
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
            // The time is truncated to whole seconds, so a 1500 ms timeout reports "1s".
            throw new NoLocationReceivedException(
                    "Didn't receive a location for " + timeUnit.toSeconds(timeout) + "s");
        }
    }
}
