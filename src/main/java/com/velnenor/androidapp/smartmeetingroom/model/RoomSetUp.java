/*
 * Holds a room set-up's id and description under the JSON keys given by @SerializedName, with
 * equals and hashCode over both fields.
 */
package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents the set-up (furniture layout) of a room.
 *
 */
public class RoomSetUp {

    @SerializedName("id")
    private long mId;

    @SerializedName("description")
    private String mDescription;

    public RoomSetUp(long id, String description) {
        mId = id;
        mDescription = description;
    }

    public RoomSetUp() {
    }

    public long getId() {
        return mId;
    }

    /**
     * Both fields feed hashCode, so changing either on a set-up held in a hash-based set, or used
     * as a map key, breaks lookups of it.
     */
    public void setId(long id) {
        mId = id;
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
        // For id 2 and a null description, result goes 33, then 31 * 33 + 0 = 1023.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
        return result;
    }

    /**
     * Set-ups are equal when id and description are. A null description only equals a null one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals a plain RoomSetUp.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RoomSetUp other = (RoomSetUp) obj;
        return mId == other.mId && (mDescription == null ? other.mDescription == null
                : mDescription.equals(other.mDescription));
    }

    @Override
    public String toString() {
        return "RoomSetUp [id=" + mId + ", description=" + mDescription + "]";
    }
}
