/*
 * Holds one building's id, name, prefix and description under the JSON keys given by
 * @SerializedName. equals and hashCode compare by value over all four fields.
 */
package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a Building entity.
 *
 */
public class Building {

    @SerializedName("id")
    private long mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("crPrefix")
    private String mCrPrefix;

    @SerializedName("description")
    private String mDescription;

    public Building(long id, String name, String crPrefix, String description) {
        mId = id;
        mName = name;
        mCrPrefix = crPrefix;
        mDescription = description;
    }

    /**
     * Leaves id at 0 and the strings null until the setters fill them.
     */
    public Building() {
    }

    public long getId() {
        return mId;
    }

    /**
     * hashCode depends on every field, so calling a setter on a Building held in a hash-based set,
     * or used as a map key, breaks lookups of it.
     */
    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCrPrefix() {
        return mCrPrefix;
    }

    public void setCrPrefix(String crPrefix) {
        mCrPrefix = crPrefix;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its two halves; with id 5 and every string
        // null, result goes 36, 1116, 34596 and ends at 1072476.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mCrPrefix == null) ? 0 : mCrPrefix.hashCode());
        result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
        return result;
    }

    /**
     * Buildings are equal when all four fields are. A null field only equals a null field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a plain Building.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Building other = (Building) obj;
        return mId == other.mId
                && (mName == null ? other.mName == null : mName.equals(other.mName))
                && (mCrPrefix == null ? other.mCrPrefix == null : mCrPrefix.equals(other.mCrPrefix))
                && (mDescription == null ? other.mDescription == null
                        : mDescription.equals(other.mDescription));
    }

    @Override
    public String toString() {
        return "Building [id=" + mId + ", name=" + mName + ", crPrefix=" + mCrPrefix
                + ", description=" + mDescription + "]";
    }
}
