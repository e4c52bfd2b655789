/*
 * Beacon ranging contract: listeners are added and removed, and they receive lists of ranged
 * beacons through didRangeBeacons.
 */
package com.velnenor.nlp.shared.api;

import com.velnenor.nlp.shared.beacon.AbstractBeacon;

import java.util.List;

public interface IRangingManager {
    public interface Listener  {
        public void didRangeBeacons(List<? extends AbstractBeacon> beaconList);
    }

    public void startRangingBeacons(Listener listener);
    public void stopRangingBeacons(Listener listener);

}
