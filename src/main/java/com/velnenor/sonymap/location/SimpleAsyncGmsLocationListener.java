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
        mLatch.countDown();
        // The count stays at zero after further callbacks, so mIsReady is what stops later fixes
        // from overwriting the kept one.
        if (!mIsReady && mLatch.getCount() == 0) {
            mLocation = location;
            mIsReady = true;
        }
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
