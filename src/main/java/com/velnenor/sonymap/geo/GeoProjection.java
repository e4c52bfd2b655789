/*
 * Keeps one fixed geographic center and converts geo points to planar points around it and back,
 * passing that same center to GeoUtils in both directions.
 */
package com.velnenor.sonymap.geo;

import android.graphics.PointF;

/**
 * Projects geo coords to the map.
 *
 * @see com.velnenor.sonymap.geo.GeoUtils
 */
public class GeoProjection {

    private final GeoPoint mCenter;

    public GeoProjection(double latCenter, double lonCenter) {
        this(new GeoPoint(latCenter, lonCenter));
    }

    public GeoProjection(GeoPoint center) {
        mCenter = center;
    }

    public GeoPoint getCenter() {
        return mCenter;
    }

    public PointF project(GeoPoint gp) {
        // The point is rotated so the center lands at 0,0, then its radians are scaled by twice a
        // constant earth radius; unproject divides by the same factor.
        return GeoUtils.projectCentered(gp, mCenter.getLatitude(), mCenter.getLongitude());
    }

    public GeoPoint unproject(PointF point) {
        return GeoUtils.unprojectCentered(point, mCenter.getLatitude(), mCenter.getLongitude());
    }
}
