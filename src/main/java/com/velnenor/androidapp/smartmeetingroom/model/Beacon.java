package com.velnenor.androidapp.smartmeetingroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a Beacon entity.
 *
 */
public class Beacon {

    @SerializedName("rssi")
    private int mRssi;

    @SerializedName("id")
    private Long mId;

    @SerializedName("macId")
    private String mMacId;

    @SerializedName("uuid")
    private String mUuid;

    @SerializedName("uuidMajor")
    private int mUuidMajor;

    @SerializedName("uuidMinor")
    private int mUuidMinor;

    /**
     * Constructor a new Beacon instance.
     */
    public Beacon() {
    }

    /**
     * Constructor a new Beacon instance.
     *
     * @param id        id of the Beacon
     * @param rssi      RSSI of the Beacon
     * @param macID     macID of the Beacon
     * @param uuid      uuid of the Beacon
     * @param major     major of the Beacon
     * @param minor     minor of the Beacon
     */
    public Beacon(long id, int rssi, String macID, String uuid,
                  int major, int minor) {
        // The primitive id is boxed into mId, so a Beacon built here never has a null id.
        mId = id;
        mRssi = rssi;
        mMacId = macID;
        mUuid = uuid;
        mUuidMajor = major;
        mUuidMinor = minor;
    }

    /**
     * Get the RSSI.
     *
     * @return the RSSI of the Beacon
     */
    public int getRssi() {
        return mRssi;
    }

    /**
     * Set the RSSI value of the Beacon.
     *
     * @param rssi Beacon new RSSI
     */
    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    /**
     * Get the id of the Beacon.
     *
     * @return the id of the Beacon
     */
    public Long getId() {
        return mId;
    }

    /**
     * Set the id of the Beacon.
     *
     * @param id new id for Beacon
     */
    public void setId(Long id) {
        mId = id;
    }

    /**
     * Get the MacID of the Beacon.
     *
     * @return the macID of the Beacon
     */
    public String getMacId() {
        return mMacId;
    }

    /**
     * Set a new macID for the Beacon.
     *
     * @param macId new MacID to set
     */
    public void setMacId(String macId) {
        mMacId = macId;
    }

    /**
     * Get the UUID of the Beacon.
     *
     * @return the UUID of the Beacon
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * Set a new UUID for the Beacon.
     *
     * @param uuid value for the Beacon UUID
     */
    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /**
     * Get the UUID major of the Beacon.
     *
     * @return the UUID major of the Beacon
     */
    public int getUuidMajor() {
        return mUuidMajor;
    }

    /**
     * Set a new UUID major for the Beacon.
     *
     * @param uuid_major value for the Beacon UUID major
     */
    public void setUuidMajor(int uuid_major) {
        mUuidMajor = uuid_major;
    }

    /**
     * Get the UUID Minor of the Beacon.
     *
     * @return the UUID Minor of the Beacon
     */
    public int getUuidMinor() {
        return mUuidMinor;
    }

    /**
     * Set a new UUID Minor for the Beacon.
     *
     * @param uuid_minor value for the Beacon UUID Minor
     */
    public void setUuidMinor(int uuid_minor) {
        mUuidMinor = uuid_minor;
    }

    /**
     * Covers the same fields as equals. mId is left out, so beacons that differ only in id hash
     * alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mRssi;
        result = prime * result + (((mMacId) == null) ? 0 : mMacId.hashCode());
        result = prime * result + (((mUuid) == null) ? 0 : mUuid.hashCode());
        result = prime * result + (mUuidMajor);
        result = prime * result + (mUuidMinor);
        return result;
    }

    /**
     * Two beacons are equal when RSSI, MAC id, UUID, major and minor all match. The id is ignored.
     * Because RSSI is compared, a beacon whose RSSI changes through setRssi no longer equals its
     * earlier copy.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        } else {
            Beacon other = (Beacon) obj;
            if (mRssi != other.mRssi) {
                return false;
            }
            if (mRssi != other.mRssi) {
                return false;
            } else {
                if (mMacId == null) {
                    if (other.mMacId != null) {
                        return false;
                    }
                } else if (!mMacId.equals(other.mMacId)) {
                    return false;
                }
                if (mUuid == null) {
                    if (other.mUuid != null) {
                        return false;
                    }
                } else if (!mUuid.equals(other.mUuid)) {
                    return false;
                }
                if (mUuidMajor != other.mUuidMajor) {
                    return false;
                }
                if (mUuidMinor != other.mUuidMinor) {
                    return false;
                }
                return true;
            }
        }
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Reads in a fixed order: long id, int RSSI, MAC id, UUID, int major, int minor. The writing
     * side must use exactly this order and these types, or the values shift into the wrong fields.
     * The id always comes back non-null.
     */
    private Beacon(Parcel in) {
        setId(in.readLong());
        setRssi(in.readInt());
        setMacId(in.readString());
        setUuid(in.readString());
        setUuidMajor(in.readInt());
        setUuidMinor(in.readInt());
    }
}
