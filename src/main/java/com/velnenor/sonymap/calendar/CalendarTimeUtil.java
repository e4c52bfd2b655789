/*
 * Time constants and helpers for calendar events: formatting instants in the default time zone and
 * estimating walking time to a room. NO_LEAVE_BY_TIME, Long.MAX_VALUE, marks an unknown or
 * unreachable leave-by time, and every helper here that takes a leave-by value checks for it.
 */
package com.velnenor.sonymap.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utility functions for doing time related calculations in regard to calendar
 * events.
 */
public class CalendarTimeUtil {

  public static final long SECOND_MS = 1000;
  public static final long FIVE_SECONDS = 5 * SECOND_MS;
  public static final long TEN_SECONDS_MS = 10 * SECOND_MS;
  public static final long TWENTY_SECONDS_MS = 20 * SECOND_MS;
  public static final long THIRTY_SECONDS_MS = 30 * SECOND_MS;
  public static final long MINUTE_MS = 60 * SECOND_MS;
  public static final long TWO_MINUTES_MS = 120 * SECOND_MS;

  public static final long FIVE_MINUTES_MS = 5 * MINUTE_MS;
  public static final long TEN_MINUTES_MS = 10 * MINUTE_MS;
  public static final long FIFTEEN_MINUTES_MS = 15 * MINUTE_MS;
  public static final long THIRTY_MINUTES_MS = 30 * MINUTE_MS;

  public static final long ONE_DAY_MS = 24 * 60 * MINUTE_MS;
  public static final long FIVE_DAYS_MILLIS = 5 * ONE_DAY_MS;
  // Assumed walking pace
  public static final float MS_PER_METER = 1200;

  /**
   * Being the largest long, no real time ever compares later than this.
   */
  public static final long NO_LEAVE_BY_TIME = Long.MAX_VALUE;

  public static String longToHuman(long time) {
    String dateString;
    // Values above this threshold, including NO_LEAVE_BY_TIME, get fixed text instead of a
    // formatted date.
    if (time > 6307200l * 1000000000l) {
      dateString = "Too far into the future";
    } else {
      DateTimeFormatter dateFormatDateTime = DateTimeFormat
          .forPattern("YYYY-MM-dd HH:mm:ss");
      DateTime scheduleDateTime =
          new DateTime(time, DateTimeZone.UTC).toDateTime(DateTimeZone
              .getDefault());
      dateString = dateFormatDateTime.print(scheduleDateTime);
    }

    return dateString;
  }

  public static String longAsHourMinute(long leaveByTime) {
    String leaveByTimeString = "?";
    // An unknown leave-by time prints as "?".
    if (leaveByTime != CalendarTimeUtil.NO_LEAVE_BY_TIME) {
      DateTimeFormatter dateFormatDateTime = DateTimeFormat
          .forPattern("HH:mm");
      DateTime leaveByDateTime =
          new DateTime(leaveByTime, DateTimeZone.UTC)
              .toDateTime(DateTimeZone
                  .getDefault());
      leaveByTimeString = dateFormatDateTime.print(leaveByDateTime);
    }

    return leaveByTimeString;
  }

  public static CharSequence longAsTimeOrDate(Context context, long time) {
    CharSequence startDateAsText;
    // Today's times show only the clock time. Other days show a numeric date with the year.
    if (DateUtils.isToday(time)) {
      startDateAsText = DateUtils.formatDateTime(context, time,
          DateUtils.FORMAT_SHOW_TIME);
    } else {
      startDateAsText = DateUtils.formatDateTime(context, time,
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
    }
    return startDateAsText;
  }

  /**
   * Walks at 1200 ms per meter plus 30 s per floor. For example, 100 m and 2 floors give 120000 +
   * 60000 = 180000 ms. Results over thirty minutes, about 1500 m on one floor, become
   * NO_LEAVE_BY_TIME.
   */
  public static long calculateTravelTime(float distanceToMeeting, int floorDifference) {
    long travelTime = (long) (MS_PER_METER * distanceToMeeting);

    long timeOnStairs = 0;
    if (floorDifference != 0) {
      timeOnStairs = floorDifference * 30000L;
    }
    travelTime += timeOnStairs;

    if (travelTime > TWO_MINUTES_MS * 15) {
      // Too far away to walk there in time; no leave by time
      travelTime = CalendarTimeUtil.NO_LEAVE_BY_TIME;
    }
    return travelTime;
  }
}
