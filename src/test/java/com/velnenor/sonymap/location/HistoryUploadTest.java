package com.velnenor.sonymap.location;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;

import backend.BackendServer;
import backend.TestApp;
import backend.TestBackend;
import backend.TestBeacons;
import backend.TestCalendar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * At work, the positioning service records where the user is and the app uploads that history
 * to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryUploadTest {

    private final TimeZone mDefaultZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void aPositionAtWorkIsUploadedAsALocationEvent() throws Exception {
        // Working hours are read from the local clock: a zone where it is now Wednesday noon.
        TestCalendar.localTimeIsWednesdayNoon();

        final BluetoothAdapter adapter = TestBeacons.switchOn(RuntimeEnvironment.getApplication());
        TestApp.startSignedIn("anna@office.example");
        final BackendServer backend = TestBackend.get();
        TestApp.idleUntil(() -> {
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:07", 102, 7, -62);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:08", 102, 8, -72);
            TestBeacons.hear(adapter, TestBeacons.POSITIONING, "C0:FF:EE:00:02:05", 102, 5, -92);
            SystemClock.sleep(100);
            return backend.getEvents("/locationevents").contains("10202");
        });

        JsonObject event = JsonParser.parseString(backend.getEvents("/locationevents"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("u1", event.get("userId").getAsString());
        assertEquals("102", event.get("buildingId").getAsString());
        assertEquals(55.701, event.get("latitude").getAsDouble(), 0.0005);
    }
}
