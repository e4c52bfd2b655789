package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;

import com.velnenor.androidapp.smartmeetingroom.model.Beacon;
import com.velnenor.androidapp.smartmeetingroom.model.Floor;
import com.velnenor.androidapp.smartmeetingroom.model.Room;
import com.velnenor.androidapp.smartmeetingroom.model.RoomSetUp;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Room entity related manipulation of information in the database.
 */
public class RoomModel {

    private static final String TAG = RoomModel.class.getSimpleName();
    /**
     * The SQL statement which is used to create the room table.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS room ("
                                            + "_id BIGINT PRIMARY KEY, "
                                            + "name TEXT, "
                                            + "outlookName TEXT, "
                                            + "seats INT, "
                                            + "email TEXT, "
                                            + "beacon_id BIGINT, "
                                            + "setup_id BIGINT, "
                                            + "floor_id BIGINT, FOREIGN KEY ("
                                            + "setup_id) REFERENCES setup("
                                            + "_id), FOREIGN KEY ("
                                            + "floor_id) REFERENCES floor("
                                            + "_id)); ";

    private static final int BEACON_ID_CACHE_SIZE = 10;

    private static RoomModel sInstance = null;

    /**
     * Holds at most 10 rooms keyed by beacon id. LruCache counts each entry as size one by
     * default, so adding an eleventh room drops the least recently used one. Only
     * findRoomByBeaconId reads or fills it.
     */
    private LruCache<Long, Room> beaconIdCache = new LruCache<Long, Room>(BEACON_ID_CACHE_SIZE);

    private final Context mContext;

    /**
     * Singleton instantiator.
     */
    public static synchronized RoomModel getInstance(Context ctx) {
        if (sInstance == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an Activity.
            sInstance = new RoomModel(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private RoomModel(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Checks if the {@link Room} exists in the database by comparing with
     * the local id for the {@link Room}.
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param room object of type {@link Room} containing the information.
     * @return boolean representing if the {@link Room} exists on the database.
     */
    public boolean isOnDatabase(DbCtx dbCtx, Room room) {
        Room roomFound = findRoomById(dbCtx, room.getId());
        if (roomFound == null) {
            return false;
        }
        return true;
    }

    /**
     * Insert {@link Room} to database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param room {@link Room} class representing the row
     */
    public void insertRoom(DbCtx dbCtx, Room room) {

        ContentValues values = new ContentValues();
        // The _id comes from the caller and is the primary key. Inserting an id that already
        // exists breaks the constraint. SQLiteDatabase.insert then returns -1 instead of throwing,
        // and that return value is ignored here.
        values.put("_id", room.getId());
        values.put("name", room.getName());
        values.put("outlookName", room.getOutlookName());
        values.put("seats", room.getSeats());
        values.put("email", room.getEmail());
        // A null beacon, floor or setup leaves the column out, so the new row stores NULL there.
        if(room.getBeacon() != null) {
            values.put("beacon_id", room.getBeacon().getId());
        }
        if(room.getFloor() != null) {
            values.put("floor_id", room.getFloor().getId());
        }
        if(room.getSetup() != null) {
            values.put("setup_id", room.getSetup().getId());
        }
        dbCtx.getDb().insert("room", null, values);
    }

    /**
     * Insert all {@link Room} to database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param roomAll List of {@link Room} class representing the row
     */
    public void insertAllRooms(DbCtx dbCtx, List<Room> roomAll) {
        // Rows are inserted one at a time with the same mapping as insertRoom. Since a failed
        // insert only returns -1, a duplicate _id skips that row and the loop carries on.
        for(Room room : roomAll) {
            ContentValues values = new ContentValues();
            values.put("_id", room.getId());
            values.put("name", room.getName());
            values.put("outlookName", room.getOutlookName());
            values.put("seats", room.getSeats());
            values.put("email", room.getEmail());
            if(room.getBeacon() != null) {
                values.put("beacon_id", room.getBeacon().getId());
            }
            if(room.getFloor() != null) {
                values.put("floor_id", room.getFloor().getId());
            }
            if(room.getSetup() != null) {
                values.put("setup_id", room.getSetup().getId());
            }
            dbCtx.getDb().insert("room", null, values);
        }
    }

    /**
     * Remove a {@link Room} and its related {@link Beacon} from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param room {@link Room} object to be removed.
     */
    public void removeRoom(DbCtx dbCtx, Room room) {
        // The room row is deleted first, then its beacon row. Floor and setup rows are left in
        // place.
        dbCtx.getDb().delete("room", "_id = ?", new String[] { String.valueOf(room.getId()) });
        beaconIdCache.evictAll();
        removeRelatedBeacon(dbCtx, room.getBeacon());
    }

    /**
     * Remove all rows from table {@link Room}
     * @param dbCtx DbCtx instance from which the database is retrieved.
     */
    public void dropRoomContent(DbCtx dbCtx) {
        // Clears only the room table. Beacon, floor and setup rows are kept.
        dbCtx.getDb().delete("room", null, null);
        beaconIdCache.evictAll();
    }

    /**
     * Updates one specific {@link Room} according to the local id from the {@link Room} instance.
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param room {@link Room} object containing the information.
     * @return return the number (generally one) rows that were updated in database.
     */
    public int updateRoom(DbCtx dbCtx, Room room) {
        ContentValues values = new ContentValues();
        // The where clause matches this same id, so writing _id leaves the key unchanged.
        values.put("_id", room.getId());
        values.put("name", room.getName());
        values.put("outlookName", room.getOutlookName());
        values.put("seats", room.getSeats());
        values.put("email", room.getEmail());
        // A null beacon, floor or setup is left out of the values, so the update keeps the id that
        // column already holds instead of clearing it.
        if(room.getBeacon() != null) {
            values.put("beacon_id", room.getBeacon().getId());
        }
        if(room.getFloor() != null) {
            values.put("floor_id", room.getFloor().getId());
        }
        if(room.getSetup() != null) {
            values.put("setup_id", room.getSetup().getId());
        }
        // Returns 0 when no row has this id. Nothing is inserted in that case.
        int rows = dbCtx.getDb().update("room", values, "_id = ?", new String[] { String.valueOf(room.getId()) });
        beaconIdCache.evictAll();
        return rows;
    }

    /**
     *
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @return List<Room> of all available objects in the database.
     */
    public List<Room> findAllRooms(DbCtx dbCtx) {
        List<Room> roomList = new ArrayList<Room>();

        String selectQuery = "SELECT * FROM room";

        Cursor cursor = dbCtx.getDb().rawQuery(selectQuery, null);

        if(cursor != null) {
            try {
                // An empty table leaves moveToFirst false, and the method returns an empty list,
                // never null.
                if (cursor.moveToFirst()) {
                    do {
                        // Each row leads to three further lookups, for its beacon, floor and
                        // setup, so the cost grows with the number of rooms.
                        Room room = new Room(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getInt(cursor.getColumnIndex("seats")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("outlookName")),
                                cursor.getString(cursor.getColumnIndex("email")),
                                getRelatedBeacon(dbCtx, cursor.getLong(cursor.getColumnIndex("beacon_id"))),
                                getRelatedFloor(dbCtx, cursor.getLong(cursor.getColumnIndex("floor_id"))),
                                getRelatedSetup(dbCtx, cursor.getLong(cursor.getColumnIndex("setup_id")))
                        );
                        roomList.add(room);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed in finally so the cursor is released even if building a Room throws.
                cursor.close();
            }
        }
        return roomList;
    }

    /**
     * Find a row in table {@link Room} by ID
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param id the id of {@link Room} to be found
     * @return {@link Room} container class representing the found object
     */
    public Room findRoomById(DbCtx dbCtx, long id) {

        // _id is the primary key, so at most one row matches.
        Cursor cursor = dbCtx.getDb().query(
                "room", new String[] { "_id", "name", "outlookName", "seats", "email", "beacon_id", "floor_id", "setup_id" }, "_id=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Room room = new Room(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("seats")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("outlookName")),
                            cursor.getString(cursor.getColumnIndex("email")),
                            getRelatedBeacon(dbCtx, cursor.getLong(cursor.getColumnIndex("beacon_id"))),
                            getRelatedFloor(dbCtx, cursor.getLong(cursor.getColumnIndex("floor_id"))),
                            getRelatedSetup(dbCtx, cursor.getLong(cursor.getColumnIndex("setup_id")))
                    );
                    // Returning inside try still runs the finally block, which closes the cursor.
                    return room;
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Find a row in table {@link Room} by Beacon ID
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param beaconId the id of {@link Beacon} to be found
     * @return {@link Room} container class representing the found object
     */
    public Room findRoomByBeaconId(DbCtx dbCtx, long beaconId) {

        // A cache hit skips the query and returns the same Room instance every time, so changes a
        // caller makes to it are seen by later callers of this method.
        Room room = beaconIdCache.get(beaconId);
        if (room == null) {
            Cursor cursor = dbCtx.getDb().query(
                    "room", new String[]{"_id", "name", "outlookName", "seats", "email", "beacon_id", "floor_id", "setup_id"}, "beacon_id=?",
                    new String[]{String.valueOf(beaconId)}, null, null, null, null);

            if (cursor != null) {
                try {
                    // Nothing in the schema makes beacon_id unique, and the query has no ORDER BY.
                    // If several rooms share a beacon, which one is returned is not fixed.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        room = new Room(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getInt(cursor.getColumnIndex("seats")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("outlookName")),
                                cursor.getString(cursor.getColumnIndex("email")),
                                getRelatedBeacon(dbCtx, cursor.getLong(cursor.getColumnIndex("beacon_id"))),
                                getRelatedFloor(dbCtx, cursor.getLong(cursor.getColumnIndex("floor_id"))),
                                getRelatedSetup(dbCtx, cursor.getLong(cursor.getColumnIndex("setup_id")))
                        );

                        // The cache key is the id of the loaded beacon, not the argument. When the
                        // related beacon comes back null, nothing is cached, and every later call
                        // for that id queries again.
                        if (room.getBeacon() != null) {
                            beaconIdCache.put(room.getBeacon().getId(), room);
                        }
                        return room;
                    }
                } finally {
                    cursor.close();
                }
            }
            // Reached when the query finds no row. The caller gets null, and the warning is
            // written only when Debug.DEBUGMODE is set.
            if (Debug.DEBUGMODE) {
                Debug.D.logW(getClass(), "Room not found for Beacon ID = " + beaconId);
            }
            room = null;
        }
        return room;
    }

    /**
     * Find the rows in table {@link Room} by {@link Floor}
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param floorId id of {@link Floor} related to the the {@link Room}
     * @return List of {@link Room} representing the found objects
     */
    public List<Room> findRoomByFloor(DbCtx dbCtx, long floorId) {
        List<Room> roomList = new ArrayList<Room>();

        Cursor cursor = dbCtx.getDb().query(
                "room", new String[]{"_id", "name", "outlookName", "seats", "email", "beacon_id", "floor_id", "setup_id"}, "floor_id=?",
                new String[]{String.valueOf(floorId)}, null, null, null, null);

        if (cursor != null) {
            try {
                // A floor with no rooms gives an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        Room room = new Room(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getInt(cursor.getColumnIndex("seats")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("outlookName")),
                                cursor.getString(cursor.getColumnIndex("email")),
                                getRelatedBeacon(dbCtx, cursor.getLong(cursor.getColumnIndex("beacon_id"))),
                                getRelatedFloor(dbCtx, cursor.getLong(cursor.getColumnIndex("floor_id"))),
                                getRelatedSetup(dbCtx, cursor.getLong(cursor.getColumnIndex("setup_id")))
                        );
                        roomList.add(room);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return roomList;
    }

    /**
     * Find the rows in table {@link Room} by number of seats
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param seats number of seats in {@link Room} to be found
     * @return List of {@link Room} representing the found objects
     */
    public List<Room> findRoomBySeats(DbCtx dbCtx, int seats) {
        List<Room> roomList = new ArrayList<Room>();

        // This is an exact match on the seat count, not a minimum. Asking for 6 seats will not
        // return an 8-seat room.
        Cursor cursor = dbCtx.getDb().query(
                "room", new String[]{"_id", "name", "outlookName", "seats", "email", "beacon_id", "floor_id", "setup_id"}, "seats=?",
                new String[]{String.valueOf(seats)}, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Room room = new Room(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getInt(cursor.getColumnIndex("seats")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("outlookName")),
                                cursor.getString(cursor.getColumnIndex("email")),
                                getRelatedBeacon(dbCtx, cursor.getLong(cursor.getColumnIndex("beacon_id"))),
                                getRelatedFloor(dbCtx, cursor.getLong(cursor.getColumnIndex("floor_id"))),
                                getRelatedSetup(dbCtx, cursor.getLong(cursor.getColumnIndex("setup_id")))
                        );
                        roomList.add(room);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return roomList;
    }

    /**
     * Find a row in table {@link Room} by name
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param name the name of {@link Room} to be found
     * @return {@link Room} container class representing the found object
     */
    public Room findRoomByName(DbCtx dbCtx, String name) {
        // Exact match on the stored name. If several rows share the name, the first row the query
        // returns is used.
        Cursor cursor = dbCtx.getDb().query(
                "room", new String[]{"_id", "name", "outlookName", "seats", "email", "beacon_id", "floor_id", "setup_id"}, "name=?",
                new String[]{name}, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Room room = new Room(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("seats")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("outlookName")),
                            cursor.getString(cursor.getColumnIndex("email")),
                            getRelatedBeacon(dbCtx, cursor.getLong(cursor.getColumnIndex("beacon_id"))),
                            getRelatedFloor(dbCtx, cursor.getLong(cursor.getColumnIndex("floor_id"))),
                            getRelatedSetup(dbCtx, cursor.getLong(cursor.getColumnIndex("setup_id")))
                    );
                    return room;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Fetch Beacon from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param id id of the {@link Beacon} to be found
     * @return {@link Beacon} container class representing the found object
     */
    public Beacon getRelatedBeacon(DbCtx dbCtx, long id) {
        // Related rows are read through the other models' singletons, which are built from the
        // same application context.
        BeaconModel bm = BeaconModel.getInstance(mContext);
        return bm.findBeaconById(dbCtx, id);
    }

    /**
     * Remove Beacon from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param beacon {@link Beacon} object to be removed.
     */
    public void removeRelatedBeacon(DbCtx dbCtx, Beacon beacon) {
        BeaconModel bm = BeaconModel.getInstance(mContext);
        bm.removeBeacon(dbCtx, beacon);
    }

    /**
     * Fetch Floor from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param id id of the {@link Floor} to be found
     * @return {@link Floor} container class representing the found object
     */
    public Floor getRelatedFloor(DbCtx dbCtx, long id) {
        FloorModel fm = FloorModel.getInstance(mContext);
        return fm.findFloorById(dbCtx, id);
    }

    /**
     * Remove Floor from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param floor {@link Floor} object to be removed.
     */
    public void removeRelatedFloor(DbCtx dbCtx, Floor floor) {
        FloorModel fm = FloorModel.getInstance(mContext);
        fm.removeFloor(dbCtx, floor);
    }

    /**
     * Fetch RoomSetUp from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param id id of the {@link RoomSetUp} to be found
     * @return {@link RoomSetUp} container class representing the found object
     */
    public RoomSetUp getRelatedSetup(DbCtx dbCtx, long id) {
        RoomSetUpModel rsu = RoomSetUpModel.getInstance(mContext);
        return rsu.findRoomSetUpById(dbCtx, id);
    }

    /**
     * Remove Setup from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param roomSetUp {@link RoomSetUp} object to be removed.
     */
    public void removeRelatedSetup(DbCtx dbCtx, RoomSetUp roomSetUp) {
        RoomSetUpModel rsu = RoomSetUpModel.getInstance(mContext);
        rsu.removeSetUp(dbCtx, roomSetUp);
    }

    /**
     * Logs the content of table {@link Room} in debug mode
     * @param dbCtx DbCtx instance from which the database is retrieved.
     */
    public void logRoomTable(DbCtx dbCtx) {
        // Everything, including the query of all rooms, is skipped unless Debug.DEBUGMODE is set.
        if(Debug.DEBUGMODE) {
            List<Room> roomList = findAllRooms(dbCtx);
            Debug.D.logD(getClass(), "Room table");
            for(int i = 0; i < roomList.size(); i++) {
                Debug.D.logD(getClass(), "id: " + roomList.get(i).getId()
                        + " name: " + roomList.get(i).getName()
                        + " email: " + roomList.get(i).getEmail()
                        + " seats: " + roomList.get(i).getSeats()
                        + ((roomList.get(i).getBeacon() != null) ? (" beacon: " + roomList.get(i).getBeacon().getMacId()) : (" no beacon"))
                        + ((roomList.get(i).getFloor() != null) ? (" floor: " + roomList.get(i).getFloor().getId()) : (" no floor"))
                );
            }
        }
    }
}
