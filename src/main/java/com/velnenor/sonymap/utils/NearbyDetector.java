package com.velnenor.sonymap.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Scans for BLE beacons and periodically reports the strongest RSSI seen per device address.
 */
@SuppressLint("NewApi")
public class NearbyDetector {

    /**
     * The base interface to listen to callbacks from NearbyDetector.
     */
    public interface NearbyListener {

        /**
         * Called when a scanning period ends. The results are keyed and sorted by device address.
         *
         * @param result to be notified about.
         */
        void onNearbyFound(Map<String, Integer> result);

    }

    /**
     * Length of a reporting period.
     */
    private static final long SCAN_TIMEOUT_MS = 10 * 1000;

    /**
     * Company identifier of the manufacturer specific advertising data.
     */
    private static final int MANUFACTURER_ID = 0x004C;

    private NearbyListener mListener;

    private BluetoothLeScanner mBleScanner;

    private Handler mHandler;

    /**
     * MAC address as key and RSSI as value.
     */
    private TreeMap<String, Integer> mResultMap;

    private boolean mStarted;

    private ScanSettings mScanSettings;

    public NearbyDetector(Context context, NearbyListener listener) {
        super();
        mStarted = false;
        mListener = listener;
        mResultMap = new TreeMap<>();
        mHandler = new Handler();
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mScanSettings =
                new ScanSettings.Builder().setReportDelay(0)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
    }

    /**
     * Starts scanning and the periodic reporting, unless already started or Bluetooth is off.
     */
    public void start() {
        // Repeated start() calls are no-ops, so no second scan or timer is started.
        if (!mStarted) {
            if (mBleScanner == null) {
                mBleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (mBleScanner == null) {
                    return;
                }
            }
            synchronized (mResultMap) {
                mResultMap.clear();
                // allFilters == null returns all
                mBleScanner.startScan(null, mScanSettings, mScanCallback);
                // Starts the reporting cycle; the runnable reschedules itself every 10 s until
                // stop() removes it.
                mHandler.postDelayed(mTimeOutRunnable, SCAN_TIMEOUT_MS);
            }
        }
        mStarted = true;
    }

    public void stop() {
        // Stopping when not started does nothing; the map is cleared so a later start begins
        // empty.
        if (mStarted) {
            synchronized (mResultMap) {
                mBleScanner.stopScan(mScanCallback);
                mHandler.removeCallbacks(mTimeOutRunnable);
                mResultMap.clear();
            }
        }
        mStarted = false;
    }

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            int deviceId;
            int rssi = result.getRssi();
            byte[] manufacturerData = result.getScanRecord()
                    .getManufacturerSpecificData(MANUFACTURER_ID);
            // Only manufacturer data of exactly 23 bytes is accepted; its last byte, index 22,
            // becomes the device id.
            if (manufacturerData != null && manufacturerData.length == 23) {
                // The byte is signed, so 0xFF becomes -1 and 0x81 becomes -127, while 0x80 becomes
                // -128 and fails the range check below.
                deviceId = (int) manufacturerData[manufacturerData.length - 1];
            } else {
                // Invalid beacon.
                return;
            }

            if (result.getDevice() != null) {
                String deviceAddress = result.getDevice().getAddress();

                if (deviceId > Byte.MIN_VALUE && deviceId < 0) { // [-127,-1] or [0x81,0xFF]
                    // Guards the map shared with the reporting runnable.
                    synchronized (mResultMap) {
                        // Update the contents
                        if (mResultMap.containsKey(deviceAddress)) {
                            // Keeps the strongest signal per address in the period: RSSI is
                            // negative dBm, so -60 replaces -75 but not the other way round.
                            if (rssi > mResultMap.get(deviceAddress)) {
                                // remove and add again new rssi value.
                                mResultMap.remove(deviceAddress);
                                mResultMap.put(deviceAddress, rssi);
                            }
                        } else {
                            // Add to results
                            mResultMap.put(deviceAddress, rssi);
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

    };

    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mResultMap) {
                // The listener receives the live map, which is cleared as soon as the call
                // returns, so a listener must copy anything it keeps. An empty period still
                // reports an empty map.
                mListener.onNearbyFound(mResultMap);
                mResultMap.clear();
                mHandler.postDelayed(this, SCAN_TIMEOUT_MS);
            }
        }
    };

}
