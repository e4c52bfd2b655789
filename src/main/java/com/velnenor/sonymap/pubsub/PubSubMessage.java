/*
 * Typed message carried by PubSubMessenger: a MessageType plus a varargs payload whose expected
 * classes are listed on each enum constant. The constructor checks the payload against those
 * classes only in debug mode. getData casts an element to whatever type the caller assigns it to,
 * so readers must know the payload layout for each type.
 */
package com.velnenor.sonymap.pubsub;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.User;

public class PubSubMessage {

    public PubSubMessage(MessageType type, Object... data) {
        if (Debug.DEBUGMODE) {
            // Some sanity checks
            if (data != null && data.length == type.mClass.length) {
                for (int i = 0; i < data.length; i++) {
                    if (!type.mClass[i].isInstance(data[i])) {
                        if (data[i] != null) {
                            // Reached only for a non-null element of the wrong class, so a type
                            // mismatch fails at construction in debug mode instead of at a later
                            // cast.
                            throw new RuntimeException("Data class " + data[i].getClass()
                                    + " doesn't match MessageType class " + type.mClass[i]);
                        }
                    }
                }
            }
        }
        mType = type;
        mData = data;
    }

    /**
     * The cast is unchecked, so a wrong type shows up as a ClassCastException at the caller's
     * assignment. An index past the payload throws ArrayIndexOutOfBoundsException.
     */
    public <T> T getData(int arg) {
        return (T) mData[arg];
    }

    public MessageType getDataType() {
        return mType;
    }

    private final MessageType mType;
    private final Object[] mData;

    public enum MessageType {
        // No data
        STARTUP_FLOW(Void.class),
        STARTUP_FLOW_FINISHED(Void.class),
        SIGN_OUT_COMPLETE(Void.class),

        // Place
        PLACE_CLICKED(Place.class),

        // Search
        SEARCH_COMPLETE(Void.class),
        SEARCH_FOR_MULTIPLE_ROOMS_WITH_UI(String.class),

        // Beacon
        BEACONS_CHANGED(String.class),

        // Proximity
        PROXIMITY_UPLOADED(Void.class),

        // Location settings
        LOCATION_SETTINGS_UPDATED(Integer.class),

        // Access token
        ACCESS_TOKEN_CLEARED(Void.class),

        // Domains
        UPDATE_DOMAINS_COMPLETE(Void.class),
        UPDATE_DOMAINS_ERROR(Void.class),

        // History
        HISTORY_CHANGED(Void.class),

        // User location status
        SHOW_USER_LOCATION_STATUS(User.class),

        // Calendar
        MEETING_NOTIFICATION_CLICKED(NotificationInfo.class),
        EVENT_UPDATED(Void.class);

        /**
         * The declared classes line up by position with the data array passed to the PubSubMessage
         * constructor.
         */
        MessageType(Class<?>... data) {
            mClass = data;
        }

        private final Class<?>[] mClass;

    }
}
