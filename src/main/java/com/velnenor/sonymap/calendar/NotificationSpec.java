/*
 * Gathers what is needed to render one calendar notification: a captured current time, the
 * NotificationInfo and whether the alert should be noisy. The text methods ask CalendarManager for
 * an AlertState derived from that time and info, then choose a string resource per state.
 * Building, floor and room id come from the room in the info's match, so each may be null when no
 * room was matched. Because the time is fixed at construction, repeated calls give consistent
 * text.
 */
package com.velnenor.sonymap.calendar;

import android.content.Context;
import android.text.Html;

import com.velnenor.sonymap.domain.frozen.Room;

import io.incubation.smartoffice.R;

import java.util.regex.Pattern;

class NotificationSpec {
    long mCurrentTime;
    NotificationInfo mInfo;
    boolean mNoisy;

    public NotificationInfo getInfo() {
        return mInfo;
    }

    public String getKey() {
        return mInfo.getKey();
    }

    boolean noisy() {
        return mNoisy;
    }

    /**
     * Strictly after the start: at exactly the start millisecond this is still false.
     */
    boolean meetingStarted() {
        return mCurrentTime > mInfo.getStartMillis();
    }

    CharSequence summaryText(Context context) {
        CharSequence text;
        // The state is recomputed from the stored time on every call, so summaryText and title
        // always agree for one spec. The formatted strings are passed through Html.fromHtml, so
        // the result may carry styling spans rather than plain text.
        AlertState state = CalendarManager.alertStateFromNotificationInfo(mCurrentTime, mInfo);

        switch (state) {
            case LEAVE_BY:
                String leaveBy = CalendarTimeUtil.longAsHourMinute(mInfo.leaveByTime());
                text = Html.fromHtml(context.getString(R.string.sonymap_calendar_many_leave_by_x_for_y_z_bold, leaveBy, mInfo.getEventName(), mInfo.getLocation()));
                break;
            case TIME_TO_GO:
                text = Html.fromHtml(context.getString(R.string.sonymap_calendar_many_leave_now_for_x_y_bold, mInfo.getEventName(), mInfo.getLocation()));
                break;
            case RUNNING_LATE:
                text = Html.fromHtml(context.getString(R.string.sonymap_calendar_many_running_late_for_x_y_bold, mInfo.getEventName(), mInfo.getLocation()));
                break;
            // Any state other than the three handled ones gets this literal fallback text instead
            // of a resource string.
            default:
                text = "No such state";
        }

        return text;
    }

    String title(Context context) {
        AlertState state = CalendarManager.alertStateFromNotificationInfo(mCurrentTime, mInfo);
        String text;
        switch (state) {
            case LEAVE_BY:
                // Same leave-by time as in summaryText, reached through the local helper rather
                // than mInfo directly.
                String leaveBy = CalendarTimeUtil.longAsHourMinute(leaveByTime());
                text = context.getString(R.string.sonymap_calendar_one_leave_by, leaveBy);
                break;
            case TIME_TO_GO:
                text = context.getString(R.string.sonymap_calendar_one_time_to_go);
                break;
            case RUNNING_LATE:
                text = context.getString(R.string.sonymap_calendar_one_running_late);
                break;
            default:
                text = "No such state";
        }

        return text;
    }

    String contentText(Context context) {
        String text;
        String building = buildingName();
        String floor = floorName();

        // Only when a room was matched are both names present; otherwise the shorter two-argument
        // message without floor or building is used.
        if (building != null && floor != null) {
            // Strips a repeated building prefix, e.g. building "B1" and floor "B1 Floor 3" give
            // "Floor 3". Pattern.quote makes regex characters in the building name match
            // literally, and at least one whitespace must follow, so "B1Floor" is left unchanged.
            if (floor.startsWith(building)) {
                floor = floor.replaceFirst(Pattern.quote(building) + "\\s+", "");
            }
            text = context.getString(R.string.sonymap_calendar_one_meeting_x_y_floor_building, eventName(), location(), floor, building);
        } else {
            text = context.getString(R.string.sonymap_calendar_one_meeting_x_y, eventName(), location());
        }
        return text;
    }

    String eventName() {
        return mInfo.getEventName();
    }

    String location() {
        return mInfo.getLocation();
    }

    long leaveByTime() {
        return mInfo.leaveByTime();
    }

    String buildingName() {
        Room room = getRoom();
        return room == null ? null : room.getBuilding().getName();
    }

    String floorName() {
        Room room = getRoom();
        return room == null ? null : room.getFloor().getName();
    }

    String getRoomId() {
        Room room = getRoom();
        return room == null ? null : room.getRoomId();
    }


    /**
     * Returns null both when the info has no match and when the match has no room; the three
     * accessors above rely on this to return null.
     */
    private Room getRoom() {
        return mInfo.getMatch() == null ? null : mInfo.getMatch().getRoom();
    }

    NotificationSpec(long currentTime, NotificationInfo info, boolean noisy) {
        mCurrentTime = currentTime;
        mInfo = info;
        mNoisy = noisy;
    }

}
