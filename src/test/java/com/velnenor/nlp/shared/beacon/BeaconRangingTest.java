package com.velnenor.nlp.shared.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.nlp.shared.utils.MathUtils;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** How a beacon's readings become a distance and a particle's weight. */
public class BeaconRangingTest {

    @Test
    public void trimmedMeanGivesDistanceAndWeight() {
        BleBeacon beacon = new BleBeacon("C0:FF:EE:00:01:01");
        beacon.setTxPower(-59);
        beacon.setMountHeight(2.5);
        long now = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        int[] readings = {-100, -72, -71, -71, -70, -40};
        for (int i = 0; i < readings.length; i++) {
            beacon.addMeasuredPower(readings[i], now + i);
        }
        // A third is cut from each end, so the outliers -100 and -40 do not count.
        assertEquals(-71f, beacon.getMeasuredPowerMean(), 0f);
        assertEquals(12f, beacon.getPathLoss(), 0f);
        // 12 dB of free-space loss is 10^(12/20) = 3.98 m in line of sight, 1.5 m above a phone
        // held at 1 m.
        double lineOfSight = Math.pow(10, 0.6);
        assertEquals(lineOfSight, MathUtils.getFreeSpaceDistance(beacon), 1e-4);
        assertEquals(Math.sqrt(lineOfSight * lineOfSight - 1.5 * 1.5),
                MathUtils.estimateDistance(beacon, 1), 1e-4);

        // A particle at the ranged distance weighs most; nearer or farther ones weigh less.
        double atRange = Math.sqrt(lineOfSight * lineOfSight - 2.5 * 2.5);
        double best = MathUtils.getWeight(beacon, new MathUtils.Point(atRange, 0));
        assertEquals(1, best, 1e-6);
        assertTrue(MathUtils.getWeight(beacon, new MathUtils.Point(0.5, 0)) < best);
        double far = MathUtils.getWeight(beacon, new MathUtils.Point(20, 0));
        assertTrue(far < 0.5 && far > 0);
    }

    @Test
    public void oldReadingsExpire() {
        BleBeacon beacon = new BleBeacon("C0:FF:EE:00:01:01");
        long now = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        beacon.addMeasuredPower(-90, now - TimeUnit.SECONDS.toNanos(10));
        beacon.addMeasuredPower(-60, now);
        assertEquals(-75f, beacon.getMeasuredPowerMean(), 0f);

        beacon.expireOldMeasurments(TimeUnit.SECONDS.toNanos(3));
        assertEquals(-60f, beacon.getMeasuredPowerMean(), 0f);
        beacon.expireOldMeasurments(-TimeUnit.SECONDS.toNanos(1));
        assertFalse(beacon.hasMeasuredPowers());
    }
}
