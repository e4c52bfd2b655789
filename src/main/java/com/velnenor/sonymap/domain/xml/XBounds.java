/*
 * Immutable AutoValue box of minimum and maximum latitude and longitude; create takes them as
 * minlat, minlon, maxlat, maxlon and does not check their order.
 */
package com.velnenor.sonymap.domain.xml;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class XBounds {

    public static XBounds create(double minlat, double minlon, double maxlat, double maxlon) {
        return new AutoValue_XBounds( minlat, minlon, maxlat, maxlon);
    }

    public abstract double minLat();

    public abstract double minLon();

    public abstract double maxLat();

    public abstract double maxLon();


}
