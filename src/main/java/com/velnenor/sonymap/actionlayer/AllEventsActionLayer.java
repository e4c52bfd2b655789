/*
 * Lists the fragment's events in the bottom sheet at ACTION level, so the back key can remove it.
 * onCreateView fills the adapter with the current events and registers for updates, and
 * onDestroyView detaches the adapter and unregisters. Each update either replaces the list or
 * dismisses the layer when fewer than two events remain. Tapping a row runs that event's click
 * action against the fragment and closes the layer, while a row's action only asks the fragment to
 * dismiss that event.
 */
package com.velnenor.sonymap.actionlayer;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.sonymap.events.Event;
import com.velnenor.sonymap.events.EventViewHolder;
import com.velnenor.sonymap.events.EventsObserver;
import com.velnenor.sonymap.ui.DividerAdapter;
import com.velnenor.sonymap.ui.DividerDecoration;

import io.incubation.smartoffice.R;

import java.util.Collections;
import java.util.List;

public class AllEventsActionLayer extends ActionLayer {

    private final EventsObserver mObserver = new EventsObserver() {
        @Override
        public void onEventsChanged(final List<Event> events) {
            // Going from 3 events to 1, or to an empty list, closes the layer; going from 3 to 2
            // only refreshes the rows.
            if (events.size() < 2) {
                dismiss(); //At most one event left, nothing to list.
            }
            else {
                mAdapter.swapEvents(events);
            }
        }
    };

    private Event.EventClickListener mEventClickListener = new Event.EventClickListener() {
        @Override
        public void onClick(final int pos) {
            // The event's action must run before dismiss, because removal clears the manager and
            // getMapViewFragment would then fail.
            mAdapter.get(pos).onClick(getMapViewFragment());
            dismiss();
        }

        @Override
        public void onAction(final int pos) {
            // The layer stays open here; if dismissing the event leaves fewer than two events, the
            // observer update closes it.
            getMapViewFragment().dismissEvent(mAdapter.get(pos));
        }
    };

    /**
     * Field initializers run in order, so mEventClickListener must stay declared above this line
     * or the adapter would get null.
     */
    private final EventsAdapter mAdapter = new EventsAdapter(mEventClickListener);

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {

        View view = inflater.inflate(R.layout.all_events_action_layer, container, false);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);

        list.setAdapter(mAdapter);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.addItemDecoration(new DividerDecoration(inflater.getContext(), mAdapter));

        // Loads the current events before registering, so the list is filled even if no update
        // ever arrives.
        mAdapter.swapEvents(getMapViewFragment().getEvents());
        getMapViewFragment().registerEventUpdates(mObserver);
        return view;
    }

    @Override
    public void onDestroyView(final View view){
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setAdapter(null);
        // Unregistering pairs with the registration in onCreateView, so updates stop reaching a
        // layer whose view is gone.
        getMapViewFragment().unregisterEventUpdates(mObserver);
    }

    private static class EventsAdapter extends RecyclerView.Adapter<EventViewHolder> implements DividerAdapter {

        private List<Event> mEvents = Collections.emptyList();
        private final Event.EventClickListener mListener;

        public EventsAdapter(final Event.EventClickListener listener) {
            mListener = listener;
            // Stable ids taken from each event's item id let RecyclerView keep row identity across
            // notifyDataSetChanged; they must be unique per event.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(final int position) {
            return mEvents.get(position).getItemId();
        }

        public Event get(int pos) {
            return mEvents.get(pos);
        }

        @Override
        public EventViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.event_list_item, parent, false);
            return new EventViewHolder(itemView, mListener);
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, final int position) {
            holder.bindEvent(mEvents.get(position));
        }

        @Override
        public void onViewRecycled(final EventViewHolder holder) {
            super.onViewRecycled(holder);
            // Pairs with bindEvent in onBindViewHolder, so a reused holder drops its old event.
            holder.unbindEvent();
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }

        public void swapEvents(List<Event> eventList) {
            // Keeps the given list as is and rebinds all rows; the list must not be null.
            mEvents = eventList;
            notifyDataSetChanged();
        }

        @Override
        public boolean drawDividerAfter(final int position) {
            // Draws dividers between rows only: with 3 items, positions 0 and 1 get one and
            // position 2 does not.
            return position != getItemCount() - 1;
        }
    }

}
