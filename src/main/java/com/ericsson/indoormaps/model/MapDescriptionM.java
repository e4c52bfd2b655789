/*
 * Holds a value copy of a map description, built directly or through fromMapDescription from the
 * cloud API type. All fields are final, so an instance keeps the values exactly as they were read.
 */
package com.ericsson.indoormaps.model;

import com.velnenor.sonymap.cloudapi.maps.MapDescription;

/**
 * Immutable description of a map: one floor of a building.
 */
public class MapDescriptionM {

    private final int mMapId;
    private final String mName;
    private final long mLastUpdated;
    private final int mBuildingId;
    private final int mFloorId;
    private final int mFloorLevel;
    private final int mRecommendedStyleId;

    public MapDescriptionM(int mapId, String name, long lastUpdated, int buildingId, int floorId,
            int level, int recommendedStyleId) {
        mMapId = mapId;
        mName = name;
        mLastUpdated = lastUpdated;
        mBuildingId = buildingId;
        mFloorId = floorId;
        mFloorLevel = level;
        mRecommendedStyleId = recommendedStyleId;
    }

    /**
     * Calls each getter of other once; a null other throws NullPointerException. The constructor's
     * order (id, name, last updated, building, floor, level, style) matters, since five arguments
     * are ints and a swap would still compile.
     */
    public static MapDescriptionM fromMapDescription(MapDescription other) {
        return new MapDescriptionM(other.getId(), other.getName(), other.getLastUpdated(),
                other.getBuildingId(), other.getFloorId(), other.getLevel(),
                other.getRecommendedStyleId());
    }

    public int getMapId() {
        return mMapId;
    }

    public String getName() {
        return mName;
    }

    public int getBuildingId() {
        return mBuildingId;
    }

    public int getFloorId() {
        return mFloorId;
    }

    public int getFloorLevel() {
        return mFloorLevel;
    }

}
