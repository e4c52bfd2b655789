/*
 * Holds one building's name, description, id, coordinates, prefix, default floor, error email and
 * image url in final fields, so an instance never changes once built. Instances come from the
 * constructor, from a cloud-API BuildingDescription through fromBuildingDescription, or from
 * merge, which combines two field by field.
 */
package com.ericsson.indoormaps.model;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloudapi.maps.BuildingDescription;

import java.lang.reflect.Field;

public class BuildingDescriptionM {

    private final String mName;
    private final String mDescription;
    private final int mBuildingId;
    private final double mLatitude;
    private final double mLongitude;
    private final String mPrefix;
    private final int mDefaultFloor;
    private final String mErrorEmail;
    private final String mImageUrl;

    /**
     * Copies each getter of the cloud-API object in constructor argument order; other must be
     * non-null.
     */
    public static BuildingDescriptionM fromBuildingDescription(BuildingDescription other) {
	return new BuildingDescriptionM(other.getName(), other.getDescription(),
		other.getId(), other.getLat(),
		other.getLon(),
		other.getPrefix(),
		other.getDefaultFloor(),
		other.getErrorEmail(),
		other.getImageUrl());

    }

    public BuildingDescriptionM(String name, String description, int id, double latitude,
	    double longitude, String prefix, int defaultFloor, String errorEmail,
	    String imageUrl) {
	super();
	mName = name;
	mDescription = description;
	mBuildingId = id;
	mLatitude = latitude;
	mLongitude = longitude;
	mPrefix = prefix;
	mDefaultFloor = defaultFloor;
	mErrorEmail = errorEmail;
	mImageUrl = imageUrl;
    }

    /**
     * Returns a new instance with the properties of the first argument overruling the
     * properties of the second
     * 
     * @param primary
     *            the instance which properties take precedence if they are set
     * @param secondary
     *            the instance from which properties are taken if they are not set
     */
    public static BuildingDescriptionM merge(BuildingDescriptionM primary, BuildingDescriptionM secondary) {
	// A field counts as unset when it is null, when id, latitude or longitude is exactly 0, or
	// when the default floor is negative; only then is the secondary value taken. Example: primary
	// floor -1 with secondary floor 2 gives 2, while primary floor 0 stays 0. Secondary fields are
	// read only for unset primary fields.
	return new BuildingDescriptionM(
		primary.mName != null ? primary.mName : secondary.mName,
		primary.mDescription != null ? primary.mDescription : secondary.mDescription,
		primary.mBuildingId != 0 ? primary.mBuildingId : secondary.mBuildingId,
		primary.mLatitude != 0 ? primary.mLatitude : secondary.mLatitude,
		primary.mLongitude != 0 ? primary.mLongitude : secondary.mLongitude,
		primary.mPrefix != null ? primary.mPrefix : secondary.mPrefix,
		primary.mDefaultFloor >= 0 ? primary.mDefaultFloor : secondary.mDefaultFloor,
		primary.mErrorEmail != null ? primary.mErrorEmail : secondary.mErrorEmail,
		primary.mImageUrl != null ? primary.mImageUrl : secondary.mImageUrl);
    }

    public String getName() {
	return mName;
    }

    public int getBuildingId() {
	return mBuildingId;
    }

    public String getDescription() {
	return mDescription;
    }

    public double getLatitude() {
	return mLatitude;
    }

    public double getLongitude() {
	return mLongitude;
    }

    public String getPrefix() {
	return mPrefix;
    }

    public int getDefaultFloor() {
	return mDefaultFloor;
    }

    public String getErrorEmail() {
	return mErrorEmail;
    }

    public String getImageUrl() {
	return mImageUrl;
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	
	Class<? extends BuildingDescriptionM> klass = getClass();
	// getDeclaredFields of the runtime class returns its own fields, private ones included, in no
	// guaranteed order; a field that fails is skipped and logged only in debug mode, and the
	// result ends with a trailing comma and space.
	Field[] fields = klass.getDeclaredFields();
	
	for (Field f : fields) {
	    try {
		sb.append(f.getName() + "=" + f.get(this) + ", ");
	    } catch (IllegalArgumentException e) {
		if (Debug.DEBUGMODE) Debug.D.logE(getClass(), e);
	    } catch (IllegalAccessException e) {
		if (Debug.DEBUGMODE) Debug.D.logE(getClass(), e);
	    }
	}
	
	return sb.toString();
    }
}
