/*
 * Shows a group of calendar notifications as one card at the MEETING level. The card shows the
 * first notification's event name, start–end time and location. The number of notifications
 * decides the action button: a single notification gets a decline icon that dismisses it, and
 * several get a calendar icon with a count badge that opens the calendar fragment. Tapping the
 * card itself opens the details of the first notification. Two layers of this type count as
 * identical when they have the same count and the same first key.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.sonymap.calendar.CalendarTimeUtil;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.data.CalendarEventsAdapter;
import com.velnenor.sonymap.ui.widgets.ImageBadgeDrawable;

import io.incubation.smartoffice.R;

import java.util.List;

public class CalendarEventsActionLayer extends ActionLayer {

    /**
     * Each method reads index 0 without checking, so the list must hold at least one notification;
     * its size also chooses the button icon and what a click does.
     */
    private final List<NotificationInfo> mNotifications;

    public CalendarEventsActionLayer(List<NotificationInfo> notifications) {
        mNotifications = notifications;
    }

    @Override
    public boolean isIdentical(ActionLayer currentLayer) {
        if (currentLayer instanceof CalendarEventsActionLayer) {
            CalendarEventsActionLayer other = (CalendarEventsActionLayer)currentLayer;
            // Only the size and the first entry's key are compared, so lists [A, B] and [A, C]
            // count as identical while [A] and [A, B] do not.
            return mNotifications.size() == other.mNotifications.size() &&
                    TextUtils.equals(mNotifications.get(0).getKey(), other.mNotifications.get(0).getKey());
        }
        return false;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.MEETING;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.calendar_list_item, container, false);
        final NotificationInfo info = mNotifications.get(0);
        int count = mNotifications.size();

        TextView title = (TextView)view.findViewById(com.velnenor.nlp.R.id.title);
        title.setText(info.getEventName());

        TextView time = (TextView)view.findViewById(R.id.time_text);
        String startTime = CalendarTimeUtil.longAsHourMinute(info.getStartMillis());
        String endTime = CalendarTimeUtil.longAsHourMinute(info.getEndMillis());
        String timeString = startTime + " - " + endTime;
        time.setText(timeString);

        TextView place = (TextView)view.findViewById(R.id.place_text);
        place.setText(info.getLocation());

        ImageButton actionButton = (ImageButton)view.findViewById(R.id.calendar_item_action);

        // A single notification gets the decline icon, with the adapter's saturate filter applied
        // to its drawable; any larger count, for example 3, gets the calendar icon with that
        // number drawn as a badge in the button colour.
        if(count == 1) {
            actionButton.setImageResource(R.drawable.sonymap_decline);
            CalendarEventsAdapter.setSaturateFilter(actionButton.getDrawable());
        } else {
            Resources res = actionButton.getResources();
            ImageBadgeDrawable imageBadgeDrawable = new ImageBadgeDrawable(res,
                    R.drawable.calendar, count, res.getColor(R.color.button_color));
            actionButton.setImageDrawable(imageBadgeDrawable);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the icon choice above by checking the list size again: one
                // notification is dismissed directly, and several open the full calendar instead.
                if (mNotifications.size() == 1) {
                    getMapViewFragment().dismissCalendarNotification(mNotifications.get(0));
                } else {
                    getMapViewFragment().openCalendarFragment();
                }
            }

        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere else on the card opens details for the first notification only,
                // even when the badge shows more.
                getMapViewFragment().openNotificationInfo(mNotifications.get(0));
            }
        });

        return view;
    }
}
