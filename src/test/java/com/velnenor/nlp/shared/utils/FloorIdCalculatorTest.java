package com.velnenor.nlp.shared.utils;

import static org.junit.Assert.assertEquals;

import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Which floor the beacons heard point at; each floor scores its beacons' power above -99. */
public class FloorIdCalculatorTest {

    @Test
    public void strongerFloorWinsAndAChangeWaitsOneRound() {
        FloorIdCalculator calculator = new FloorIdCalculator(-99, null);
        assertEquals("10101", calculator.getFloorId(
                beacons("10101", -70, "10101", -75, "10102", -65)));
        // Floor 2 now scores 35 + 30 against 30: it is reported from the next round on.
        List<AbstractBeacon> upstairs = beacons("10101", -70, "10102", -65, "10102", -70);
        assertEquals("10101", calculator.getFloorId(upstairs));
        assertEquals("10102", calculator.getFloorId(upstairs));
    }

    @Test
    public void threeFloorsResolveByTheirScores() {
        // Floor 3 scores 40, at least twice floor 2's 15: it wins outright.
        assertEquals("3", new FloorIdCalculator(-99, null).getFloorId(
                beacons("3", -60, "2", -85, "1", -90)));
        // Three adjacent floors within a factor 1.5 of each other give the middle one.
        assertEquals("2", new FloorIdCalculator(-99, null).getFloorId(
                beacons("3", -78, "2", -80, "1", -81)));
        // Top close to middle but not to bottom: the previous floor stays, else the best one.
        List<AbstractBeacon> undecided = beacons("3", -80, "2", -82, "1", -92);
        assertEquals("1", new FloorIdCalculator(-99, "1").getFloorId(undecided));
        assertEquals("3", new FloorIdCalculator(-99, null).getFloorId(undecided));
        // Similar scores on floors that are not adjacent give the middle floor number.
        assertEquals("3", new FloorIdCalculator(-99, null).getFloorId(
                beacons("5", -78, "3", -80, "1", -81)));
    }

    /** Beacons in building 101 given as floor id and mean power pairs. */
    private static List<AbstractBeacon> beacons(Object... floorAndPower) {
        List<AbstractBeacon> beacons = new ArrayList<>();
        for (int i = 0; i < floorAndPower.length; i += 2) {
            BleBeacon beacon = new BleBeacon("C0:FF:EE:00:00:0" + i);
            beacon.setBuildingId("101");
            beacon.setFloorId((String) floorAndPower[i]);
            beacon.addMeasuredPower((Integer) floorAndPower[i + 1], 1);
            beacons.add(beacon);
        }
        return beacons;
    }
}
