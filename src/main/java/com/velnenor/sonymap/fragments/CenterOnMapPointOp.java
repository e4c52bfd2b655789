package com.velnenor.sonymap.fragments;

import android.graphics.PointF;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.DomainCache;

/**
 * Navigation operation that will place the camera on the specified map point and load in the given floor.
 */
public class CenterOnMapPointOp extends BaseLoadOp {

    private final String mFloorId;
    private final PointF mMapPoint;

    /**
     * Make camera center on this position
     * 
     * @param floorId Load the floor with this floorId
     * @param mapPoint Position on the map
     */
    public CenterOnMapPointOp(String floorId, PointF mapPoint) {
        mFloorId = floorId;
        mMapPoint = mapPoint;
    }

    @Override
    protected void onLoaded(MapViewFragment mapViewFragment, FloorPlanData data) {
        if (mMapPoint != null) {
            mapViewFragment.getMapView().snapTo(mMapPoint.x, mMapPoint.y);
        }
    }

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        return mFloorId;
    }
}
