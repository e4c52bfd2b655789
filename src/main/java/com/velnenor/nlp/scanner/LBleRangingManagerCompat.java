/*
 * Runs a BluetoothLeScanner for beacon ranging on behalf of registered clients, each of which
 * supplies a list of regions and a power hint. Every register or unregister call schedules one
 * start/stop task on mExecutor, and repeated calls replace the pending run. That task merges all
 * clients' regions into scan filters and picks the scan mode from the highest hint. It restarts
 * the scan only when the filters or mode changed, or 15 s have passed, then reschedules itself
 * while any client remains. Scan results are moved onto the executor, turned into beacons and
 * reported.
 */
package com.velnenor.nlp.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Pair;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LBleRangingManagerCompat extends BleRangingManagerCompat {

    private BluetoothLeScanner mBleScanner;


    /**
     * Pending run of mStartStopRunnable; it is replaced on each startStopRanging call, so only the
     * latest schedule from here stays live.
     */
    ScheduledFuture mScheduledStartStop;
    private ScanSettings mScanSettings;


    /**
     * -1 means no scan has started yet, so the 15 s age check passes on the first run.
     */
    private long mStartScanAtMillis = -1;

    /**
     * Filters the running scan was started with, compared against fresh filters to decide whether
     * a restart is needed.
     */
    List<ScanFilter> mScanFilterList = new ArrayList<>();

    LBleRangingManagerCompat() {
    }

    /**
     * The pending run is cancelled without interrupting one in progress, so a burst of calls
     * collapses into one run after the last delay; after shutdown nothing is scheduled.
     */
    @Override
    synchronized void startStopRanging(long delayMillis) {
        if (mScheduledStartStop != null) {
            mScheduledStartStop.cancel(false);
        }
        if (!mExecutor.isShutdown()) {
            mScheduledStartStop = mExecutor.schedule(mStartStopRunnable, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void startRangingBeacons(List<BleRegion> regions,
                                    BleRangingListener callback,
                                    int powerHint) {
        // A listener may be registered only once; a second call throws before any state changes.
        if (mClients.containsKey(callback)) {
            throw new IllegalStateException("Listener already registered");
        }

        synchronized (mClients) {
            mClients.put(callback, new Pair<Integer, List<BleRegion>>(powerHint, regions));
        }
        // The short delay lets several quick registrations share one scan restart.
        startStopRanging(100);

        // The receiver is registered only for the first client, matching the unregister when the
        // count drops back to zero.
        if (mClients.size() == 1) {
            mContext.registerReceiver(mSettingsUpdatedReceiver, mSettingsUpdatedFilter);
        }

    }

    @Override
    public void stopRangingBeacons(BleRangingListener listener) {

        synchronized (mClients) {
            mClients.remove(listener);
        }
        startStopRanging(500);
        if (mClients.size() == 0) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that case is ignored here.
            try {
                mContext.unregisterReceiver(mSettingsUpdatedReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public boolean offloadingSupported() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isOffloadedFilteringSupported();
    }

    /**
     * Select the BLE scan settings required by the most demanding
     * active client
     */
    void updateScanSettings() {

        // Starting from 0 means an empty client map yields low power mode; hints 1 and 3 yield 3,
        // which is low latency.
        int powerHint = 0;

        synchronized (mClients) {
            for (Pair<Integer, List<BleRegion>> pair : mClients.values()) {
                powerHint = Math.max(powerHint, pair.first);
                if (powerHint == 4) {
                    // already highest power usage, no need to continue
                    break;
                }
            }
        }

        // A report delay of 0 delivers each result through onScanResult rather than in batches.
        mScanSettings = new ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(getScanMode(powerHint))
                .build();
    }

    /**
     * Update the current scan filters and restart the scan when needed
     */
    Runnable mStartStopRunnable = new Runnable() {

        @Override
        public void run() {

            // Period in millis after which the scan is restarted even if
            // the scan filter has not changed
            final int dupFilterPeriod = 15000;

            // If the scan filter has not changed, then we want to avoid
            // re-registering the scan filter (and instead rely on duplicate
            // tracking).
            List<ScanFilter> newFilter = getScanFilters();
            // A change in the highest power hint also restarts the scan with the new scan mode.
            ScanSettings oldSettings = mScanSettings;
            // updateScanSettings replaces mScanSettings, so the old object is captured first for
            // the scan mode comparison.
            updateScanSettings();
            // The two containsAll checks compare the lists as sets, ignoring order; with unchanged
            // filters and mode the scan still restarts once more than 15 s have passed since the
            // last start.
            if (!mScanFilterList.containsAll(newFilter)
                    || !newFilter.containsAll(mScanFilterList)
                    || oldSettings == null
                    || oldSettings.getScanMode() != mScanSettings.getScanMode()

                    || System.currentTimeMillis() - mStartScanAtMillis > dupFilterPeriod
                ) {
                mScanFilterList = newFilter;

                // The timestamp is reset even when Bluetooth is off, so the next forced restart
                // falls 15 s later.
                mStartScanAtMillis = System.currentTimeMillis();

                if (isBtEnabled()) {
                    // The scanner is fetched lazily once Bluetooth is enabled and kept for later
                    // runs.
                    if (mBleScanner == null) {
                        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }

                    // Stop the scan and wait briefly before starting it again.
                    mBleScanner.stopScan(mScanCallback);
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "stopScan");
                    }
                    // When the last client has left, the scan stays stopped.
                    if (mClients.size() > 0) {
                        try {
                            // An interrupt only cuts the pause short; the scan still starts
                            // afterwards.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mBleScanner.startScan(mScanFilterList, mScanSettings, mScanCallback);
                        if (Debug.DEBUGMODE) {
                            Debug.D.logD(getClass(), "startScan");
                        }
                    }
                }
            }

            // Rescheduling every 15 s keeps the age check firing; once no clients remain, the loop
            // stops until the next registration.
            if (mClients.size() > 0) {
                // Schedule ourselves again to re-check the current scan configuration
                startStopRanging(dupFilterPeriod);
            }
        }
    };

    ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results arrive on the scanner's callback thread and are moved onto mExecutor, so
            // parsing and reporting share the executor with the start/stop task; nothing is queued
            // after shutdown.
            synchronized (mExecutor) {
                if (!mExecutor.isShutdown()) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Only negative RSSI readings are reported; results with RSSI of 0 or
                            // above are dropped.
                            if (result.getRssi() < 0) {
                                BleBeacon beacon = getBeacon(result);
                                reportBeacon(beacon);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "BLE scan failed (" + errorCode + ")");
            }
        }
    };


    private List<ScanFilter> getScanFilters() {
        // The set ensures that a region shared by several clients yields one filter; with no
        // clients the result is an empty list.
        Set<BleRegion> regionSet = new HashSet<>();
        synchronized (mClients) {
            for (Pair<Integer, List<BleRegion>> pair : mClients.values()) {
                regionSet.addAll(pair.second);
            }
        }
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (BleRegion region : regionSet) {
            scanFilters.add(region.getScanFilter());
        }
        return scanFilters;
    }

    /**
     * Hints 0 and 1 map to low power and 2 maps to balanced; any other value, including 3, 4 or a
     * negative number such as -1, maps to low latency.
     */
    public static int getScanMode(int powerHing) {
        switch (powerHing) {
            case 0:
            case 1:
                return ScanSettings.SCAN_MODE_LOW_POWER;
            case 2:
                return ScanSettings.SCAN_MODE_BALANCED;
            default:
                return ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
    }


    private BleBeacon getBeacon(ScanResult result) {

        // An empty array is used when the scan record is null, so the beacon parser always
        // receives non-null bytes.
        byte[] advBytes = new byte[0];
        if (result.getScanRecord() != null) {
            advBytes = result.getScanRecord().getBytes();
        }

        BleBeacon beacon = getBeacon(result.getDevice().getAddress(), result.getRssi(), advBytes);
        return beacon;
    }
}
