package com.velnenor.sonymap.location;

import android.location.Location;

/**
 * A NULL implementation of {@link LazyLocation}. The get() method will always return null.
 */
public class LazyLocationNull implements LazyLocation {

    /**
     * Callers must handle null, since no location is ever provided.
     */
    @Override
    public Location get() {
        return null;
    }
}
