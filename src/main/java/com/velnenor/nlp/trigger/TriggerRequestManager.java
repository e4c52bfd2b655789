/*
 * Turns one stored trigger request into IN and OUT broadcasts by driving Bluetooth region
 * monitoring, beacon ranging, motion events and alarms through a small state machine. Every
 * outside callback is a synchronized method that hands the event to the current State, which runs
 * its own exit step, enters the next state and returns it to be stored in mState. While ranging,
 * sighted beacons collect in a result map and a one-shot task on the shared executor sorts them by
 * loss, matches them against the request and updates the request's trigger state. That task posts
 * the enter and exit results back to the main thread, where they become further state events.
 */
package com.velnenor.nlp.trigger;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.NlpService;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.nlp.db.BluetoothDatabase;
import com.velnenor.nlp.scanner.BleRangingManagerCompat;
import com.velnenor.nlp.scanner.BleRegion;
import com.velnenor.nlp.scanner.BleRegionManager;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.shared.provider.ParticleFilterProvider;
import com.velnenor.nlp.utils.AlarmListener;
import com.velnenor.nlp.utils.MotionHandler;
import com.velnenor.nlp.utils.NlpAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Listens to four event sources at once; because each listener method is synchronized on this
 * object and the evaluation task takes the same lock, state transitions never overlap.
 */
public class TriggerRequestManager
        implements MotionHandler.MotionListener, BleRangingManagerCompat.BleRangingListener,
        BleRegionManager.BleRegionListener, AlarmListener {

    /**
     * The owning service, used only to request and release foreground status in the low latency
     * and always-on modes.
     */
    private NlpService mService;

    private Context mAppContext;

    private ScheduledExecutorService mExecutor;

    private BleRegionManager mBleRegionManager;

    private BleRangingManagerCompat mBleRangingManager;

    @Nullable
    private MotionHandler mMotionHandler;

    /**
     * Main-looper handler; evaluation results are posted through it so the state change runs as a
     * separate synchronized call after the evaluation releases the lock.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the caller's request, its component name, its database id and the mutable trigger
     * state that evaluation and stopping rewrite and optionally persist.
     */
    TriggerDatabase.TriggerRequestRecord requestRecord;

    private TriggerDatabase mTriggerDatabase;

    private BluetoothDatabase mBtDatabase;

    /**
     * Regions built from the caller's request and handed to the region manager for monitoring.
     */
    private List<BleRegion> mMonitorRegions;

    /**
     * Regions built from a separate request named "Range" rather than the caller's, so ranging
     * covers those regions whatever the request's own proximity filter is.
     */
    private List<BleRegion> mRangeRegions;

    /**
     * Beacons seen in the current ranging session, keyed by beacon id; repeat sightings merge into
     * the first object stored.
     */
    private final Map<String, BleBeacon> mBeacons = new HashMap<>();

    /**
     * Ids that had no database parameters, remembered so that later sightings of them skip the
     * lookup until the list is cleared.
     */
    private final List<String> mBeaconsNotInDb = new ArrayList<>();

    private State mState;

    /**
     * Chosen once in the constructor from the power hint and never changed afterwards.
     */
    private ScanMode mScanMode;

    /**
     * The pending or last evaluation task; at most one is queued at a time.
     */
    private ScheduledFuture mEvaluateFuture;

    /**
     * The region manager gets the monitored regions along with the request id and power hint,
     * while ranging goes through the shared ranging instance.
     */
    public TriggerRequestManager(NlpService service, ScheduledExecutorService executor,
            TriggerDatabase.TriggerRequestRecord record) {
        mService = service;
        mAppContext = service.getApplicationContext();
        mExecutor = executor;
        requestRecord = record;
        mTriggerDatabase = TriggerDatabase.getInstance(mAppContext);
        mBtDatabase = new BluetoothDatabase(mAppContext);
        mMonitorRegions = TriggerUtils
                .getRegionsFromTriggerRequest(mAppContext, requestRecord.mTriggerRequest);
        mBleRegionManager = new BleRegionManager(mAppContext, this, mMonitorRegions,
                requestRecord.mTriggerRequest.getRequestId(),
                requestRecord.mTriggerRequest.getPowerHint());

        mBleRangingManager = BleRangingManagerCompat.getInstance();
        TriggerRequest rangeRequest = new TriggerRequest("Range").setProximityType("%");
        mRangeRegions = TriggerUtils.getRegionsFromTriggerRequest(mAppContext, rangeRequest);
        mMotionHandler = MotionHandler.getInstance(mAppContext);

        // Maps the power hint onto a mode: 0 or below is VERY_LOW_POWER, 1 LOW_POWER, 2
        // MEDIUM_POWER, 3 and 4 LOW_LATENCY and anything above 4 ALWAYS_ON; a hint of 3, for
        // example, fails the first three tests and stops at the fourth.
        if (requestRecord.mTriggerRequest.getPowerHint() <= 0) {
            mScanMode = ScanMode.VERY_LOW_POWER;
        } else if (requestRecord.mTriggerRequest.getPowerHint() <= 1) {
            mScanMode = ScanMode.LOW_POWER;
        } else if (requestRecord.mTriggerRequest.getPowerHint() <= 2) {
            mScanMode = ScanMode.MEDIUM_POWER;
        } else if (requestRecord.mTriggerRequest.getPowerHint() <= 4) {
            mScanMode = ScanMode.LOW_LATENCY;
        } else {
            mScanMode = ScanMode.ALWAYS_ON;
        }

        // mState is still null here, which inactive.enter uses to skip stopping region monitoring
        // and releasing foreground on this first entry.
        mState = State.inactive.enter(this);
    }

    private void startMonitoringRegion() {
        mBleRegionManager.startMonitoring();
    }

    private void stopMonitoringRegion() {
        mBleRegionManager.stopMonitoring();
    }

    private void clearResultList() {
        mBeacons.clear();
        mBeaconsNotInDb.clear();
    }

    private void startRanging() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": startRanging");
        }
        mBleRangingManager.startRangingBeacons(mRangeRegions, this,
                requestRecord.mTriggerRequest.getPowerHint());
    }

    private void stopRanging() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": stopRanging");
        }
        mBleRangingManager.stopRangingBeacons(this);
    }

    /**
     * Schedules the "start_ranging" alarm that onAlarm turns into onAlarmStartRanging.
     */
    private void scheduleStartRangingAlarm() {
        long rangingDelay = mScanMode.rangingDelay;
        synchronized (this) {
            // mState still holds the state being left, because enter runs before the caller stores
            // its result; coming from ranging without a motion handler, the delay becomes 600
            // seconds instead of the mode's delay, while coming from waiting_for_enter_region
            // keeps it.
            if (mState != State.waiting_for_enter_region && mMotionHandler == null) {
                rangingDelay = TimeUnit.MINUTES.toSeconds(10);
            }
        }
        NlpAlarmManager.scheduleAlarm(mAppContext, "start_ranging",
                TimeUnit.SECONDS.toMillis(rangingDelay), this);
    }

    private void cancelStartRangingAlarm() {
        NlpAlarmManager
                .cancelAlarm(mAppContext, "start_ranging", this);
    }

    /**
     * Picks how long a ranging session lasts before the "ranging_timeout" alarm ends it: 2 minutes
     * by default and 6 seconds without a motion handler, after which the trigger kind can override
     * either value.
     */
    private void scheduleStopRangingAlarm() {
        long scanTimeout = TimeUnit.MINUTES.toMillis(2);
        if (mMotionHandler == null) {
            // Without motion detection, use a short timeout so
            // the ble radio is turned on and off faster
            scanTimeout = TimeUnit.SECONDS.toMillis(6);
        }
        // The trigger overrides win over the motion-handler choice: LOW_POWER always gets 16
        // seconds and VERY_LOW_POWER 5 seconds, so only MEDIUM_POWER and LOW_LATENCY use the 2
        // minute or 6 second values.
        if (mScanMode.trigger == ScanMode.Trigger.ON_STOP) {
            scanTimeout = TimeUnit.SECONDS.toMillis(16);
        } else if (mScanMode.trigger == ScanMode.Trigger.REGION_EVENT) {
            // Only scan for a short period of time
            scanTimeout = TimeUnit.SECONDS.toMillis(5);
        }
        NlpAlarmManager.scheduleAlarm(mAppContext, "ranging_timeout",
                scanTimeout, this);
    }

    private void cancelStopRangingAlarm() {
        NlpAlarmManager
                .cancelAlarm(mAppContext, "ranging_timeout", this);
    }

    /**
     * Runs the evaluation once, evaluationInterval seconds from now, and is not periodic; it is
     * armed again by each ranged beacon once the previous run is done, so evaluations continue
     * only while beacons keep arriving.
     */
    private void scheduleEvaluationTaskIfNeed() {
        if (mEvaluateFuture == null || mEvaluateFuture.isDone()) {
            // Locks the shared executor so the shutdown check and the schedule call happen
            // together, and skips scheduling after shutdown instead of hitting a rejected task.
            synchronized (mExecutor) {
                if (!mExecutor.isShutdown()) {
                    mEvaluateFuture = mExecutor
                            .schedule(mEvaluateStateRunnable, mScanMode.evaluationInterval,
                                    TimeUnit.SECONDS);
                }
            }
        }
    }

    private void cancelEvaluationTask() {
        if (mEvaluateFuture != null) {
            // Passing false lets an evaluation that is already running finish; only one that has
            // not started is dropped.
            mEvaluateFuture.cancel(false);
        }
    }

    /**
     * A beacon is kept only if the Bluetooth database can fill in its parameters; a failed lookup
     * puts its id on the skip list for the rest of the session.
     */
    private void addBeaconToResultList(BleBeacon beacon) {
        if (mBeaconsNotInDb.contains(beacon.getId())) {
            return;
        }

        BleBeacon beaconAlreadySeen = mBeacons.get(beacon.getId());

        if (beaconAlreadySeen != null) {
            // Merges the new sighting's measured power into the stored beacon so loss is judged
            // over every sighting still within the retention window.
            beaconAlreadySeen.addMeasuredPower(beacon.getMeasuredPowerMap());
        } else {
            if (!mBtDatabase.populateParametersFromDb(beacon)) {
                mBeaconsNotInDb.add(beacon.getId());
            } else {
                mBeacons.put(beacon.getId(), beacon);
            }
        }
    }

    /**
     * Evaluation task run on the shared executor; it prunes old measurements, sorts by loss and
     * then matches.
     */
    Runnable mEvaluateStateRunnable = new Runnable() {
        @Override
        public void run() {
            // Shared thread so don't allow multiple state changes to happen at the same time
            synchronized (TriggerRequestManager.this) {

                // Measurement retention is twice the evaluation interval, doubled again while IN;
                // for LOW_POWER that is 5 × 2 = 10 seconds while OUT and 20 seconds (20000 ms)
                // while IN.
                int timeToRemove = mScanMode.evaluationInterval * 2;
                if (requestRecord.mTriggerState.mCurrentStatus == 1) {
                    // if we are IN an area make the detection look further back
                    // to make sure we are not quick to remove, move out of the area
                    timeToRemove *= 2;
                }

                long measurementsToRemove = TimeUnit.SECONDS.toMillis(timeToRemove);

                // Remove beacon measurement data that is older than measurementsToRemove
                TriggerUtils.removeOldMeasurements(mBeacons, measurementsToRemove);

                // Make a list of beacons sorted by loss
                List<BleBeacon> beaconList = new ArrayList<>(mBeacons.values());
                Collections.sort(beaconList, new AbstractBeacon.LossComparator());

                // Runs inside the lock, so the trigger state cannot change between pruning and
                // evaluating.
                evaluateState(beaconList);
            }
        }
    };

    // Trigger status: 1 = IN, 2 = OUT
    private void evaluateState(List<BleBeacon> beaconList) {
        // Takes the first matching beacon in loss order, enters on a match while OUT, and exits
        // once no match has been seen for more than 4 seconds while not OUT.
        Debug.D.logD(getClass(),
                requestRecord.mTriggerRequest.getRequestId() + ": evaluateState");
        long now = System.currentTimeMillis();

        boolean match = false;
        BleBeacon matchingBeacon = null;
        // The location estimate is computed once from the whole sorted list and passed to each
        // match test.
        Location loc = ParticleFilterProvider.getLocation(beaconList);
        for (BleBeacon beacon : beaconList) {
            if (requestRecord.mTriggerRequest
                    .matches(beacon, loc, requestRecord.mTriggerState)) {
                // Take the first one that is a match since the list is sorted by loss
                match = true;
                matchingBeacon = beacon;
                break;
            }
        }

        // A match while already IN only refreshes the timestamp and persists, but the area
        // callback is still posted each time.
        if (match && matchingBeacon != null) {
            // Only status 2 counts as OUT here, so the building, floor and proximity ids are
            // recorded just on the enter transition and then carried into the broadcast.
            if (requestRecord.mTriggerState.mCurrentStatus == 2) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(),
                            requestRecord.mTriggerRequest.getRequestId() + ": entered trigger area");
                }
                requestRecord.mTriggerState.mEnterTimestamp = now;
                requestRecord.mTriggerState.mCurrentStatus = 1;
                requestRecord.mTriggerState.mCurrentBuildingId = matchingBeacon.getBuildingId();
                requestRecord.mTriggerState.mCurrentFloorId = matchingBeacon.getFloorId();
                requestRecord.mTriggerState.mCurrentProximityId = matchingBeacon.getProximityId();

                sendBroadcast(now);
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(),
                            requestRecord.mTriggerRequest.getRequestId() + ": still in trigger area");
                }
            }

            // Update the last match timestamp; the exit check below compares against it.
            requestRecord.mTriggerState.mLastMatchTimestamp = now;

            if (requestRecord.mTriggerRequest.getShouldPersist()) {
                mTriggerDatabase.updateTriggerState(requestRecord.mId,
                        requestRecord.mTriggerState);
            }
            // Posted instead of called directly, so the state change runs after this evaluation
            // has released the lock; by then the state may have moved on, and states that do not
            // handle the event keep their state.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEnteredTriggerArea();
                }
            });
        } else if (requestRecord.mTriggerState.mCurrentStatus != 2
                && requestRecord.mTriggerState.mLastMatchTimestamp < now - TimeUnit.SECONDS
                .toMillis(4)) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(),
                        requestRecord.mTriggerRequest.getRequestId() + ": exited trigger area");
            }
            requestRecord.mTriggerState.mCurrentStatus = 2;

            sendBroadcast(now);

            if (requestRecord.mTriggerRequest.getShouldPersist()) {
                mTriggerDatabase.updateTriggerState(requestRecord.mId,
                        requestRecord.mTriggerState);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onExitedTriggerArea();
                }
            });
        }
    }

    /**
     * Sends an explicit broadcast to the request's component; the transition type carries the new
     * status and is read after the state has been updated.
     */
    private void sendBroadcast(long now) {
        Intent intent = new Intent();
        intent.setAction("action_trigger");
        intent.setComponent(requestRecord.mComponentName);
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra("trigger_request",
                requestRecord.mTriggerRequest);
        intent.putExtra("building_id",
                requestRecord.mTriggerState.mCurrentBuildingId);
        intent.putExtra("floor_id",
                requestRecord.mTriggerState.mCurrentFloorId);
        intent.putExtra("proximity_id",
                requestRecord.mTriggerState.mCurrentProximityId);
        intent.putExtra("transition_type",
                requestRecord.mTriggerState.mCurrentStatus);
        intent.putExtra("transition_timestamp", now);
        // The time since entering is added only when the new status is not IN, so an exit
        // broadcast carries how long the area was occupied, measured from the stored enter
        // timestamp.
        if (requestRecord.mTriggerState.mCurrentStatus != 1) {
            long timeSinceEnter = now - requestRecord.mTriggerState.mEnterTimestamp;
            intent.putExtra("millis_since_enter", timeSinceEnter);
        }
        mAppContext.sendBroadcast(intent);
    }

    private void startMotionManager() {
        if (mMotionHandler != null) {
            mMotionHandler.addMotionListener(this);
        }
    }

    private void stopMotionManger() {
        if (mMotionHandler != null) {
            mMotionHandler.removeMotionListener(this);
        }
    }

    /**
     * Public control entry; from inactive it starts region monitoring or, in always-on mode,
     * ranging, and in any other state it is ignored.
     */
    public synchronized void startMonitoring() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": startMonitoring");
        }
        mState = mState.onStartMonitoring(this);
    }

    /**
     * sendEvent decides whether a device that is IN gets a final exit broadcast before the manager
     * goes inactive.
     */
    public synchronized void stopMonitoring(boolean sendEvent) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": stopMonitoring");
        }
        mState = mState.onStopMonitoring(this, sendEvent);
    }

    @Override
    public synchronized void didEnterRegion() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": didEnterRegion");
        }
        mState = mState.didEnterRegion(this);
    }

    @Override
    public synchronized void didExitRegion() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": didExitRegion");
        }
        mState = mState.didExitRegion(this);
    }

    /**
     * Each beacon is passed through the state separately, so the state is read again for every
     * beacon.
     */
    @Override
    public synchronized void didRangeBeacons(List<BleBeacon> beacons) {
        for (BleBeacon beacon : beacons) {
            didRangeBeacon(beacon);
        }
    }

    @Override
    public synchronized void didRangeBeacon(BleBeacon beacon) {
        mState = mState.didRangeBeacon(this, beacon);
    }

    @Override
    public synchronized void onAlarm(Intent intent) {
        // The action strings must match the names used when the alarms were scheduled; any other
        // action is ignored.
        switch (intent.getAction()) {
            case "start_ranging":
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(),
                            requestRecord.mTriggerRequest.getRequestId() + ": START_RANGING_ACTION received");
                }
                mState = mState.onAlarmStartRanging(this);
                break;
            case "ranging_timeout":
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(),
                            requestRecord.mTriggerRequest.getRequestId() + ": RANGING_TIMEOUT_ACTION received");
                }
                mState = mState.onAlarmStopRanging(this);
                break;
            default:
                // Do nothing
                break;
        }
    }

    @Override
    public synchronized void onMovementStarted() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": onMovementStarted");
        }
        mState = mState.onMovementStarted(this);
    }

    @Override
    public synchronized void onMovementStopped() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(),
                    requestRecord.mTriggerRequest.getRequestId() + ": onMovementStopped");
        }
        mState = mState.onMovementStopped(this);
    }

    /**
     * Reached only through the main-thread post from evaluateState.
     */
    private synchronized void onEnteredTriggerArea() {
        mState = mState.onEnteredTriggerArea(this);
    }

    private synchronized void onExitedTriggerArea() {
        mState = mState.onExitedTriggerArea(this);
    }

    /**
     * Each state's enter sets up its listeners and alarms and returns itself, and exit undoes
     * them; a handler that changes state must call its own exit before entering the next state so
     * that nothing started on enter keeps running.
     */
    enum State implements StateEventListener {
        inactive {

            @Override
            public State enter(TriggerRequestManager manager) {
                // Null only during construction, so the first entry into inactive does not stop
                // monitoring or release foreground that were never started.
                if (manager.mState != null) {
                    // Skip this initially by passing a null state
                    if (manager.mScanMode.trigger != ScanMode.Trigger.ALWAYS) {
                        // Regions are only monitored when not always scanning
                        manager.stopMonitoringRegion();
                    }
                    // Relies on declaration order in ScanMode, so only LOW_LATENCY and ALWAYS_ON
                    // pass this test; reordering the constants would change which modes hold
                    // foreground.
                    if (manager.mScanMode.ordinal() >= ScanMode.LOW_LATENCY.ordinal()) {
                        // if we are low latency or always scan we release foreground here
                        manager.mService.releaseForeground();
                    }
                }

                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                // In always-on mode ranging runs without region monitoring, so the region manager
                // is never started.
                if (manager.mScanMode.trigger != ScanMode.Trigger.ALWAYS) {
                    manager.startMonitoringRegion();
                }
                if (manager.mScanMode.ordinal() >= ScanMode.LOW_LATENCY.ordinal()) {
                    // if we are low latency or always scan we request foreground here
                    manager.mService.requestForeground();
                }
            }

            @Override
            public State onStartMonitoring(TriggerRequestManager manager) {
                exit(manager);
                // Go directly to ranging if we are always scanning
                return manager.mScanMode.trigger == ScanMode.Trigger.ALWAYS ?
                        ranging.enter(manager) :
                        waiting_for_enter_region.enter(manager);
            }

            // A region exit while inactive must not start monitoring, so this overrides the
            // default move to waiting_for_enter_region.
            @Override
            public State didExitRegion(TriggerRequestManager manager) {
                // Do nothing
                return this;
            }
        },
        waiting_for_enter_region {
            @Override
            public State enter(TriggerRequestManager manager) {
                // Resetting the last match to 0 means an evaluation that finds no match passes the
                // 4 second check at once, so a stored IN status turns into OUT.
                manager.requestRecord.mTriggerState.mLastMatchTimestamp = 0L;
                // The evaluation is scheduled only when the stored status is IN, so that status is
                // checked even though no ranging is running.
                if (manager.requestRecord.mTriggerState.mCurrentStatus == 1) {
                    manager.scheduleEvaluationTaskIfNeed();
                }
                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                manager.cancelEvaluationTask();
            }

            @Override
            public State didEnterRegion(TriggerRequestManager manager) {
                exit(manager);
                // REGION_EVENT waits for the start alarm; otherwise, without a motion handler it
                // ranges at once, ON_MOVEMENT waits for movement, ON_STOP waits for stillness and
                // ALWAYS ranges.
                return manager.mScanMode.trigger == ScanMode.Trigger.REGION_EVENT ?
                        waiting_for_start_ranging_alarm.enter(manager) :
                        manager.mMotionHandler == null ?
                                ranging.enter(manager) :
                                manager.mScanMode.trigger == ScanMode.Trigger.ON_MOVEMENT ?
                                        waiting_for_motion_to_start.enter(manager) :
                                        manager.mScanMode.trigger == ScanMode.Trigger.ON_STOP ?
                                                waiting_for_motion_to_stop.enter(manager) :
                                                ranging.enter(manager);

            }
        },
        /**
         * Does nothing on enter or exit; it is left only through the default region exit handler
         * or by stopping.
         */
        waiting_for_exit_region {
            @Override
            public State enter(TriggerRequestManager manager) {
                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                // Do nothing
            }
        },
        ranging {
            @Override
            public State enter(TriggerRequestManager manager) {
                // Setting the last match to now while IN gives ranging at least 4 seconds to find
                // a match before an exit can be declared.
                if (manager.requestRecord.mTriggerState.mCurrentStatus == 1) {
                    // Initialize lastMatchTimestamp when already IN an area to avoid flapping
                    manager.requestRecord.mTriggerState.mLastMatchTimestamp = System.currentTimeMillis();
                }
                // Clearing also empties the skip list, so beacons that failed the database lookup
                // are looked up again in each session.
                manager.clearResultList();
                manager.startRanging();
                if (manager.mScanMode.trigger != ScanMode.Trigger.ALWAYS) {
                    // If we do no longer scan always, we need to stop our ranging at some point in time
                    manager.scheduleStopRangingAlarm();
                }
                manager.scheduleEvaluationTaskIfNeed();
                // Only ON_STOP while OUT listens for movement here, so that moving during the scan
                // can end it early through onMovementStarted.
                if (manager.mMotionHandler != null &&
                        manager.mScanMode.trigger == ScanMode.Trigger.ON_STOP &&
                        manager.requestRecord.mTriggerState.mCurrentStatus == 2) {
                    // If we are on STOP and we are OUT we also listen for motion start.
                    manager.startMotionManager();
                }
                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                // Undoes everything enter may have started; removing the motion listener and
                // cancelling the task are done even when they were not started.
                manager.stopRanging();
                if (manager.mScanMode.trigger != ScanMode.Trigger.ALWAYS) {
                    manager.cancelStopRangingAlarm();
                }
                manager.stopMotionManger();
                manager.cancelEvaluationTask();
            }

            @Override
            public State didRangeBeacon(TriggerRequestManager manager, BleBeacon beacon) {
                manager.addBeaconToResultList(beacon);
                manager.scheduleEvaluationTaskIfNeed();
                return this;
            }

            @Override
            public State onAlarmStopRanging(TriggerRequestManager manager) {
                exit(manager);
                // Without motion detection the next scan waits for the start alarm, which
                // scheduleStartRangingAlarm stretches to 600 seconds because the state being left
                // is ranging.
                return manager.mMotionHandler == null ?
                        waiting_for_start_ranging_alarm.enter(manager) :
                        waiting_for_motion_to_start.enter(manager);
            }

            @Override
            public State onMovementStarted(TriggerRequestManager manager) {
                // Only ON_STOP reacts to movement while ranging; other triggers keep scanning.
                if (manager.mScanMode.trigger == ScanMode.Trigger.ON_STOP) {
                    // Stop ranging and wait for motion to stop.
                    exit(manager);
                    return waiting_for_motion_to_stop.enter(manager);
                }
                return this;
            }

            @Override
            public State onEnteredTriggerArea(TriggerRequestManager manager) {
                exit(manager);
                // After an enter the scan stops: REGION_EVENT waits for the region exit, otherwise
                // the next scan waits for the start alarm without a motion handler, or for
                // movement with one.
                return manager.mScanMode.trigger == ScanMode.Trigger.REGION_EVENT ?
                        waiting_for_exit_region.enter(manager) :
                        manager.mMotionHandler == null ?
                                waiting_for_start_ranging_alarm.enter(manager) :
                                waiting_for_motion_to_start.enter(manager);
            }

            @Override
            public State onExitedTriggerArea(TriggerRequestManager manager) {
                // Without motion detection, exit followed by enter restarts ranging at once,
                // clearing the results and scheduling a fresh timeout; with motion ON_STOP waits
                // for stillness, and other triggers keep ranging.
                if (manager.mMotionHandler == null) {
                    exit(manager);
                    return ranging.enter(manager);
                } else if (manager.mScanMode.trigger == ScanMode.Trigger.ON_STOP) {
                    // Stop ranging and wait for motion to stop.
                    exit(manager);
                    return waiting_for_motion_to_stop.enter(manager);
                }
                return this;
            }
        },
        waiting_for_motion_to_start {
            @Override
            public State enter(TriggerRequestManager manager) {
                manager.startMotionManager();
                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                manager.stopMotionManger();
            }

            @Override
            public State onMovementStarted(TriggerRequestManager manager) {
                // ON_MOVEMENT, or an IN status, leads to scanning: through the start alarm when
                // the mode has a ranging delay, else at once; MEDIUM_POWER, for example, waits 30
                // seconds, since a motion handler exists and the 600 second case does not apply.
                exit(manager);
                // If option is on movement, always go to ranging
                // If we are IN an region we go to ranging even though motion stopped in that state
                // if not, continue waiting for motion to stop.
                return (manager.mScanMode.trigger == ScanMode.Trigger.ON_MOVEMENT ||
                        manager.requestRecord.mTriggerState.mCurrentStatus == 1) ?
                        (manager.mScanMode.rangingDelay > 0 ?
                                waiting_for_start_ranging_alarm.enter(manager) :
                                ranging.enter(manager)) :
                        waiting_for_motion_to_stop.enter(manager);
            }
        },
        waiting_for_motion_to_stop {
            @Override
            public State enter(TriggerRequestManager manager) {
                manager.startMotionManager();
                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                manager.stopMotionManger();
            }

            // Stillness always leads to the start alarm, whatever the mode's ranging delay.
            @Override
            public State onMovementStopped(TriggerRequestManager manager) {
                exit(manager);
                return waiting_for_start_ranging_alarm.enter(manager);
            }
        },
        waiting_for_start_ranging_alarm {
            @Override
            public State enter(TriggerRequestManager manager) {
                // The motion listener is started here only for ON_STOP modes with a positive
                // ranging delay, and exit checks the same condition so the add and remove stay
                // paired.
                if (manager.mScanMode.trigger == ScanMode.Trigger.ON_STOP &&
                        manager.mScanMode.rangingDelay > 0) {
                    // Listen for movement start, which cancels the alarm
                    manager.startMotionManager();
                }
                manager.scheduleStartRangingAlarm();
                return this;
            }

            @Override
            public void exit(TriggerRequestManager manager) {
                if (manager.mScanMode.trigger == ScanMode.Trigger.ON_STOP &&
                        manager.mScanMode.rangingDelay > 0) {
                    // Started on enter time, stop it on exit time
                    manager.stopMotionManger();
                }
                manager.cancelStartRangingAlarm();
            }

            @Override
            public State onAlarmStartRanging(TriggerRequestManager manager) {
                exit(manager);
                return ranging.enter(manager);
            }

            // Overrides the default for every trigger kind, so movement reported during the wait
            // always cancels the alarm and waits for stillness again.
            @Override
            public State onMovementStarted(TriggerRequestManager manager) {
                // Moving again, now we wait for motion stop again;
                exit(manager);
                return waiting_for_motion_to_stop.enter(manager);
            }
        };

        /**
         * The defaults below give each state its response to events it does not override; those
         * returning manager.mState keep the current state.
         */
        @Override
        public State onStartMonitoring(TriggerRequestManager manager) {
            // We are monitoring already, ignore
            return manager.mState;
        }

        @Override
        public State onStopMonitoring(TriggerRequestManager manager, boolean sendEvent) {
            // Only an IN status produces the final exit broadcast, so stopping while OUT sends
            // nothing.
            if (sendEvent && manager.requestRecord.mTriggerState.mCurrentStatus == 1) {
                // send EXIT event if state is IN already
                manager.requestRecord.mTriggerState.mCurrentStatus = 2;

                manager.sendBroadcast(System.currentTimeMillis());

                if (manager.requestRecord.mTriggerRequest.getShouldPersist()) {
                    manager.mTriggerDatabase.updateTriggerState(manager.requestRecord.mId,
                            manager.requestRecord.mTriggerState);
                }
            }

            // The current state's exit runs before inactive.enter, so its listeners, alarms and
            // tasks are torn down before monitoring stops.
            exit(manager);
            return State.inactive.enter(manager);
        }

        @Override
        public State onMovementStarted(TriggerRequestManager manager) {
            // Ignored by default
            return manager.mState;
        }

        @Override
        public State onMovementStopped(TriggerRequestManager manager) {
            // Ignored by default
            return manager.mState;
        }

        @Override
        public State didRangeBeacon(TriggerRequestManager manager, BleBeacon beacon) {
            // Ignored by default
            return manager.mState;
        }

        @Override
        public State didEnterRegion(TriggerRequestManager manager) {
            // Ignored by default
            return manager.mState;
        }

        /**
         * By default any region exit abandons the current activity and waits for the next region
         * enter; only inactive overrides this.
         */
        @Override
        public State didExitRegion(TriggerRequestManager manager) {
            exit(manager);
            return waiting_for_enter_region.enter(manager);
        }

        @Override
        public State onAlarmStartRanging(TriggerRequestManager manager) {
            // Ignored by default
            return manager.mState;
        }

        @Override
        public State onAlarmStopRanging(TriggerRequestManager manager) {
            // Ignored by default
            return manager.mState;
        }

        @Override
        public State onEnteredTriggerArea(TriggerRequestManager manager) {
            return manager.mState;
        }

        @Override
        public State onExitedTriggerArea(TriggerRequestManager manager) {
            return manager.mState;
        }

        /**
         * Each state must set up here whatever its exit undoes, and return itself so the caller
         * can store it.
         */
        public abstract State enter(TriggerRequestManager manager);

        public abstract void exit(TriggerRequestManager manager);
    }

    /**
     * One method per event; each returns the state the manager should store next.
     */
    interface StateEventListener {

        State onStartMonitoring(TriggerRequestManager manager);

        State onStopMonitoring(TriggerRequestManager manager, boolean sendEvent);

        State onMovementStarted(TriggerRequestManager manager);

        State onMovementStopped(TriggerRequestManager manager);

        State didRangeBeacon(TriggerRequestManager manager, BleBeacon beacon);

        State didEnterRegion(TriggerRequestManager manager);

        State didExitRegion(TriggerRequestManager manager);

        State onAlarmStartRanging(TriggerRequestManager manager);

        State onAlarmStopRanging(TriggerRequestManager manager);

        State onEnteredTriggerArea(TriggerRequestManager manager);

        State onExitedTriggerArea(TriggerRequestManager manager);

    }

    /**
     * Determines how we should scan for the monitored regions
     */
    private enum ScanMode {
        /**
         * Optimized for low power only, scan as little as possible
         *
         * trigger:         Only rely on region events to start a BLE scan
         * evaluationInterval:      2 sec
         * rangingDelay:    10 sec
         * scanTimeout:     5 sec
         */
                VERY_LOW_POWER(2, ScanMode.Trigger.REGION_EVENT, 10),
        /**
         * Uses motion detection to minimize power usage.
         *
         * trigger:         After entering a region, start scanning when
         *                  movement stops.
         *
         * evaluationInterval:      5 sec
         * rangingDelay:    0 sec
         * scanTimeout:     16 sec
         */
                LOW_POWER(5, ScanMode.Trigger.ON_STOP, 0),
        /**
         * Optimized to catch up fast when user has been still
         * a while and starts moving.
         *
         * trigger:         Start BLE scanning when entering a region and when
         *                  movement is detected.
         * evaluationInterval:      5 sec
         * rangingDelay:    30 sec
         * scanTimeout:     2 min
         */
                MEDIUM_POWER(5, ScanMode.Trigger.ON_MOVEMENT, 30),
        /**
         * Optimized to catch up fast when a user has been still
         * a while and starts moving.
         *
         * trigger:         Start BLE scanning when entering a region and when
         *                  movement is detected.
         * evaluationInterval:      1 sec
         * rangingDelay:    0 sec
         * scanTimeout:     2 min
         */
                LOW_LATENCY(1, ScanMode.Trigger.ON_MOVEMENT, 0),
        /**
         * Continuously scans without region monitoring.
         */
                ALWAYS_ON(1, ScanMode.Trigger.ALWAYS, 0);

        /**
         * Delay before the one-shot evaluation, and the base of the measurement retention window.
         */
        private final int evaluationInterval;    // Time unit in seconds
        /**
         * Selects which events start a ranging session and how long that session lasts.
         */
        private final Trigger trigger;
        /**
         * Wait before ranging starts through the start alarm; a value of 0 lets
         * waiting_for_motion_to_start go straight to ranging.
         */
        private final int rangingDelay;    // Time unit in seconds

        ScanMode(int evaluationInterval, Trigger trigger, int rangingDelay) {
            this.evaluationInterval = evaluationInterval;
            this.trigger = trigger;
            this.rangingDelay = rangingDelay;
        }

        /**
         * REGION_EVENT scans only after region events, ON_MOVEMENT when movement starts, ON_STOP
         * once movement stops, and ALWAYS ranges without region monitoring.
         */
        private enum Trigger {
            REGION_EVENT,
            ON_MOVEMENT,
            ON_STOP,
            ALWAYS,
        }
    }
}
