/*
 * Mutable record of an x-y point on one building floor, with a copy method and value-based
 * equality.
 */
package com.ericsson.indoormaps.model;

public class Location {
    
    private Point mPoint; // x-y coordinate
    private int mBuildingId;
    private int mFloorId;
    
    public Location(Point point, int buildingId, int floorId) {
	mPoint = point;
	mBuildingId = buildingId;
	mFloorId = floorId;
    }

    public Point getPoint() {
        return mPoint;
    }

    public void setPoint(Point point) {
        mPoint = point;
	}

    public int getBuildingId() {
        return mBuildingId;
    }

    public void setBuildingId(int buildingId) {
        mBuildingId = buildingId;
    }

    public int getFloorId() {
        return mFloorId;
    }

    public void setFloorId(int floorId) {
        mFloorId = floorId;
        }
    
    /**
     * Builds a fresh Point from the coordinates so the copy does not share the Point object; a
     * null point throws NullPointerException here.
     */
    public Location copy() {
	Point p = getPoint();
	Location newLocation = new Location(new Point(p.getX(), p.getY()), getBuildingId(), getFloorId());
	return newLocation;
        }

    /**
     * Hash and equals both use building id, floor id and point, with a null point hashing as 0, so
     * equal locations hash alike; every setter changes the result.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + mBuildingId;
	result = prime * result + mFloorId;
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
	if (getClass() != obj.getClass()) {
	    return false;
	}
	Location other = (Location) obj;
	if (mBuildingId != other.mBuildingId) {
	    return false;
	}
	if (mFloorId != other.mFloorId) {
	    return false;
	}
	// Two null points count as equal; otherwise Point.equals decides.
	if (mPoint == null) {
	    if (other.mPoint != null) {
		return false;
	    }
	} else if (!mPoint.equals(other.mPoint)) {
	    return false;
	}
	return true;
    }
}
