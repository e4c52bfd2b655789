/*
 * Shows NotificationInfo items as list rows, each with a title, a start-end time, a location and a
 * greyed action button. setList swaps in the backing list by reference and asks the list view to
 * redraw. getView reuses recycled rows and wires two clicks to the listener: the row reports
 * onItemClicked and the button reports onNotAttending, each with that row's item.
 */
package com.velnenor.sonymap.data;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnenor.sonymap.calendar.CalendarTimeUtil;
import com.velnenor.sonymap.calendar.NotificationInfo;

import io.incubation.smartoffice.R;

import java.util.List;

public class CalendarEventsAdapter extends BaseAdapter {

    /**
     * Null until setList runs; getCount and getItem treat null as an empty list.
     */
    private List<NotificationInfo> mData;
    private LayoutInflater mInflater;
    private final ItemClickedListener mItemClickedListener;

    public interface ItemClickedListener {
        void onItemClicked(NotificationInfo notificationInfo);
        void onNotAttending(NotificationInfo notificationInfo);
    }

    public CalendarEventsAdapter(final Context context, final ItemClickedListener itemClickedListener) {
        mInflater = LayoutInflater.from(context);
        mItemClickedListener = itemClickedListener;
    }

    /**
     * Passing null empties the list; notifyDataSetChanged makes the attached list view query the
     * count and rows again.
     */
    public void setList(final List<NotificationInfo> list) {
        mData = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // There is only one row layout, so any recycled view can be rebound to any position.
        return 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public Object getItem(final int i) {
        return mData != null ? mData.get(i) : null;
    }

    @Override
    public long getItemId(final int i) {
        // The position serves as the id, so an item's id changes when the list is reordered or
        // replaced.
        return i;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is a row returned earlier that the list view hands back for reuse, or null
        // when none is available.
        View view = convertView;

        // if it's not recycled, inflate a new item view
        if (view == null) {
            view = mInflater.inflate(R.layout.calendar_list_item, parent, false);
        }

        final TextView titleText = (TextView) view.findViewById(com.velnenor.nlp.R.id.title);
        final TextView timeText = (TextView) view.findViewById(R.id.time_text);
        final TextView placeText = (TextView) view.findViewById(R.id.place_text);
        final ImageButton notAttending = (ImageButton) view.findViewById(R.id.calendar_item_action);
        // The filter is applied on each bind, whether the row was just inflated or recycled.
        setSaturateFilter(notAttending.getDrawable());

        // mData is read without a null check; this is reached only when getCount is above 0, which
        // needs a non-null list from setList.
        final NotificationInfo info = mData.get(position);
        titleText.setText(info.getEventName());
        final String startTime = CalendarTimeUtil.longAsHourMinute(info.getStartMillis());
        final String endTime = CalendarTimeUtil.longAsHourMinute(info.getEndMillis());
        final String timeString = startTime + " - " + endTime;
        timeText.setText(timeString);
        placeText.setText(info.getLocation());

        // Both listeners are replaced on each bind, so a recycled row reports the item it shows
        // now, not the one it showed before.
        notAttending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mItemClickedListener.onNotAttending(info);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mItemClickedListener.onItemClicked(info);
            }
        });

        return view;
    }

    public static void setSaturateFilter(final Drawable drawable) {
        final ColorMatrix cm = new ColorMatrix();
        // Saturation 0 strips all colour, leaving the drawable in greyscale.
        cm.setSaturation(0);
        drawable.setColorFilter(new ColorMatrixColorFilter(cm));
    }

}
