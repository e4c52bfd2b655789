/*
 * Checks the location events that the signed-in app uploads to the test backend's
 * "/locationevents" endpoint, once inside and once outside working hours. Each test fixes the
 * local clock with TestCalendar, delivers positioning commands, and notes how many events the
 * backend already holds. It then starts the app and idles until that count grows, and inspects the
 * first new event. The backend keeps its events across the process, so only events past the noted
 * count are used. @After restores the default zone and clears the static instances so the next
 * test begins without them.
 */
package com.velnenor.sonymap.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;

import backend.BackendServer;
import backend.TestApp;
import backend.TestBackend;
import backend.TestBeacons;
import backend.TestCalendar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnenor.nlp.history.HistoryDatabase;
import com.velnenor.nlp.utils.atwork.AtWorkDetector;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * At work, the positioning service records where the user is and the app uploads that history
 * to the backend; out of working hours only the time of leaving is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryUploadTest {

    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private BackendServer mBackend;

    @Before
    public void startBackend() throws Exception {
        // Events held by this backend persist across tests, so each test compares against its own
        // starting count.
        mBackend = TestBackend.get();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefaultZone);
        // The working-hours detector and the history store are process-wide.
        ReflectionHelpers.setStaticField(AtWorkDetector.class, "sInstance", null);
        ReflectionHelpers.setStaticField(HistoryDatabase.class, "sInstance", null);
        // Clears listeners the started app left registered, so they do not carry into the next
        // test.
        TestApp.dropListeners();
    }

    @Test
    public void aPositionAtWorkIsUploadedAsALocationEvent() throws Exception {
        // Working hours are read from the local clock: a zone where it is now Wednesday noon.
        TestCalendar.localTimeIs(Calendar.WEDNESDAY, 12);
        TestApp.deliverPositioningCommands();

        final BluetoothAdapter adapter = TestBeacons.switchOn(RuntimeEnvironment.getApplication());
        // Counted before the app starts, so the event at index before is the first new one.
        final int before = events().size();
        TestApp.startSignedIn("anna@office.example");
        // Each pass hears the beacons again and sleeps 100 ms, so scanning keeps seeing fresh
        // sightings until an upload arrives.
        TestApp.idleUntil(() -> {
            // Arguments are address, major, minor and signal strength; major 102 matches the
            // expected buildingId "102", and -62 is the strongest of the three.
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:07", 102, 7, -62);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:08", 102, 8, -72);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:05", 102, 5, -92);
            SystemClock.sleep(100);
            return events().size() > before;
        });

        JsonObject event = events().get(before).getAsJsonObject();
        assertEquals("u1", event.get("userId").getAsString());
        assertEquals("102", event.get("buildingId").getAsString());
        // A tolerance of 0.0005 accepts any latitude from 55.7005 to 55.7015.
        assertEquals(55.701, event.get("latitude").getAsDouble(), 0.0005);
    }

    @Test
    public void outOfWorkingHoursAnEventWithoutAPositionIsUploaded() throws Exception {
        // 19:00 on a Wednesday, outside the hours under which the first test sees a position
        // uploaded.
        TestCalendar.localTimeIs(Calendar.WEDNESDAY, 19);
        TestApp.deliverPositioningCommands();
        final int before = events().size();
        TestApp.startSignedIn("anna@office.example");
        TestApp.idleUntil(() -> events().size() > before);

        JsonObject event = events().get(before).getAsJsonObject();
        assertEquals("u1", event.get("userId").getAsString());
        // The pattern needs a four-digit year, month and day, a "T", then exactly eight digits or
        // colons such as 19:00:00, with no zone or fraction after it.
        assertTrue(event.get("timestamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT[0-9:]{8}"));
        // The event carries no latitude key at all, not merely an empty one.
        assertFalse(event.has("latitude"));
    }

    /** The location events the backend has received in this process. */
    private JsonArray events() {
        // getEvents returns the events as JSON array text, which is parsed anew on every call.
        return JsonParser.parseString(mBackend.getEvents("/locationevents")).getAsJsonArray();
    }
}
