package com.velnenor.sonymap.mapview;

import android.graphics.PointF;

import com.velnenor.sonymap.floorplan.RefPoint;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.Location;

import java.util.Collection;

/**
 * Resolves location to geo position and vice versa.
 */
public class Projection {

    private Collection<RefPoint> mRefPoints;

    /**
     * Only this package and subclasses create projections.
     */
    protected Projection() {
    }

    /**
     * Get geo position from location
     *
     * @param location the specific location in the map.
     * @return GeoPoint that corresponds to the location
     */
    public GeoPoint getGeoPoint(Location location) {
        PointF mapCoords = location.getPoint();
        // Uses whatever reference points are set, which may be null before setRefPoints is called.
        return GeoPoint.getLatLngPosition(mapCoords, mRefPoints);
    }

    /**
     * Get location from a geographical position
     *
     * @param geoPoint the Geographical Position to translate to a location
     * @return Location that corresponds to the GeoPos
     */
    public Location getLocation(GeoPoint geoPoint) {
        // Returns null while no reference points are set or when the point cannot be mapped. A
        // null geoPoint throws instead.
        Location location = null;
        if (geoPoint == null) {
            throw new IllegalArgumentException("GeoPoint cannot be null");
        }
        if (mRefPoints != null) {
            PointF mapCoords = geoPoint.getMapCoords(mRefPoints);
            if (mapCoords != null) {
                location = new Location(mapCoords, geoPoint.getBuildingId(), geoPoint.getFloorId());
            }
        }
        return location;
    }

    /**
     * Set the reference points for the projection object
     *
     * @param refPoints Collection<RefPoint> to be used as reference
     */
    protected void setRefPoints(Collection<RefPoint> refPoints) {
        // The collection is stored as passed, so later changes to it affect this projection.
        mRefPoints = refPoints;
    }
}
