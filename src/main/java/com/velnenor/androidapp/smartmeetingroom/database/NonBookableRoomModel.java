/*
 * Records rooms marked non-bookable in the non_bookable_room table, each stamped with the insert
 * time and a floor string. A shared instance built from the application context runs inserts and
 * deletes against the database in the DbCtx passed in; no reads are offered here.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.common.DbCtx;

import java.util.Calendar;

public class NonBookableRoomModel {

    private static final String TAG = NonBookableRoomModel.class.getSimpleName();

    /**
     * _id is generated, so marking the same room twice stores two rows.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            "non_bookable_room (_id INTEGER PRIMARY KEY " +
            "AUTOINCREMENT, room BIGINT, " +
            "timeStamp INTEGER, floor" +
            " TEXT, " + "FOREIGN KEY (room)" +
            " REFERENCES room" +
            " (_id)); ";

    private final Context mContext;
    private static NonBookableRoomModel sInstance;

    public static synchronized NonBookableRoomModel getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new NonBookableRoomModel(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private NonBookableRoomModel(Context context) {
        this.mContext = context;
    }

    public void insertNonBookableRoom(DbCtx dbCtx, long room, String floor) {
        ContentValues values = new ContentValues();
        values.put("room", room);
        // The time stamp is the current time in milliseconds, taken at insert rather than supplied
        // by the caller.
        values.put("timeStamp", Calendar.getInstance().getTimeInMillis());
        values.put("floor", floor);

        dbCtx.getDb().insert("non_bookable_room", null, values);
    }

    public void dropNonBookableRoomContent(DbCtx dbCtx) {
        dbCtx.getDb().delete("non_bookable_room", null, null);
    }

    public void removeNonBookableRoom(DbCtx dbCtx, long nonBookableRoomId) {
        // Matches the room column, not _id, so every row for that room is removed in one call.
        dbCtx.getDb().delete(
                "non_bookable_room",
                "room = ?",
                new String[] { String.valueOf(nonBookableRoomId) }
        );
    }
}
