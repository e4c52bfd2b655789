/*
 * Event for one calendar meeting held in a NotificationInfo. It shows the meeting name and
 * location, and gives the time view its label through format. format chooses between all-day,
 * leave-by, starts-in, started and ending wording. A tap opens the meeting's details on the map,
 * and dismissing marks it not attending and refreshes the calendar alarms.
 */
package com.velnenor.sonymap.events;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.velnenor.sonymap.calendar.CalendarAlarmService;
import com.velnenor.sonymap.calendar.CalendarManager;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.ui.UiUtils;
import com.velnenor.sonymap.ui.widgets.RelativeTimeTextView;

import io.incubation.smartoffice.R;

public class MeetingEvent extends Event implements RelativeTimeTextView.Formatter {

    private final NotificationInfo mInfo;

    public MeetingEvent(NotificationInfo info) {
        mInfo = info;
    }

    @Override
    public long getItemId() {
        // Derived from the hash of the meeting key, so two different keys can end up with the same
        // item id.
        return mInfo.getKey().hashCode();
    }

    @Override
    public Updater bindView(Context context, EventViewHolder holder) {
        holder.image.setImageDrawable(
                UiUtils.makeInsetDrawable(context, R.drawable.ic_conference, 3f));
        holder.image.setBackgroundResource(R.drawable.bg_circle_gray);
        // Passes itself as the formatter, so the time view calls back into format to produce its
        // text.
        holder.time.setTime(this, getTime());
        holder.title.setText(getTitle(context));
        holder.subTitle.setText(getSubtitle(context));
        return null;
    }

    public CharSequence getTitle(Context context) {
        return mInfo.getEventName();
    }

    public CharSequence getSubtitle(Context context) {
        return mInfo.getLocation();
    }

    @Override
    public long getTime() {
        return mInfo.getStartMillis();
    }

    @Override
    public void onClick(MapViewFragment mapViewFragment) {
        mapViewFragment.openNotificationInfo(mInfo);
    }

    @Override
    public void dismissInBackground(ApplicationContext appContext) {
        CalendarManager calendarMgr = new CalendarManager(appContext);
        calendarMgr.setNotAttending(mInfo.getKey());
        // The alarm refresh runs after setNotAttending, so it sees the updated attendance.
        CalendarAlarmService.refresh(appContext);
    }

    public NotificationInfo getInfo() {
        return mInfo;
    }

    @Override
    public String format(Resources resources, long now, int deltaMin) {

        String text;
        if (mInfo.isAllDay()) {
            text = resources.getString(R.string.meeting_time_all_day);
        } else if (deltaMin > 0) {
            long leaveTime = mInfo.leaveByTime();
            if (leaveTime != Long.MAX_VALUE) {
                long leaveDelta = (leaveTime - now) / DateUtils.MINUTE_IN_MILLIS;
                if (leaveDelta > 0) {
                    text = resources.getString(R.string.meeting_event_leave_in_x_min, leaveDelta);
                } else {
                    text = resources.getString(R.string.meeting_event_leave_now);
                }
            } else {
                text = resources.getString(R.string.meeting_event_starts_in_x_min, deltaMin);
            }
        } else if (deltaMin == 0) {
            text = resources.getString(R.string.meeting_event_started_just_now);
        } else if (deltaMin > -15) {
            text = resources.getString(R.string.meeting_event_started_x_min_ago, -deltaMin);
        } else {
            // Adding 1 to the truncated minute count changes the result: 90 s left gives 1 + 1 = 2
            // min, while an end 90 s ago gives -1 + 1 = 0, which shows "ends now".
            long endDelta = (mInfo.getEndMillis() - now) / DateUtils.MINUTE_IN_MILLIS + 1;

            if (endDelta > 0) {
                text = resources.getString(R.string.meeting_event_ends_in_x_min, endDelta);
            } else if (endDelta == 0) {
                text = resources.getString(R.string.meeting_event_ends_now);
            } else {
                text = resources.getString(R.string.meeting_event_ended_x_min_ago, -endDelta);
            }
        }

        return text;
    }
}
