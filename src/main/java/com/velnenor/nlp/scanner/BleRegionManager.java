/*
 * Decides when to run Bluetooth LE beacon ranging for a set of regions and reports region entry
 * and exit, using the state machine in the nested State enum. Each synchronized entry point
 * replaces mState with whatever the current state's handler returns. A handler that changes state
 * calls its own exit, then the next state's enter, which returns that next state. Inputs come from
 * motion callbacks, the ranging manager's beacon reports, three named NlpAlarmManager alarms and a
 * Bluetooth state broadcast receiver. The ScanMode, derived from the power hint and the available
 * hardware, sets how long scans last and how long to wait between them.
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
import android.support.annotation.Nullable;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.utils.AlarmListener;
import com.velnenor.nlp.utils.MotionHandler;
import com.velnenor.nlp.utils.NlpAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleRegionManager implements BleRangingManagerCompat.BleRangingListener,
        MotionHandler.MotionListener, AlarmListener {

    /**
     * Receives region transitions; both calls are posted to the main looper, so they run on the
     * main thread after the state change that caused them.
     */
    public interface BleRegionListener {

        void didEnterRegion();

        void didExitRegion();
    }

    /**
     * Timing profiles in milliseconds. A negative duration lets ranging run with no timeout while
     * outside a region. A zero or negative interval makes movement start ranging at once rather
     * than after an alarm.
     */
    private enum ScanMode {
        NO_OFFLOADING_LOW_POWER(2 * 1000 /* 2 s */, 120 * 1000 /* 2 min */, true, false),
        NO_OFFLOADING_MEDIUM_POWER(2 * 1000 /* 2 s */, 30 * 1000 /* 30 s */, true, false),
        /**
         * Out of a region it ranges continuously; it is the only mode with pauseOnStop set, so the
         * only one that watches for the device stopping while ranging.
         */
        NO_OFFLOADING_LOW_LATENCY(-1, -1, true, true),
        /**
         * A 20-minute scan window; with no positive interval, movement after a timeout restarts
         * ranging immediately when outside a region.
         */
        OFFLOADING_LOW_POWER(20 * 60 * 1000 /* 20 min */, -1, true, false),
        OFFLOADING_MEDIUM_LOW_LATENCY(-1, -1, false, false),
        /**
         * Used when there is no motion handler: ranging repeats on a timer (2 s scans, 10 minute
         * waits) instead of waiting for movement.
         */
        NO_SIGNIFICANT_MOTION(2 * 1000 /* 2 s */,
                (int) TimeUnit.MINUTES.toMillis(10), false, false),
        /**
         * With this mode, startMonitoring leaves the manager inactive.
         */
        REQUEST_NOT_SUPPORTED(0, 0, false, false);

        /**
         * When true, ranging also registers for motion so that onMovementStopped can end a scan
         * early.
         */
        private final boolean pauseOnStop;

        private final int scanInterval;

        private final int scanDuration;

        private final boolean triggerOnMovement;


        /**
         * Duration comes before interval, so the first number in each constant above is the scan
         * length.
         */
        ScanMode(int scanDuration, int scanInterval, boolean triggerOnMovement, boolean pauseOnStop) {
            this.scanDuration = scanDuration;
            this.scanInterval = scanInterval;
            this.triggerOnMovement = triggerOnMovement;
            this.pauseOnStop = pauseOnStop;
        }
    }

    /**
     * One handler per input; each returns the state the manager should hold next.
     */
    interface StateEventListener {
        State didRangeBeacon(BleRegionManager manager, BleBeacon beacon);

        State onAlarmStartRanging(BleRegionManager manager);

        State onBleOnOffDelayAlarm(BleRegionManager manager);

        State onBleTurnedOff(BleRegionManager manager);

        State onBleTurnedOn(BleRegionManager manager);

        State onMovementStarted(BleRegionManager manager);

        State onMovementStopped(BleRegionManager manager);

        State onScanTimeout(BleRegionManager manager);

        State onStartMonitoring(BleRegionManager manager);

        State onStopMonitoring(BleRegionManager manager);
    }

    /**
     * Each constant's enter sets up what its state needs and returns itself, and exit releases it.
     * The shared handlers at the bottom return the current state, which means the input is ignored
     * unless a constant overrides them.
     */
    enum State implements StateEventListener {
        inactive {
            @Override
            public State enter(BleRegionManager manager) {
                // Bluetooth broadcasts are only wanted while monitoring, so inactive drops the
                // receiver and its exit registers it again.
                manager.unregisterBleStateListener();
                // Membership is cleared here without sending an exit notification.
                manager.mInRegion = false;
                return this;
            }

            @Override
            public void exit(BleRegionManager manager) {
                manager.registerBleStateListener();
            }

            @Override
            public State onStartMonitoring(BleRegionManager manager) {
                // mScanMode here is the one computed at construction or at the last ranging entry.
                if (manager.mScanMode == ScanMode.REQUEST_NOT_SUPPORTED) {
                    return this;
                } else if (!manager.isBtEnabled()) {
                    // exit registers the Bluetooth receiver before either active state is entered.
                    exit(manager);
                    return waiting_for_ble_on.enter(manager);
                } else {
                    exit(manager);
                    return ranging.enter(manager);
                }
            }
        },

        ranging {
            @Override
            public State enter(BleRegionManager manager) {
                // todo - reconsider if this should be moved somewhere else
                manager.updateScanMode();
                // exit reads mScanMode again, and it only changes on the next ranging entry, so
                // its pauseOnStop check matches the one below.
                manager.startRanging();
                if (manager.mScanMode.pauseOnStop) {
                    manager.startMotionHandler();
                }
                // The scan should "timeout" for two reasons:
                //  1) for the case when we're within the area
                //     it might be that we're remaining stationary after movement has started,
                //     but still we should wait for a while to make sure we're really still stationary
                //  2) to match the specification of the scan mode
                if (manager.mInRegion || manager.mScanMode.scanDuration >= 0) {
                    // The delay is 2 s when in a region, otherwise the mode's duration. For
                    // example, NO_OFFLOADING_LOW_LATENCY outside a region (duration -1) schedules
                    // nothing and ranges until a beacon is seen.
                    manager.scheduleScanTimeout();
                }
                return this;
            }

            @Override
            public void exit(BleRegionManager manager) {
                manager.stopRanging();
                if (manager.mScanMode.pauseOnStop) {
                    manager.stopMotionHandler();
                }
                manager.cancelScanTimeout();
            }

            @Override
            public State didRangeBeacon(BleRegionManager manager, BleBeacon beacon) {
                // The enter notification is sent only on the transition, so repeated sightings
                // while inside are silent.
                if (!manager.mInRegion) {
                    manager.mInRegion = true;
                    manager.sendEnterRegionNotification(manager.mListener);
                }

                // Ranging stops after the first beacon; the manager then waits for motion or,
                // without motion support, for the next timed scan.
                exit(manager);
                if (manager.mScanMode == ScanMode.NO_SIGNIFICANT_MOTION) {
                    // Keep scanning even when stationary
                    return waiting_to_range.enter(manager);
                } else {
                    return waiting_for_motion.enter(manager);
                }
            }

            @Override
            public State onMovementStopped(BleRegionManager manager) {
                // Only reachable in pauseOnStop modes, since only they listen for motion while
                // ranging.
                exit(manager);
                return waiting_for_motion.enter(manager);
            }

            @Override
            public State onScanTimeout(BleRegionManager manager) {
                // No beacon arrived before the timeout, so a device that was inside is now treated
                // as having left.
                if (manager.mInRegion) {
                    manager.mInRegion = false;
                    manager.sendExitRegionNotification(manager.mListener);
                }

                if (manager.mScanMode == ScanMode.NO_SIGNIFICANT_MOTION) {
                    // Keep scanning even when stationary
                    exit(manager);
                    return waiting_to_range.enter(manager);
                } else if (manager.mScanMode.scanDuration > 0) {
                    exit(manager);
                    return waiting_for_motion.enter(manager);
                } else {
                    // Scanning with no timeouts, keep ranging
                    return this;
                }
            }
        },

        /**
         * Ranging is off here; only a movement-start callback moves on.
         */
        waiting_for_motion {
            @Override
            public State enter(BleRegionManager manager) {
                manager.startMotionHandler();
                return this;
            }

            @Override
            public void exit(BleRegionManager manager) {
                manager.stopMotionHandler();
            }

            @Override
            public State onMovementStarted(BleRegionManager manager) {
                exit(manager);
                // Inside a region the next scan waits for an alarm. For example,
                // OFFLOADING_LOW_POWER (interval -1) ranges at once outside a region but waits 30
                // s inside one.
                if (manager.mInRegion) {
                    return waiting_to_range.enter(manager);
                } else if (manager.mScanMode.scanInterval > 0) {
                    return waiting_to_range.enter(manager);
                } else {
                    return ranging.enter(manager);
                }
            }
        },

        waiting_to_range {
            @Override
            public State enter(BleRegionManager manager) {
                // Delay choice: 10 minutes without motion support. Inside a region, any interval
                // up to 30 s becomes 30 s; NO_OFFLOADING_MEDIUM_POWER and a -1 interval both give
                // 30 s. Otherwise the mode's interval is used, for example 120 s for
                // NO_OFFLOADING_LOW_POWER.
                if (manager.mScanMode == ScanMode.NO_SIGNIFICANT_MOTION) {
                    manager.scheduleRangingAlarm(TimeUnit.MINUTES.toMillis(10));
                } else if (manager.mInRegion && manager.mScanMode.scanInterval <=
                        TimeUnit.SECONDS.toMillis(30)) {
                    manager.scheduleRangingAlarm(TimeUnit.SECONDS.toMillis(30));
                } else {
                    manager.scheduleRangingAlarm(manager.mScanMode.scanInterval);
                }
                return this;
            }

            @Override
            public void exit(BleRegionManager manager) {
                manager.cancelRangingAlarm();
            }

            @Override
            public State onAlarmStartRanging(BleRegionManager manager) {
                exit(manager);
                return ranging.enter(manager);
            }
        },

        /**
         * Entered while Bluetooth is off; it is left through the shared onBleTurnedOn, which
         * restarts ranging.
         */
        waiting_for_ble_on {
            @Override
            public State enter(BleRegionManager manager) {
                // The exit is not reported at once; a one-minute alarm gives Bluetooth time to
                // come back before the region is declared left.
                if (manager.mInRegion) {
                    manager.scheduleBleOnOffDelayAlarm();
                }
                return this;
            }

            @Override
            public void exit(BleRegionManager manager) {
                manager.cancelBleOnOffDelayAlarm();
            }

            @Override
            public State onBleOnOffDelayAlarm(BleRegionManager manager) {
                // The state is kept, so ranging resumes only when Bluetooth turns back on.
                if (manager.mInRegion) {
                    manager.mInRegion = false;
                    manager.sendExitRegionNotification(manager.mListener);
                }
                return this;
            }
        };

        /**
         * Returning mState leaves the state unchanged, because every caller stores the result back
         * into mState.
         */
        public State onStartMonitoring(BleRegionManager manager) {
            return manager.mState;
        }

        public State onStopMonitoring(BleRegionManager manager) {
            // Works from any state, including inactive, whose exit and enter register and then
            // unregister the receiver.
            exit(manager);
            return inactive.enter(manager);
        }

        public State onMovementStarted(BleRegionManager manager) {
            return manager.mState;
        }

        public State onMovementStopped(BleRegionManager manager) {
            return manager.mState;
        }

        public State didRangeBeacon(BleRegionManager manager, BleBeacon beacon) {
            return manager.mState;
        }

        public State onAlarmStartRanging(BleRegionManager manager) {
            return manager.mState;
        }

        public State onScanTimeout(BleRegionManager manager) {
            return manager.mState;
        }

        public State onBleTurnedOn(BleRegionManager manager) {
            // No constant overrides this, so Bluetooth coming on restarts ranging from any state;
            // from ranging it stops and restarts the scan.
            exit(manager);
            return ranging.enter(manager);
        }

        public State onBleTurnedOff(BleRegionManager manager) {
            // From ranging this stops the scan; if the device is in a region, the one-minute delay
            // alarm is armed.
            exit(manager);
            return waiting_for_ble_on.enter(manager);
        }

        public State onBleOnOffDelayAlarm(BleRegionManager manager) {
            return manager.mState;
        }

        /**
         * Must return the state itself so callers can write mState = next.enter(manager).
         */
        public abstract State enter(BleRegionManager manager);

        public abstract void exit(BleRegionManager manager);
    }

    /**
     * When null, startRanging and stopRanging do nothing.
     */
    @Nullable
    private final BleRangingManagerCompat mBleRangingManager;

    private final Context mContext;

    /**
     * Null when the device has no Bluetooth adapter; isBtEnabled then reports false.
     */
    @Nullable
    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * When null, updateScanMode picks NO_SIGNIFICANT_MOTION or REQUEST_NOT_SUPPORTED.
     */
    @Nullable
    private final MotionHandler mMotionHandler;

    private final String mName;

    private final List<BleRegion> mRegions = new ArrayList<>();

    private final BleRegionListener mListener;

    /**
     * Posts listener notifications to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered while the manager is not inactive. Only the final ON and OFF states act, so
     * transitional states are ignored. The location-settings broadcast is handled as Bluetooth
     * turning on.
     */
    BroadcastReceiver mSettingsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    onBleTurnedOn();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    onBleTurnedOff();
                }
            } else if ("com.velnenor.nlp.LOCATION_SETTINGS_UPDATED".equals(intent.getAction())) {
                onBleTurnedOn();
            }
        }
    };

    private final IntentFilter mSettingsUpdatedFilter;

    /**
     * Lower values select lower-power modes in updateScanMode; the hint is also passed to the
     * ranging manager.
     */
    private int mPowerHint;

    /**
     * Set when a beacon is ranged; cleared by a scan timeout, the Bluetooth-off delay or going
     * inactive.
     */
    private boolean mInRegion;

    /**
     * Always the value last returned by a State handler.
     */
    private State mState;

    private ScanMode mScanMode;


    public BleRegionManager(Context context, BleRegionListener listener,
            List<BleRegion> regions, String name, int powerHint) {
        mContext = context;
        mListener = listener;
        mMotionHandler = MotionHandler.getInstance(mContext);
        mBleRangingManager = BleRangingManagerCompat.getInstance();
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mSettingsUpdatedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mSettingsUpdatedFilter.addAction("com.velnenor.nlp.LOCATION_SETTINGS_UPDATED");
        mName = name;
        mPowerHint = powerHint;
        mRegions.addAll(regions);
        mInRegion = false;
        // The scan mode must be set before startMonitoring checks it.
        updateScanMode();
        // Starting inactive unregisters a receiver that was never registered; the unregister
        // helper swallows that error.
        mState = State.inactive.enter(this);
    }

    /**
     * Only the fully on state counts; turning on or turning off reads as disabled.
     */
    boolean isBtEnabled() {
        return mBluetoothAdapter != null
                && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Checks run in order: no motion handler first, then offloading or no ranging manager, then
     * the power hint alone. For example, hint 3 with motion and no offloading gives
     * NO_OFFLOADING_MEDIUM_POWER, while hint 3 without motion gives REQUEST_NOT_SUPPORTED.
     */
    private void updateScanMode() {
        if (mMotionHandler == null) {
            if (mPowerHint > 2) {
                mScanMode = ScanMode.REQUEST_NOT_SUPPORTED;
            } else {
                mScanMode = ScanMode.NO_SIGNIFICANT_MOTION;
            }
        } else if (mBleRangingManager == null
                || mBleRangingManager.offloadingSupported()) {
            if (mPowerHint <= 0) {
                mScanMode = ScanMode.OFFLOADING_LOW_POWER;
            } else {
                mScanMode = ScanMode.OFFLOADING_MEDIUM_LOW_LATENCY;
            }
        } else {
            if (mPowerHint <= 0) {
                mScanMode = ScanMode.NO_OFFLOADING_LOW_POWER;
            } else if (mPowerHint < 4) {
                mScanMode = ScanMode.NO_OFFLOADING_MEDIUM_POWER;
            } else {
                mScanMode = ScanMode.NO_OFFLOADING_LOW_LATENCY;
            }
        }
        Debug.D.logD(getClass(), mName + ": Scan mode updated: " + mScanMode);
    }

    /**
     * The listener is called from the main looper, outside this object's lock.
     */
    private void sendEnterRegionNotification(final BleRegionListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.didEnterRegion();
            }
        });
    }

    private void sendExitRegionNotification(final BleRegionListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.didExitRegion();
            }
        });
    }

    /**
     * Every enter that calls this is paired with an exit that removes the listener.
     */
    private void startMotionHandler() {
        if (mMotionHandler != null) {
            mMotionHandler.addMotionListener(this);
        }
    }

    private void stopMotionHandler() {
        if (mMotionHandler != null) {
            mMotionHandler.removeMotionListener(this);
        }
    }

    /**
     * OFFLOADING_LOW_POWER outside a region waits 20*60*1000 = 1,200,000 ms; in a region, or with
     * a zero or negative duration, it is 2,000 ms.
     */
    private void scheduleScanTimeout() {
        long delay = mInRegion || mScanMode.scanDuration <= 0 ? 2000 : mScanMode.scanDuration;
        // Alarm names here must match the cases in onAlarm.
        NlpAlarmManager.scheduleAlarm(mContext, "ranging_timeout", delay,
                this);
    }

    private void cancelScanTimeout() {
        NlpAlarmManager.cancelAlarm(mContext, "ranging_timeout", this);
    }

    private void scheduleRangingAlarm(long delay) {
        NlpAlarmManager.scheduleAlarm(mContext, "start_ranging", delay, this);
    }

    private void cancelRangingAlarm() {
        NlpAlarmManager.cancelAlarm(mContext, "start_ranging", this);
    }

    /**
     * Passes all regions and the power hint; results come back through didRangeBeacon or
     * didRangeBeacons.
     */
    private void startRanging() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": startRanging");
        if (mBleRangingManager != null) {
            mBleRangingManager.startRangingBeacons(mRegions, this, mPowerHint);
        }
    }

    private void stopRanging() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": stopRanging");
        if (mBleRangingManager != null) {
            mBleRangingManager.stopRangingBeacons(this);
        }
    }

    private void registerBleStateListener() {
        mContext.registerReceiver(mSettingsUpdatedReceiver, mSettingsUpdatedFilter);
    }

    private void unregisterBleStateListener() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is a RuntimeException.
            mContext.unregisterReceiver(mSettingsUpdatedReceiver);
        } catch (RuntimeException e) {
            // Receiver was not registered.
        }
    }

    private void scheduleBleOnOffDelayAlarm() {
        NlpAlarmManager.scheduleAlarm(mContext, "ble_on_off_delay",
                TimeUnit.MINUTES.toMillis(1), this);
    }

    private void cancelBleOnOffDelayAlarm() {
        NlpAlarmManager.cancelAlarm(mContext, "ble_on_off_delay", this);
    }

    public synchronized void startMonitoring() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": startMonitoring");
        // Calling this again while active falls to the shared handler and is ignored.
        mState = mState.onStartMonitoring(this);
    }

    public synchronized void stopMonitoring() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": stopMonitoring");
        mState = mState.onStopMonitoring(this);
    }

    @Override
    public synchronized void didRangeBeacons(List<BleBeacon> beaconList) {
        // Beacons are fed one by one. Once the first one moves the state out of ranging, the rest
        // reach shared handlers and are ignored. The nested synchronized call reuses the lock
        // already held.
        for (BleBeacon beacon : beaconList) {
            didRangeBeacon(beacon);
        }
    }

    @Override
    public synchronized void didRangeBeacon(BleBeacon beacon) {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": didRangeBeacon");
        mState = mState.didRangeBeacon(this, beacon);
    }

    @Override
    public synchronized void onMovementStarted() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": onMovementStarted");
        mState = mState.onMovementStarted(this);
    }

    @Override
    public synchronized void onMovementStopped() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": onMovementStopped");
        mState = mState.onMovementStopped(this);
    }

    @Override
    public synchronized void onAlarm(Intent intent) {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": onAlarm(" + intent.getAction() + ")");
        // Dispatches on the alarm's action name and ignores unknown names; an alarm arriving in a
        // state without a matching override is ignored.
        switch (intent.getAction()) {
            case "start_ranging":
                mState = mState.onAlarmStartRanging(this);
                break;
            case "ranging_timeout":
                mState = mState.onScanTimeout(this);
                break;
            case "ble_on_off_delay":
                mState = mState.onBleOnOffDelayAlarm(this);
                break;
            default:
                break;
        }
    }

    /**
     * Called from the broadcast receiver; it is synchronized like the other entry points, so
     * transitions do not interleave.
     */
    private synchronized void onBleTurnedOn() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": onBleTurnedOn");
        mState = mState.onBleTurnedOn(this);
    }

    private synchronized void onBleTurnedOff() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), mName + ": onBleTurnedOff");
        mState = mState.onBleTurnedOff(this);
    }
}
