/*
 * Holds one calendar event instance with its matched room and travel estimate, fixed after
 * construction. Its key, built from name, location and start time, identifies the event in the
 * notification state database. Instances with the same title, location and start therefore share
 * stored state.
 */
package com.velnenor.sonymap.calendar;

import android.content.res.Resources;

import com.velnenor.debug.Debug;

import io.incubation.smartoffice.R;

public class NotificationInfo {

  private final String mEventName;
  private final String mLocation;
  private final long mStartMillis;
  private final long mEndMillis;
  private final boolean mAllDay;
  private final NotificationPlaceMatch mMatch;
  private final String mKey;

  NotificationInfo(String eventName, String location, long startMillis, long endMillis,
      boolean allDay, NotificationPlaceMatch match) {
    mEventName = eventName;
    mLocation = location;
    mStartMillis = startMillis;
    mEndMillis = endMillis;
    mAllDay = allDay;
    mMatch = match;
    // A null name yields "null" inside the key, while getEventName returns an empty string.
    mKey = eventName + "_" + location + "_" + mStartMillis;
  }

  public String getEventName() {
    return mEventName == null ? "" : mEventName;
  }

  /**
   * Leave-by is the start minus the travel time. For example, a 10:30 start with 180000 ms of
   * travel gives 10:27. An unknown travel time gives NO_LEAVE_BY_TIME.
   */
  public long leaveByTime() {
    return getMatch().getTravelTime() != CalendarTimeUtil.NO_LEAVE_BY_TIME
        ? getStartMillis() - getMatch().getTravelTime()
        : CalendarTimeUtil.NO_LEAVE_BY_TIME;
  }

  public String getLocation() {
    return mLocation;
  }

  public long getStartMillis() {
    return mStartMillis;
  }

  public long getEndMillis() {
    return mEndMillis;
  }

  public boolean isAllDay() {
    return mAllDay;
  }

  public NotificationPlaceMatch getMatch() {
    return mMatch;
  }

  public String getKey() {
    return mKey;
  }

  @Override
  public String toString() {
    return Debug.D.objectToString(this);
  }

  /**
   * All-day events use the resource text. Others print "HH:mm - HH:mm" in the default time zone.
   */
  public String getIntervalString(Resources res) {
    String interval;
    if (isAllDay()) {
      interval = res.getString(R.string.meeting_time_all_day);
    } else {
      String startTimeString = CalendarTimeUtil.longAsHourMinute(getStartMillis());
      String endTimeString = CalendarTimeUtil.longAsHourMinute(getEndMillis());
      interval = startTimeString + " - " + endTimeString;
    }
    return interval;
  }
}
