/*
 * Base type for items in the events list. Each subclass supplies an item id, a timestamp, how it
 * fills an EventViewHolder, what a tap does on the map and how it is dismissed.
 */
package com.velnenor.sonymap.events;

import android.content.Context;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.fragments.MapViewFragment;

import java.util.Comparator;

public abstract class Event {

    /**
     * Sorts newest first by swapping the arguments: for times 100 and 200, compare(100-event,
     * 200-event) calls compareLong(200, 100), which returns 1, so the 200 event comes first.
     */
    public static final Comparator<Event> mReverseTimeComparator = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            return compareLong(rhs.getTime(), lhs.getTime());
        }

        private int compareLong(long lhs, long rhs) {
            return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
        }
    };

    public interface EventClickListener {
        void onClick(int pos);
        void onAction(int pos);
    }

    public interface Updater {
        void start();
        void stop();
    }

    public abstract long getItemId();
    /**
     * Returning null means nothing needs periodic refreshing, and EventViewHolder then starts and
     * stops nothing.
     */
    public abstract Updater bindView(Context context, EventViewHolder holder);
    public abstract long getTime();
    public abstract void onClick(MapViewFragment mapViewFragment);
    public abstract void dismissInBackground(ApplicationContext appContext);
}
