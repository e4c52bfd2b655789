/*
 * Holds a mutable point together with building and floor ids, and defines value equality over all
 * three so instances can be compared or used as hash keys. copy gives an independent instance
 * whose point can change without touching the original.
 */
package com.velnenor.sonymap.geo;

import android.graphics.PointF;

public class Location {
    private PointF mPoint;
    private String mBuildingId;
    private String mFloorId;

    public Location(PointF point, String buildingId, String floorId) {
        mPoint = point;
        mBuildingId = buildingId;
        mFloorId = floorId;
    }

    public PointF getPoint() {
        return mPoint;
    }

    public void setPoint(PointF point) {
        mPoint = point;
    }

    public String getBuildingId() {
        return mBuildingId;
    }

    public void setBuildingId(String buildingId) {
        mBuildingId = buildingId;
    }

    public String getFloorId() {
        return mFloorId;
    }

    public void setFloorId(String floorId) {
        mFloorId = floorId;
    }

    /**
     * Builds a new PointF from the current x and y so later changes to either point stay separate,
     * while the id strings are shared. Requires a non-null point.
     */
    public Location copy() {
        PointF point = getPoint();
        return new Location(new PointF(point.x, point.y), getBuildingId(), getFloorId());
    }

    /**
     * Combines building id, floor id and point with the 31-multiplier scheme, counting null as 0,
     * so it agrees with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBuildingId == null) ? 0 : mBuildingId.hashCode());
        result = prime * result + ((mFloorId == null) ? 0 : mFloorId.hashCode());
        result = prime * result + ((mPoint == null) ? 0 : mPoint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Demands an exact class match, so a subclass instance is never equal to a plain Location.
        if (getClass() != obj.getClass()) {
            return false;
        }

        Location other = (Location) obj;
        if (stringCompare(mBuildingId, other.mBuildingId) != 0) {
            return false;
        } else if (stringCompare(mFloorId, other.mFloorId) != 0) {
            return false;
        } else if (mPoint == null) {
            if (other.mPoint != null) {
                return false;
            }
        } else if (!mPoint.equals(other.mPoint)) {
            return false;
        }

        return true;
    }

    /**
     * Orders null before any string and treats two nulls as equal; equals only checks for a result
     * of 0.
     */
    private int stringCompare(String lhs, String rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        }

        if (lhs == null) {
            return -1;
        }

        if (rhs == null) {
            return 1;
        }

        return lhs.compareTo(rhs);
    }
}
