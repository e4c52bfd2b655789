/*
 * Starts the signed-in app with Bluetooth on and checks that the map opens on floor "10101". It
 * then delivers a myposition view link and keeps feeding beacon sightings until the map follows
 * the computed position to floor "10202". The fragment's private position and overlay fields are
 * read by reflection. Next the map is moved away and brought back with the my-position button,
 * checking that the overlay is visible only while the user's floor is shown.
 */
package com.velnenor.sonymap.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;

import backend.TestApp;
import backend.TestBeacons;

import com.velnenor.sonymap.R;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.mapview.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Beacons of the sample domain heard over Bluetooth place the user on their floor; the
 * my-position button and the myposition link show it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    @Test
    public void beaconsHeardShowMyPositionOnTheirFloor() throws Exception {
        final BluetoothAdapter adapter =
                TestBeacons.switchOn(RuntimeEnvironment.getApplication());
        final SonyMapActivity activity = TestApp.startSignedIn("anna@office.example");
        final MapViewFragment map = TestApp.getMapViewFragment(activity);
        assertEquals("10101", map.getCurrentFloor().getFloorId());

        // Building B: beacons 7 and 8 upstairs are near, 5 and 6 on the floor below are faint.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("sonymap://sonymap.velnenor.com/myposition"))));
        // Signals of -62 and -72 from minors 7 and 8 are much stronger than -92 and -94 from
        // minors 5 and 6, so floor 10202 is expected, not the one below.
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                hear(adapter, "C0:FF:EE:00:02:07", 102, 7, -62);
                hear(adapter, "C0:FF:EE:00:02:08", 102, 8, -72);
                hear(adapter, "C0:FF:EE:00:02:05", 102, 5, -92);
                hear(adapter, "C0:FF:EE:00:02:06", 102, 6, -94);
                SystemClock.sleep(100);
                // The current floor is checked for null before its id is read, since it may be
                // null while the map changes floors.
                return map.getCurrentFloor() != null
                        && "10202".equals(map.getCurrentFloor().getFloorId());
            }
        });
        // Private fields are read by name, so renaming mMyPositionGeoPoint or mMyLocation in the
        // fragment breaks this test.
        GeoPoint position = ReflectionHelpers.getField(map, "mMyPositionGeoPoint");
        assertEquals("102", position.getBuildingId());
        assertEquals("10202", position.getFloorId());
        Overlay overlay = ReflectionHelpers.getField(map, "mMyLocation");
        assertTrue(overlay.isVisible());

        // Away to building A, the my-position button brings the map back.
        map.centerOnFloorPoint(DomainCacheHandler.getCurrent().floorById("10101"), new PointF());
        waitForFloor(map, "10101");
        assertFalse(overlay.isVisible());
        activity.findViewById(R.id.my_position).performClick();
        waitForFloor(map, "10202");
        assertTrue(overlay.isVisible());
    }

    /**
     * Idles until the id of the map's current floor equals floorId.
     */
    private static void waitForFloor(final MapViewFragment map, final String floorId) {
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return floorId.equals(map.getCurrentFloor().getFloorId());
            }
        });
    }

    /**
     * Shorthand for a positioning-type sighting, so the test lines pass only address, major, minor
     * and signal strength.
     */
    private static void hear(BluetoothAdapter adapter, String address, int major, int minor,
            int rssi) {
        TestBeacons.hear(adapter, TestBeacons.POSITIONING, address, major, minor, rssi);
    }
}
