/*
 * Places 16 beacons on a 4 by 4 grid, 10 m apart on floor 10101, plus one faint beacon upstairs.
 * Each beacon gets a single reading equal to the free-space loss from the point (14, 6). The test
 * checks that getLocation reports building 101, floor 10101 and a position within 2 m of that
 * point. Positions are local east and north metres, turned into latitude and longitude around
 * ORIGIN and turned back for the check.
 */
package com.velnenor.nlp.shared.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.shared.utils.GaussKreuger;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The particle filter places the phone where the beacons' ranges meet, on their floor. */
public class ParticleFilterProviderTest {

    /**
     * One projection both places the beacons and reads the estimate back, so both conversions
     * share its errors.
     */
    private static final GaussKreuger GAUSS = new GaussKreuger(13.2);
    private static final GaussKreuger.Grid ORIGIN = GAUSS.latLngToNe(55.7, 13.2);

    @Test
    public void estimateLiesWhereTheRangesMeet() {
        // Beacons every 10 m on floor 10101, heard as free space loss says from (14, 6), 5.7 m
        // from the strongest one at (10, 10); one beacon upstairs is faint.
        List<AbstractBeacon> beacons = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Index i gives column i % 4 and row i / 4: i = 6 lies at (20, 10), i = 15 at (30,
            // 30).
            double[] at = {i % 4 * 10, i / 4 * 10};
            beacons.add(beacon(i, "10101", at, rangeTo(at, 14, 6)));
        }
        // Sits right above the (10, 10) beacon but at -95, far weaker than the floor below, so it
        // must not move the floor.
        beacons.add(beacon(99, "10102", new double[] {10, 10}, -95));

        Location location = ParticleFilterProvider.getLocation(beacons);

        assertEquals("101", location.getBuilding());
        assertEquals("10101", location.getFloor());
        GaussKreuger.Grid grid = GAUSS.latLngToNe(location.getLatitude(), location.getLongitude());
        double east = grid.getE() - ORIGIN.getE();
        double north = grid.getN() - ORIGIN.getN();
        assertTrue(east + ", " + north, Math.hypot(east - 14, north - 6) < 2);
    }

    private static int rangeTo(double[] at, double east, double north) {
        double distance = Math.sqrt(Math.pow(at[0] - east, 2) + Math.pow(at[1] - north, 2)
                + Math.pow(BleBeacon.MOUNT_HEIGHT, 2));
        // Free-space loss from -59 dBm at 1 m: a 10 m slant distance gives -59 - 20 = -79.
        return (int) Math.round(-59 - 20 * Math.log10(distance));
    }

    private static BleBeacon beacon(int index, String floorId, double[] at, int rssi) {
        BleBeacon beacon = new BleBeacon("C0:FF:EE:00:01:" + index);
        // North comes first here; at[1] is the north offset and at[0] the east one.
        GaussKreuger.LatLng latLng = GAUSS.nEToLatLng(ORIGIN.getN() + at[1], ORIGIN.getE() + at[0]);
        beacon.setLatitude(latLng.getLatitude());
        beacon.setLongitude(latLng.getLongitude());
        beacon.setMountHeight(BleBeacon.MOUNT_HEIGHT);
        beacon.setTxPower(-59);
        beacon.setBuildingId("101");
        beacon.setFloorId(floorId);
        // A single reading, so the beacon's mean power is exactly this value.
        beacon.addMeasuredPower(rssi, 1);
        return beacon;
    }
}
