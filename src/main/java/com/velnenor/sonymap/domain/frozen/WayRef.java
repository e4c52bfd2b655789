/*
 * Immutable reference to way wayId on floor floorId, with the name that Place.ofWayRef turns into
 * a search key.
 */
package com.velnenor.sonymap.domain.frozen;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class WayRef {
    public abstract String floorId();

    public abstract int wayId();

    public abstract String name();

    public static WayRef create(String floorId, int wayId, String name) {
        return new AutoValue_WayRef(floorId, wayId, name);
    }
}
