/*
 * Writes to and clears the bookable_room table through the database of a DbCtx that each caller
 * passes, using one shared instance from getInstance.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.common.DbCtx;

public class BookableRoomModel {

    private static BookableRoomModel sInstance;

    private static final String TAG = BookableRoomModel.class.getSimpleName();
    /**
     * Creates bookable room table
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS bookable_room (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "room TEXT, " +
            "bookedAt INTEGER, " +
            "booked TEXT); ";

    private final Context mContext;

    public static synchronized BookableRoomModel getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookableRoomModel(context.getApplicationContext());
        }

        return sInstance;
    }

    private BookableRoomModel(Context context) {
        mContext = context;
    }

    public void insertBookableRoom(DbCtx dbCtx, String room, String booked, String bookedAt) {
        ContentValues cv = new ContentValues();

        cv.put("room", room);
        // bookedAt is passed as text into an INTEGER column; by column affinity, SQLite stores
        // numeric text such as "1500" as the integer 1500.
        cv.put("bookedAt", bookedAt);
        cv.put("booked", booked);

        // _id is left out so AUTOINCREMENT assigns it.
        dbCtx.getDb().insert("bookable_room", null, cv);
    }

    public void dropBookableRoomContent(DbCtx dbCtx) {
        dbCtx.getDb().delete("bookable_room", null
                , null);
    }

    public void removeBookableRoom(DbCtx dbCtx, long auxId) {
        // Matches the room column, not _id, against the id as text, so 42 becomes "42", and
        // deletes every row for that room.
        dbCtx.getDb().delete("bookable_room", "room = ?",
                new String[] { String.valueOf(auxId) });
    }


}
