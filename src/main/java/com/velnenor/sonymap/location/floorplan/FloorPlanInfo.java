/*
 * Declares the floor-plan event value type: an enter or exit event for a proximity, a user and a
 * device, with an optional list of meetings that each hold a start time and a room id. Callers get
 * builders from the static builder() methods, which return the generated implementations. Gson
 * serializes the Type constants as "enter" and "exit".
 */
package com.velnenor.sonymap.location.floorplan;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public abstract class FloorPlanInfo {

    enum Type {
        @SerializedName("enter")
        ENTER,

        @SerializedName("exit")
        EXIT
    }

    abstract static class Meeting {

        static Builder builder() {
            return new AutoValue_FloorPlanInfo_Meeting.Builder();
        }

        abstract String startTime();
        abstract String roomId();

        abstract static class Builder {
            abstract Builder startTime(String startTime);
            abstract Builder roomId(String roomId);
            abstract Meeting build();
        }
    }

    public static Builder builder() {
        return new AutoValue_FloorPlanInfo.Builder();
    }

    abstract String proximityId();
    abstract String userId();
    abstract String deviceId();
    abstract Type type();

    /**
     * May be null; FloorPlanRequestFormatter then describes an enter event as a greeting.
     */
    @Nullable
    abstract List<Meeting> meetings();

    public abstract static class Builder {
        abstract Builder proximityId(String proximityId);
        abstract Builder userId(String userId);
        abstract Builder deviceId(String deviceId);
        abstract Builder type(Type type);
        abstract Builder meetings(List<Meeting> meetings);
        abstract FloorPlanInfo build();
    }
}
