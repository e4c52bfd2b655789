/*
 * Fetches the bookable-room list with a token and replaces the bookable-room table with the
 * entries that carry an id, a booked value and a bookedAt value. execute issues the request and,
 * on a non-null array, passes it to parseRooms with the caller's DbCtx. No transaction is opened
 * here, so the caller's DbCtx decides how the clear and the inserts are grouped.
 */
package com.velnenor.androidapp.smartmeetingroom.http;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnenor.androidapp.smartmeetingroom.database.BookableRoomModel;
import com.velnenor.androidapp.smartmeetingroom.model.Room;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.List;

public class BookableRoomsRequest {

    private Context mContext;

    /**
     * 0 is failure and 1 is success. execute starts at the error code and switches only after
     * parseRooms returns.
     */
    public static final int REQUEST_BOOKABLE_ROOMS_ERROR = 0;
    public static final int REQUEST_BOOKABLE_ROOMS_SUCCESSFUL = 1;

    public BookableRoomsRequest(String[] roomIds) {
    }

    public int execute(DbCtx dbCtx, Context context, String mToken) {

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Performing BookableRoomsRequest");
        }

        mContext = context.getApplicationContext();

        int result = REQUEST_BOOKABLE_ROOMS_ERROR;

        String endpoint =
                "https://rooms-api.example/dev/domains/example-domain/rooms/bookable";

        // A null array means failure; parseRooms is not called, so the table keeps its previous
        // rows.
        JsonArray response = WebserviceHelper.getInstance(mContext).getJsonRequestToken(endpoint,
                mToken);

        if (response != null) {
            // Result = success request
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "return successful " + response.toString());
            }
            parseRooms(dbCtx, response);
            result = REQUEST_BOOKABLE_ROOMS_SUCCESSFUL;
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "return error");
            }
        }
        return result;
    }

    /**
     * Verify if the json object contains some value
     * @param obj a json object
     * @param value the value to look for on the json object
     * @return true if the json object contains the specified value, false otherwise
     */
    public boolean jsonValueExists(JsonObject obj, String value) {

        return obj.has(value) && !obj.get(value).isJsonNull();

    }

    public List<Room> parseRooms(DbCtx dbCtx, JsonArray response) {

        String room = null, booked = null, bookedAt = null;
        BookableRoomModel bModel = BookableRoomModel.getInstance(mContext);

        //drop bookable rooms table content
        bModel.dropBookableRoomContent(dbCtx);

        for (int i = 0; i < response.size(); i++) {
            // The three fields are reset on every iteration, so a value from one element cannot
            // fill a missing field of the next.
            room = null; booked = null; bookedAt = null;

            try {
                // A non-object element makes getAsJsonObject throw IllegalStateException. The
                // JsonParseException handler below does not catch it, so it leaves parseRooms and
                // execute.
                JsonObject obj = response.get(i).getAsJsonObject();

                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Bookable Room: " + obj.toString());
                }

                if (jsonValueExists(obj, "id")) {
                    // getAsString accepts numbers too, so an id of 42 is stored as "42".
                    room = obj.get("id").getAsString();
                }

                if (jsonValueExists(obj, "booked")) {
                    booked = obj.get("booked").getAsString();
                }

                if (jsonValueExists(obj, "bookedAt")) {
                    bookedAt = obj.get("bookedAt").getAsString();
                }

                // Entries with any of the three keys missing or null are skipped rather than
                // stored with defaults.
                if (room != null && booked != null && bookedAt != null) {
                    bModel.insertBookableRoom(dbCtx, room, booked, bookedAt);
                }

            } catch (JsonParseException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "error trying to get json object from json array: ",
                            ex);
                }
            }
        }
        return null;
    }
}
