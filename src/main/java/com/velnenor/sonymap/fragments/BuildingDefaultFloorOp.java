package com.velnenor.sonymap.fragments;

import android.content.SharedPreferences;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

/**
 * Fetches the given building's default floor.
 * 
 * Uses the last used floor in the building (sticky) if it still exists, otherwise the building's
 * default floor from the cache.
 */
public class BuildingDefaultFloorOp extends BaseLoadOp {

    private final Building mBuilding;

    public BuildingDefaultFloorOp(Building building) {
        mBuilding = building;
    }

    /**
     * The remembered floor is used only if the cache still knows it. Otherwise the building's
     * default floor is used, or null if it has none.
     */
    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        final SharedPreferences prefs = SharedPrefsUtils.getPrefs(appContext);
        String buildingId = mBuilding.getBuildingId();
        String floorId = prefs.getString(lastBuildingFloorPref(buildingId), null);
        if (floorId != null && cache.floorById(floorId) != null) {
            return floorId;
        } else {
            final Floor floor = cache.getDefaultFloorByBuilding(mBuilding);
            return floor != null ? floor.getFloorId() : null;
        }
    }

    /**
     * One key per building id. Code that stores the last floor must build the key with this
     * method, or the lookup misses.
     */
    public static String lastBuildingFloorPref(String buildingId) {
        return "LastBuildingFloorId_" + buildingId;
    }
}
