/*
 * Loads events for a user placed in building 101 and checks when the lunch suggestion appears and
 * how dismissing it mutes it. Each check shifts the default time zone so that the current instant
 * reads as the wanted weekday and time, then runs the loader synchronously. The test restores the
 * original zone afterwards, because the zone is global to the JVM.
 */
package com.velnenor.sonymap.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import backend.TestApp;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.location.LazyLocationStatic;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lunch rules of EventsLoader: weekdays 11:00 to 12:59 in the building you are in; the mute. */
@RunWith(RobolectricTestRunner.class)
public class EventsLoaderTest {

    /**
     * Captured when the test object is built, before any test changes the default zone.
     */
    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private Application mApp;
    private EventsLoader mLoader;

    @Before
    public void inBuildingA() throws Exception {
        // Sign-in, bound services and a downloaded domain must all be in place before the loader
        // is built.
        mApp = RuntimeEnvironment.getApplication();
        TestApp.signIn(mApp, "bo@office.example");
        TestApp.bindServices(mApp);
        TestApp.downloadDomain(mApp);
        mLoader = new EventsLoader(mApp);
        mLoader.setLazyLocation(at("101", "10101"));
    }

    /** A position as the positioning service reports it, with its building and floor. */
    private static LazyLocationStatic at(String buildingId, String floorId) {
        // The building and floor reach the loader only through the buildingID and floorID extras;
        // the latitude and longitude are left unset.
        Location location = new Location("nlp");
        Bundle extras = new Bundle();
        extras.putString("buildingID", buildingId);
        extras.putString("floorID", floorId);
        location.setExtras(extras);
        return new LazyLocationStatic(location);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void lunchIsOfferedOnWeekdaysFromElevenToOneInTheBuildingsRestaurant() {
        // 10:59 gives nothing, 11:00 and 12:59 give the lunch event, 13:00 gives nothing again,
        // and weekends give nothing at any hour.
        assertEquals(0, lunchAt(Calendar.FRIDAY, 10, 59).size());
        assertTrue(lunchAt(Calendar.FRIDAY, 11, 0).get(0) instanceof LunchEvent);
        assertEquals(1, lunchAt(Calendar.MONDAY, 12, 59).size());
        assertEquals(0, lunchAt(Calendar.MONDAY, 13, 0).size());
        assertEquals(0, lunchAt(Calendar.SATURDAY, 12, 0).size());
        assertEquals(0, lunchAt(Calendar.SUNDAY, 12, 0).size());

        // Building B has no restaurant.
        mLoader.setLazyLocation(at("102", "10201"));
        assertEquals(0, lunchAt(Calendar.FRIDAY, 11, 0).size());
    }

    @Test
    public void dismissingLunchMutesItForTwelveHours() {
        List<Event> events = lunchAt(Calendar.TUESDAY, 11, 30);
        long before = System.currentTimeMillis();
        events.get(0).dismissInBackground(new ApplicationContext(mApp));
        long mutedTo = SharedPrefsUtils.getPrefs(mApp).getLong(LunchEvent.PREF_LUNCH_MUTE, 0);
        // The mute end lies between 12 hours after the moment before the dismiss and 12 hours
        // after the moment after it, so it was set to the dismiss time plus 12 hours.
        assertTrue(mutedTo >= before + TimeUnit.HOURS.toMillis(12));
        assertTrue(mutedTo <= System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12));
        assertEquals(0, lunchAt(Calendar.TUESDAY, 11, 30).size());

        // A mute that has run out no longer hides lunch.
        SharedPrefsUtils.getPrefs(mApp).edit()
                .putLong(LunchEvent.PREF_LUNCH_MUTE, System.currentTimeMillis() - 1).commit();
        assertEquals(1, lunchAt(Calendar.TUESDAY, 11, 30).size());
    }

    /**
     * Loads the events in a time zone whose local time is now the given weekday and time (a few
     * seconds past the minute), as the loader reads local time from the default zone.
     */
    private List<Event> lunchAt(int dayOfWeek, int hour, int minute) {
        // UTC first, so the offset computed below is relative to UTC and not to the previous test
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance();
        Calendar local = (Calendar) now.clone();
        local.set(Calendar.HOUR_OF_DAY, hour);
        local.set(Calendar.MINUTE, minute);
        // Only the hour, minute and second are set; the milliseconds stay those of now.
        local.set(Calendar.SECOND, 5);
        // Moves forward a day at a time until the weekday matches, so local is up to six days
        // ahead; if today already matches and the hour has passed, the offset is negative. For
        // example, asking for Friday 11:00 on a Friday at 12:00 UTC gives an offset of about minus
        // 55 minutes.
        while (local.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            local.add(Calendar.DATE, 1);
        }
        // With this raw offset, the current instant read in the default zone shows the chosen
        // weekday and time.
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (local.getTimeInMillis() - now.getTimeInMillis()), "Test"));
        // loadInBackground is called directly, so the events are computed on the test thread.
        return mLoader.loadInBackground().getEvents();
    }
}
