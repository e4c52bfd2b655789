/*
 * Scans for Bluetooth LE devices for a fixed time and turns the readings into rows stored through
 * MeasurementListActivity.appendRow. onCreate reads the position from the intent and calls
 * startScanning, which shows a progress dialog, starts the scan and schedules mStopScan. Each scan
 * callback posts its reading to the main thread, where it is added to mReadings. mStopScan ends
 * the scan and writes one averaged row per address. mProgressDialog doubles as the is-scanning
 * flag, which onSaveInstanceState saves and stopScanning checks.
 */
package com.velnenor.sonymap;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.sonymap.utils.LocationShareUtils;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records the Bluetooth LE devices heard at a map position. One scan of {@link #SCAN_PERIOD_MS}
 * runs when the screen is started with {@link #ACTION_SCAN_BT}; then each device heard gives one
 * row: bt=&lt;address&gt;,&lt;mean RSSI&gt;,&lt;readings&gt;,lat,lon,building,floor,"room".
 */
public class MapBtActivity extends MeasurementListActivity {

    private static final int COORDINATE_NUMBER_OF_DECIMALS = 6;
    /**
     * Ten seconds, counted from startScanning to the delayed run of mStopScan.
     */
    private static final long SCAN_PERIOD_MS = 10000;
    private static final String STATE_SCANNING = "scanning";

    public static final String ACTION_SCAN_BT = "action_scan_bt";
    public static final String EXTRA_LATITUDE = "lat";
    public static final String EXTRA_LONGITUDE = "lon";
    public static final String EXTRA_BUILDING_ID = "building";
    public static final String EXTRA_FLOOR_ID = "floor";
    public static final String EXTRA_ROOM_NAME = "room_name";

    /**
     * Bound to the main looper, so the posted scan readings and the delayed mStopScan all run on
     * the main thread and never overlap.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** RSSI readings per device address, filled on the main thread. */
    private final Map<String, List<Integer>> mReadings = new TreeMap<String, List<Integer>>();
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mProgressDialog;

    private double mLatitude;
    private double mLongitude;
    private int mBuilding;
    private int mFloor;
    private String mRoomName;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The callback can arrive off the main thread; posting each reading keeps every access
            // to mReadings on the main thread. device and rssi are final so the Runnable can
            // capture them.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Integer> readings = mReadings.get(device.getAddress());
                    // Only the first reading for an address creates its list, so every list in the
                    // map holds at least one entry and the mean below never divides by zero.
                    if (readings == null) {
                        readings = new ArrayList<Integer>();
                        mReadings.put(device.getAddress(), readings);
                    }
                    readings.add(rssi);
                }
            });
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            // Stops the scan and dismisses the dialog before the rows are built.
            stopScanning();
            // TreeMap iteration gives the rows in ascending address order.
            for (Map.Entry<String, List<Integer>> entry : mReadings.entrySet()) {
                int sum = 0;
                for (int rssi : entry.getValue()) {
                    sum += rssi;
                }
                int count = entry.getValue().size();
                // The mean is rounded from a float: readings -60 and -71 sum to -131, which
                // divided by 2 gives -65.5. Math.round rounds halves toward positive infinity, so
                // this gives -65, and the count column holds 2.
                appendRow("bt=" + entry.getKey() + "," + Math.round((float) sum / count) + ","
                        + count + "," + mLatitude + "," + mLongitude + "," + mBuilding + ","
                        + mFloor + ",\"" + mRoomName + "\"");
            }
            // Emptied so that a later scan starts with no old readings.
            mReadings.clear();
        }
    };

    @Override
    protected String getFileName() {
        return "btScanResult.csv";
    }

    @Override
    protected int getSubjectResId() {
        return R.string.collect_bt_subject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.collect_bt_title);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Intent intent = getIntent();
        // Scans on a fresh start, and after a restore only when a scan was running when state was
        // saved. The restored activity starts a new full-length scan, because onDestroy stopped
        // the old one and its readings lived only in the old instance.
        if ((savedInstanceState == null || savedInstanceState.getBoolean(STATE_SCANNING))
                && ACTION_SCAN_BT.equals(intent.getAction())) {
            mLatitude = LocationShareUtils.round(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                    COORDINATE_NUMBER_OF_DECIMALS);
            mLongitude = LocationShareUtils.round(intent.getDoubleExtra(EXTRA_LONGITUDE, 0),
                    COORDINATE_NUMBER_OF_DECIMALS);
            mBuilding = intent.getIntExtra(EXTRA_BUILDING_ID, 0);
            mFloor = intent.getIntExtra(EXTRA_FLOOR_ID, 0);
            mRoomName = intent.getStringExtra(EXTRA_ROOM_NAME);
            // With no adapter, or with Bluetooth off, nothing is scanned and no dialog is shown;
            // the rows already stored are still listed.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                startScanning();
            }
        }
    }

    private void startScanning() {
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // waits for mStopScan; the dialog also marks that a scan is running.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.collect_bt_scanning),
                true, false);
        mBluetoothAdapter.startLeScan(mScanCallback);
        mHandler.postDelayed(mStopScan, SCAN_PERIOD_MS);
    }

    private void stopScanning() {
        // Removing the pending stop first means that after onDestroy, mStopScan can't run later
        // and append rows.
        mHandler.removeCallbacks(mStopScan);
        // Only a running scan has a dialog, so the adapter, which may be null, is touched only
        // after startScanning ran.
        if (mProgressDialog != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether a scan is in progress; onCreate reads it to decide whether to scan again.
        outState.putBoolean(STATE_SCANNING, mProgressDialog != null);
    }

    @Override
    protected void onDestroy() {
        // Stops any running scan so that neither the callback nor the delayed stop outlives the
        // activity.
        stopScanning();
        super.onDestroy();
    }
}
