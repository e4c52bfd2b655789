package com.velnenor.sonymap.calendar;

import android.support.annotation.Nullable;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.frozen.Room;

/**
 * Container for info from a comparison between a notification and a place on a map.
 */
public class NotificationPlaceMatch {

    /**
     * MAX_VALUE defaults mean any measured distance, floor difference or travel time is smaller
     * than the default.
     */
    public static final float DEFAULT_DISTANCE = Float.MAX_VALUE;
    public static final boolean DEFAULT_SAME_BUILDING = false;
    public static final int DEFAULT_FLOOR_DIFFERENCE = Integer.MAX_VALUE;
    public static final long DEFAULT_TRAVEL_TIME = Long.MAX_VALUE;
    /**
     * Fallback when nothing matched: the room is null and every numeric field keeps its MAX_VALUE
     * default.
     */
    public static final NotificationPlaceMatch DEFAULT = new NotificationPlaceMatch(null, Float.MAX_VALUE, DEFAULT_SAME_BUILDING, DEFAULT_FLOOR_DIFFERENCE, DEFAULT_TRAVEL_TIME);
    
    private final Room mRoom;
    private final float mDistance;
    private final int mFloorDifference;
    private final boolean mSameBuilding;
    private final long mTravelTime;

    /**
     * @param room
     * @param distance
     * @param sameBuilding
     * @param floorDifference
     * @param travelTime
     */
    public NotificationPlaceMatch(Room room, float distance, boolean sameBuilding, int floorDifference, long travelTime) {
        // Values are stored as given, with no range checks; pass the DEFAULT_ constants for
        // unknown values.
        super();
        mRoom = room;
        mDistance = distance;
        mSameBuilding = sameBuilding;
        mFloorDifference = floorDifference;
        mTravelTime = travelTime;
    }

    /**
     * @return The room, may be null.
     */
    @Nullable
    public Room getRoom() {
        return mRoom;
    }

    /**
     * @return The distance.
     */
    public float getDistance() {
        return mDistance;
    }

    /**
     * @return Whether it is the same building.
     */
    public boolean isSameBuilding() {
        return mSameBuilding;
    }

    /**
     * @return Floor difference.
     */
    public int getFloorDifference() {
        return mFloorDifference;
    }

    /**
     * @return The travel time.
     */
    public long getTravelTime() {
        return mTravelTime;
    }

    @Override
    public String toString() {
        return Debug.D.objectToString(this);
    }
    
}
