/*
 * Scans for BLE advertisements and reports the first device whose manufacturer data has the
 * expected shape and whose signal is strong enough, repeatedly. detect() clears the per-address
 * counts, starts an unfiltered low-latency scan and arms a timeout. Each qualifying advertisement
 * raises its device's count. The fourth one stops the scan, cancels the timeout and calls
 * onDetected. If the timeout fires first, the scan is stopped and onDetectionFailed is called
 * instead.
 */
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
import java.util.TreeMap;

/**
 * Exactly one of the listener's methods is called per detect() run, unless a new run starts first.
 */
@SuppressLint("NewApi")
public class BeaconDetector {

    /**
     * Number of qualifying advertisements one device must send before it counts as detected.
     */
    private static final int DETECTION_COUNT = 4;
    /**
     * Margin in dBm by which the received RSSI must exceed the power byte carried in the
     * advertisement.
     */
    private static final int DETECTION_THRESHOLD = 20;
    private static final int MANUFACTURER_ID = 76;

    private static final long SCAN_TIMEOUT_MS = 30000;

    private BluetoothLeScanner mBleScanner;
    private ScanSettings mScanSettings;

    private DetectionListener mListener;
    /**
     * Qualifying sightings counted per device address; cleared at the start of every detect()
     * call.
     */
    private TreeMap<String, Integer> mResultMap;
    /**
     * Created in the constructor, so it posts the timeout to that thread's Looper; the constructor
     * must run on a thread that has one.
     */
    private Handler mHandler;

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // do nothing
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            int rssi = result.getRssi();
            // Reads the manufacturer-specific payload stored under MANUFACTURER_ID; devices
            // without one give null and are ignored.
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData(MANUFACTURER_ID);
            // Only payloads of exactly 23 bytes are considered.
            if(bytes != null && bytes.length == 23) {
                // The last byte is cast to a signed int, giving a value in [-128, 127].
                int power = (int) bytes[bytes.length - 1];
                if(power > -128 && power <= 0) {
                    // Example: a power byte of -59 needs an RSSI above -39, so -35 qualifies and
                    // -45 does not.
                    if(rssi > power + DETECTION_THRESHOLD) {
                        if(mResultMap.get(result.getDevice().getAddress()) == null) {
                            mResultMap.put(result.getDevice().getAddress(), 1);
                        } else {
                            int count = mResultMap.get(result.getDevice().getAddress());
                            // The stored count is the number of earlier sightings, so a stored
                            // count of 3 means this is the fourth.
                            if(count >= DETECTION_COUNT - 1) {
                                mBleScanner.stopScan(mScanCallback);
                                // The timeout is removed before notifying, so a detected run never
                                // also reports failure.
                                mHandler.removeCallbacks(mTimeOutRunnable);
                                mListener.onDetected(result, bytes);
                            } else {
                                mResultMap.put(result.getDevice().getAddress(), count + 1);
                            }
                        }
                    }
                }
            }
        }
    };

    private Runnable mTimeOutRunnable = new Runnable() {

        @Override
        public void run() {

            if(mBleScanner != null && mScanCallback != null)
                mBleScanner.stopScan(mScanCallback);
            mListener.onDetectionFailed();
        }
    };

    public BeaconDetector(Context context, DetectionListener listener) {

        mListener = listener;
        mResultMap = new TreeMap<String, Integer>();
        mHandler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // A report delay of 0 delivers each result through onScanResult, so onBatchScanResults is
        // not used.
        mScanSettings = new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    public void detect() {

        mResultMap.clear();
        // A null filter list scans every advertiser; filtering happens in onScanResult.
        mBleScanner.startScan(null, mScanSettings, mScanCallback);
        mHandler.postDelayed(mTimeOutRunnable, SCAN_TIMEOUT_MS);
    }

    public interface DetectionListener {

        void onDetected(ScanResult result, byte[] advData);
        void onDetectionFailed();
    }
}
