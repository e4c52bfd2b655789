/*
 * Holds one room's presence and booking state as public fields. The enum constants carry Gson
 * SerializedName values, so the lowercase JSON strings free, maybe and busy map onto them.
 */
package com.ericsson.android.indoormaps.data;

import com.google.gson.annotations.SerializedName;

public class ProximityInfo {

	public String roomId;
	public int checkinCount;
	public BookingStatus bookingStatus;
	public String motionStatus;
	public String occupancyStatus;
	public Status status;

	public String bookingStartsAt;
	public String bookingEndsAt;

	@Override
	public String toString() {
		return "id=" + roomId + ", checkinCount=" + checkinCount + ", bookingStatus=" + bookingStatus + ", motionStatus=" + motionStatus + ", occupancyStatus=" + occupancyStatus + ", status=" + status + ", bookingStartsAt="
				+ bookingStartsAt + ", bookingEndsAt=" + bookingEndsAt;
	}

	/**
	 * Status has a middle value, maybe, that BookingStatus lacks.
	 */
	public enum Status {
	    @SerializedName("free") FREE,
	    @SerializedName("maybe") MAYBE,
	    @SerializedName("busy") BUSY
	}

	public enum BookingStatus {
	    @SerializedName("free") FREE,
	    @SerializedName("busy") BUSY
	}
}
