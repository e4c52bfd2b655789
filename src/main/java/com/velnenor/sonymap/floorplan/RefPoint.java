/*
 * Links a geographic position, carrying building and floor ids, to a point on the floor plan.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.geo.GeoPoint;

@AutoValue
public abstract class RefPoint {
    public abstract GeoPoint getGeoPoint();

    public abstract PointF getPoint();

    public static RefPoint create(GeoPoint geoPoint, PointF p) {
        return new AutoValue_RefPoint(geoPoint, p);
    }
}
