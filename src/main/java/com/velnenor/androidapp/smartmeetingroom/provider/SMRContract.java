/*
 * Holds the constants that name the provider's authority, its URI paths, its table names and its
 * column names, for callers building URIs and for the provider matching them. Every URI here is
 * the base content URI plus one path segment: either a table name or an action string. The static
 * builders copy such a base URI and add the access token as a query parameter, which the provider
 * reads back to authorise its network requests. Column names live in interfaces, and the classes
 * that implement them expose those names next to BaseColumns._ID.
 */
package com.velnenor.androidapp.smartmeetingroom.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A class containing constants for the Database schema of the Smart Meeting
 * Room database.
 */
public class SMRContract {

    /**
     * The provider registers every match under this authority, so it must equal the authority
     * declared for the provider, or no URI built here will resolve.
     */
    public static final String AUTHORITY = "io.incubation.smartmeetingroom";
    public static final String CONTENT_URI_STRING = "content://" + AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    /**
     * Query-parameter key for the access token; SMRProvider reads it back with getQueryParameter
     * and passes the value, or null when absent, to its request and initialization tasks.
     */
    public static final String PARAM_ACCESS_TOKEN = "accessToken";

    public static final String INITIALIZATION_ACTION = "com.velnenor.smartmeetingroom.INIT";
    /**
     * The path is the single segment INITIALIZATION_ACTION, the same string SMRProvider registers
     * as its INITIALIZATION match, so querying this URI runs initialization instead of reading a
     * table.
     */
    public static final Uri INITIALIZATION_URI =
            Uri.parse(CONTENT_URI_STRING + '/' + INITIALIZATION_ACTION);

    /**
     * Query parameters take no part in UriMatcher matching, so the returned URI still hits the
     * INITIALIZATION case and only carries the token along.
     */
    public static Uri initializationWithAccessToken(String accessToken) {
        return INITIALIZATION_URI.buildUpon()
                .appendQueryParameter(PARAM_ACCESS_TOKEN, accessToken)
                .build();
    }

    /**
     * Describes the one-column, one-row cursor that the initialization query returns: the success
     * column holds SUCCESS_VALUE (1) or FAILURE_VALUE (0).
     */
    public static class Initialization {
        public static final int FAILURE_VALUE = 0;
        public static final int SUCCESS_VALUE = 1;
        public static final String COLUMN_NAME_SUCCESS = "success";
    }

    /**
     * Column names are kept apart from the table classes; the names name, crPrefix and description
     * recur in several tables, so a query must pick the table by its URI, not by column name.
     */
    public interface BuildingsColumns {
        public static final String COLUMN_BUILDING_NAME = "name";
        public static final String COLUMN_BUILDING_CR_PREFIX = "crPrefix";
        public static final String COLUMN_BUILDING_DESCRIPTION = "description";
    }

    public static class Buildings {
        public static final String TABLE_NAME = "building";
        /**
         * Base URI plus '/' plus the table name is exactly the directory path the provider
         * registers; appending a numeric segment selects one row by _ID.
         */
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }

    public interface BeaconsColumns {
        public static final String COLUMN_BEACON_MACID = "mac_id";
        public static final String COLUMN_BEACON_UUID = "uuid";
        public static final String COLUMN_BEACON_UUID_MAJOR = "uuid_major";
        public static final String COLUMN_BEACON_UUID_MINOR = "uuid_minor";
        public static final String COLUMN_BEACON_BROADCAST_POWER = "broadcast";
    }

    public static class Beacons {
        public static final String TABLE_NAME = "beacon";
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }

    public interface FloorsColumns {
        public static final String COLUMN_FLOOR_NAME = "name";
        public static final String COLUMN_FLOOR_BUILDING_ID = "building_id";
        public static final String COLUMN_FLOOR_CR_PREFIX = "crPrefix";
        public static final String COLUMN_FLOOR_DESCRIPTION = "description";
    }

    public static class Floors {
        public static final String TABLE_NAME = "floor";
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }

    public interface EquipmentColumns {
        public static final String COLUMN_EQUIPMENT_TYPE_OF_EQUIPMENT = "typeOfEquipment";
        public static final String COLUMN_EQUIPMENT_EQUIPMENT_DESCRIPTION = "equipmentDescription";
    }

    public static class Equipment {
        public static final String TABLE_NAME = "equipment";
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }

    public interface FreeRoomsColumns {
        public static final String COLUMN_FREE_ROOM_FLOOR = "floor";
        public static final String COLUMN_FREE_ROOM_ROOM = "room";
        public static final String COLUMN_FREE_ROOM_DATE_START = "startDate";
        public static final String COLUMN_FREE_ROOM_DATE_END = "endDate";
        public static final String COLUMN_FREE_ROOM_TIMESTAMP = "timeStamp";
    }

    /**
     * The offline URI reaches a provider case that reads the free_room table already stored,
     * without any network request; CONTENT_URI reaches the case that fetches first and then reads.
     */
    public static class FreeRooms implements BaseColumns, RoomsColumns {
        public static final String TABLE_NAME = "free_room";
        public static final String TABLE_OFFLINE = "free_room_offline";
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final String CONTENT_URI_STRING_OFFLINE = SMRContract.CONTENT_URI_STRING + '/' + TABLE_OFFLINE;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
        public static final Uri OFFLINE_CONTENT_URI = Uri.parse(CONTENT_URI_STRING_OFFLINE);

        /**
         * Use this form for the online free-room query: the provider passes the token to its
         * request before reading the table, and it needs the caller's selectionArgs to hold at
         * least one element.
         */
        public static Uri withAccessToken(String accessToken) {
            return CONTENT_URI.buildUpon()
                    .appendQueryParameter(PARAM_ACCESS_TOKEN, accessToken)
                    .build();
        }
    }

    public interface RoomSetupsColumns {
        public static final String COLUMN_ROOM_SETUP_DESCRIPTION = "description";
    }

    public static class RoomSetups implements BaseColumns, RoomsColumns {
        public static final String TABLE_NAME = "setup";
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }

    /**
     * Implemented by several table classes together with BaseColumns, so each of those classes
     * exposes _ID and these room columns through its own name.
     */
    public interface RoomsColumns {
        public static final String COLUMN_ROOM_SEATS = "seats";
        public static final String COLUMN_ROOM_EMAIL = "email";
        public static final String COLUMN_ROOM_NAME = "name";
        public static final String COLUMN_ROOM_OUTLOOKNAME = "outlookName";
        public static final String COLUMN_ROOM_ROOM_SET_UP_ID = "setup_id";
        public static final String COLUMN_ROOM_FLOOR_ID = "floor_id";
        public static final String COLUMN_ROOM_BEACON_ID = "beacon_id";
    }

    public static class Rooms implements BaseColumns, RoomsColumns {
        public static final String TABLE_NAME = "room";
        public static final String CONTENT_URI_STRING = SMRContract.CONTENT_URI_STRING + '/' + TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
    }

    /**
     * Column names shared by the bookable_room and non_bookable_room tables that the provider
     * reads after a successful bookable or non-bookable request.
     */
    public interface BookableNonBookableRoomsColumns {
        public static final String COLUMN_BOOKABLE_TIMESTAMP = "timeStamp";
        public static final String COLUMN_BOOKABLE_FLOOR = "floor";
        public static final String COLUMN_BOOKABLE_ROOM = "room";
        public static final String COLUMN_BOOKABLE_BOOKED_AT = "bookedAt";
        public static final String COLUMN_BOOKABLE_BOOKED = "booked";
    }

    public static class BookableRooms implements BaseColumns, RoomsColumns {
        public static final String TABLE_NAME = "bookable_room";

        public static final String BOOKABLE_ROOM_QUERY = "com.velnenor.smartmeetingroom.bookableroom";
        /**
         * The class declares no CONTENT_URI_STRING of its own, so the name resolves to the outer
         * SMRContract constant; the path is the query string BOOKABLE_ROOM_QUERY, not TABLE_NAME,
         * and TABLE_NAME is only what the provider reads afterwards.
         */
        public static final Uri BOOKABLE_URI = Uri.parse(CONTENT_URI_STRING + '/' + BOOKABLE_ROOM_QUERY);


        public static Uri bookableRoomsWithAccessToken(String accessToken) {
            return BOOKABLE_URI.buildUpon()
                    .appendQueryParameter(PARAM_ACCESS_TOKEN, accessToken)
                    .build();
        }
    }

    public static class NonBookableRooms implements BaseColumns, RoomsColumns {
        public static final String TABLE_NAME = "non_bookable_room";

        public static final String NON_BOOKABLE_ROOM_QUERY = "com.velnenor.smartmeetingroom.nonbookableroom";
        /**
         * As with the bookable URI, the path segment is the query string; the provider maps it to
         * a request followed by a read of TABLE_NAME.
         */
        public static final Uri NON_BOOKABLE_URI = Uri.parse(CONTENT_URI_STRING + '/' + NON_BOOKABLE_ROOM_QUERY);

        public static Uri nonBookableRoomsWithAccessToken(String accessToken) {
            return NON_BOOKABLE_URI.buildUpon()
                    .appendQueryParameter(PARAM_ACCESS_TOKEN, accessToken)
                    .build();
        }
    }
}
