/*
 * Background loader that builds the events list: an optional lunch prompt plus calendar meetings,
 * sorted newest first. Each load wraps the list in EventsData, which registers itself with
 * EventsResolver. The loader then attaches its ForceLoadContentObserver to that data, so changes
 * the data reports force a reload. Setting a new location or flipping the wait flag also calls
 * onContentChanged. close detaches the loader's observer from the data and then closes it.
 */
package com.velnenor.sonymap.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.velnenor.sonymap.abstractdata.AbstractData;
import com.velnenor.sonymap.abstractdata.DataLoader;
import com.velnenor.sonymap.calendar.CalendarManager;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.index.AuxIndex;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LazyLocation;
import com.velnenor.sonymap.location.LazyLocationStatic;
import com.velnenor.sonymap.location.LocationUtil;
import com.velnenor.sonymap.provider.EventsResolver;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import static com.velnenor.sonymap.calendar.CalendarManager.EventFilter.NOT_ATTENDING;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

public class EventsLoader extends DataLoader<EventsLoader.EventsData> {

    /**
     * Holds one loaded list and keeps its mSelfObserver registered with the EventsResolver
     * singleton from construction until onClosed.
     */
    public static class EventsData extends AbstractData<List<Event>> {

        private final List<Event> mEvents;

        public EventsData(List<Event> events) {
            mEvents = events;
            EventsResolver.getInstance().registerContentObserver(mSelfObserver);
        }

        public List<Event> getEvents() {
            return mEvents;
        }

        @Override
        protected void onClosed() {
            EventsResolver.getInstance().unregisterContentObserver(mSelfObserver);
        }
    }

    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final ApplicationContext mAppContext;
    private LazyLocation mLocation = new LazyLocationStatic(null);
    private boolean mWaitForLocation;

    public EventsLoader(Context context) {
        super(context);
        mAppContext = new ApplicationContext(context);
    }

    /**
     * Always triggers a reload, even when the same location is passed again, unlike
     * setWaitForLocation.
     */
    public void setLazyLocation(LazyLocationStatic location) {
        mLocation = location;
        onContentChanged();
    }

    /**
     * Reloads only when the flag actually changes value.
     */
    public void setWaitForLocation(boolean value) {
        if (mWaitForLocation != value) {
            mWaitForLocation = value;
            onContentChanged();
        }
    }

    @Override
    public EventsData loadInBackground() {
        EventsData data = new EventsData(loadEvents());
        data.registerContentObserver(mObserver);
        return data;
    }

    private List<Event> loadEvents() {
        List<Event> events;
        // While the flag is set, an empty list is returned, so no lunch or meeting entries show
        // until it is cleared.
        if (mWaitForLocation) {
            events = Collections.emptyList();
        } else {
            events = new ArrayList<>();
            loadLunch(events);
            loadMeetings(events);
            // Sorting after both sources have added their events puts the latest time first,
            // whichever source produced it.
            Collections.sort(events, Event.mReverseTimeComparator);
        }

        return events;
    }

    private void loadLunch(List<Event> events) {

        // Lunch is offered only when all of these hold: not muted, Monday to Friday, between 11:00
        // and 12:59, and the current position resolves to a building that has a restaurant.
        if (!lunchMuted()) {
            GregorianCalendar calendar = new GregorianCalendar();
            int day = calendar.get(DAY_OF_WEEK);
            //weekdays in the range monday - friday
            if (day >= 2 && day <= 6) {
                int hour = calendar.get(HOUR_OF_DAY);
                // Hour 12 is included, so the window runs until 12:59:59.
                if (hour >= 11 && hour <= 12) {
                    String buildingId = getBuildingId(mLocation);
                    if (buildingId != null) {
                        AuxIndex auxIndex = DomainCacheHandler.getCurrent().getAuxIndex();
                        Place place = auxIndex.getRestaurantByBuilding(buildingId);
                        if (place != null) {
                            // The event time is fixed at 10:00:00.000 today, so in the
                            // newest-first order it falls below any meeting starting later today.
                            // For example, at 11:40 the lunch event still carries today's 10:00.
                            calendar.set(HOUR_OF_DAY, 10);
                            calendar.set(MINUTE, 0);
                            calendar.set(SECOND, 0);
                            calendar.set(MILLISECOND, 0);
                            long lunchTime = calendar.getTime().getTime();
                            events.add(new LunchEvent(lunchTime, place));
                        }
                    }
                }
            }
        }
    }

    /**
     * Muted while the stored time lies in the future. A missing key reads as 0, which is always in
     * the past, so lunch is not muted.
     */
    private boolean lunchMuted() {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(mAppContext);
        long mutedTo = prefs.getLong(LunchEvent.PREF_LUNCH_MUTE, 0);
        return mutedTo > System.currentTimeMillis();
    }

    /**
     * Returns null when there is no location or filterPosition returns null; otherwise returns the
     * building id as a string, the form getRestaurantByBuilding takes.
     */
    private String getBuildingId(LazyLocation lazyLocation) {
        Location location = lazyLocation.get();
        if (location != null) {
            GeoPoint point = LocationUtil.filterPosition(location);
            if (point != null) {
                return String.valueOf(point.getBuildingId());
            }
        }
        return null;
    }

    /**
     * Queries calendar state at the current time with the NOT_ATTENDING filter, the same flag that
     * MeetingEvent.dismissInBackground sets through setNotAttending.
     */
    private void loadMeetings(List<Event> events) {
        CalendarManager calendarManager = new CalendarManager(mAppContext);
        long now = System.currentTimeMillis();
        List<NotificationInfo> result =
                calendarManager.rawState(now, mLocation, EnumSet.of(NOT_ATTENDING));

        for (NotificationInfo info : result) {
            events.add(new MeetingEvent(info));
        }
    }

    @Override
    public void close(EventsData data) {
        // Detaches the loader's observer before closing the data.
        data.unregisterContentObserver(mObserver);
        data.close();
    }
}
