/*
 * Exercises the preference screen through its ListView. Helpers find a preference in the list
 * adapter by its title and click it, and nine taps on the action bar reveal the hidden debug
 * category. The tests check the titles and a summary. They check that the orientation and
 * debug-tool toggles change a running map activity's orientation and drawer, and that history
 * upload starts a service or sets a repeating alarm. They also check that the debug toggles lead
 * to notifications, uploaded events and log lines while beacons are heard. Listeners that TestApp
 * keeps for map activities are dropped after each test.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.TestApp;
import backend.TestBackend;
import backend.TestBeacons;
import backend.TestCalendar;

import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.location.HistoryUploadService;
import com.velnenor.sonymap.location.floorplan.TriggerFloorplanReceiver;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import io.incubation.smartoffice.R;

/**
 * The settings screen as the drawer opens it, its hidden debug category, and what its
 * preferences change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final TimeZone mDefaultZone = TimeZone.getDefault();

    @After
    public void dropTheMapsListeners() {
        // Runs after every test, so listeners left by one test's map activity cannot react during
        // the next test.
        TestApp.dropListeners();
    }

    @Test
    public void showsTheSettingsAndNineTapsOnTheBarRevealTheDebugCategory() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // android.R.id.list is the preference list; the helpers below cast each of its adapter
        // items to Preference.
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        assertEquals("Settings", activity.getTitle().toString());
        List<String> shown = shownTitles(list);
        assertTrue(shown.contains("Meeting notifications"));
        assertTrue(shown.contains("Delete maps"));
        // The debug category stays out of the adapter until revealDebugCategory has run.
        assertFalse(shown.contains("Debug"));
        // With no sound chosen, the Sound preference shows the default-sound summary.
        assertEquals("Default sound", preferenceTitled(list, "Sound").getSummary().toString());

        revealDebugCategory(activity);
        shown = shownTitles(list);
        assertTrue(shown.contains("Debug"));
        assertTrue(shown.contains("Beacon setup mode"));
        // The reveal is stored in the shared preferences as ShowDebugOptions, not only shown in
        // the list.
        assertTrue(SharedPrefsUtils.getPrefs(activity).getBoolean("ShowDebugOptions", false));
    }

    @Test
    public void portraitOnlyAndTheDebugToolsTakeEffectOnTheRunningMap() throws Exception {
        SonyMapActivity map = TestApp.startSignedIn("bo@office.example");
        // Settings are opened from the map's options menu, so the map activity is still running
        // while preferences change and their effect can be read from it.
        TestApp.getMapViewFragment(map).onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = (SettingsActivity) TestApp.startNextActivity(map);
        ListView list = (ListView) settings.findViewById(android.R.id.list);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, map.getRequestedOrientation());
        // Clicking toggles the check box; the running map must switch to portrait without being
        // restarted.
        click(list, "Portrait only");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, map.getRequestedOrientation());

        // These are the three drawer texts the debug tools should add; only the first is checked
        // to be absent beforehand.
        String[] tools = {map.getString(R.string.menu_pos_measurements),
                map.getString(R.string.menu_debug_history),
                map.getString(R.string.sonymap_click_to_collect_bt)};
        assertFalse(drawerTexts(map).contains(tools[0]));
        revealDebugCategory(settings);
        click(list, "Collect position measurements");
        click(list, "Show history on the map");
        click(list, "Collect Wi-Fi");
        assertTrue(drawerTexts(map).containsAll(Arrays.asList(tools)));
    }

    @Test
    public void historyIsUploadedNowOrEveryHalfHourAsSet() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        revealDebugCategory(activity);

        // Upload now starts HistoryUploadService directly, so it is looked for among all services
        // started in the application.
        click(list, "Upload history now");
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(started ->
                HistoryUploadService.class.getName().equals(started.getComponent().getClassName())));

        // The first click turns periodic upload on; idling runs the posted work that schedules a
        // repeating alarm of 1800000 ms, that is 30 × 60 × 1000.
        click(list, "Upload history every 30 minutes");
        ShadowLooper.idleMainLooper();
        // Taken as the first scheduled alarm; any alarm scheduled earlier in the test would be
        // picked instead.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(1800000L, alarm.getIntervalMs());
        assertEquals(HistoryUploadService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The second click turns it off again and must cancel the alarm, leaving none scheduled.
        click(list, "Upload history every 30 minutes");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void theDebugSettingsNotifyTriggersAndZonesAndKeepAndDumpTheHistory()
            throws Exception {
        // Positions are kept in working hours of the local clock: Wednesday noon.
        TestCalendar.localTimeIs(Calendar.WEDNESDAY, 12);
        TestApp.deliverPositioningCommands();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The returned adapter is the one the fake beacon advertisements are delivered through.
        BluetoothAdapter adapter = TestBeacons.switchOn(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        revealDebugCategory(settings);
        // History display is switched on before the map starts, so the map can keep and upload
        // positions.
        click(list, "Show history on the map");
        SonyMapActivity map = TestApp.startSignedIn("anna@office.example");
        MapViewFragment mapView = TestApp.getMapViewFragment(map);
        // Positioning has the domain's beacons once it places the user.
        TestApp.idleUntil(() -> {
            // Each round hears the positioning beacon at -62 dBm and waits 100 ms, until the map's
            // private mMyPositionGeoPoint, read by reflection, is set.
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:01", 101, 1, -62);
            SystemClock.sleep(100);
            return ReflectionHelpers.getField(mapView, "mMyPositionGeoPoint") != null;
        });
        click(list, "Debug triggers");
        click(list, "Floor plan event notifications");

        // Under the beacon by Aurora, the floor trigger fires.
        TestApp.idleUntil(() -> {
            // A stronger -55 dBm signal from the same beacon is repeated until the notification
            // with id "Floor".hashCode() is posted.
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:01", 101, 1, -55);
            SystemClock.sleep(100);
            return shadowOf(notifications).getNotification("Floor".hashCode()) != null;
        });
        Notification floor = shadowOf(notifications).getNotification("Floor".hashCode());
        // The title names room 1010101 with the time spent there, and the text gives building and
        // floor ids as 101:10101.
        assertEquals("Entered 1010101 (0s)", shadowOf(floor).getContentTitle().toString());
        assertEquals("Floor (101:10101)", shadowOf(floor).getContentText().toString());

        // A position kept at work is uploaded, and kept on while the history is shown on the map;
        // it goes to the log after the header.
        BackendServer backend = TestBackend.get();
        TestApp.idleUntil(() -> {
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:01", 101, 1, -55);
            SystemClock.sleep(100);
            // Waits until the backend has received a location event that mentions floor 10101.
            return backend.getEvents("/locationevents").contains("10101");
        });
        click(list, "Dump history to the log");
        // The dump must log the CSV header and then a row with building 101, floor 10101 and a
        // latitude starting 55.7.
        TestApp.idleUntil(() -> logged("timestamp,building,floor,latitude,longitude,accuracy")
                && logged(",101,10101,55.7"));

        // Positioning reports walking into a floor-plan zone; the device has an id and its network
        // a type name, as on Android.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        // The type name is set by reflection on the active network's info, because the receiver
        // reads it from there.
        ReflectionHelpers.setField(app.getSystemService(ConnectivityManager.class)
                .getActiveNetworkInfo(), "mTypeName", "WIFI");
        // The broadcast goes straight to TriggerFloorplanReceiver with proximity id 1010201 and
        // transition type 1; the notification it yields is expected under id 42, starting
        // "entering 1010201".
        app.sendBroadcast(new Intent("action_trigger").setClass(app, TriggerFloorplanReceiver.class)
                .putExtra("proximity_id", "1010201").putExtra("transition_type", 1));
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(42) != null);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(42)).getContentText()
                .toString().startsWith("entering 1010201"));
    }

    private static boolean logged(String text) {
        // Scans every captured log entry for a substring; it does not matter which tag or level
        // the entry has.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Nine taps on the action bar show the debug category. */
    private static void revealDebugCategory(SettingsActivity activity) {
        View actionBar = activity.findViewById(R.id.action_bar);
        for (int i = 0; i < 9; i++) {
            // Exactly nine clicks are sent without idling in between; the single idle afterwards
            // runs whatever the taps posted, including the list update.
            actionBar.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void click(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a missing title into "null", so a preference without a title
            // never matches.
            if (title.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                // The item view comes from adapter.getView with no recycled view, and the click
                // carries the item's id as a real tap would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A title that is absent or hidden fails the test at once instead of being silently
        // skipped.
        throw new AssertionError("not shown: " + title);
    }

    /** The texts of the map's drawer, its menu at the end. */
    private static List<String> drawerTexts(SonyMapActivity map) {
        RecyclerView drawer = (RecyclerView) map.findViewById(R.id.drawer_list);
        // Scrolling to the last item and idling lays out the menu at the end of the drawer; only
        // children that are laid out are collected.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        addTexts(drawer, texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        // Depth-first: subclasses of TextView such as buttons are collected too, and groups are
        // searched child by child in order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static List<String> shownTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are collected in adapter order, including category headers, which is why
            // "Debug" appears here once it is revealed.
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    private static Preference preferenceTitled(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Returns the first preference with that exact title.
            Preference preference = (Preference) adapter.getItem(i);
            if (title.equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
        }
        throw new AssertionError("not shown: " + title);
    }
}
