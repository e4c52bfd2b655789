/*
 * Keeps free-room periods for rooms in the free_room table and reads them back as FreeRoom
 * objects. Rows are written with a floor crPrefix name from the caller, which is the key
 * removeFreeRooms deletes by, so removing by that key and inserting again replaces one floor's
 * rows. Reads map rows by column name and resolve the room id through RoomModel on the same dbCtx.
 * The instance is a process-wide singleton holding the application context.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.androidapp.smartmeetingroom.model.FreeRoom;
import com.velnenor.androidapp.smartmeetingroom.model.Room;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FreeRoomModel {

    private static final String TAG = FreeRoomModel.class.getSimpleName();

    /**
     * _id is generated, so inserting the same room again adds another row rather than replacing
     * it; floor holds the crPrefix name given at insert time, not a floor id.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS free_room ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "room BIGINT, "
            + "startDate TEXT, "
            + "endDate TEXT, "
            + "timeStamp INTEGER, "
            + "floor TEXT, "
            + "FOREIGN KEY (room)"
            + " REFERENCES room (_id)); ";
    private final Context mContext;
    private static FreeRoomModel sInstance;

    /**
     * Synchronized so that concurrent first calls create one instance; only the application
     * context is kept.
     */
    public static synchronized FreeRoomModel getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new FreeRoomModel(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private FreeRoomModel(Context mContext) {
        this.mContext = mContext;
    }

    public void insertFreeRoom(DbCtx dbCtx, FreeRoom freeRoom, String floorCrPrefixName) {
        ContentValues values = new ContentValues();

        // A missing room or date leaves that column NULL.
        if (freeRoom.getRoom() != null) {
            values.put("room", freeRoom.getRoom().getId());
        }

        Date startDate = freeRoom.getStartDate();
        if (startDate != null) {
            // Dates are stored as the epoch milliseconds from Date.getTime().
            values.put("startDate", startDate.getTime());
        }

        Date endDate = freeRoom.getEndDate();
        if (endDate != null) {
            values.put("endDate", endDate.getTime());
        }

        values.put("timeStamp", freeRoom.getTimeStamp());
        // Every row from one call carries the same floor name, which removeFreeRooms later
        // matches.
        values.put("floor", floorCrPrefixName);

        dbCtx.getDb().insert("free_room", null, values);
    }

    public void insertAllFreeRooms(DbCtx dbCtx, List<FreeRoom> freeRooms, String floorCrPrefixName) {
        // Each free room goes through insertFreeRoom separately, all tagged with the shared floor
        // name.
        for (FreeRoom freeRoom : freeRooms) {
            insertFreeRoom(dbCtx, freeRoom, floorCrPrefixName);
        }
    }

    public void dropFreeRoomContent(DbCtx dbCtx) {
        // A null where clause empties the whole table, across all floors.
        dbCtx.getDb().delete("free_room", null, null);
    }

    public List<FreeRoom> findAllFreeRooms(DbCtx dbCtx) {
        List<FreeRoom> roomList = new ArrayList<FreeRoom>();

        // Select All Query
        String selectQuery = "SELECT * FROM free_room";

        // SELECT * with lookups by getColumnIndex keeps the mapping independent of column order.
        Cursor cursor = dbCtx.getDb().rawQuery(selectQuery, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row issues another query through RoomModel to rebuild its Room; the
                        // dates are read back as strings and handed to the FreeRoom constructor.
                        FreeRoom room = new FreeRoom(getRoomRelated(dbCtx,
                                cursor.getLong(cursor.getColumnIndex("room"))),
                                cursor.getString(cursor.getColumnIndex("startDate")),
                                cursor.getString(cursor.getColumnIndex("endDate")),
                                cursor.getLong(cursor.getColumnIndex("timeStamp"))

                        );
                        // Adding free room to list
                        roomList.add(room);
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // return free room list
        return roomList;
    }

    public FreeRoom findFreeRoomByRoom(DbCtx dbCtx, long id) {
        Cursor cursor = dbCtx.getDb().query(
                "free_room",
                new String[] {
                        "room",
                        "startDate",
                        "endDate",
                        "timeStamp"
                },
                "room=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                // Several rows can exist for one room; only the first row the query returns is
                // mapped.
                if (cursor.moveToFirst()) {

                    FreeRoom freeRoom = new FreeRoom(getRoomRelated(dbCtx, cursor.getLong(cursor.getColumnIndex("room"))),
                            cursor.getString(cursor.getColumnIndex("startDate")),
                            cursor.getString(cursor.getColumnIndex("endDate")),
                            cursor.getLong(cursor.getColumnIndex("timeStamp"))
                    );
                    return freeRoom;
                }
            } finally {
                // finally closes the cursor on the return path too.
                cursor.close();
            }
        }

        // null means no free-room row exists for this room id.
        return null;
    }

    public Room getRoomRelated(DbCtx dbCtx, long id) {
        RoomModel bd = RoomModel.getInstance(mContext);

        return bd.findRoomById(dbCtx, id);
    }

    public void removeFreeRooms(DbCtx dbCtx, String floorCrPrefixName) {
        // Deletes by the floor name written at insert time, so only rows inserted with exactly
        // this string are removed.
        dbCtx.getDb().delete(
                "free_room",
                "floor = ?",
                new String[] {"" + floorCrPrefixName}
        );
    }

    // only debugging
    public void logFreeRoomTable(DbCtx dbCtx) {
        // Runs only in debug mode; each line shows the room's name with its dates and time stamp.
        if (Debug.DEBUGMODE) {
            List<FreeRoom> roomList = findAllFreeRooms(dbCtx);

            Debug.D.logD(getClass(), "Room table");

            for (int i = 0; i < roomList.size(); i++) {
                Debug.D.logD(getClass(), "Name: " + roomList.get(i).getRoom().getName() +
                        " start date: " + roomList.get(i).getStartDate() + " end date: " +
                        roomList.get(i).getEndDate() + " time stamp:" + roomList.get(i).getTimeStamp());
            }
        }
    }
}
