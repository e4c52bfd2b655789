/*
 * Shows the user's calendar events in a list and reloads them in the background each time the
 * fragment resumes. onViewCreated binds a CalendarEventsAdapter to the ListView. onResume then
 * starts a CalendarEventsLoadTask that asks the CalendarManager for the current events with the
 * NOT_ATTENDING filter, and its onPostExecute either fills the adapter or shows the empty-state
 * view. Clicking an event posts a pubsub message and goes back. Marking an event as not attending
 * runs a second task that updates the manager, broadcasts EVENT_UPDATED and reloads the list.
 */
package com.velnenor.sonymap.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velnenor.sonymap.calendar.CalendarManager;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.CalendarEventsAdapter;
import com.velnenor.sonymap.location.LazyLocation;
import com.velnenor.sonymap.location.LazyLocationNull;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

import java.util.EnumSet;
import java.util.List;

/**
 * This fragment shows a list of the user's calendar events.
 */
public class CalendarEventsFragment extends BaseFragment implements CalendarEventsAdapter.ItemClickedListener {

    /**
     * Created in onCreate and used from the background threads of both tasks, so it must exist
     * before onResume starts the first load.
     */
    private CalendarManager mCalendarManager;
    private CalendarEventsAdapter mAdapter;
    /**
     * Holds the load in flight, or null after onPause. loadEvents replaces it so that only the
     * newest load can update the list.
     */
    private CalendarEventsLoadTask mCalendarEventsLoadTask;
    private ListView mListView;
    private ApplicationContext mAppContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the CalendarManager, which takes it as its constructor argument.
        mAppContext = new ApplicationContext(getActivity());
        mCalendarManager = new CalendarManager(mAppContext);

        GATracker.trackScreen(getSonyMapActivity(), "/SonyMap/Calendar");
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.NORMAL;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.calendar_list;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getResources().getColor(R.color.sony_map_fragment_background_color);
    }

    @Override
    public void onViewCreated(final View fragmentView) {
        // Passing this as the listener routes adapter clicks back to onItemClicked and
        // onNotAttending.
        mAdapter = new CalendarEventsAdapter(getSonyMapActivity(), this);
        mListView = (ListView) fragmentView.findViewById(R.id.calendar_list);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClicked(final NotificationInfo item) {
        // The clicked NotificationInfo travels as the message payload, and the back press then
        // closes this fragment.
        PubSubMessenger.getInstance().offerMessage(new PubSubMessage(PubSubMessage.MessageType.MEETING_NOTIFICATION_CLICKED, item));
        getSonyMapActivity().onBackPressed();
    }

    @Override
    public void onNotAttending(final NotificationInfo item) {
        // The manager update runs off the UI thread, and the list is reloaded only once it has
        // finished, in that task's onPostExecute.
        new SetNotAttendingTask().execute(item);
    }

    @Override
    public void refreshTitle() {
        getSonyMapActivity().setTitle(R.string.sonymap_calendar_events);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the fragment was hidden.
        loadEvents();
    }

    private void loadEvents() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
        // load cannot overwrite the newer result.
        if (mCalendarEventsLoadTask != null) {
            mCalendarEventsLoadTask.cancel(true);
        }
        mCalendarEventsLoadTask = new CalendarEventsLoadTask();
        mCalendarEventsLoadTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCalendarEventsLoadTask != null) {
            // Cancelling and dropping the task here keeps any late result from touching the views
            // after the pause.
            mCalendarEventsLoadTask.cancel(true);
            mCalendarEventsLoadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.setList(null);
    }

    private class CalendarEventsLoadTask extends AsyncTask<Void, Void, List<NotificationInfo>> {

        @Override
        protected List<NotificationInfo> doInBackground(final Void... params) {
            // rawState receives a LazyLocationNull as its location argument, and the current time
            // as its reference time.
            LazyLocation lazyLocation = new LazyLocationNull();

            long now = System.currentTimeMillis();
            return mCalendarManager.rawState(now, lazyLocation, EnumSet.of(CalendarManager.EventFilter.NOT_ATTENDING));
        }

        @Override
        protected void onPostExecute(final List<NotificationInfo> events) {
            // getView returns null if the view was destroyed before the result arrived; in that
            // case the result is dropped.
            final View fragment = getView();
            if (fragment != null) {
                View noEventsInfo = fragment.findViewById(R.id.no_events_info);
                View progressBar = fragment.findViewById(R.id.progress_bar);
                // A null result and an empty list both lead to the empty-state view. The progress
                // bar is hidden in both branches.
                if (events != null && events.size() > 0) {
                    noEventsInfo.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    mAdapter.setList(events);
                } else {
                    noEventsInfo.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    mAdapter.setList(null);
                }
            }
        }
    }

    private class SetNotAttendingTask extends AsyncTask<NotificationInfo, Void, Void> {

        @Override
        protected Void doInBackground(final NotificationInfo... params) {
            // Only the first argument is used; onNotAttending always passes exactly one item.
            NotificationInfo eventInfo = params[0];
            mCalendarManager.setNotAttending(eventInfo.getKey());
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            PubSubMessenger pubSubMessenger = PubSubMessenger.getInstance();
            // The broadcast lets other subscribers refresh; loadEvents then refreshes this list
            // with the changed attendance.
            pubSubMessenger.offerMessage(new PubSubMessage(PubSubMessage.MessageType.EVENT_UPDATED));

            loadEvents();
        }
    }
}
