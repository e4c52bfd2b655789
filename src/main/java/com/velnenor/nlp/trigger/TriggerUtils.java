/*
 * Turns a trigger request into BLE regions by querying stored beacons, and prunes expired
 * measurements from a shared beacon map.
 */
package com.velnenor.nlp.trigger;

import android.content.Context;

import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.nlp.db.BluetoothDatabase;
import com.velnenor.nlp.scanner.BleRegion;
import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * General helper class for the trigger functionality
 */
public class TriggerUtils {

    /**
     * Get all possible regions for the trigger request.
     *
     * @param ctx the application context
     * @param request the trigger request
     * @return a list of all regions that can delimit the geofence for the trigger
     */
    public static List<BleRegion> getRegionsFromTriggerRequest(
            Context ctx, TriggerRequest request) {

        // Opens a new database helper on each call.
        BluetoothDatabase db = new BluetoothDatabase(ctx);

        List<BleRegion> regions = new ArrayList<BleRegion>();
        StringBuilder selectionQuery = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>();

        // Grouping by uuid alone gives one beacon, and so one region, per UUID. A proximity id
        // switches the grouping to uuid, major and minor.
        String groupBy = "uuid";
        // getProximityType() must be non-null. A leading "!" negates the match: "!abc" becomes
        // proximityType NOT LIKE 'abc'.
        if (!request.getProximityType().startsWith("!")) {
            selectionQuery.append("proximityType LIKE ?");
            selectionArgs.add(request.getProximityType());
        } else { // != proximity type
            selectionQuery.append("proximityType NOT LIKE ?");
            selectionArgs.add(request.getProximityType().substring(1));
        }

        if (request.getProximityId() != null) {
            // The type clause above always adds one argument, so the " AND " separator is always
            // written here.
            if (selectionArgs.size() > 0) {
                selectionQuery.append(" AND ");
            }
            selectionQuery.append("proximityId LIKE ?");
            selectionArgs.add(request.getProximityId());
            groupBy = "uuid, major, minor";
        }

        List<BleBeacon> beacons = db.getBeacons(selectionQuery.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]), groupBy);

        for (BleBeacon beacon : beacons) {
            BleRegion region = new BleRegion(beacon.getUuid());
            // Major and minor are set only when grouping kept them distinct, matching the groupBy
            // choice above.
            if (request.getProximityId() != null) {
                region.major = beacon.getMajor();
                region.minor = beacon.getMinor();
            }
            regions.add(region);
        }

        return regions;
    }

    /**
     * ttl is in milliseconds and is converted to nanoseconds, so 2000 ms becomes 2,000,000,000 ns.
     * A beacon left with no measurements is dropped from the map. The method locks the map so
     * other users that synchronize on it do not see a half-pruned map.
     */
    static void removeOldMeasurements(Map<String, BleBeacon> beacons, long ttl) {

        long ttlNs = TimeUnit.MILLISECONDS.toNanos(ttl);

        synchronized (beacons) {
            Iterator<BleBeacon> iterator = beacons.values().iterator();

            while (iterator.hasNext()) {
                BleBeacon scannedDevice = iterator.next();
                scannedDevice.expireOldMeasurments(ttlNs);

                if (!scannedDevice.hasMeasuredPowers()) {
                    iterator.remove();
                }
            }
        }
    }
}
