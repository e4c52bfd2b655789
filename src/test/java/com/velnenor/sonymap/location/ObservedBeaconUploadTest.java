/*
 * Checks that beacons heard while the app positions itself reach the backend as beacon events once
 * the upload alarm fires. The test starts a signed-in map and keeps reporting two sightings until
 * the map fragment holds a position. It then broadcasts BOOT_COMPLETED and idles the main looper
 * so the boot handling runs. Next it finds the scheduled alarm whose operation is the upload
 * service's PendingIntent and fires it by hand. Finally it polls the backend's /beaconevents list
 * until something arrives.
 */
package com.velnenor.sonymap.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import backend.BackendServer;
import backend.TestApp;
import backend.TestBackend;
import backend.TestBeacons;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnenor.sonymap.fragments.MapViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Beacons heard while positioning reach the backend on the daily alarm armed at boot. */
@RunWith(RobolectricTestRunner.class)
public class ObservedBeaconUploadTest {

    @Test
    public void beaconsHeardAreUploadedOnTheAlarmArmedAtBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final BluetoothAdapter adapter = TestBeacons.switchOn(app);
        final MapViewFragment map =
                TestApp.getMapViewFragment(TestApp.startSignedIn("anna@office.example"));
        TestApp.idleUntil(() -> {
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:01", 101, 1, -62);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:01:02", 101, 2, -70);
            SystemClock.sleep(100);
            return ReflectionHelpers.getField(map, "mMyPositionGeoPoint") != null;
        });

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // FLAG_NO_CREATE gives back an existing PendingIntent or null. If nothing was armed for
        // the upload service, upload is null and the equals call below throws, which fails the
        // test.
        PendingIntent upload = PendingIntent.getService(app, 0,
                new Intent(app, ObservedBeaconUploadService.class), PendingIntent.FLAG_NO_CREATE);
        // Only the alarm whose operation equals the upload intent is fired, so other alarms armed
        // at boot stay pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (upload.equals(alarm.operation)) {
                alarms.fireAlarm(alarm);
            }
        }
        final BackendServer backend = TestBackend.get();
        // getEvents returns the stored array as JSON text, so "[]" means nothing has been posted
        // yet.
        TestApp.idleUntil(() -> !backend.getEvents("/beaconevents").equals("[]"));

        // Only the first posted event is inspected.
        JsonObject event = JsonParser.parseString(backend.getEvents("/beaconevents"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(TestBeacons.POSITIONING.toString(), event.get("uuid").getAsString());
        assertEquals(101, event.get("major").getAsInt());
        assertEquals("10101", event.get("floorId").getAsString());
    }
}
