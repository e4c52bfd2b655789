package com.velnenor.nlp.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request for location updates, handed to the service with
 * {@link NlpManager#requestLocationUpdates(LocationRequest, NlpManager.LocationListener)}.
 */
public class LocationRequest implements Parcelable {
    /**
     * Wished time between updates, in milliseconds.
     */
    private int mInterval;

    public LocationRequest() {
    }

    public LocationRequest(LocationRequest request) {
        mInterval = request.mInterval;
    }

    private LocationRequest(Parcel in) {
        mInterval = in.readInt();
    }

    /**
     * Sets the wished time between updates in milliseconds and returns this request.
     */
    public LocationRequest setInterval(int interval) {
        mInterval = interval;
        return this;
    }

    public int getInterval() {
        return mInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mInterval);
    }

    public static final Parcelable.Creator<LocationRequest> CREATOR = new Parcelable.Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel source) {
            return new LocationRequest(source);
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };
}
