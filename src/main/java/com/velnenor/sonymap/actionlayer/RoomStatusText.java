/*
 * Builds a localized one-line room status from a RoomStatus by reducing it to two axes: occupancy
 * from availability, and booking from the bookable, booked and bookedChangesAt fields. getText
 * parses the change time, derives both states and looks the pair up in a static table of string
 * resources. When a time was parsed, it is formatted into the string. Pairs missing from the table
 * yield null instead of text.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.Context;

import com.velnenor.sonymap.domain.RoomStatus;

import io.incubation.smartoffice.R;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class RoomStatusText {

    private RoomStatusText() {}

    /**
     * NONE stands for no usable occupancy information.
     */
    private static enum Occupied {
        NONE, EMPTY, OCCUPIED
    }

    private static enum Booked {
        NONE, FREE, FREE_UNTIL, BOOKED, BOOKED_UNTIL
    }

    /**
     * Key for the lookup table. equals and hashCode cover both fields, so a freshly built spec
     * finds the entry stored in the static block.
     */
    private static class StateSpec {

        Occupied occupied;
        Booked booked;

        StateSpec(Occupied occupied, Booked booked) {
            this.occupied = occupied;
            this.booked = booked;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StateSpec) {
                StateSpec other = (StateSpec) obj;
                return occupied.equals(other.occupied) && booked.equals(other.booked);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return occupied.hashCode() ^ booked.hashCode();
        }
    }

    /**
     * Holds 14 of the 15 possible pairs. NONE with NONE has no entry, so a room with neither
     * occupancy nor booking information gets null text.
     */
    private static final Map<StateSpec, Integer> sMap = new HashMap<StateSpec, Integer>();

    static {
        sMap.put(new StateSpec(Occupied.NONE, Booked.FREE),
                R.string.room_status_none_free);
        sMap.put(new StateSpec(Occupied.NONE, Booked.FREE_UNTIL),
                R.string.room_status_none_free_until);
        sMap.put(new StateSpec(Occupied.NONE, Booked.BOOKED),
                R.string.room_status_none_booked);
        sMap.put(new StateSpec(Occupied.NONE, Booked.BOOKED_UNTIL),
                R.string.room_status_none_booked_until);

        sMap.put(new StateSpec(Occupied.EMPTY, Booked.NONE),
                R.string.room_status_empty_none);
        sMap.put(new StateSpec(Occupied.EMPTY, Booked.FREE),
                R.string.room_status_empty_free);
        sMap.put(new StateSpec(Occupied.EMPTY, Booked.FREE_UNTIL),
                R.string.room_status_empty_free_until);
        sMap.put(new StateSpec(Occupied.EMPTY, Booked.BOOKED),
                R.string.room_status_empty_booked);
        sMap.put(new StateSpec(Occupied.EMPTY, Booked.BOOKED_UNTIL),
                R.string.room_status_empty_booked_until);

        sMap.put(new StateSpec(Occupied.OCCUPIED, Booked.NONE),
                R.string.room_status_occupied_none);
        sMap.put(new StateSpec(Occupied.OCCUPIED, Booked.FREE),
                R.string.room_status_occupied_free);
        sMap.put(new StateSpec(Occupied.OCCUPIED, Booked.FREE_UNTIL),
                R.string.room_status_occupied_free_until);
        sMap.put(new StateSpec(Occupied.OCCUPIED, Booked.BOOKED),
                R.string.room_status_occupied_booked);
        sMap.put(new StateSpec(Occupied.OCCUPIED, Booked.BOOKED_UNTIL),
                R.string.room_status_occupied_booked_until);
    }

    public static Booked getBookedState(RoomStatus status, boolean hasBookedUntil) {
        // Booking counts only when bookable and booked are both non-null and bookable is true;
        // otherwise the result is NONE. The UNTIL variants depend only on whether a change time
        // was parsed: for example, bookable true, booked false and a parseable time give
        // FREE_UNTIL.
        return ((status.bookable != null)
                && (status.booked != null)
                && status.bookable) ? (status.booked ?
                        (hasBookedUntil ? Booked.BOOKED_UNTIL : Booked.BOOKED) :
                        (hasBookedUntil ? Booked.FREE_UNTIL : Booked.FREE)) : Booked.NONE;

    }

    public static Occupied getOccupiedState(RoomStatus status) {
        if (status.availability == null) {
            return Occupied.NONE;
        }
        // All three FREE availability values count as EMPTY. Any other value, including ones not
        // listed here, falls to NONE.
        switch (status.availability) {
            case FREE:
            case FREE_BOOKED_SOON:
            case FREE_BOOKED:
                return Occupied.EMPTY;
            case BUSY:
                return Occupied.OCCUPIED;
            default:
                return Occupied.NONE;
        }
    }

    private static String tryParseDateString(String dateString) {
        if (dateString == null) {
            return null;
        }

        try {
            // Expects an ISO date-time without milliseconds and reduces it to hours and minutes.
            // Input in another format throws IllegalArgumentException, which becomes null, so the
            // status falls back to the non-UNTIL text.
            DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(dateString);
            return ISODateTimeFormat.hourMinute().print(dt);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static String buildText(Context context, String dateString, int resId) {
        // A parsed time is always passed as a format argument, even when booking is NONE. Strings
        // without a placeholder simply ignore the extra argument, because formatting skips surplus
        // arguments.
        return dateString != null ?
                context.getString(resId, dateString) :
                context.getString(resId);
    }

    public static String getText(Context context, RoomStatus status) {
        if (status == null) {
            return null;
        } else {
            String dateString = tryParseDateString(status.bookedChangesAt);
            Booked booked = getBookedState(status, (dateString != null));
            Occupied occupied = getOccupiedState(status);
            // For example, availability BUSY with bookable true, booked true and a parseable
            // change time gives OCCUPIED and BOOKED_UNTIL, so room_status_occupied_booked_until is
            // formatted with a time such as 14:30.
            Integer resId = sMap.get(new StateSpec(occupied, booked));
            return (resId == null) ? null :
                buildText(context, dateString, resId);
        }
    }

}
