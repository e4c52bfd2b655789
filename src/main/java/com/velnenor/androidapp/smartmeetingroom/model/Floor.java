package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a Floor entity.
 *
 */
public class Floor {

    @SerializedName("id")
    private Long mId;

    @SerializedName("building")
    private Building mBuilding;

    @SerializedName("name")
    private String mName;

    @SerializedName("crPrefix")
    private String mCrPrefix;

    @SerializedName("description")
    private String mDescription;

    /**
     * Constructor for a Floor instance.
     *
     * @param id          id of the Floor created
     * @param building    instance of a building for this Floor
     */
    public Floor(Long id, Building building, String name, String crPrefix, String description) {
        // Stores every argument as given, including nulls. The five-argument form is the only
        // constructor that sets every field at once.
        mId = id;
        mBuilding = building;
        mName = name;
        mCrPrefix = crPrefix;
        mDescription = description;
    }

    public Floor() {
    }

    /**
     * @return the id
     */
    public Long getId() {
        return mId;
    }

    /**
     * Set a new id value for the Floor.
     *
     * @param id new id value for the Floor
     */
    public void setId(Long id) {
        mId = id;
    }

    /**
     * @return the Building
     */
    public Building getBuilding() {
        return mBuilding;
    }

    /**
     * Set a new Building value for the Floor.
     *
     * @param building new building value for the Floor
     */
    public void setBuilding(Building building) {
        mBuilding = building;
    }

    /**
     * @return the name for the Floor
     */
    public String getName() {
        return mName;
    }

    /**
     * Set a new Name value for the Floor.
     *
     * @param name new name value for the Floor
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Set a new CrPrefix value for the Floor.
     *
     * @param crPrefix new crPrefix value for the Floor
     */
    public void setCrPrefix(String crPrefix) {
        mCrPrefix = crPrefix;
    }

    /**
     * @return the cr Prefix value
     */
    public String getCrPrefix() {
        return mCrPrefix;
    }

    /**
     * Set a new description value for the floor.
     *
     * @param description new description value for the floor
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Matches equals: building, name, crPrefix and description. mId is left out, so two floors
     * that differ only in id have the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBuilding == null) ? 0 : mBuilding.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mCrPrefix == null) ? 0 : mCrPrefix.hashCode());
        result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
        return result;
    }

    /**
     * Equality ignores mId and delegates the building comparison to Building.equals. A null field
     * only equals a null field.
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
            Floor other = (Floor) obj;
            if (mBuilding == null) {
                if (other.mBuilding != null) {
                    return false;
                }
            } else if (!mBuilding.equals(other.mBuilding)) {
                return false;
            }
            if (mName == null) {
                if (other.mName != null) {
                    return false;
                }
            } else if (!mName.equals(other.mName)) {
                return false;
            }
            if (mCrPrefix == null) {
                if (other.mCrPrefix != null) {
                    return false;
                }
            } else if (!mCrPrefix.equals(other.mCrPrefix)) {
                return false;
            }
            if (mDescription == null) {
                if (other.mDescription != null) {
                    return false;
                }
            } else if (!mDescription.equals(other.mDescription)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Unlike equals, this includes mId and prints the nested Building in full.
     */
    @Override
    public String toString() {
        return "Floor [id=" + mId + ", building=" + mBuilding + ", name="
                + mName + ", crPrefix=" + mCrPrefix + ", description=" + mDescription + "]";
    }
}
