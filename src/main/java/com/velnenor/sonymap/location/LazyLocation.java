/*
 * Supplies a location on demand, so callers can defer or skip the lookup.
 */
package com.velnenor.sonymap.location;

import android.location.Location;

public interface LazyLocation {
    public Location get();
}
