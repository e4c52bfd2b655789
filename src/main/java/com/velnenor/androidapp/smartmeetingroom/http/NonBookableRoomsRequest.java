/*
 * Fetches with one blocking GET that sends the caller's token as a bearer header. A failed request
 * leaves the table untouched and returns the error code. Any answer array empties the table, then
 * inserts one row per element that has an id.
 */
package com.velnenor.androidapp.smartmeetingroom.http;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnenor.androidapp.smartmeetingroom.database.NonBookableRoomModel;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

/**
 * Fetches the list of rooms that cannot be booked and rewrites the non-bookable-room table
 * through the DbCtx supplied by the caller.
 */
public class NonBookableRoomsRequest {

    public static final int REQUEST_NON_BOOKABLE_ROOMS_ERROR = 0;
    public static final int REQUEST_NON_BOOKABLE_ROOMS_SUCCESSFUL = 1;

    public NonBookableRoomsRequest(String[] roomIds) {
    }

    /**
     * Blocks until the web service answers or the helper times out, so call it off the main
     * thread.
     */
    public int execute(DbCtx dbCtx, Context context, String mToken) {

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Performing NonBookableRoomsRequest");
        }

        String endpoint =
                "https://rooms-api.example/dev/domains/example-domain/rooms/nonbookable";

        JsonArray response = WebserviceHelper.getInstance(context.getApplicationContext())
                .getJsonRequestToken(endpoint, mToken);

        // Null stands for a failed or timed-out request, or for an answer that is no JSON array.
        if (response == null) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "return error");
            }
            return REQUEST_NON_BOOKABLE_ROOMS_ERROR;
        }

        NonBookableRoomModel model = NonBookableRoomModel.getInstance(context);
        // The table is emptied before any element is read, and this method opens no transaction,
        // so an array with no usable element leaves the table empty.
        model.dropNonBookableRoomContent(dbCtx);

        // Each element names a room by "id" and its floor by "floor"; elements without an id are
        // skipped.
        for (int i = 0; i < response.size(); i++) {
            // An element that is no object, or whose id cannot be read as a number, throws, and
            // the catch drops only that element so the rest are still inserted.
            try {
                JsonObject obj = response.get(i).getAsJsonObject();
                if (obj.has("id") && !obj.get("id").isJsonNull()) {
                    // A missing or JSON-null floor is stored as null.
                    String floor = obj.has("floor") && !obj.get("floor").isJsonNull()
                            ? obj.get("floor").getAsString() : null;
                    model.insertNonBookableRoom(dbCtx, obj.get("id").getAsLong(), floor);
                }
            } catch (JsonParseException | IllegalStateException | NumberFormatException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "error trying to get json object from json array: ", ex);
                }
            }
        }
        // Success is reported even when every element was skipped.
        return REQUEST_NON_BOOKABLE_ROOMS_SUCCESSFUL;
    }
}
