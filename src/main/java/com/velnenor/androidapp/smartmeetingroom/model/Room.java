package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * This class represents a Room entity.
 *
 */
public class Room {

    @SerializedName("id")
    private Long mId;

    @SerializedName("seats")
    private Integer mSeats;

    /**
     * Nested as a full Beacon. Room equality therefore depends on Beacon.equals, which compares
     * RSSI.
     */
    @SerializedName("beacon")
    private Beacon mBeacon;

    @SerializedName("name")
    private String mName;

    @SerializedName("outlookName")
    private String mOutlookName;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("floor")
    private Floor mFloor;

    @SerializedName("setup")
    private RoomSetUp mSetup;

    public Room() {
    }

    /**
     * Constructor for a Room instance.
     *
     * @param id          id of the room created
     * @param seats       number of seats in the room
     * @param name        name of the room
     * @param outlookName name of the room in Outlook
     * @param email       email of the room
     * @param beacon      beacon of the room
     * @param floor       floor of the room
     * @param roomSetup   setup structure and information of the room
     */
    public Room(Long id, Integer seats, String name, String outlookName, String email,
                Beacon beacon, Floor floor, RoomSetUp roomSetup) {
        // Stores the arguments as given. No field is checked or copied.
        mId = id;
        mSeats = seats;
        mName = name;
        mOutlookName = outlookName;
        mBeacon = beacon;
        mEmail = email;
        mFloor = floor;
        mSetup = roomSetup;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return mId;
    }

    /**
     * Set a new id value for the Room.
     *
     * @param id new id value for the Room
     */
    public void setId(Long id) {
        mId = id;
    }

    /**
     * @return the number of seats of the Room
     */
    public Integer getSeats() {
        return mSeats;
    }

    /**
     * Set a new Seats number value for the Room.
     *
     * @param seats new Seats number value for the Room
     */
    public void setSeats(Integer seats) {
        mSeats = seats;
    }

    /**
     * @return the beacon of the Room
     */
    public Beacon getBeacon() {
        return mBeacon;
    }

    /**
     * Set a new Beacon value for the Room.
     *
     * @param beacon new Beacon value for the Room
     */
    public void setBeacon(Beacon beacon) {
        mBeacon = beacon;
    }

    /**
     * @return the name of the Room
     */
    public String getName() {
        return mName;
    }

    /**
     * Set a new Name value for the Room.
     *
     * @param name new Name value for the Room
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the name of the room in outlook
     */
    public String getOutlookName() {
        return mOutlookName;
    }

    /**
     * Set a new outlook name value for the Room.
     *
     * @param outlookName new outlook name value for the Room
     */
    public void setOutlookName(String outlookName) {
        this.mOutlookName = outlookName;
    }

    /**
     * @return the Email of the Room
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Set a new Email value for the Room.
     *
     * @param email new Email value for the Room
     */
    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * @return the Floor of the Room
     */
    public Floor getFloor() {
        return mFloor;
    }

    /**
     * Set a new Floor value for the Room.
     *
     * @param floor new Floor value for the Room
     */
    public void setFloor(Floor floor) {
        mFloor = floor;
    }

    /**
     * @return the setup of the room
     */
    public RoomSetUp getSetup() {
        return mSetup;
    }

    /**
     * Set a new Set Up value for the Room.
     *
     * @param roomSetUp new Set Up value for the Room
     */
    public void setSetup(RoomSetUp roomSetUp) {
        mSetup = roomSetUp;
    }

    /**
     * Combines id, seats, name, email, beacon, floor and setup. A null field adds 0. The nested
     * hashes come from Beacon, Floor and RoomSetUp.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((mSeats == null) ? 0 : mSeats.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
        result = prime * result + ((mBeacon == null) ? 0 : mBeacon.hashCode());
        result = prime * result + ((mFloor == null) ? 0 : mFloor.hashCode());
        result = prime * result + ((mSetup == null) ? 0 : mSetup.hashCode());
        return result;
    }

    /**
     * Compares id, seats, name, outlookName, email, beacon, floor and setup, field by field. The first
     * difference returns false.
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
            Room other = (Room) obj;
            if (mId == null) {
                if (other.mId != null) {
                    return false;
                }
            } else if (!mId.equals(other.mId)) {
                return false;
            }
            if (mSeats == null) {
                if (other.mSeats != null) {
                    return false;
                }
            } else if (!mSeats.equals(other.mSeats)) {
                return false;
            }
            if (mName == null) {
                if (other.mName != null) {
                    return false;
                }
            } else if (!mName.equals(other.mName)) {
                return false;
            }
            if (mOutlookName == null) {
                if (other.mOutlookName != null) {
                    return false;
                }
            } else if (!mOutlookName.equals(other.mOutlookName)) {
                return false;
            }
            // A null email equals only another null email. If just one side is null, the rooms
            // differ.
            if ((mEmail == null && other.mEmail != null)
                    || (mEmail != null && other.mEmail == null)) {
                return false;
            } else if (mEmail != null && !mEmail.equals(other.mEmail)) {
                return false;
            }
            // Delegates to Beacon.equals, so two rooms whose beacons differ only in RSSI are not
            // equal.
            if (mBeacon == null) {
                if (other.mBeacon != null) {
                    return false;
                }
            } else if (!mBeacon.equals(other.mBeacon)) {
                return false;
            }
            if (mFloor == null) {
                if (other.mFloor != null) {
                    return false;
                }
            } else if (!mFloor.equals(other.mFloor)) {
                return false;
            }
            // Delegates to RoomSetUp.equals.
            if (mSetup == null) {
                if (other.mSetup != null) {
                    return false;
                }
            } else if (!mSetup.equals(other.mSetup)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Includes the nested Beacon, Floor and RoomSetUp through their own toString output.
        return "Room [id=" + mId + ", seats=" + mSeats + ", name=" + mName + ", email="
                + mEmail + ", beacon=" + mBeacon + " floor= " + mFloor + ", setup="
                + mSetup + ", outlookName=" + mOutlookName + "]";
    }

    /**
     * Convert the Room instance to a Json Element.
     *
     * @return Room as a Json Element
     */
    public JsonElement toJsonElement() {
        // Builds a Gson tree keyed by the @SerializedName names. Nested objects become nested JSON
        // objects.
        Gson gson = new Gson();
        return gson.toJsonTree(Room.this);
    }

    /**
     * Create a Room instance from a JsonObject.
     *
     * @param jsonRoom Room as JsonObject
     * @return Room as a Java Object
     */
    public static Room fromJsonObject(final JsonObject jsonRoom) {
        // Round-trips through the JSON text. Gson builds the nested Beacon, Floor and RoomSetUp. A
        // key missing from the JSON leaves that field null. A null jsonRoom throws
        // NullPointerException.
        Gson gson = new Gson();
        Room room = gson.fromJson(jsonRoom.toString(), Room.class);
        return room;
    }

}
