/*
 * Runs beacon scanning through the older BluetoothAdapter startLeScan API, with one scan shared by
 * every registered client. Clients are stored in mClients with their power hint and regions; the
 * first one added starts the scan and the last one removed stops it. Scan results and start/stop
 * work run on mExecutor. While results keep arriving, the scan is stopped and restarted about
 * every four seconds.
 */
package com.velnenor.nlp.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Pair;

import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class JbBleRangingManagerCompat extends BleRangingManagerCompat {

    /**
     * Pending restart; a new one is scheduled only when none is pending.
     */
    private ScheduledFuture mScheduledStartStop;

    /**
     * Serves as both start and stop: with Bluetooth on it always stops the scan, and restarts it
     * only while clients remain.
     */
    private Runnable mStartStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (isBtEnabled()) {
                mBluetoothAdapter.stopLeScan(mScanCallback);
                if (mClients.size() > 0) {
                    try {
                        // short pause between stopping and restarting the scan
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mBluetoothAdapter.startLeScan(mScanCallback);
                }
            }
        }
    };

    BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressWarnings("deprecation")
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // Each result is handed to the executor. The shutdown check and the submission happen
            // together under the executor's monitor, as in every submission in this class.
            synchronized (mExecutor) {
                if (!mExecutor.isShutdown()) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Only negative RSSI readings are processed.
                            if (rssi < 0) {
                                if (mScheduledStartStop == null || mScheduledStartStop.isDone()) {
                                    synchronized (mExecutor) {
                                        if (!mExecutor.isShutdown()) {
                                            // At most one restart is pending, scheduled 4 s ahead,
                                            // so a steady stream of results cycles the scan every
                                            // 4 s instead of pushing the restart back each time.
                                            mScheduledStartStop = mExecutor.schedule(mStartStopRunnable, 4,
                                                TimeUnit.SECONDS);
                                        }
                                    }
                                }
                                BleBeacon beacon = getBeacon(device.getAddress(), rssi, scanRecord);
                                reportBeacon(beacon);
                            }
                        }
                    });
                }
            }
        }
    };

    JbBleRangingManagerCompat() {
        super();
    }

    @Override
    public void startRangingBeacons(List<BleRegion> regionList, BleRangingListener listener,
            int powerHint) {
        // A listener can be registered only once.
        if (mClients.containsKey(listener)) {
            throw new IllegalStateException("Listener already registered");
        }
        synchronized (mClients) {
            mClients.put(listener, new Pair<Integer, List<BleRegion>>(powerHint, regionList));
        }
        // Only the first client starts the scan and registers the receiver.
        if (mClients.size() == 1) {
            startStopRanging(0);
            mContext.registerReceiver(mSettingsUpdatedReceiver, mSettingsUpdatedFilter);
        }
    }

    @Override
    public void stopRangingBeacons(BleRangingListener listener) {
        synchronized (mClients) {
            mClients.remove(listener);
        }
        // With no clients left, the runnable only stops the scan.
        if (mClients.size() == 0) {
            startStopRanging(0);
            try {
                mContext.unregisterReceiver(mSettingsUpdatedReceiver);
            } catch (IllegalArgumentException e) {
                ; // Receiver was not registered.
            }
        }
    }

    @Override
    void startStopRanging(long delay) {
        // Queues the start/stop runnable on the executor right away.
        synchronized (mExecutor) {
            if(!mExecutor.isShutdown()) {
                mExecutor.execute(mStartStopRunnable);
            }
        }
    }

    @Override
    public boolean offloadingSupported() {
        // BleRegionManager reads false as no offloading and, when a motion handler exists, picks a
        // NO_OFFLOADING mode from the power hint.
        return false;
    }

}
