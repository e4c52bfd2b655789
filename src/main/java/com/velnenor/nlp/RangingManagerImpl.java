/*
 * Connects BLE ranging to the engine's IRangingManager by sharing one ranging session among all
 * listeners. The session starts when the first listener registers and stops when the last one
 * leaves. Each ranged beacon is filled in from the BluetoothDatabase and forwarded only if the
 * database knows it.
 */
package com.velnenor.nlp;

import android.content.Context;
import android.support.annotation.Nullable;

import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.nlp.db.BluetoothDatabase;
import com.velnenor.nlp.scanner.BleRangingManagerCompat;
import com.velnenor.nlp.scanner.BleRegion;
import com.velnenor.nlp.shared.api.IRangingManager;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.trigger.TriggerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the ranging manager, backed by BLE ranging.
 */
public class RangingManagerImpl implements IRangingManager {
    private final List<Listener> mListeners = new ArrayList<>();
    @Nullable
    BleRangingManagerCompat mBleRangingManager;
    private BluetoothDatabase mBluetoothDatabase;
    private Context mContext;
    /**
     * The batch callback is ignored, and only single-beacon callbacks reach listeners. Each
     * listener gets its own new BleBeacon built from the ranged one, inside a one-element list.
     */
    BleRangingManagerCompat.BleRangingListener mBleRangingListener = new BleRangingManagerCompat.BleRangingListener() {
        @Override
        public void didRangeBeacons(List<BleBeacon> beaconList) {
        }

        @Override
        public void didRangeBeacon(BleBeacon beacon) {
            boolean foundInDb = mBluetoothDatabase.populateParametersFromDb(beacon);
            if (foundInDb) {
                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        BleBeacon clientBeacon = new BleBeacon(beacon);
                        List<AbstractBeacon> beacons = new ArrayList<>();
                        beacons.add(clientBeacon);
                        listener.didRangeBeacons(beacons);
                    }
                }
            }
        }
    };

    public RangingManagerImpl(Context context) {
        mContext = context.getApplicationContext();
        mBluetoothDatabase = new BluetoothDatabase(mContext);
    }

    @Override
    public void startRangingBeacons(Listener listener) {
        synchronized (mListeners) {
            // Ranging starts only for the first listener, over the regions derived from a
            // positioning trigger request with proximity type %. Without BLE the listener is still
            // added but never called.
            if (mListeners.size() == 0) {
                mBleRangingManager = BleRangingManagerCompat.getInstance();
                TriggerRequest request = new TriggerRequest("positioning").setProximityType("%");
                List<BleRegion> regionList = TriggerUtils.getRegionsFromTriggerRequest(mContext, request);
                if (mBleRangingManager != null) {
                    mBleRangingManager.startRangingBeacons(regionList, mBleRangingListener, 4);
                }
            }
            mListeners.add(listener);
        }
    }

    @Override
    public void stopRangingBeacons(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
            // After the last listener is removed, ranging stops and the instance is dropped, so
            // the next start fetches it again.
            if (mListeners.size() == 0 && mBleRangingManager != null) {
                mBleRangingManager.stopRangingBeacons(mBleRangingListener);
                mBleRangingManager = null;
            }
        }
    }

}
