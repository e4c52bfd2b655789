/*
 * Drives the map's beacon setup mode end to end. start() signs in, switches Bluetooth on, sets the
 * SetupMode preference and waits until the SetupOverlay lists the floor's two beacons. hear()
 * fakes scans by building an iBeacon ScanResult and delivering it only to scan callbacks declared
 * inside the given detector class, so NearbyDetector and BeaconDetector can be fed separately.
 * tapBeacon() turns a drawn beacon into a screen tap, and openSetupOf() taps twice to reach
 * BeaconSetupFragment. Results are read back from SetupDatabase, and GATT writes are read from a
 * service the test builds itself.
 */
package com.velnenor.sonymap.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import backend.TestApp;
import backend.TestBeacons;

import com.velnenor.nlp.scanner.BleRangingManagerCompat;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.data.SetupDatabase;
import com.velnenor.sonymap.renderer.Vec2;
import com.velnenor.sonymap.ui.overlays.SetupOverlay;
import com.velnenor.sonymap.utils.BeaconDetector;
import com.velnenor.sonymap.utils.NearbyDetector;
import com.velnenor.sonymap.utils.SetupConstants;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Beacon setup mode of the debug settings: finding, marking and saving beacons. */
@RunWith(RobolectricTestRunner.class)
public class BeaconSetupTest {

    /** What the scanned beacons advertise; two bytes each, so that byte order tells. */
    private static final int MAJOR = 0x1234;
    /**
     * 0xABCD has its top bit set, so the read test also shows that the two minor bytes come back
     * unsigned.
     */
    private static final int MINOR = 0xABCD;

    /**
     * Set by start() and used by the tests and helpers afterwards; mAdapter is the adapter whose
     * shadowed LE scanner hear() feeds.
     */
    private SonyMapActivity mActivity;
    private MapViewFragment mMap;
    private BluetoothAdapter mAdapter;

    @After
    public void tearDown() {
        // Runs after every test, so listeners left by that test's activity are not carried into
        // the next one.
        TestApp.dropListeners();
    }

    private SetupOverlay start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android ties BLE scan results to location permission, so the permission is granted
        // before anything starts scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must report STATE_ON before the scanners can be started.
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        // Process-wide: they keep the first test's adapter and application.
        ReflectionHelpers.setStaticField(BleRangingManagerCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SetupDatabase.class, "sInstance", null);
        mActivity = TestApp.startSignedIn("anna@office.example");
        mMap = TestApp.getMapViewFragment(mActivity);
        // The later assertions depend on this starting floor: the major is built from 10101, and
        // the first free minor is counted on it.
        assertEquals("10101", mMap.getCurrentFloor().getFloorId());
        // What the debug settings' "Beacon setup mode" check box does.
        SharedPrefsUtils.getPrefs(mActivity).edit().putBoolean("SetupMode", true).apply();
        // The overlay is read from a private field. start() polls its mBeacons list rather than
        // sleeping and returns only once exactly two beacons are listed.
        final SetupOverlay overlay = ReflectionHelpers.getField(mMap, "mSetupOverlay");
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                List<BleBeacon> shown = ReflectionHelpers.getField(overlay, "mBeacons");
                return shown != null && shown.size() == 2;
            }
        });
        return overlay;
    }

    @Test
    public void setupModeMarksAndFindsNearbyBeaconsAndSavesAnAddedOne() throws Exception {
        SetupOverlay overlay = start();
        assertEquals("Setup mode", ((TextView) mActivity.findViewById(R.id.text1)).getText().toString());

        // Marking: beacon 1 is heard well, beacon 2 faintly; at the end of the period they turn
        // green and yellow.
        TestApp.clickDrawerRow(mActivity, "Nearby beacons");
        hear(NearbyDetector.class, "C0:FF:EE:00:01:01", -60);
        hear(NearbyDetector.class, "C0:FF:EE:00:01:02", -80);
        // idleFor moves the main looper's clock 10 s, which runs the timers that end the marking
        // period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<BleBeacon> shown = ReflectionHelpers.getField(overlay, "mBeacons");
        List<?> drawn = ReflectionHelpers.getField(overlay, "mDrawables");
        // mBeacons and mDrawables are parallel lists, where index i of one draws index i of the
        // other. Only the RGB bits are compared, so the paint's alpha does not matter.
        for (int i = 0; i < 2; i++) {
            Paint paint = ReflectionHelpers.getField(drawn.get(i), "mPaint");
            int expected = shown.get(i).getId().endsWith("01") ? Color.GREEN : Color.YELLOW;
            assertEquals(expected & 0xFFFFFF, paint.getColor() & 0xFFFFFF);
        }

        // Finding: a beacon held close to the phone shows its floor.
        TestApp.clickDrawerRow(mActivity, "Find beacon");
        // The same close reading at -30 is sent four times, as in every find, read and configure
        // step in these tests.
        for (int i = 0; i < 4; i++) {
            hear(BeaconDetector.class, "C0:FF:EE:00:02:07", -30);
        }
        // A successful find switches the map to the beacon's floor; idleUntil polls until the
        // current floor is 10202.
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return "10202".equals(mMap.getCurrentFloor().getFloorId());
            }
        });

        // Adding a beacon at the centre of the map saves it, and sharing sends the database.
        final SetupDatabase db = SetupDatabase.getInstance(mActivity);
        // Add places a new beacon on the shown floor 10202 of building 102, which raises that
        // floor's count in the database to three.
        mActivity.findViewById(R.id.add_beacon).performClick();
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return db.getBeacons("102", "10202").size() == 3;
            }
        });
        // Save asks for confirmation. The positive button then starts a chooser whose wrapped send
        // intent carries the database as text.
        mActivity.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must have ten lines, and the beacon found earlier must appear as its
        // address between "ble=" and a comma.
        assertEquals(9 + 1, text.split("\n").length);
        assertTrue(text.contains("ble=C0:FF:EE:00:02:07,"));
    }

    @Test
    public void nearbyBeaconsWithBluetoothOffScansOnceItIsOn() throws Exception {
        start();
        // Bluetooth is off and BLE scanning is not always available, so the first marking toggle
        // cannot start a scan.
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(mAdapter).setBleScanAlwaysAvailable(false);
        TestApp.clickDrawerRow(mActivity, "Nearby beacons");

        // Bluetooth on again: marking off and on starts the scan.
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        // The first click turns marking off and the second turns it on again, which now starts the
        // scan; hear() fails if no NearbyDetector callback is registered.
        TestApp.clickDrawerRow(mActivity, "Nearby beacons");
        TestApp.clickDrawerRow(mActivity, "Nearby beacons");
        hear(NearbyDetector.class, "C0:FF:EE:00:01:01", -60);
    }

    @Test
    public void configureProgramsTheBeaconOverGattAndSavesIt() throws Exception {
        // Beacon 01:01 is already stored; configuring must replace its record with the beacon held
        // close.
        openSetupOf("C0:FF:EE:00:01:01");

        // The beacon held to the phone: its configuration service answers writes.
        String address = "C0:FF:EE:00:09:09";
        // A primary service offering every characteristic the setup writes, each of them writable,
        // so the test can read back exactly what was written.
        BluetoothGattService service = new BluetoothGattService(
                SetupConstants.CONFIG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {SetupConstants.CONFIG_UUID_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_MAJOR_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_MINOR_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_RSSI_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_POWER_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_INTERVAL_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_MODE_CHARACTERISTIC_UUID,
                SetupConstants.CONFIG_REBOOT_CHARACTERISTIC_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        // Configure starts a BeaconDetector scan. The four close readings of 09:09 make it the
        // target, and one GATT client is opened to it.
        mActivity.findViewById(R.id.btn_configure).performClick();
        for (int i = 0; i < 4; i++) {
            hear(BeaconDetector.class, address, -30);
        }
        List<BluetoothGatt> gatts = shadowOf(mAdapter.getRemoteDevice(address)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        // The service is made discoverable before the connection is reported, so service discovery
        // after connecting finds the characteristics.
        shadowOf(gatts.get(0)).addDiscoverableService(service);
        shadowOf(gatts.get(0)).notifyConnection(address);
        final TextView info = (TextView) mActivity.findViewById(R.id.beacon_info);
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return "The beacon is set up.".equals(info.getText().toString());
            }
        });

        // A beacon of no type is set up for positioning: its UUID, power and RSSI. Building 101
        // and floor 10101 make the major; the floor's first free minor is 1.
        ByteBuffer uuid = ByteBuffer.allocate(16)
                .putLong(SetupConstants.UUID_POSITIONING.getMostSignificantBits())
                .putLong(SetupConstants.UUID_POSITIONING.getLeastSignificantBits());
        // The UUID is written as 16 bytes, most significant half first, which is ByteBuffer's
        // default big-endian order.
        assertArrayEquals(uuid.array(), written(service,
                SetupConstants.CONFIG_UUID_CHARACTERISTIC_UUID));
        assertArrayEquals(new byte[] {5}, written(service,
                SetupConstants.CONFIG_POWER_CHARACTERISTIC_UUID));
        // RSSI is the signed byte 0xc1, that is -63.
        assertArrayEquals(new byte[] {(byte) 0xc1}, written(service,
                SetupConstants.CONFIG_RSSI_CHARACTERISTIC_UUID));
        // The major is two bytes: building 101 first, then the low byte of floor 10101. 10101 =
        // 0x2775, so the second byte is 0x75 = 117.
        assertArrayEquals(new byte[] {101, (byte) 10101}, written(service,
                SetupConstants.CONFIG_MAJOR_CHARACTERISTIC_UUID));
        // The minor is written big-endian: 1 becomes {0, 1}.
        assertArrayEquals(new byte[] {0, 1}, written(service,
                SetupConstants.CONFIG_MINOR_CHARACTERISTIC_UUID));
        assertArrayEquals(new byte[] {5}, written(service,
                SetupConstants.CONFIG_INTERVAL_CHARACTERISTIC_UUID));
        // The reboot characteristic gets eight zero bytes.
        assertArrayEquals(new byte[8], written(service,
                SetupConstants.CONFIG_REBOOT_CHARACTERISTIC_UUID));
        SetupDatabase db = SetupDatabase.getInstance(mActivity);
        // The selected beacon's record is removed, and the configured address is stored in its
        // place.
        assertNull(db.getBeacon("C0:FF:EE:00:01:01"));
        BleBeacon saved = db.getBeacon(address);
        // Read big-endian, the two major bytes give (101 << 8) + 117 = 25973.
        assertEquals((101 << 8) + (10101 & 0xFF), saved.getMajor());
        assertEquals(1, saved.getMinor());
        assertEquals("10101", saved.getFloorId());
        assertEquals(SetupConstants.UUID_POSITIONING, saved.getUuid());
    }

    @Test
    public void configureReportsNoBeaconNearAndABeaconThatNeverAnswers() throws Exception {
        openSetupOf("C0:FF:EE:00:01:01");
        TextView info = (TextView) mActivity.findViewById(R.id.beacon_info);
        View configure = mActivity.findViewById(R.id.btn_configure);

        // Heard, but not held close: no beacon within the scan's 30 s.
        configure.performClick();
        // Readings at -60 are heard but not close. After the scan's 30 s the fragment reports no
        // beacon and enables the button again.
        for (int i = 0; i < 4; i++) {
            hear(BeaconDetector.class, "C0:FF:EE:00:09:09", -60);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("No beacon found.", info.getText().toString());
        assertTrue(configure.isEnabled());

        // Held close, but its connection never comes: setting up fails after 10 s.
        configure.performClick();
        for (int i = 0; i < 4; i++) {
            hear(BeaconDetector.class, "C0:FF:EE:00:09:09", -30);
        }
        // Without notifyConnection the GATT connect never completes, and 10 s later setup is
        // reported as failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Setting up the beacon failed.", info.getText().toString());
        assertTrue(configure.isEnabled());
        // A failed setup leaves the selected beacon's record in place.
        assertNotNull(SetupDatabase.getInstance(mActivity).getBeacon("C0:FF:EE:00:01:01"));
    }

    @Test
    public void anEmptyHeightSavesNothingAndConfigureStillRuns() throws Exception {
        openSetupOf("C0:FF:EE:00:01:01");
        // An empty height is confirmed with the done action. Configure afterwards still scans and
        // connects, and then fails on the same 10 s timeout as when no connection comes.
        EditText height = (EditText) mActivity.findViewById(R.id.height_input);
        height.setText("");
        height.onEditorAction(EditorInfo.IME_ACTION_DONE);

        mActivity.findViewById(R.id.btn_configure).performClick();
        for (int i = 0; i < 4; i++) {
            hear(BeaconDetector.class, "C0:FF:EE:00:09:09", -30);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Setting up the beacon failed.",
                ((TextView) mActivity.findViewById(R.id.beacon_info)).getText().toString());
    }

    @Test
    public void readAdoptsTheIdentityOfTheBeaconHeldClose() throws Exception {
        openSetupOf("C0:FF:EE:00:01:01");
        // Read scans for the beacon held close and asks in a dialog whether to adopt it.
        // Confirming stores its advertised UUID, major and minor under its own address in place of
        // the selected beacon.
        mActivity.findViewById(R.id.btn_read).performClick();
        for (int i = 0; i < 4; i++) {
            hear(BeaconDetector.class, "C0:FF:EE:00:09:09", -30);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SetupDatabase db = SetupDatabase.getInstance(mActivity);
        assertNull(db.getBeacon("C0:FF:EE:00:01:01"));
        BleBeacon saved = db.getBeacon("C0:FF:EE:00:09:09");
        assertEquals(SetupConstants.UUID_POSITIONING, saved.getUuid());
        assertEquals(MAJOR, saved.getMajor());
        assertEquals(MINOR, saved.getMinor());
    }

    /** Starts setup mode; a tap selects the beacon and a second tap opens its setup. */
    private void openSetupOf(String address) throws Exception {
        SetupOverlay overlay = start();
        tapBeacon(overlay, address);
        tapBeacon(overlay, address);
        // The fragment is looked up by tag and must be resumed, not only added, before the tests
        // click its buttons.
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                BeaconSetupFragment setup =
                        FragmentUtil.getFragmentWithTag(mActivity, BeaconSetupFragment.class);
                return setup != null && setup.isResumed();
            }
        });
    }

    private static byte[] written(BluetoothGattService service, UUID characteristic) {
        // Returns the value last set on the characteristic, which after configuring is what the
        // setup wrote.
        return service.getCharacteristic(characteristic).getValue();
    }

    private void tapBeacon(SetupOverlay overlay, String address) {
        // The beacon's drawn point is in map model coordinates; mapModelToScreen2D converts it to
        // view pixels for the touch events.
        List<BleBeacon> shown = ReflectionHelpers.getField(overlay, "mBeacons");
        List<?> drawn = ReflectionHelpers.getField(overlay, "mDrawables");
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getId().equals(address)) {
                PointF point = ReflectionHelpers.getField(drawn.get(i), "mPoint");
                Vec2 screen = mMap.getMapView().mapModelToScreen2D(point);
                // A frame on the screen: the overlay takes taps once it is drawn.
                mMap.getMapView().draw(new Canvas(Bitmap.createBitmap(
                        mMap.getMapView().getWidth(), mMap.getMapView().getHeight(),
                        Bitmap.Config.ARGB_8888)));
                // Down and up at the same point 100 ms apart make a tap, and one second of idle
                // lets the overlay handle it.
                long down = SystemClock.uptimeMillis();
                mMap.getMapView().dispatchTouchEvent(MotionEvent.obtain(down, down,
                        MotionEvent.ACTION_DOWN, screen.values[0], screen.values[1], 0));
                mMap.getMapView().dispatchTouchEvent(MotionEvent.obtain(down, down + 100,
                        MotionEvent.ACTION_UP, screen.values[0], screen.values[1], 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        // Fails at once when the address is not among the overlay's beacons.
        throw new AssertionError("not shown: " + address);
    }

    /** Advertises an iBeacon at the address to the scan callbacks of the given detector class. */
    private void hear(Class<?> detector, String address, int rssi) {
        // Every reading uses the positioning UUID and the fixed MAJOR and MINOR; only the address
        // and RSSI change.
        ScanResult result = TestBeacons.scanResult(mAdapter, SetupConstants.UUID_POSITIONING,
                address, MAJOR, MINOR, rssi);
        ShadowBluetoothLeScanner scanner = shadowOf(mAdapter.getBluetoothLeScanner());
        boolean heard = false;
        // Walks a copy of the list, so a callback that starts or stops scans while handling the
        // result does not change the list being iterated.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            // Callbacks are matched by enclosing class, so only callbacks declared inside the
            // detector class receive the result.
            if (callback.getClass().getEnclosingClass() == detector) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                heard = true;
            }
        }
        // No matching callback means that detector never started a scan, and the test fails here
        // instead of waiting.
        assertTrue("no scan of " + detector.getSimpleName(), heard);
    }
}
