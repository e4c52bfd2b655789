package com.velnenor.sonymap.data;

import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapDescriptionM;
import com.ericsson.indoormaps.model.MapItem;
import com.velnenor.debug.Debug;

/**
 * Container that contains all data pertaining to a search result.
 * <p/>
 * All methods in this class are safe to call, even if the underlying map item, map descriptor or building descriptor
 * is missing for this object. If any of these are missing and a method tries to access them a default value
 * will be returned for string types and a -1 will be returned for integer methods.
 */
public class SearchData {

    /**
     * All four fields are final and set once here. Any of the three descriptors may be null, so
     * each getter checks its own source before using it.
     */
    private final BuildingDescriptionM mBuildingDescription;
    private final MapDescriptionM mMapDescription;
    private final MapItem mMapItem;
    private final String mSearchKey;

    /**
     * Creates a new immutable SearchData.
     *
     * @param searchKey           the search key used to get this search data
     * @param buildingDescription The building descriptor, possibly null
     * @param mapDescription      The map descriptor, possibly null
     * @param mapItem             The map item, possibly null
     */
    public SearchData(final String searchKey, final BuildingDescriptionM buildingDescription, final MapDescriptionM mapDescription, final MapItem mapItem) {
        mSearchKey = searchKey;
        mMapItem = mapItem;
        mMapDescription = mapDescription;
        mBuildingDescription = buildingDescription;
    }

    @Override
    public String toString() {
        return Debug.D.objectToString(this);
    }

    /**
     * @return the search key used to get this object
     */
    public String getSearchKey() {
        return mSearchKey;
    }

    /**
     * @return true if this search data relates to a room inside a floor in a building, false otherwise
     */
    public boolean isRoom() {
        // The three is-checks are independent. One object can report room, floor and building at
        // once, and none of them excludes the others.
        return mMapItem != null;
    }

    /**
     * @return true if this search data relates to a floor in a building, false otherwise
     */
    public boolean isFloor() {
        return mMapDescription != null;
    }

    /**
     * @return true if this search data relates to a building, false otherwise
     */
    public boolean isBuilding() {
        return mBuildingDescription != null;
    }

    /**
     * @return the MapItem object for this search data, or null if not available
     */
    public MapItem getMapItem() {
        return mMapItem;
    }

    /**
     * @return the map id of the map in which this search data is contained, or -1 if not available
     */
    public int getMapId() {
        // Integer getters use -1 for missing data, so a real id or level of -1 cannot be told
        // apart from absence.
        return mMapDescription != null ? mMapDescription.getMapId() : -1;
    }

    /**
     * @return the default floor of this object if it is a building, or -1 if not a building
     * or no building data is available
     */
    public int getDefaultFloor() {
        return mBuildingDescription != null ? mBuildingDescription.getDefaultFloor() : -1;
    }

    /**
     * @return the room name of this object, or "No room" if no room data is available
     */
    public String getRoomName() {
        return mMapItem != null ? mMapItem.getTags().get("name") : "No room";
    }

    /**
     * @return the room Id of this object, or null if it does not relate to a room
     */
    public String getRoomId() {
        return mMapItem != null ? mMapItem.getTags().get("id") : null;
    }

    /**
     * @return the floor id of this object, or -1 if no floor data is available
     */
    public int getFloorId() {
        return mMapDescription != null ? mMapDescription.getFloorId() : -1;
    }

    /**
     * @return the floor name of this object, or "No floor" if no floor data is available
     */
    public String getFloorName() {
        // Room, floor and building names fall back to fixed text rather than null.
        // ReportErrorFragment copies this text into the email body as is.
        return mMapDescription != null ? mMapDescription.getName() : "No floor";
    }

    /**
     * @return the floor level of this object, or -1 if no floor data is available
     */
    public int getFloorLevel() {
        return mMapDescription != null ? mMapDescription.getFloorLevel() : -1;
    }

    /**
     * @return the building id of this object, or -1 if no building data is available
     */
    public int getBuildingId() {
        return mBuildingDescription != null ? mBuildingDescription.getBuildingId() : -1;
    }

    /**
     * @return the building name of this object, or "No building" if no building data is available
     */
    public String getBuildingName() {
        return mBuildingDescription != null ? mBuildingDescription.getName() : "No building";
    }

    /**
     * @return the building prefix of this object, or null if no building data is available
     */
    public String getBuildingPrefix() {
        return mBuildingDescription != null ? mBuildingDescription.getPrefix() : null;
    }

    /**
     * @return the building description of this object, or null if no building data is available
     */
    public String getBuildingDescription() {
        return mBuildingDescription != null ? mBuildingDescription.getDescription() : null;
    }

    /**
     * @return the image URL of the building that this object relates to, or null if no building data is available
     */
    public String getBuildingImageUrl() {
        return mBuildingDescription != null ? mBuildingDescription.getImageUrl() : null;
    }

    /**
     * @return the center coordinates of the map item if this object relates to a room, or
     * -{@link Float#MAX_VALUE} if the object relates to a floor or building
     */
    public float getX() {
        // -Float.MAX_VALUE marks "no position". ReportErrorFragment uses the same sentinel for a
        // missing latitude and longitude.
        return mMapItem != null ? mMapItem.getCenter().getX() : -Float.MAX_VALUE;
    }

    /**
     * @return the center coordinates of the map item if this object relates to a room, or
     * -{@link Float#MAX_VALUE} if the object relates to a floor or building
     */
    public float getY() {
        return mMapItem != null ? mMapItem.getCenter().getY() : -Float.MAX_VALUE;
    }

    /**
     * @param alternateEmail the email to return if this object does not have one
     * @return the error report email of this object, or the alternate email if this does not have one
     */
    public String getErrorEmail(final String alternateEmail) {
        // The alternate is used when there is no building, or when the building has no error
        // email set.
        final String email = mBuildingDescription != null ? mBuildingDescription.getErrorEmail() : null;
        return email != null && !email.isEmpty() ? email : alternateEmail;
    }
}
