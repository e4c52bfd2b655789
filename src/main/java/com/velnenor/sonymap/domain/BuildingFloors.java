/*
 * Wraps one building with its ordered floor list and translates between list positions and floor
 * ids, levels or short names. Positions are plain indexes into that list, which is kept as passed
 * in.
 */
package com.velnenor.sonymap.domain;

import android.text.TextUtils;

import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;

import java.util.Collections;
import java.util.List;

public class BuildingFloors {
    /**
     * Shared placeholder with zero floors, so floorCount returns 0.
     */
    public static final BuildingFloors EMPTY = new BuildingFloors(Building.EMPTY, Collections.<Floor>emptyList());

    private final Building mBuilding;
    private final List<Floor> mFloors;

    public BuildingFloors(Building building, List<Floor> floors) {
        mBuilding = building;
        mFloors = floors;
    }

    public int floorCount() {
        return mFloors.size();
    }

    public Building getBuilding() {
        return mBuilding;
    }

    /**
     * Position must lie in 0..floorCount()-1, or the list get throws.
     */
    public String floorShortNameByPosition(int position) {
        Floor floor = mFloors.get(position);
        return floor.getShortName();
    }

    /**
     * Returns the first index whose floor id matches, or -1 when none does; TextUtils.equals
     * treats two nulls as equal.
     */
    public int positionByFloorId(String floorId) {
        for (int i = 0; i < mFloors.size(); i++) {
            Floor floor = mFloors.get(i);
            if (TextUtils.equals(floor.getFloorId(), floorId))
                return i;
        }
        return -1;
    }

    public Floor floorByPosition(int position) {
        Floor floor = mFloors.get(position);
        return floor;
    }

    public int positionByFloorLevel(int floorLevel) {
        for (int i = 0; i < mFloors.size(); i++) {
            Floor floor = mFloors.get(i);
            if(floor.getLevel() == floorLevel)
                return i;
        }

        // Unlike the id lookup, a missing level is an error here rather than -1.
        throw new IllegalArgumentException("floorLevel="+floorLevel+" not found");
    }
}
