/*
 * Moves the map camera to a geographic point once that point's floor is loaded. getFloorId looks
 * up the floor from the point's floor id in the cache. onLoaded then projects the point to map
 * coordinates, clamps it to the buildings, snaps the camera there and passes the clamped point to
 * onLoadedPoint, an empty hook that subclasses can override, as they can getPoint and getFloor.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.PointF;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.Location;
import com.velnenor.sonymap.mapview.MapView;

/**
 * Navigation operation that will place the camera on the specified geoPoint.
 */
public class CenterOnGeoPointOp extends BaseLoadOp {

    private final GeoPoint mGeoPoint;

    public CenterOnGeoPointOp(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    protected GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    protected PointF getPoint(MapViewFragment mapViewFragment) {
        MapView mapView = mapViewFragment.getMapView();
        // Null when the projection cannot place the point; that null goes on to clampToBuildings.
        Location location = mapView.getProjection().getLocation(mGeoPoint);
        return location == null ? null : location.getPoint();
    }

    @Override
    protected void onLoaded(MapViewFragment mapViewFragment, FloorPlanData data) {
        final PointF mapCoordinate = getPoint(mapViewFragment);
        final PointF clampedCoordinate = mapViewFragment.clampToBuildings(mapCoordinate);
        // When clamping yields null, the camera does not move and the hook does not run.
        if (clampedCoordinate != null) {
            mapViewFragment.getMapView().snapTo(clampedCoordinate.x, clampedCoordinate.y);
            onLoadedPoint(mapViewFragment, clampedCoordinate);
        }
    }

    protected void onLoadedPoint(MapViewFragment mapViewFragment, PointF point) {
        // Default, do nothing
    }

    protected Floor getFloor(ApplicationContext appContext, DomainCache cache) {
        // String.valueOf makes the point's floor id the string key that floorById takes; an
        // unknown id makes getFloorId return null.
        return cache.floorById(String.valueOf(mGeoPoint.getFloorId()));
    }

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        Floor floor = getFloor(appContext, cache);
        return floor == null ? null : floor.getFloorId();
    }
}
