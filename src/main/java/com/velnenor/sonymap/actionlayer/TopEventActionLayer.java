/*
 * Shows the first event of a list, using the event-list item layout at the EVENTS level. Tapping
 * the item runs that event's own click handling. The action button dismisses the event when it is
 * the only one, or opens the full event list when there are more; in that case the button carries
 * a badge with the event count. Two layers count as identical when their lists have the same size
 * and the same first event id.
 */
package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.velnenor.sonymap.events.Event;
import com.velnenor.sonymap.events.EventViewHolder;
import com.velnenor.sonymap.ui.widgets.ImageBadgeDrawable;

import io.incubation.smartoffice.R;

import java.util.List;

public class TopEventActionLayer extends ActionLayer {

    private EventViewHolder mEventViewHolder;
    private final Event.EventClickListener mEventClickListener = new Event.EventClickListener() {
        @Override
        public void onClick(int pos) {
            // Both callbacks ignore pos because only the first event is shown.
            mEvents.get(0).onClick(getMapViewFragment());
        }

        @Override
        public void onAction(int pos) {
            if (mEvents.size() == 1) {
                getMapViewFragment().dismissEvent(mEvents.get(0));
            } else {
                getMapViewFragment().showAllEvents();
            }
        }
    };

    private final List<Event> mEvents;

    public TopEventActionLayer(List<Event> events) {
        mEvents = events;
    }

    @Override
    public boolean isIdentical(ActionLayer currentLayer) {
        if (!(currentLayer instanceof TopEventActionLayer)) {
            return false;
        }
        TopEventActionLayer o = (TopEventActionLayer) currentLayer;
        return sameEvents(mEvents, o.mEvents);
    }

    private boolean sameEvents(List<Event> events1, List<Event> events2) {
        // Reads index 0 of both lists, so each list must hold at least one event; an empty list
        // throws IndexOutOfBoundsException. Two lists of three events that start with the same
        // item id match even if their later events differ.
        long id1 = events1.get(0).getItemId();
        long id2 = events2.get(0).getItemId();
        return (events1.size() == events2.size())
            && id1 == id2;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.EVENTS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.event_list_item, parent, false);
        Event event = mEvents.get(0);
        int count = mEvents.size();

        // The holder is kept in a field so onDestroyView can unbind the event it bound here.
        mEventViewHolder = new EventViewHolder(view, mEventClickListener);
        mEventViewHolder.bindEvent(event);
        ImageButton button = (ImageButton) view.findViewById(R.id.action);
        // With a single event the button keeps the icon from the layout.
        if (count > 1) {
            ImageBadgeDrawable drawable = new ImageBadgeDrawable(
                    getContext(), R.drawable.ic_list, count, R.color.button_color);
            button.setImageDrawable(drawable);
        }
        return view;
    }

    @Override
    public void onDestroyView(View view) {
        mEventViewHolder.unbindEvent();
    }
}
