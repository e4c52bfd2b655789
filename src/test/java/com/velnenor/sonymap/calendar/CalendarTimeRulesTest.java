/*
 * Checks the timing rules of meetings: travel time from a distance and a count, the leave-by
 * instant, the alert state at a given moment, and which calendar events the manager reads. The
 * first two tests call static helpers on fixed times. The third fills a test calendar relative to
 * the current clock and asks a CalendarManager for its raw list and its next check time.
 */
package com.velnenor.sonymap.calendar;

import static com.velnenor.sonymap.calendar.CalendarTimeUtil.MINUTE_MS;
import static com.velnenor.sonymap.calendar.CalendarTimeUtil.NO_LEAVE_BY_TIME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import backend.TestCalendar;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.location.LazyLocationStatic;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time rules of meetings: travel time, leave-by and alert states, the calendar window. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTimeRulesTest {

    /**
     * Fixed meeting start in epoch milliseconds; the tests only use offsets from it.
     */
    private static final long START = 1_800_000_000_000L;

    @Test
    public void travelTimeIsWalkingPlusStairsAndNoneBeyondHalfAnHour() {
        // The first argument costs 1200 ms per unit and the second 30000 ms per unit, so 1000 and
        // 3 give 1,200,000 + 90,000 = 1,290,000 ms, about 21.5 minutes.
        assertEquals(1000 * 1200 + 3 * 30000, CalendarTimeUtil.calculateTravelTime(1000, 3));
        // 1500 and 1 would give 1,800,000 + 30,000 = 1,830,000 ms, just over half an hour, so the
        // method returns the no-leave-by marker instead.
        assertEquals(NO_LEAVE_BY_TIME, CalendarTimeUtil.calculateTravelTime(1500, 1));
    }

    @Test
    public void leaveByIsStartLessTravelAndTheAlertAdvancesFromItToTheStart() {
        NotificationInfo walk = meeting(5 * MINUTE_MS);
        assertEquals(START - 5 * MINUTE_MS, walk.leaveByTime());
        // The leave-by time is shown 15 minutes ahead of itself: START - 5 min becomes START - 20
        // min.
        assertEquals(START - 20 * MINUTE_MS, CalendarManager.showLeaveByTimeAt(walk.leaveByTime()));
        // Before the leave-by instant the state is LEAVE_BY; between leave-by and start it is
        // TIME_TO_GO; any moment after the start is RUNNING_LATE.
        assertEquals(AlertState.LEAVE_BY, state(START - 6 * MINUTE_MS, walk));
        assertEquals(AlertState.TIME_TO_GO, state(START - 4 * MINUTE_MS, walk));
        assertEquals(AlertState.RUNNING_LATE, state(START + 1, walk));

        // Without a travel time there is no leave-by, and the meeting waits until its start.
        NotificationInfo remote = meeting(NO_LEAVE_BY_TIME);
        assertEquals(NO_LEAVE_BY_TIME, remote.leaveByTime());
        assertEquals(AlertState.LEAVE_BY, state(START - 1, remote));
        assertEquals(AlertState.RUNNING_LATE, state(START + 1, remote));
    }

    @Test
    public void meetingsAreReadFromHalfAMinuteAgoToHalfAnHourAheadAndTheNextCheckIsHalfAnHourBefore() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        TestCalendar.register();
        long now = System.currentTimeMillis();
        // "ended" finished a minute ago and "later" starts 31 minutes on, so both fall outside the
        // window; "ongoing" and "soon" fall inside.
        TestCalendar.addEvent(app, "ended", "", now - 60 * MINUTE_MS, now - MINUTE_MS);
        TestCalendar.addEvent(app, "ongoing", "", now - 10 * MINUTE_MS, now + 20 * MINUTE_MS);
        TestCalendar.addEvent(app, "soon", "", now + 29 * MINUTE_MS, now + 60 * MINUTE_MS);
        TestCalendar.addEvent(app, "later", "", now + 31 * MINUTE_MS, now + 60 * MINUTE_MS);
        CalendarManager manager = new CalendarManager(new ApplicationContext(app));

        List<String> titles = new ArrayList<>();
        // A static location with no fix and an empty filter set, so the list holds only what the
        // time window admits.
        for (NotificationInfo info : manager.rawState(now, new LazyLocationStatic(null),
                EnumSet.noneOf(CalendarManager.EventFilter.class))) {
            titles.add(info.getEventName());
        }
        assertEquals("[ongoing, soon]", titles.toString());

        // Ten minutes on, "ongoing" began over 15 minutes ago and is not waited for; half an hour
        // before "soon" has passed, so the check moves on in five-minute steps to four minutes on.
        assertEquals(now + 14 * MINUTE_MS,
                manager.nextEventClosestInTime(app, now + 10 * MINUTE_MS, true));
    }

    /**
     * A 30-minute meeting in "Aurora" whose place match carries the given travel time as its last
     * argument.
     */
    private static NotificationInfo meeting(long travelTime) {
        return new NotificationInfo("Sync", "Aurora", START, START + 30 * MINUTE_MS, false,
                new NotificationPlaceMatch(null, 100, true, 0, travelTime));
    }

    private static AlertState state(long now, NotificationInfo info) {
        return CalendarManager.alertStateFromNotificationInfo(now, info);
    }
}
