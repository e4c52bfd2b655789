package com.velnenor.sonymap.location.floorplan;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;

import backend.BackendServer;
import backend.TestApp;
import backend.TestBackend;
import backend.TestBeacons;
import backend.TestCalendar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.utils.SetupConstants;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * With the map open at work, walking into a floor-plan zone and out of it again reaches the
 * backend as an enter and an exit event.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerFloorplanUploadTest {

    private final TimeZone mDefaultZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void enteringAndLeavingAFloorPlanZoneIsPosted() throws Exception {
        // Zones are watched in working hours of the local clock: Wednesday noon.
        TestCalendar.localTimeIs(Calendar.WEDNESDAY, 12);
        TestApp.deliverPositioningCommands();

        Application app = RuntimeEnvironment.getApplication();
        final BluetoothAdapter adapter = TestBeacons.switchOn(app);
        // The device has an id and its network a type name, as on Android.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        ReflectionHelpers.setField(app.getSystemService(ConnectivityManager.class)
                .getActiveNetworkInfo(), "mTypeName", "WIFI");
        TestApp.signIn(app, "anna@office.example");
        TestApp.downloadDomain(app);
        TestApp.bindServices(app);
        ActivityController<SonyMapActivity> controller =
                TestApp.launch(TestApp.launcherIntent(app));
        // Once the map has handed the domain's beacons to positioning, positioning restarts its
        // zone watch with the persisted zones only, so the map's zone is watched again from the
        // next time the user comes back to the map.
        final MapViewFragment map = TestApp.getMapViewFragment(controller.get());
        TestApp.idleUntil(() -> {
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:01", 101, 1, -62);
            SystemClock.sleep(100);
            return ReflectionHelpers.getField(map, "mMyPositionGeoPoint") != null;
        });
        controller.pause().stop().restart().start().resume();
        final BackendServer backend = TestBackend.get();
        // Near the zone's beacon in Borealis upstairs, then away to the other end of the floor.
        TestApp.idleUntil(() -> {
            TestBeacons.hear(adapter, SetupConstants.UUID_FLOORPLAN, "C0:FF:EE:00:01:09", 101, 9,
                    -60);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:03", 101, 3, -62);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:04", 101, 4, -80);
            SystemClock.sleep(100);
            return backend.getEvents("/floorplanappevents").contains("enter");
        });
        // Inside a zone, positioning listens again on its alarm some minutes later.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("start_ranging".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        TestApp.idleUntil(() -> {
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:03", 101, 3, -80);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:04", 101, 4, -62);
            SystemClock.sleep(100);
            return backend.getEvents("/floorplanappevents").contains("exit");
        });

        JsonArray events = JsonParser.parseString(backend.getEvents("/floorplanappevents"))
                .getAsJsonArray();
        assertEquals(2, events.size());
        JsonObject enter = events.get(0).getAsJsonObject();
        assertEquals("enter", enter.get("type").getAsString());
        assertEquals("1010201", enter.get("proximityId").getAsString());
        assertEquals("u1", enter.get("userId").getAsString());
        assertEquals("d1", enter.get("deviceId").getAsString());
        assertEquals("exit", events.get(1).getAsJsonObject().get("type").getAsString());
    }
}
