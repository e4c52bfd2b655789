/*
 * Looks up the current location the first time get is called and caches it, including a null
 * result.
 */
package com.velnenor.sonymap.location;

import android.location.Location;

import com.velnenor.sonymap.cloud.ApplicationContext;

import java.util.concurrent.TimeUnit;

public class LazyLocationImpl implements LazyLocation {
    private final ApplicationContext mContext;
    private final long mTime;
    private final TimeUnit mTimeUnit;
    private boolean mCurrentLocationTried = false;
    private Location mCurrentLocation = null;

    public LazyLocationImpl(ApplicationContext context, long time, TimeUnit tu) {
        mContext = context;
        // The timeout is normalised to milliseconds, so mTimeUnit is always MILLISECONDS.
        mTime = tu.toMillis(time);
        mTimeUnit = TimeUnit.MILLISECONDS;
    }

    @Override
    public Location get() {
        if (!mCurrentLocationTried) {
            // The budget is split in half between the two lookups. For example, 10 seconds gives
            // 5000 ms to getCurrentLocation and, only if that returns null, 5000 ms to
            // getGoogleLocation.
            mCurrentLocation = LocationUtil.getCurrentLocation(mContext, mTime / 2, mTimeUnit);
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationUtil.getGoogleLocation(mContext,
                        mTime / 2, mTimeUnit);
            }
            // Set even when both lookups returned null, so later calls return null without
            // retrying.
            mCurrentLocationTried = true;
        }
        return mCurrentLocation;
    }
}
