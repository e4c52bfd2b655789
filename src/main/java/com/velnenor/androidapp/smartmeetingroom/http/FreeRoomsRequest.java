package com.velnenor.androidapp.smartmeetingroom.http;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnenor.androidapp.smartmeetingroom.database.FreeRoomModel;
import com.velnenor.androidapp.smartmeetingroom.model.FreeRoom;
import com.velnenor.androidapp.smartmeetingroom.model.Room;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fetches the rooms of one floor that are free in a time window and rewrites that floor's rows
 * of the free-room table through the DbCtx supplied by the caller.
 */
public class FreeRoomsRequest {

    public static final int REQUEST_FREE_ROOMS_ERROR = 0;
    public static final int REQUEST_FREE_ROOMS_SUCCESSFUL = 1;

    private final String mStartDate;
    private final String mEndDate;
    private final String mFloor;

    /**
     * @param selectionArgs start and end of the window in epoch milliseconds, then the floor as
     *                      building prefix + "-" + floor prefix
     */
    public FreeRoomsRequest(String[] selectionArgs) {
        mStartDate = selectionArgs[0];
        mEndDate = selectionArgs[1];
        mFloor = selectionArgs[2];
    }

    public int execute(DbCtx dbCtx, Context context, String mToken) {

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Performing FreeRoomsRequest for " + mFloor);
        }

        String endpoint = Uri.parse(
                "https://smr-server.example:8080/smr-webservices/api/protected/room/free_rooms")
                .buildUpon()
                .appendQueryParameter("startDate", mStartDate)
                .appendQueryParameter("endDate", mEndDate)
                .appendQueryParameter("floor", mFloor)
                .build().toString();

        JsonArray response = WebserviceHelper.getInstance(context.getApplicationContext())
                .getJsonRequestToken(endpoint, mToken);

        if (response == null) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "return error");
            }
            return REQUEST_FREE_ROOMS_ERROR;
        }

        FreeRoomModel model = FreeRoomModel.getInstance(context);
        model.removeFreeRooms(dbCtx, mFloor);
        model.insertAllFreeRooms(dbCtx, parseFreeRooms(response), mFloor);
        return REQUEST_FREE_ROOMS_SUCCESSFUL;
    }

    /**
     * Each element holds a "room" object and its "startDate" and "endDate", in epoch milliseconds
     * or as yyyy-MM-dd'T'HH:mm:ss. Elements that lack one of them are skipped.
     */
    private List<FreeRoom> parseFreeRooms(JsonArray response) {
        List<FreeRoom> freeRooms = new ArrayList<>();
        long timeStamp = Calendar.getInstance().getTimeInMillis();

        for (int i = 0; i < response.size(); i++) {
            try {
                JsonObject obj = response.get(i).getAsJsonObject();
                if (obj.has("room") && obj.has("startDate") && obj.has("endDate")) {
                    Room room = Room.fromJsonObject(obj.get("room").getAsJsonObject());
                    freeRooms.add(new FreeRoom(room, obj.get("startDate").getAsString(),
                            obj.get("endDate").getAsString(), timeStamp));
                }
            } catch (JsonParseException | IllegalStateException ex) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "error trying to get json object from json array: ", ex);
                }
            }
        }
        return freeRooms;
    }
}
