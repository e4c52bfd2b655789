package com.velnenor.sonymap.data;

import com.velnenor.sonymap.domain.BuildingFloors;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.CampusMap;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.geo.GeoProjection;
import com.velnenor.sonymap.renderer.RenderData;

/**
 * Floor plan data bundle.
 */
public class FloorPlanData {

    /**
     * Empty floor plan data.
     */
    public static final FloorPlanData EMPTY = new FloorPlanData(Floor.EMPTY, FloorPlan.EMPTY,
            CampusMap.EMPTY, BuildingFloors.EMPTY, RenderData.EMPTY, null);

    /**
     * Fields hold exactly what the constructor received, with no null checks, so a null passed in
     * comes back from its getter.
     */
    private final Floor mFloor;
    private final FloorPlan mFloorPlan;
    private final CampusMap mCampusMap;
    private final BuildingFloors mBuildingFloors;
    private final RenderData mRenderData;
    private GeoProjection mProjection;

    /**
     * Creates an instance of FloorPlanData.
     *
     * @param floor information of the floor
     * @param floorPlan map data
     * @param campusMap campus map for current building
     * @param buildingFloors floors information in current building
     * @param renderData render scene data
     * @param projection geoprojection
     */
    public FloorPlanData(Floor floor, FloorPlan floorPlan,
            CampusMap campusMap, BuildingFloors buildingFloors, RenderData renderData,
            GeoProjection projection) {
        // Objects are shared, not copied, so changes to them are seen through every FloorPlanData
        // holding them.
        mFloor = floor;
        mFloorPlan = floorPlan;
        mCampusMap = campusMap;
        mBuildingFloors = buildingFloors;
        mRenderData = renderData;
        mProjection = projection;
    }

    /**
     * @return the domain floor
     */
    public Floor getFloor() {
        return mFloor;
    }

    /**
     * @return floormap data
     */
    public FloorPlan getFloorPlan() {
        return mFloorPlan;
    }

    /**
     * @return campus map for the current building
     */
    public CampusMap getCampusMap() {
        return mCampusMap;
    }

    /**
     * @return information on the floors in the current building
     */
    public BuildingFloors getBuildingFloors() {
        return mBuildingFloors;
    }

    /**
     * @return render scene data
     */
    public RenderData getRenderData() {
        return mRenderData;
    }

    /**
     * @return projection instance for this floor plan
     */
    public GeoProjection getProjection() {
        // May be null; EMPTY is built with a null projection.
        return mProjection;
    }

    @Override
    public String toString() {
        return "{FloorPlanData floor=" + mFloor + " }";
    }
}
