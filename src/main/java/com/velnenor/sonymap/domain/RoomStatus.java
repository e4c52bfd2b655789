package com.velnenor.sonymap.domain;

/**
 * Carries information about current room availability.
 */
public class RoomStatus {

    public String id;

    /**
     * Coarse and cooked availability.
     */
    public Availability availability;

    /**
     * True if the room is occupied.
     */
    public Boolean occupied;

    /**
     * True if this room is bookable right now.
     */
    public Boolean bookable;

    /**
     * True if this room is booked.
     */
    public Boolean booked;

    /**
     * If room is booked this value gives the time when booked state changes.
     */
    public String bookedChangesAt;

    /**
     * Boxed Boolean fields and the strings may be null; string concatenation prints them as "null"
     * instead of throwing.
     */
    @Override
    public String toString() {
        return "id=" + id
                + ", availability=" + availability
                + ", occupied=" + occupied
                + ", bookable=" + bookable
                + ", booked=" + booked
                + ", bookedChangesAt=" + bookedChangesAt;
    }

    public enum Availability {
        /**
         * Free and available for booking.
         */
        FREE,
        /**
         * Currently free, but booked soon.
         */
        FREE_BOOKED_SOON,
        /**
         * Free, but booked later.
         */
        FREE_BOOKED,

        BUSY
    }
}
