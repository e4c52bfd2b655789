package com.velnenor.nlp.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.trigger.TriggerState;

/**
 * Object giving information about when to send a trigger to the NLP
 *
 */
public class TriggerRequest implements Parcelable {
    /***
     * Proximity type for matching all types.
     */
    public static final String PROXIMITY_TYPE_ANY = "%";
    /***
     * Proximity type for matching QMee queue objects.
     */
    public static final String PROXIMITY_TYPE_QUEUE = "queue";
    /***
     * Proximity type for matching QMee map objects.
     */
    public static final String PROXIMITY_TYPE_MAP = "map";
    /***
     * Proximity type for matching QMee room objects.
     */
    public static final String PROXIMITY_TYPE_ROOM = "room";
    /**
     * Proximity type of a beacon used for positioning.
     */
    public static final String PROXIMITY_TYPE_POSITIONING = "positioning";
    /***
     * Proximity type prefix to negate another type
     */
    public static final String PROXIMITY_TYPE_NOT_PREFIX = "!";

    /***
     * Transition is entering a proximity.
     */
    public static final int TRANSITION_ENTER = 0x1;
    /***
     * Transition is leaving a proximity.
     */
    public static final int TRANSITION_EXIT = 0x2;

    /**
     * Power mode for positioning trigger, use very low power (default)
     */
    public static final int MODE_VERY_LOW_POWER = 0x0;
    /**
     * Power mode for positioning trigger, use low power
     */
    public static final int MODE_LOW_POWER = 0x1;
    /**
     * Power mode for positioning trigger, use medium power
     */
    public static final int MODE_MEDIUM_POWER = 0x2;
    /**
     * Power mode for positioning trigger, use low latency (and more power)
     */
    public static final int MODE_LOW_LATENCY = 0x4;
    /**
     * Power mode for positioning trigger, keep ranging (a lot of power)
     */
    public static final int MODE_ALWAYS_ON = 0x5;

    /**
     * Null means any proximity id matches; otherwise the beacon's id must be equal.
     */
    private String mProximityId;
    /**
     * matches and equals call equals on this value, so it must never be null; "%"
     * (PROXIMITY_TYPE_ANY) skips the type check.
     */
    private String mProximityType = PROXIMITY_TYPE_ANY;
    /**
     * Zero or negative turns the distance check in matches off; otherwise it is compared in
     * meters.
     */
    private double mProximityDistance;

    /**
     * Stored as given and not checked against the MODE_ constants.
     */
    private int mPowerHint;
    private boolean mTriggerOnBuildingChange;
    private boolean mTriggerOnFloorChange;
    private boolean mTriggerOnIdChange;
    /**
     * Requests are persisted unless the caller opts out.
     */
    private boolean mShouldPersist = true;
    private String mRequestId;

    /**
     * Create a trigger request identified by the given {@code requestID}.
     *
     * @throws IllegalArgumentException if the id is null or empty
     */
    public TriggerRequest(final String requestID) {
        // TextUtils.isEmpty rejects both null and "", so every request built here has a non-empty
        // id.
        if (TextUtils.isEmpty(requestID)) {
            throw new IllegalArgumentException();
        }
        mRequestId = requestID;
    }

    /**
     * Recreate a trigger request from a parcel written by {@link #writeToParcel(Parcel, int)}.
     */
    public TriggerRequest(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; any new field has to
        // be added at the same position in both.
        mRequestId = in.readString();
        mProximityId = in.readString();
        mProximityType = in.readString();
        mProximityDistance = in.readDouble();
        mPowerHint = in.readInt();
        // The array length must equal the three flags written by writeToParcel, or
        // readBooleanArray fails.
        boolean[] triggers = new boolean[3];
        in.readBooleanArray(triggers);
        mTriggerOnBuildingChange = triggers[0];
        mTriggerOnFloorChange = triggers[1];
        mTriggerOnIdChange = triggers[2];
        // The persist flag travels in its own one-element array after the three trigger flags. The
        // empty-id check in the other constructor is not repeated here.
        boolean[] persist = new boolean[1];
        in.readBooleanArray(persist);
        mShouldPersist = persist[0];
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeString(mRequestId);
        dest.writeString(mProximityId);
        dest.writeString(mProximityType);
        dest.writeDouble(mProximityDistance);
        dest.writeInt(mPowerHint);
        dest.writeBooleanArray(new boolean[] {
                mTriggerOnBuildingChange, mTriggerOnFloorChange, mTriggerOnIdChange
        });
        dest.writeBooleanArray(new boolean[] {
            mShouldPersist
        });
    }

    /**
     * Set the power hint used to set power usage of the request
     *
     * @see #MODE_VERY_LOW_POWER
     * @see #MODE_LOW_POWER
     * @see #MODE_MEDIUM_POWER
     * @see #MODE_LOW_LATENCY
     * @see #MODE_ALWAYS_ON
     *
     * @param powerHint
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setPowerHint(int powerHint) {
        mPowerHint = powerHint;
        return this;
    }

    /**
     * @return the power hint used to set power usage for the request.
     */
    public int getPowerHint() {
        return mPowerHint;
    }

    /**
     * @return id used to identify this trigger request
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Set the proximity id to listen for.
     *
     * @param proximityId
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setProximityId(String proximityId) {
        mProximityId = proximityId;
        return this;
    }

    /**
     * @return the proximity id to listen for.
     */
    public String getProximityId() {
        return mProximityId;
    }

    /**
     * Set the proximity type to listen for.
     *
     * @param proximityType
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setProximityType(String proximityType) {
        mProximityType = proximityType;
        return this;
    }

    /**
     * @return the proximity type to listen for.
     */
    public String getProximityType() {
        return mProximityType;
    }

    /**
     * Set a custom proximity distance to listen for.
     *
     * @param proximityDistance
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setProximityDistance(double proximityDistance) {
        mProximityDistance = proximityDistance;
        return this;
    }

    /**
     * @return the proximity distance to be used for the request.
     */
    public double getProximityDistance() {
        return mProximityDistance;
    }

    /**
     * Set whether building changes should result in triggers for this request.
     *
     * @param triggerOnBuildingChange
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setTriggerOnBuildingChange(boolean triggerOnBuildingChange) {
        mTriggerOnBuildingChange = triggerOnBuildingChange;
        return this;
    }

    /**
     * @return true if building changes should result in triggers for this request.
     */
    public boolean isTriggerOnBuildingChange() {
        return mTriggerOnBuildingChange;
    }

    /**
     * Set whether floor changes should result in triggers for this request.
     *
     * @param triggerOnFloorChange
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setTriggerOnFloorChange(boolean triggerOnFloorChange) {
        mTriggerOnFloorChange = triggerOnFloorChange;
        return this;
    }

    /**
     * @return true if floor changes should result in triggers for this request.
     */
    public boolean isTriggerOnFloorChange() {
        return mTriggerOnFloorChange;
    }

    /**
     * @return true if trigger will be sent when moving to a new id inside a proximity
     */
    public boolean isTriggerOnIdChange() {
        return mTriggerOnIdChange;
    }

    /**
     * Set whether trigger state change should result in triggers for this request.
     *
     * @param triggerOnIdChange
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setTriggerOnIdChange(boolean triggerOnIdChange) {
        mTriggerOnIdChange = triggerOnIdChange;
        return this;
    }

    /**
     * @return true if request should be persisted when device reboot etc.
     */
    public boolean getShouldPersist() {
        return mShouldPersist;
    }

    /**
     * Set whether request should be persisted when device reboot etc.
     *
     * @param shouldPersist
     * @return a reference to {@code this} object to allow call chaining
     */
    public TriggerRequest setShouldPersist(boolean shouldPersist) {
        mShouldPersist = shouldPersist;
        return this;
    }

    /**
     * Creator handling creation of {@link TriggerRequest} objects from a parcel
     */
    public static final Parcelable.Creator<TriggerRequest> CREATOR = new Parcelable.Creator<TriggerRequest>() { //NOPMD
        /** {@inheritDoc} */
        @Override
        public TriggerRequest createFromParcel(Parcel source) {
            return new TriggerRequest(source);
        }

        /** {@inheritDoc} */
        @Override
        public TriggerRequest[] newArray(int size) {
            return new TriggerRequest[size];
        }
    };

    /**
     * Returns true only when every filter below passes. Any null argument gives false. Id and type
     * are checked first, then the last state, then the current building and floor, then distance.
     */
    public boolean matches(AbstractBeacon beacon, Location location, TriggerState lastState) {
        if (beacon == null || lastState == null || location == null) {
            return false;
        }

        // Don't trigger if the beacon doesn't match id or type
        if (mProximityId != null && !mProximityId.equals(beacon.getProximityId())) {
            return false;
        } else if (!mProximityType.equals(PROXIMITY_TYPE_ANY)
                && !mProximityType.equals(beacon.getProximityType())) {
            return false;
        }

        // Status 2: the proximity has been left
        if (lastState.mCurrentStatus != 2) {
            // If we are still inside we might send more trigger on state changes
            // If trigger is state transitions we need to check the state changes

            if (mTriggerOnBuildingChange) {
                // With this flag set, a beacon whose building differs from the one in the last
                // state is rejected. The check only runs while the last status is not 2.
                if (!TextUtils.equals(lastState.mCurrentBuildingId, beacon.getBuildingId())) {
                    return false;
                }

            }

            if (mTriggerOnFloorChange) {
                // Same rule for the floor. TextUtils.equals treats two nulls as equal.
                if (!TextUtils.equals(lastState.mCurrentFloorId, beacon.getFloorId())) {
                    return false;
                }

            }
            if (mTriggerOnIdChange) {
                // With this flag set, lastState.mCurrentProximityId must not be null, since equals
                // is called on it.
                if (!lastState.mCurrentProximityId.equals(beacon.getProximityId())) {
                    return false;
                }
            }
        }

        // If the beacon is from another building/floor we don't trigger
        if (!TextUtils.equals(beacon.getBuildingId(), location.getBuilding())) {
            return false;
        } else if (!TextUtils.equals(beacon.getFloorId(), location.getFloor())) {
            return false;
        }

        // If beacon isn't within custom distance we don't trigger
        if (mProximityDistance > 0) {
            float[] distance = new float[1];
            android.location.Location.distanceBetween(beacon.getLatitude(), beacon.getLongitude(),
                    location.getLatitude(), location.getLongitude(), distance);
            if (distance[0] > mProximityDistance) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TriggerRequest)) {
            return false;
        }

        TriggerRequest other = (TriggerRequest) o;

        // A null proximity id on this object accepts any id on the other, so a.equals(b) and
        // b.equals(a) can differ. The other fields must match exactly, and the request id must be
        // non-null.
        return getRequestId().equals(other.getRequestId())
                && (getProximityId() == null || getProximityId().equals(other.getProximityId()))
                && getProximityType().equals(other.getProximityType())
                && getProximityDistance() == other.getProximityDistance()
                && isTriggerOnBuildingChange() == other.isTriggerOnBuildingChange()
                && isTriggerOnFloorChange() == other.isTriggerOnFloorChange()
                && isTriggerOnIdChange() == other.isTriggerOnIdChange()
                && getPowerHint() == other.getPowerHint()
                && getShouldPersist() == other.getShouldPersist();
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals whichever fields equals compares, but it
        // puts every instance in the same hash bucket.
        return 42;
    }
}
