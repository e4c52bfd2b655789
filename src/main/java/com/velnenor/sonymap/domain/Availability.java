/*
 * Availability states read by Gson from their JSON names; UNKNOWN has no serialized name of its
 * own.
 */
package com.velnenor.sonymap.domain;

import com.google.gson.annotations.SerializedName;

public enum Availability {
    @SerializedName("free") FREE,
    @SerializedName("freeBookedSoon") FREE_BOOKED_SOON,
    @SerializedName("freeBooked") FREE_BOOKED,
    @SerializedName("busy") BUSY,
    UNKNOWN
}
