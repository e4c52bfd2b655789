/*
 * Groups the CompositeData entries that fall on one building floor, under the floor's display
 * name.
 */
package com.velnenor.sonymap.ui;

import java.util.ArrayList;
import java.util.List;

public class FloorTaggedData implements Comparable<FloorTaggedData> {
	public final int mBuildingId;
	public final int mFloorId;
	public final String mFloorName;

	public final List<CompositeData> mCompositeData;

	public FloorTaggedData(final int buildingId, final int floorId, final String floorName) {
		mBuildingId = buildingId;
		mFloorId = floorId;
		mFloorName = floorName;
		mCompositeData = new ArrayList<CompositeData>();
	}

	public void addData(final CompositeData data) {
		mCompositeData.add(data);
	}

	@Override
	public int compareTo(final FloorTaggedData another) {
		// Sorts by entry count, largest first: a floor with 5 entries compared with one with 2
		// gives 2 - 5 = -3, so the 5 entry floor comes first.
		return another.mCompositeData.size() - mCompositeData.size();
	}
}
