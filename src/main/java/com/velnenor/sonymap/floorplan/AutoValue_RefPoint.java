/*
 * Immutable RefPoint that links a GeoPoint to a PointF. Both are required, and both take part in
 * equality, hashing and the text form.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

import com.velnenor.sonymap.geo.GeoPoint;

final class AutoValue_RefPoint extends RefPoint {

    private final GeoPoint geoPoint;
    private final PointF point;

    AutoValue_RefPoint(
            GeoPoint geoPoint,
            PointF point) {
        // geoPoint is checked first, so when both arguments are null the exception message names
        // geoPoint.
        if (geoPoint == null) {
            throw new NullPointerException("Null geoPoint");
        }
        this.geoPoint = geoPoint;
        if (point == null) {
            throw new NullPointerException("Null point");
        }
        this.point = point;
    }

    @Override
    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    @Override
    public PointF getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return "RefPoint{"
                + "geoPoint=" + geoPoint + ", "
                + "point=" + point
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof RefPoint) {
            RefPoint that = (RefPoint) o;
            // Both parts must match. The other object is read through its getters, so any RefPoint
            // implementation can be compared.
            return (this.geoPoint.equals(that.getGeoPoint()))
                    && (this.point.equals(that.getPoint()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.geoPoint.hashCode();
        h *= 1000003;
        // The geo point is folded in first and then multiplied by 1000003, so exchanging the two
        // hashes would change the result.
        h ^= this.point.hashCode();
        return h;
    }

}
