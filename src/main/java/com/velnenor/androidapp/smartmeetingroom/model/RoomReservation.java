package com.velnenor.androidapp.smartmeetingroom.model;

import java.util.Date;

/**
 * This Class represents a reservation that a user wants to do.
 *
 */
public class RoomReservation {

    /**
     * No Gson annotations here. The organizer and room are held by reference, not copied.
     */
    private CalendarAccount mOrganizer;

    private Room mRoom;

    private Date mStartTime;

    private Date mEndTime;

    private String mMeetingTitle;

    private String mMeetingDescription;

    public RoomReservation() {
    }

    /**
     * @return the mRoom
     */
    public Room getRoom() {
        return mRoom;
    }

    /**
     * @param mRoom the mRoom to set
     */
    public void setRoom(Room mRoom) {
        this.mRoom = mRoom;
    }

    /**
     * @return the mStartTime
     */
    public Date getStartTime() {
        // Returns a copy, or null when no start was set, so the stored time cannot be changed from
        // outside.
        Date date = null;
        if (mStartTime != null) {
            date = (Date) mStartTime.clone();
        }
        return date;
    }

    /**
     * @param startTime the mStartTime to set
     */
    public void setStartTime(final Date startTime) {
        // A null argument is ignored, so an already set start time cannot be cleared through this
        // setter. The stored value is a copy.
        if (startTime != null) {
            mStartTime = (Date) startTime.clone();
        }
    }

    /**
     * @return the mEndTime
     */
    public Date getEndTime() {
        Date date = null;
        if (mEndTime != null) {
            date = (Date) mEndTime.clone();
        }
        return date;
    }

    /**
     * @param endTime the mEndTime to set
     */
    public void setEndTime(final Date endTime) {
        // Same rule as setStartTime: null is ignored and the value is copied.
        if (endTime != null) {
            mEndTime = (Date) endTime.clone();
        }
    }

    /**
     * @return the mOrganizer
     */
    public CalendarAccount getOrganizer() {
        return mOrganizer;
    }

    /**
     * @param organizer the mOrganizer to set
     */
    public void setOrganizer(CalendarAccount organizer) {
        this.mOrganizer = organizer;
    }

    /**
     * @return the meetingTitle
     */
    public String getMeetingTitle() {
        return mMeetingTitle;
    }

    /**
     * @param meetingTitle the meetingTitle to set
     */
    public void setMeetingTitle(String meetingTitle) {
        this.mMeetingTitle = meetingTitle;
    }

    /**
     * @return the meetingDescription
     */
    public String getMeetingDescription() {
        return mMeetingDescription;
    }

    /**
     * @param meetingDescription the meetingDescription to set
     */
    public void setMeetingDescription(String meetingDescription) {
        this.mMeetingDescription = meetingDescription;
    }
}
