/*
 * Wraps an already known location, possibly null, and returns it on every get without any lookup.
 */
package com.velnenor.sonymap.location;

import android.location.Location;

public class LazyLocationStatic implements LazyLocation {
    private final Location mLocation;

    public LazyLocationStatic(Location location) {
        mLocation = location;
    }

    @Override
    public Location get() {
        return mLocation;
    }
}
