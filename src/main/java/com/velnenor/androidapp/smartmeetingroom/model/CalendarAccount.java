package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the Google / Outlook Calendar Account.
 */
public class CalendarAccount {

    @SerializedName("accountName")
    private String mAccountName;

    @SerializedName("calendarId")
    private long mCalendarId;

    @SerializedName("calendarDisplayName")
    private String mCalendarDisplayName;

    @SerializedName("syncEnabled")
    private boolean mSyncEnabled;

    public CalendarAccount() {
    }

    /**
     * @return the userName
     */
    public String getAccountName() {
        return mAccountName;
    }

    /**
     * @param userName the userName to set
     */
    public void setAccountName(String userName) {
        mAccountName = userName;
    }

    /**
     * @return the calendarId
     */
    public long getCalendarId() {
        return mCalendarId;
    }

    /**
     * @param calendarId the calendarId to set
     */
    public void setCalendarId(long calendarId) {
        mCalendarId = calendarId;
    }

    /**
     * @return the calendarDisplayName
     */
    public String getCalendarDisplayName() {
        return mCalendarDisplayName;
    }

    /**
     * @param calendarDisplayName the calendarDisplayName to set
     */
    public void setCalendarDisplayName(String calendarDisplayName) {
        mCalendarDisplayName = calendarDisplayName;
    }

    /**
     * Leaves out the sync flag.
     */
    @Override
    public String toString() {
        return "CalendarAccount [accountName=" + mAccountName + ", calendarDisplayName="
                + mCalendarDisplayName + ", calendarId=" + mCalendarId + "]";
    }

    public boolean isSyncEnabled() {
        return mSyncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        mSyncEnabled = syncEnabled;
    }
}
