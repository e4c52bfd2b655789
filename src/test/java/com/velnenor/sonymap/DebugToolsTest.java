/*
 * Exercises the map's drawer debug tools end to end: start switches one debug setting on, signs
 * in, downloads the domain, binds the services and launches the map, and tearDown shuts that map
 * down again. Each test taps a drawer row, polls the bottom sheet until its text appears, then
 * drives the sheet and checks the next started activity, service or intent. The Bluetooth tests
 * feed fake scan results into the callbacks the shadow adapter or scanner holds, then advance or
 * poll the main looper until rows are written. The last test installs a package named like the app
 * and expects an uninstall offer.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.TestApp;

import com.velnenor.nlp.history.HistoryDatabase;
import com.velnenor.nlp.scanner.BleRangingManagerCompat;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.ui.layout.MapLayout;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The drawer's debug tools while their settings are on, and the prompt to uninstall an older
 * version of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {

    /**
     * Set only by start; a test that fails before launching leaves it null.
     */
    private ActivityController<SonyMapActivity> mController;
    private SonyMapActivity mActivity;
    private MapViewFragment mMap;

    /**
     * The setting is written with commit, which is synchronous, before the launch, so the activity
     * already sees it on its first start; passing null launches with no debug setting.
     */
    private void start(String setting) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (setting != null) {
            SharedPrefsUtils.getPrefs(app).edit().putBoolean(setting, true).commit();
        }
        TestApp.signIn(app, "bo@office.example");
        TestApp.downloadDomain(app);
        TestApp.bindServices(app);
        mController = TestApp.launch(TestApp.launcherIntent(app));
        mActivity = mController.get();
        mMap = TestApp.getMapViewFragment(mActivity);
    }

    /** A map left running would hear the next test's domain download. */
    @After
    public void tearDown() {
        // Guards against tests whose start never reached the launch.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void theLocationHistoryShowsTheStoredPositionsAndOpensTheirFloor() throws Exception {
        // The two fixes go into the history before the map starts, so they are already stored when
        // the history sheet opens.
        HistoryDatabase history = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        history.addLocation(fix("101", "10101", 1000L));
        history.addLocation(fix("102", "10202", 2000L));
        start("ShowDebugHistory");

        TestApp.clickDrawerRow(mActivity, "Location history");
        // The sheet opens on the fix with the later time (2000 over 1000); previous then steps to
        // the older one and next steps back.
        waitForSheet("Building B, Floor 2");
        sheet().findViewById(R.id.previous).performClick();
        assertEquals("Building A, Floor 1", sheetText(R.id.text1));
        sheet().findViewById(R.id.next).performClick();
        assertEquals("Building B, Floor 2", sheetText(R.id.text1));
        // A tap on the layer opens the selected position's floor.
        ((View) sheet().findViewById(R.id.text1).getParent()).performClick();
        TestApp.waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // Floor 10202 belongs to the fix shown on the sheet, so the map has switched to
                // that fix's floor.
                return "10202".equals(mMap.getCurrentFloor().getFloorId());
            }
        });
    }

    @Test
    public void wifiCollectionStartsTheScanAtThePickedPoint() throws Exception {
        start("CollectWifi");

        TestApp.clickDrawerRow(mActivity, "Collect Wi-Fi");
        waitForSheet(mActivity.getString(R.string.sonymap_click_to_collect_wifi_message));
        sheet().findViewById(R.id.confirm).performClick();
        Intent scan = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MapWifiActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("action_scan", scan.getAction());
        // The picked point's latitude reaches the scan screen as a double extra named lat; the
        // test only needs it within 0.01 of 55.7.
        assertEquals(55.7, scan.getDoubleExtra("lat", 0), 0.01);
    }

    @Test
    public void bluetoothMeasurementsRecordEachDeviceHeardAtThePickedPoint() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This launches the map, so mActivity is only set after this call.
        pickAPointForBluetooth(adapter);
        MapBtActivity bt = (MapBtActivity) TestApp.startNextActivity(mActivity);
        // Each registered callback hears the same device twice, at -60 and -70.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:01:01"), -60, new byte[0]);
            callback.onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:01:01"), -70, new byte[0]);
        }
        // Advances the simulated main-looper clock by ten seconds, so delayed tasks posted within
        // that span run; the assertion after it expects the scan to have unregistered its
        // callbacks by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        String row = read(new File(bt.getExternalFilesDir(null), "btScanResult.csv")).trim();
        // The expected row carries -65 and 2: the mean of the two readings, (-60 + -70) / 2, and
        // their count.
        assertTrue(row, row.matches("bt=C0:FF:EE:00:01:01,-65,2,55\\.\\d+,13\\.\\d+,-1,-1,\".*\""));
        ListView rows = (ListView) bt.findViewById(R.id.list);
        // The list on screen shows the same row that was written to the file.
        assertEquals(row, rows.getAdapter().getItem(0));
    }

    @Test
    public void bluetoothMeasurementsAreRecordedWhenTheScreenTurnsDuringTheScan() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        pickAPointForBluetooth(adapter);
        // recreate destroys and rebuilds the activity as a screen turn does, and this happens
        // before any device is heard.
        MapBtActivity bt = Robolectric.buildActivity(MapBtActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().recreate().get();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:01:01"), -60, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        File file = new File(bt.getExternalFilesDir(null), "btScanResult.csv");
        // The single -60 reading gives a mean of -60 and a count of 1.
        assertTrue(file.exists() && read(file).startsWith("bt=C0:FF:EE:00:01:01,-60,1,55."));
    }

    @Test
    public void positionMeasurementsRecordTheFixAtThePickedPointAndMailTheRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter has to be on before the map starts, because the ranging manager is rebuilt
        // from it on this start.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The ranging manager is process-wide and keeps the scanner of an earlier test's adapter.
        ReflectionHelpers.setStaticField(BleRangingManagerCompat.class, "sInstance", null);
        start("CollectPosMeasurements");

        TestApp.clickDrawerRow(mActivity, "Position measurements");
        waitForSheet(app.getString(R.string.sonymap_click_to_collect_pos_message));
        sheet().findViewById(R.id.single).performClick();
        // The picked point's pin pulses on while the measurement screen starts.
        ShadowChoreographer.setPaused(true);
        final ListView rows = (ListView) TestApp.startNextActivity(mActivity).findViewById(R.id.list);
        // Beacons 7 and 8 of Building B's upper floor are heard until the one position comes.
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        TestApp.waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // The callbacks are copied first, because one that receives the position may
                // unregister itself while the loop is still going over them.
                for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                    hear(callback, adapter, "C0:FF:EE:00:02:07", 7, -62);
                    hear(callback, adapter, "C0:FF:EE:00:02:08", 8, -72);
                }
                // Every poll delivers both beacons again, until the measurement list shows exactly
                // one row.
                return rows.getAdapter().getCount() == 1;
            }
        });
        String row = (String) rows.getAdapter().getItem(0);
        // The row holds two groups of coordinates with ids: the first with 101 and 10101, the
        // second with 102 and 10202.
        assertTrue(row, row.matches(
                "pos=55\\.\\d+,13\\.\\d+,101,10101,\".*\",1,55\\.\\d+,13\\.\\d+,102,10202,.*"));

        sheet().findViewById(R.id.send).performClick();
        Activity send = TestApp.startNextActivity(mActivity);
        Intent mail = shadowOf(send).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail's text is exactly the recorded row.
        assertEquals(row, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Bluetooth on, the map picks a point for Bluetooth collection and starts its scan. */
    private void pickAPointForBluetooth(BluetoothAdapter adapter) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The Bluetooth row is reached under the same CollectWifi setting as the Wi-Fi one.
        start("CollectWifi");

        TestApp.clickDrawerRow(mActivity, "Collect Bluetooth");
        waitForSheet(app.getString(R.string.sonymap_click_to_collect_bt_message));
        sheet().findViewById(R.id.confirm).performClick();
    }

    private static void hear(ScanCallback callback, BluetoothAdapter adapter, String address,
            int minor, int rssi) {
        // Fills a 30-byte record exactly: 9 header bytes, the UUID's two 8-byte halves, the value
        // 102 and the minor as 2-byte shorts, then one byte of -59.
        UUID type = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF,
                0x4C, 0, 2, 0x15});
        record.putLong(type.getMostSignificantBits()).putLong(type.getLeastSignificantBits())
                .putShort((short) 102).putShort((short) minor).put((byte) -59);
        // parseFromBytes is not public, so it is called by reflection to build the ScanRecord.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class,
                "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class,
                        record.array()));
        // The timestamp is taken from the simulated clock, so it moves forward as the looper is
        // idled.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                adapter.getRemoteDevice(address), scanRecord, rssi,
                SystemClock.elapsedRealtimeNanos()));
    }

    @Test
    public void anOlderVersionInstalledIsOfferedForUninstall() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.velnenor.sonymap";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager now reports a package with the app's package name as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(old);
        // With no location or calendar prompt above it.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_CALENDAR);
        // The adapter is switched on, in addition to the granted permissions, before a start that
        // enables no debug setting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        start(null);

        TestApp.waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // Polls until the sheet shows the uninstall button, since it is absent until the
                // offer appears.
                return sheet().findViewById(R.id.uninstall) != null;
            }
        });
        sheet().findViewById(R.id.uninstall).performClick();
        Intent uninstall = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // The uninstall targets the package installed above, named in a package: URI.
        assertEquals("package:com.velnenor.sonymap", uninstall.getDataString());
    }

    private static String read(File file) throws Exception {
        // Reads the whole file at once and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Fixes share one position and differ only in time and in the building and floor ids carried
     * in their extras.
     */
    private static Location fix(String building, String floor, long time) {
        Location location = new Location("nlp");
        location.setLatitude(55.7);
        location.setLongitude(13.2);
        location.setTime(time);
        Bundle extras = new Bundle();
        extras.putString("buildingID", building);
        extras.putString("floorID", floor);
        location.setExtras(extras);
        return location;
    }

    private ViewGroup sheet() {
        // Every sheet helper reads from the map layout's bottom-sheet container, so views on other
        // screens are never found here.
        return ((MapLayout) mActivity.findViewById(R.id.map_map_layout)).bottomSheetContainer();
    }

    private String sheetText(int id) {
        TextView text = (TextView) sheet().findViewById(id);
        // Returns null while the sheet has no such view, so callers that poll keep waiting and do
        // not throw.
        return text == null ? null : text.getText().toString();
    }

    private void waitForSheet(final String text) {
        TestApp.waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // text is never null here, so this is false while sheetText returns null.
                return text.equals(sheetText(R.id.text1));
            }
        });
    }
}
