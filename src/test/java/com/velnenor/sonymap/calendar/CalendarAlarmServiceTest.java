/*
 * Sets up a signed-in user with a downloaded domain, a registered calendar and a positioning
 * service bound in process. The user is placed at the room Aurora's location, with building and
 * floor ids as extras. Each test adds events and forces a refresh through CalendarReceiver.
 * runService then starts the CalendarAlarmService the receiver asked for and feeds location
 * updates until the service's handler has worked through its queue, then returns the notification
 * with id 99999. The tests cover a quiet upcoming meeting and its alarms, a started meeting with
 * sound and vibration that goes away on arrival, removal by swipe or by action, the combined inbox
 * form, and switching notifications off in the settings.
 */
package com.velnenor.sonymap.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;

import backend.TestApp;
import backend.TestCalendar;

import com.velnenor.nlp.NlpService;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.sonymap.SettingsActivity;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.settings.SettingsUtil;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Meeting notifications: CalendarReceiver hands each broadcast to CalendarAlarmService, which
 * reads the calendar, matches the meeting room, and posts, updates or removes the notification.
 * The user stands in the room Aurora, as the positioning service reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlarmServiceTest {

    /**
     * 60000 ms; event times below are offsets from the current time in these units.
     */
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private Application mApp;
    private NotificationManager mNotifications;
    private Messenger mPositioning;
    private Location mHere;

    @Before
    public void signedInWithACalendar() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        NlpService nlp = Robolectric.buildService(NlpService.class).create().get();
        // bindService in the app is answered with this service's binder, so the app talks to the
        // same instance the test feeds positions into.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, NlpService.class), nlp.onBind(new Intent()));
        // The test's own Messenger over that service carries the location updates that runService
        // sends.
        mPositioning = new Messenger(nlp.onBind(new Intent()));
        TestApp.signIn(mApp, "bo@office.example");
        TestApp.downloadDomain(mApp);
        // Calendar read permission is granted before any service run.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        TestCalendar.register();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        DomainCache cache = DomainCacheHandler.getCurrent();
        // The position is the location the domain cache gives for room 1010101.
        GeoPoint aurora = cache.getAuxIndex().getRoomLocation(cache.roomById("1010101"));
        mHere = new Location("nlp");
        mHere.setLatitude(aurora.getLatitude());
        mHere.setLongitude(aurora.getLongitude());
        Bundle extras = new Bundle();
        // The building and floor ids travel as string extras of the Location.
        extras.putString("buildingID", "101");
        extras.putString("floorID", "10101");
        mHere.setExtras(extras);
    }

    @Test
    public void aMeetingSoonIsNotifiedQuietlyWithItsRoomForTheMap() throws Exception {
        // The meeting starts ten minutes from now, so it is upcoming rather than started.
        long start = System.currentTimeMillis() + 10 * MINUTE;
        TestCalendar.addEvent(mApp, "Sync", "Aurora", start, start + 30 * MINUTE);

        CalendarReceiver.forceRefresh(mApp);
        Notification notification = runService();

        assertTrue(text(notification).contains("Sync"));
        assertNull(notification.sound);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SonyMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.velnenor.sonymap.ACTION_SHOW_MEETINGS", open.getAction());
        // The meeting key joins title, room and start millis with underscores, for example
        // "Sync_Aurora_" followed by start.
        assertEquals("Sync_Aurora_" + start,
                open.getStringExtra("com.velnenor.sonymap.EXTRA_SHOW_MEETING_KEY"));

        // The next refresh and the noisy alert are both set for the leave-by time, which for a
        // user in the room is the start.
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Counts only alarms that fire CalendarReceiver; other scheduled alarms are ignored.
        int calendarAlarms = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (CalendarReceiver.class.getName().equals(fired.getComponent().getClassName())) {
                assertEquals(start, alarm.getTriggerAtMs());
                calendarAlarms++;
            }
        }
        assertEquals(2, calendarAlarms);
    }

    @Test
    public void aStartedMeetingRingsAndVibratesAsSetAndGoesWhenYouArrive() throws Exception {
        // Starting one minute ago makes the meeting already running, which asks for sound and
        // vibration.
        long start = System.currentTimeMillis() - MINUTE;
        TestCalendar.addEvent(mApp, "Sync", "Aurora", start, start + 30 * MINUTE);

        CalendarReceiver.forceRefresh(mApp);
        Notification notification = runService();
        assertNotNull(notification.sound);
        assertNotNull(notification.vibrate);

        // The positioning service reports that the user entered the meeting room.
        Intent arrived = new Intent("action_trigger").setClass(mApp, CalendarReceiver.class)
                .putExtra("trigger_request", new TriggerRequest("Sync_Aurora_" + start));
        mApp.sendBroadcast(arrived);
        // After the arrival, the service run must leave no meeting notification.
        assertNull(runService());
    }

    @Test
    public void notAttendingAndSwipingRemoveTheNotification() throws Exception {
        long start = System.currentTimeMillis() + 10 * MINUTE;
        TestCalendar.addEvent(mApp, "Sync", "Aurora", start, start + 30 * MINUTE);
        CalendarReceiver.forceRefresh(mApp);
        Notification notification = runService();

        // The user swipes the notification away.
        mNotifications.cancel(99999);
        notification.deleteIntent.send();
        assertNull(runService());
        CalendarReceiver.forceRefresh(mApp);
        // A forced refresh must not bring the dismissed meeting back.
        assertNull(runService());

        // A second event with another title gets a new key, so it is notified even though the
        // first was dismissed.
        TestCalendar.addEvent(mApp, "Review", "Aurora", start, start + 30 * MINUTE);
        CalendarReceiver.forceRefresh(mApp);
        notification = runService();
        assertTrue(text(notification).contains("Review"));
        // Sending the first action's intent is taken here as not attending, and must remove the
        // notification.
        notification.actions[0].actionIntent.send();
        assertNull(runService());
    }

    @Test
    public void severalMeetingsShareAnInboxNotificationWithoutSoundOrVibrationWhenTurnedOff()
            throws Exception {
        // An empty sound and vibration off silence the alert; FakeMeeting with room 1010201 adds a
        // second meeting beside the calendar event.
        SharedPrefsUtils.getPrefs(mApp).edit().putString("NotificationSound", "")
                .putBoolean("NotificationVibrate", false)
                .putString("FakeMeeting", "1010201").commit();
        long start = System.currentTimeMillis() - MINUTE;
        TestCalendar.addEvent(mApp, "Sync", "Aurora", start, start + 30 * MINUTE);

        CalendarReceiver.forceRefresh(mApp);
        Notification notification = runService();

        // The inbox form lists one line per meeting, so two meetings give two lines.
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        String both = lines[0] + "\n" + lines[1];
        assertTrue(both.contains("Sync") && both.contains("Daily project update (F)"));
        assertNull(notification.sound);
        assertNull(notification.vibrate);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.velnenor.sonymap.ACTION_SHOW_MEETINGS", open.getAction());
    }

    @Test
    public void meetingNotificationsSwitchedOffInTheSettingsTakeTheNotificationAway()
            throws Exception {
        long start = System.currentTimeMillis() + 10 * MINUTE;
        TestCalendar.addEvent(mApp, "Sync", "Aurora", start, start + 30 * MINUTE);
        CalendarReceiver.forceRefresh(mApp);
        assertNotNull(runService());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Below the category title, its first preference: meeting notifications.
        list.performItemClick(null, 1, 1);
        assertFalse(SettingsUtil.showMeetingNotifications(mApp));
        assertNull(runService());
    }

    private static String text(Notification notification) {
        // Reads only EXTRA_TEXT, so this needs a notification that has a plain text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Starts the service the receiver asked for, as Android does, and waits until it has handled
     * the intent, with the positioning service reporting the user's position meanwhile.
     *
     * @return the meeting notification shown then, or null
     */
    private Notification runService() throws Exception {
        // Idling runs the receiver so that its startService call is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mApp).getNextStartedService();
        // Other started services are skipped until the calendar service's intent is reached.
        while (!CalendarAlarmService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(mApp).getNextStartedService();
        }
        // flags 0 and start id 1, as for a first start.
        CalendarAlarmService service = Robolectric.buildService(CalendarAlarmService.class, intent)
                .create().startCommand(0, 1).get();
        Handler handler = ReflectionHelpers.getField(service, "mCalendarHandler");
        final AtomicBoolean handled = new AtomicBoolean();
        // The marker is queued behind the work the service has already posted, so it runs only
        // once that work is done.
        handler.post(() -> handled.set(true));
        TestApp.idleUntil(() -> {
            try {
                // Each round reports the user at Aurora again, so the service gets a position
                // while it works.
                mPositioning.send(Message.obtain(null, NlpService.MSG_SEND_LOCATION_UPDATE, mHere));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return handled.get();
        });
        // Null when the service left no meeting notification.
        return shadowOf(mNotifications).getNotification(99999);
    }
}
