package com.velnenor.sonymap.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;

import backend.TestApp;

import com.velnenor.nlp.scanner.BleRangingManagerCompat;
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
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Beacons of the sample domain heard over Bluetooth place the user on their floor; the
 * my-position button and the myposition link show it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    private static final UUID BEACON_TYPE = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    @Test
    public void beaconsHeardShowMyPositionOnTheirFloor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        final BluetoothAdapter adapter =
                ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The ranging manager is process-wide and keeps the scanner of the first test's adapter.
        ReflectionHelpers.setStaticField(BleRangingManagerCompat.class, "sInstance", null);
        final SonyMapActivity activity = TestApp.startSignedIn("anna@office.example");
        final MapViewFragment map = TestApp.getMapViewFragment(activity);
        assertEquals("10101", map.getCurrentFloor().getFloorId());

        // Building B: beacons 7 and 8 upstairs are near, 5 and 6 on the floor below are faint.
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("sonymap://sonymap.velnenor.com/myposition"))));
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                    hear(callback, adapter, "C0:FF:EE:00:02:07", 102, 7, -62);
                    hear(callback, adapter, "C0:FF:EE:00:02:08", 102, 8, -72);
                    hear(callback, adapter, "C0:FF:EE:00:02:05", 102, 5, -92);
                    hear(callback, adapter, "C0:FF:EE:00:02:06", 102, 6, -94);
                }
                SystemClock.sleep(100);
                return map.getCurrentFloor() != null
                        && "10202".equals(map.getCurrentFloor().getFloorId());
            }
        });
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

    private static void waitForFloor(final MapViewFragment map, final String floorId) {
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return floorId.equals(map.getCurrentFloor().getFloorId());
            }
        });
    }

    private static void hear(ScanCallback callback, BluetoothAdapter adapter, String address,
            int major, int minor, int rssi) {
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF,
                0x4C, 0, 2, 0x15});
        record.putLong(BEACON_TYPE.getMostSignificantBits())
                .putLong(BEACON_TYPE.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class,
                "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class,
                        record.array()));
        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                adapter.getRemoteDevice(address), scanRecord, rssi, SystemClock.elapsedRealtimeNanos()));
    }
}
