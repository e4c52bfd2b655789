/*
 * Manages Bluetooth LE beacon ranging for listeners through one shared instance, whose scanning
 * subclass is picked by the running SDK level. init must run before scanning, because it sets the
 * context, executor, Bluetooth adapter and RSSI offset that the rest of the class reads.
 * Subclasses scan and hand raw results to getBeacon, then to reportBeacon or reportBeacons, which
 * post each beacon to every registered listener whose regions accept it. A Bluetooth on/off or
 * location-settings broadcast calls startStopRanging(0) so the subclass can restart or halt
 * scanning.
 */
package com.velnenor.nlp.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleRangingManagerCompat {
    public static final int NO_DELAY = 0;
    /**
     * RSSI correction added to every reading in getBeacon; it stays 0 until init sets it.
     */
    private int mOffset;
    BluetoothAdapter mBluetoothAdapter;
    Context mContext;
    ScheduledExecutorService mExecutor;

    public interface BleRangingListener {
        public abstract void didRangeBeacon(BleBeacon ble);

        public abstract void didRangeBeacons(List<BleBeacon> bles);
    }

    /**
     * Maps each listener to its cycle value and region list; an empty list means the listener
     * receives every beacon, and all reads in reportBeacon hold this map's lock.
     */
    final HashMap<BleRangingListener /*client*/, Pair<Integer /*Cycle*/, List<BleRegion>>> mClients
            = new HashMap<BleRangingListener, Pair<Integer, List<BleRegion>>>();

    BroadcastReceiver mSettingsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the final on and off states reach startStopRanging; transitional states such as
            // turning on or off fall through the switch and are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                    case BluetoothAdapter.STATE_OFF:
                        startStopRanging(0);
                        break;
                }

            } else if ("com.velnenor.nlp.LOCATION_SETTINGS_UPDATED".equals(intent.getAction())) {
                startStopRanging(0);
            }
        }
    };

    private static BleRangingManagerCompat sInstance;

    /**
     * Synchronized so concurrent first calls create one instance; below JELLY_BEAN_MR2 neither
     * branch runs and null is returned.
     */
    public synchronized static BleRangingManagerCompat getInstance() {
        if(null == sInstance) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sInstance = new LBleRangingManagerCompat();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sInstance = new JbBleRangingManagerCompat();
            }
        }
        return sInstance;
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread
     * reported the beacon.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    IntentFilter mSettingsUpdatedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    protected BleRangingManagerCompat() {
        // Adding this action lets the single receiver handle both the Bluetooth state broadcast
        // and the location-settings broadcast.
        mSettingsUpdatedFilter.addAction("com.velnenor.nlp.LOCATION_SETTINGS_UPDATED");
    }

    public void init(Context context, ScheduledExecutorService executor) {
        // The application context is kept rather than the caller's, so holding it in this
        // long-lived instance does not pin an activity.
        mContext = context.getApplicationContext();
        mExecutor = executor;

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mOffset = Utils.findOffset(context);
    }

    BleBeacon getBeacon(String address, int rssi, byte [] data) {
        BleBeacon beacon = new BleBeacon(address);
        // Measured power is the offset-corrected RSSI, e.g. offset 3 and rssi -70 give -67; the
        // timestamp multiplies milliseconds by one million, so 1,000 ms becomes 1,000,000,000.
        beacon.addMeasuredPower(mOffset + rssi, System.currentTimeMillis() * 1000 * 1000);
        beacon.setScanRecord(data);
        return beacon;
    }

    /**
     * The lock is held only while posting; the callbacks run later on the main thread, and each
     * listener is handed its own new BleBeacon built from the reported one.
     */
    void reportBeacon(final BleBeacon beacon) {
        synchronized (mClients) {
            final Iterator<Map.Entry<BleRangingListener, Pair<Integer, List<BleRegion>>>> clients = mClients
                    .entrySet().iterator();
            while (clients.hasNext()) {
                final Map.Entry<BleRangingListener, Pair<Integer, List<BleRegion>>> client = clients.next();
                // A client with no regions is treated as wanting all beacons.
                if (client.getValue().second.size() == 0) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            client.getKey().didRangeBeacon(new BleBeacon(beacon));
                        }
                    });
                } else {
                    final Iterator<BleRegion> regions = client.getValue().second.iterator();
                    while (regions.hasNext()) {
                        BleRegion region = regions.next();
                        if (region.matches(beacon)) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    client.getKey().didRangeBeacon(new BleBeacon(beacon));
                                }
                            });
                            // Stops at the first matching region, so a beacon matching several
                            // regions of one client is delivered only once.
                            break;
                        }
                    }
                }
            }
        }
    }

    void reportBeacons(List<BleBeacon> allBeaconsList) {
        final Iterator<BleBeacon> beacons = allBeaconsList.iterator();
        while (beacons.hasNext()) {
            // Each beacon is reported individually through didRangeBeacon, one post per accepting
            // listener.
            reportBeacon(new BleBeacon(beacons.next()));
        }
    }

    boolean isBtEnabled() {
        // A null adapter, as on a device without Bluetooth, counts as disabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    abstract void startStopRanging(long interval);

    public abstract void startRangingBeacons(List<BleRegion> regions, BleRangingListener client, int scan_interval);

    public abstract void stopRangingBeacons(BleRangingListener deliverto);

    public abstract boolean offloadingSupported();
}
