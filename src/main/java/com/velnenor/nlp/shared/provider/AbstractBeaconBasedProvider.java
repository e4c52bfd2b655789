package com.velnenor.nlp.shared.provider;

import com.velnenor.nlp.shared.api.IDebugManager;
import com.velnenor.nlp.shared.api.IRangingManager;
import com.velnenor.nlp.shared.api.LocationManager;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.shared.utils.GaussKreuger;
import com.velnenor.nlp.shared.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The provider used for beacon and measuredPowerMap collection. Uses some initial values to find out
 * when we are ready to settle (send out) the first location.
 *
 */
public abstract class AbstractBeaconBasedProvider extends AbstractProvider implements IRangingManager.Listener {

    /**
     * The ranging manager used for acquiring the beacons.
     */
    protected IRangingManager mRangingManager;

    /**
     * A distance threshold used to determine if a beacon should be considered a misplaced.
     */
    private static final double FAR_DISTANCE_THRESHOLD = 20; //m

    /**
     * A distance threshold used to determine if a beacon is missing.
     */
    private static final double NEAR_DISTANCE_THRESHOLD = 10; //m

    /**
     * Set once the first location has been scheduled; after that only the regular report interval
     * applies.
     */
    private boolean mFirstReportDone = false;
    protected final Map<String, AbstractBeacon> mBeaconMap =
            Collections.synchronizedMap(new HashMap<String, AbstractBeacon>());
    private long mFirstReportMaxDelay;
    private long mFirstReportMinBeacons;

    public AbstractBeaconBasedProvider(IDebugManager debugManager, IRangingManager rangingManager,
            LocationManager.Listener locationListener) {
        super(debugManager, locationListener);
        mRangingManager = rangingManager;
        debugManager.logD(AbstractBeaconBasedProvider.class, "Creating provider");
    }

    @Override
    public void startProvidingUpdates(int firstLocationPrio) {
        super.startProvidingUpdates(firstLocationPrio);
        // Cleared on every start so each session goes through the first-report rule again.
        mFirstReportDone = false;
        mRangingManager.startRangingBeacons(this);
        // Priority 1 waits 5000 ms and ignores the beacon count (-1 disables it). Any other value
        // reports after 1000 ms, or earlier once 8 distinct beacon ids are held.
        switch (firstLocationPrio) {
            case 1:
                mFirstReportMaxDelay = 5000;
                mFirstReportMinBeacons = -1;
                break;
            default:
                mFirstReportMaxDelay = 1000;
                mFirstReportMinBeacons = 8;
                break;
        }
    }

    @Override
    public void stopProvidingUpdates() {
        mRangingManager.stopRangingBeacons(this);
        super.stopProvidingUpdates();
    }

    @Override
    public void didRangeBeacons(List<? extends AbstractBeacon> beacons) {
        long now = System.nanoTime();

        for (final AbstractBeacon beacon : beacons) {
            // The map lock makes the containsKey/get/put sequence atomic. The synchronized map
            // alone only guards each single call.
            synchronized (mBeaconMap) {
                if (mBeaconMap.containsKey(beacon.getId())) {
                    // A known id keeps the first instance seen and adds the new readings to it;
                    // the incoming object is dropped.
                    mBeaconMap.get(beacon.getId()).addMeasuredPower(beacon
                            .getMeasuredPowerMap());
                } else {
                    mBeaconMap.put(beacon.getId(), beacon);
                }
            }
        }

        // Until the first report, fire when the first-report delay has passed since start, or when
        // enough beacons are held. After that, fire when mBeaconLocationReportIntervalMillis has
        // passed. Example: priority 0 with 8 beacons ranged 300 ms after start reports at once.
        if ((!mFirstReportDone
                && ((now - mTimeOfLastLocationUpdate >= TimeUnit.MILLISECONDS
                        .toNanos(mFirstReportMaxDelay))
                        || (mFirstReportMinBeacons > 0
                        && mBeaconMap.size() >= mFirstReportMinBeacons)))
                || (mFirstReportDone && now - mTimeOfLastLocationUpdate >= TimeUnit.MILLISECONDS
                        .toNanos(mBeaconLocationReportIntervalMillis))) {
            mFirstReportDone = true;
            // Takes a fresh timestamp after the decision, so the next interval is measured from
            // here.
            mTimeOfLastLocationUpdate = System.nanoTime();
            if (sDebugEnabled) {
                sDebugManager.logD(AbstractBeaconBasedProvider.class, "Will update location");
            }
            // execute on a shut-down executor throws RejectedExecutionException. The check is made
            // under the executor's lock, the same lock DeadReckoningProvider uses.
            synchronized (mExecutor) {
                if (!mExecutor.isShutdown()) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateLocation();
                        }
                    });
                }
            }
        }
    }

    /**
     * Compares the mean position of the available BleBeacons with each of them and determines which (if any) are likely to be misplaced.
     * @param availableBeacons The available AbstractBeacon's.
     * @param gauss The gauss object used for coordinate conversion.
     * @return An ArrayList with the ids of the AbstractBeacon's that are likely to be misplaced.
     */
    public ArrayList<String> findMisplacedBeacons(List<? extends AbstractBeacon> availableBeacons,
            GaussKreuger gauss) {
        ArrayList<String> misplacedBeacons = new ArrayList<String>();
        // Fewer than 3 beacons, or fewer than 2 BleBeacons among them, gives an empty list.
        // Non-BLE beacons count toward the size check but not toward the mean.
        if (availableBeacons.size() > 2) {
            double sumNorthing = 0;
            double sumEasting = 0;
            int nbrOfBtLeBeacons = 0;
            for (AbstractBeacon beacon : availableBeacons) {
                if (beacon instanceof BleBeacon) {
                    nbrOfBtLeBeacons++;
                    GaussKreuger.Grid beaconGrid = gauss.latLngToNe(beacon.getLatitude(), beacon.getLongitude());
                    sumNorthing += beaconGrid.getN();
                    sumEasting += beaconGrid.getE();
                }
            }
            if (nbrOfBtLeBeacons > 1) {
                // Point takes easting first, then northing; the mean includes each beacon being
                // tested.
                MathUtils.Point mean = new MathUtils.Point(sumEasting / nbrOfBtLeBeacons, sumNorthing / nbrOfBtLeBeacons, 0);
                for (AbstractBeacon beacon : availableBeacons) {
                    if (beacon instanceof BleBeacon) {
                        // Strictly farther than 20 m. Example: BLE beacons at 0, 0 and 60 m along
                        // one axis give a mean of 20 m. Only the 60 m beacon (40 m off) is listed;
                        // the others sit exactly 20 m away.
                        if (MathUtils.getDistance(beacon, mean, gauss) > FAR_DISTANCE_THRESHOLD) {
                            misplacedBeacons.add(beacon.getId());
                            if (sDebugEnabled) {
                                sDebugManager.logD(getClass(), "Misplaced: " + beacon.getTxPower());
                            }
                        }
                    }
                }
            }
        }
        return misplacedBeacons;
    }

    /**
     * Compares the last know position with the available BleBeacons and determines which (if any) are likely to be missing.
     * @param onCurrentFloor All the available beacons on the current floor as provided by e.g. the building service.
     * @param availableBeacons The available AbstractBeacon's.
     * @param currentPossition The current position.
     * @param gauss The gauss object used for coordinate conversion.
     * @return An ArrayList with the ids of the AbstractBeacon's that are likely to be missing.
     */
    public ArrayList<String> findMissingBeacons(List<? extends AbstractBeacon> onCurrentFloor,
                                         List<? extends AbstractBeacon> availableBeacons,
                                         MathUtils.Point currentPossition,
                                         GaussKreuger gauss) {
        ArrayList<String> missingBeacons = new ArrayList<String>();
        // Only BleBeacons in onCurrentFloor are checked; an empty floor list gives an empty
        // result.
        for (AbstractBeacon beacon : onCurrentFloor) {
            if (beacon instanceof BleBeacon) {
                // Missing means closer than 10 m to the position yet absent from availableBeacons,
                // as judged by List.contains.
                if (MathUtils.getDistance(beacon, currentPossition, gauss) < NEAR_DISTANCE_THRESHOLD && !availableBeacons.contains(beacon)) {
                    missingBeacons.add(beacon.getId());
                    if (sDebugEnabled) {
                        sDebugManager.logV(getClass(), "Lost: " + beacon.getId());
                    }
                }
            }
        }
        return missingBeacons;
    }

    /**
     * Method for filtering the beaconListIn. Leaves the beacons where the building Id and floor Id
     * matches the ones passed as input parameters and leaves the beacons where the average measured
     * power is at least the rssi threshold and where the tx power is not 0.
     *
     * @param beaconListIn list of beacons that should be filtered
     * @param currentBuildingId filter all beacons that has this id as building Id
     * @param currentFloorId filter all beacons that has this id as floor id
     * @return filtered list
     */
    protected static List<AbstractBeacon> filterBeaconList(List<? extends AbstractBeacon> beaconListIn,
                                                             String currentBuildingId,
                                                             String currentFloorId) {
        List<AbstractBeacon> beaconListOut = new ArrayList<AbstractBeacon>();
        for (AbstractBeacon beacon : beaconListIn) {
            // Null ids are checked before equals, so a beacon without building or floor id is
            // always dropped. Beacons with tx power 0 are dropped too.
            if (beacon.getBuildingId() != null && beacon.getBuildingId().equals(currentBuildingId) &&
                    beacon.getFloorId() != null && beacon.getFloorId().equals(currentFloorId) &&
                    beacon.getMeasuredPowerMean() >= beacon.getRssiThreshold() &&
                    beacon.getTxPower() != 0) {
                beaconListOut.add(beacon);
                // "(*)" marks a kept beacon in the log, "( )" a dropped one.
                if (sDebugEnabled) {
                    sDebugManager.logD(
                            AbstractBeaconBasedProvider.class, "WiFi(*): " + beacon.getId() + " " + beacon
                                    .getFloorId() + " " + beacon
                                    .getMeasuredPowerMean());
                }
            } else {
                if (sDebugEnabled) {
                    sDebugManager.logD(
                            AbstractBeaconBasedProvider.class, "WiFi( ): " + beacon.getId() + " " + beacon
                                    .getFloorId() + " " + beacon
                                    .getMeasuredPowerMean());
                }
            }
        }
        return beaconListOut;
    }
}
