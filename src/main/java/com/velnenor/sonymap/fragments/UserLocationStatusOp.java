/*
 * Shows a user's reported position on the map. The floor to load comes from the user's location
 * status; once it is loaded, the status latitude and longitude are projected to a map point,
 * clamped to the buildings, snapped to and marked with the user's location status action layer.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.PointF;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.LocationStatus;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.Location;
import com.velnenor.sonymap.mapview.MapView;

public class UserLocationStatusOp extends BaseLoadOp {

    private final User mUser;

    public UserLocationStatusOp(User user) {
        mUser = user;
    }

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        return mUser.locationStatus().floorId();
    }

    @Override
    protected void onLoaded(MapViewFragment fragment, FloorPlanData loadedMapData) {
        LocationStatus locationStatus = mUser.locationStatus();

        PointF point = getPoint(fragment, locationStatus);
        // When clamping yields null, nothing is shown and the view is not moved.
        PointF clampedPoint = fragment.clampToBuildings(point);

        if (clampedPoint != null) {
            fragment.getMapView().snapTo(clampedPoint.x, clampedPoint.y);
            fragment.showUserLocationStatusActionLayer(mUser, clampedPoint);
        }
    }

    /**
     * Returns null when the map projection gives no location for the status latitude and
     * longitude.
     */
    protected PointF getPoint(MapViewFragment fragment, LocationStatus locationStatus) {
        PointF p = null;

        GeoPoint gp = new GeoPoint(locationStatus.latitude(), locationStatus.longitude());

        MapView mapView = fragment.getMapView();
        Location loc = mapView.getProjection().getLocation(gp);

        if (loc != null) {
            p = loc.getPoint();
        }

        return p;
    }

}
