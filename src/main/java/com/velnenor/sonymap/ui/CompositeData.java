/*
 * Holds one tagged person's identity, tag and desk: the desk URL parsed into a Uri (null when
 * absent) and a GeoPoint carrying the building and floor.
 */
package com.velnenor.sonymap.ui;

import android.net.Uri;

import com.ericsson.indoormaps.model.GeoPoint;

public class CompositeData {

	public final String mUserId;
	public final String mDisplayName;
	public final String mEmail;
	public final String mTag;
	public final Uri mDeskUri;

	public final GeoPoint mGeoPoint;

	public CompositeData(final String userId, final String displayName, final String email,
			final String tag, final String deskUrl, final double lon, final double lat,
			final int building, final int floor) {
		mUserId = userId;
		mDisplayName = displayName;
		mEmail = email;
		mTag = tag;
		if (deskUrl != null) {
			mDeskUri = Uri.parse(deskUrl);
		} else {
			mDeskUri = null;
		}
		// GeoPoint takes latitude first while this constructor receives lon before lat, so
		// swapping these arguments would misplace the point.
		mGeoPoint = new GeoPoint(lat, lon);
		mGeoPoint.setBuildingId(building);
		mGeoPoint.setFloorId(floor);
	}

}
