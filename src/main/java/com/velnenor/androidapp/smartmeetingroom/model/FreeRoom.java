package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.debug.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Free room entity.
 *
 */
public class FreeRoom {
    private static final String TAG = FreeRoom.class.getSimpleName();

    /**
     * @return the room
     */
    public Room getRoom() {
        return mRoom;
    }

    /**
     * @param room the room to set
     */
    public void setRoom(Room room) {
        mRoom = room;
    }

    /**
     * @return the startDate
     */
    public Date getStartDate() {
        // Returns a copy, so callers cannot change the stored date through the returned object.
        // Returns null if no start date was ever set.
        Date date = null;
        if (mStartDate != null) {
            date = (Date) mStartDate.clone();
        }
        return date;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(Date startDate) {
        // A null argument is ignored, so once a start date is set it cannot be cleared here. The
        // date is copied, so later changes to the caller's Date have no effect.
        if (startDate != null) {
            mStartDate = (Date) startDate.clone();
        }
    }

    /**
     * @return the endDate
     */
    public Date getEndDate() {
        Date date = null;
        if (mEndDate != null) {
            date = (Date) mEndDate.clone();
        }
        return date;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(Date endDate) {
        if (endDate != null) {
            mEndDate = (Date) endDate.clone();
        }
    }

    /**
     * Set the timestamp.
     * @param timeStamp the timestamp to set
     */
    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * @return the timestamp
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }

    @SerializedName("room")
    private Room mRoom;
    @SerializedName("startDate")
    private Date mStartDate;
    @SerializedName("endDate")
    private Date mEndDate;
    private long mTimeStamp;

    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss";

    public FreeRoom() {
    }

    /**
     * Constructor a new FreeRoom instance.
     *
     * @param room      room of the FreeRoom
     * @param startDate date the room is free from
     * @param endDate   date the room is free to
     */
    public FreeRoom(Room room, String startDate, String endDate, long timeStamp) {
        // Both strings are first read as epoch milliseconds; for example, "3600000" gives one hour
        // past the epoch. If either string is not a long, both are parsed again with
        // DATE_FORMAT_STRING, so the two must use the same form.
        mRoom = room;
        try {
            mStartDate = new Date(Long.parseLong(startDate));
            mEndDate = new Date(Long.parseLong(endDate));
            mTimeStamp = timeStamp;
        } catch (NumberFormatException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "Parse error from string to long, trying another format", e);
            }
            mStartDate = stringToDate(startDate);
            mEndDate = stringToDate(endDate);
            mTimeStamp = timeStamp;
        }
    }

    /**
     * Convert the FreeRoom instance to a JSON object.
     *
     * @return the FreeRoom instance representation as a JSON object
     */
    public JSONObject toJsonObject() {
        // Goes through Gson's JSON text, so the keys follow @SerializedName. The static TAG is not
        // written. Returns null if the text cannot be parsed into a JSONObject.
        Gson gson = new Gson();

        JSONObject freeRoomJsonObject = null;
        try {
            freeRoomJsonObject = new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "JSON syntax error", e);
            }
        }

        return freeRoomJsonObject;
    }

    /**
     * Convert a date string to a date object.
     *
     * @param dataString date in string format
     * @return date object parsed from string
     */
    public Date stringToDate(String dataString) {
        // Uses a new formatter on each call, because SimpleDateFormat must not be shared across
        // threads. The pattern has no zone, so the default time zone applies. Returns null when
        // the text does not match.
        Date parseDate = null;
        SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.GERMAN);
        try {
            parseDate = dateformat.parse(dataString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parseDate;
    }
}
