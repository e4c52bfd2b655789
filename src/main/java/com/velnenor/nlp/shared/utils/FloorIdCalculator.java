/*
 * Picks the floor a device is on by summing, per floor, each beacon's mean measured power above a
 * minimum RSSI, counting only beacons in the same building as the first beacon. With one or two
 * floors the higher sum wins. With three or more, cornerFloorId weighs the three best using a
 * within-factor-1.5 test. getFloorId stores the last computed floor in mPreFloorId, which delays a
 * reported change by one call and gives cornerFloorId a floor to fall back on.
 */
package com.velnenor.nlp.shared.utils;

import com.velnenor.nlp.shared.beacon.AbstractBeacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

public class FloorIdCalculator {

    public static final int UNKNOWN_FLOOR = 0;
    // Returned by compareThree when the previous floor should be kept.
    public static final int DO_NOT_CHANGE_FLOOR = -1;
    private String mPreFloorId;
    /**
     * Offset subtracted from each mean power, so a beacon at exactly this level scores 1; for
     * example, mean -70 with minRssi -100 scores 31.
     */
    private int mMinRssi;

    public FloorIdCalculator(int minRssi, String preFloor) {
        mMinRssi = minRssi;
        mPreFloorId = preFloor;
    }

    /**
     * Reads only the first element, so an empty list throws.
     */
    public String getBuildingId(List<? extends AbstractBeacon> locationList) {
        return locationList.get(0).getBuildingId();
    }

    /**
     * Example with mPreFloorId "2": a new result "3" returns "2" and stores "3", and a following
     * "3" returns "3". An empty list yields null, which replaces a stored floor while that stored
     * floor is returned.
     */
    public String getFloorId(List<? extends AbstractBeacon> locationList) {
        String newFloorId = findProbableId(locationList);
        if (mPreFloorId == null) {
            mPreFloorId = newFloorId;
        } else if (!mPreFloorId.equals(newFloorId)) {
            // A changed floor is reported one measurement later
            String tmp = mPreFloorId;
            mPreFloorId = newFloorId;
            newFloorId = tmp;
        }
        return newFloorId;
    }

    private String findProbableId(List<? extends AbstractBeacon> uniqueLocations) {
        TreeMap<String, Float> uniqueFloorIds = new TreeMap<String, Float>();
        List<Entry<Integer, Float>> floorCandidates;

        int nbrOfAps = uniqueLocations.size();

        if (nbrOfAps == 0) {
            return null;
        }
        uniqueFloorIds.put(uniqueLocations.get(0).getFloorId(),
                (uniqueLocations.get(0).getMeasuredPowerMean() - mMinRssi + 1));
        int i;

        for (i = 1; i < nbrOfAps; i++) {
            // Null-safe building match against the first beacon: two null ids match, and beacons
            // from any other building add nothing.
            if (uniqueLocations.get(0).getBuildingId() == null
                    ? uniqueLocations.get(i).getBuildingId() == null
                    : uniqueLocations.get(0).getBuildingId().equals(
                            uniqueLocations.get(i).getBuildingId())) {
                if (!uniqueFloorIds.containsKey(uniqueLocations.get(i).getFloorId())) {
                    // Negative contributions are clamped to 0, so a later beacon below minRssi can
                    // add its floor with score 0 but never lowers a floor's sum.
                    uniqueFloorIds.put(uniqueLocations.get(i).getFloorId(),
                           Math.max((uniqueLocations.get(i)
                                   .getMeasuredPowerMean() - mMinRssi + 1), 0));
                } else {
                    uniqueFloorIds.put(uniqueLocations.get(i).getFloorId(), uniqueFloorIds.get(
                            uniqueLocations.get(i).getFloorId()) + Math.max(
                            (uniqueLocations.get(i).getMeasuredPowerMean() - mMinRssi + 1),
                            0));
                }
            }
        }
        // TreeMap orders keys as strings, so with two floors a tie goes to the lexicographically
        // smaller id; with one floor, first and last are the same entry.
        if (uniqueFloorIds.size() < 3) {
            return uniqueFloorIds.firstEntry().getValue() >= uniqueFloorIds.lastEntry().getValue()
                    ? uniqueFloorIds.firstEntry().getKey() : uniqueFloorIds.lastEntry().getKey();
        } else {
            floorCandidates = new ArrayList<Entry<Integer, Float>>();
            for (Entry<String, Float> entry: uniqueFloorIds.entrySet()) {
                floorCandidates.add(new IntKeyEntry(entry));
            }
            Collections.sort(floorCandidates, new ParticleFilterUtils.ValueComparator());
            floorCandidates = floorCandidates.subList(0, 3);
            return String.valueOf(cornerFloorId(floorCandidates));
        }
    }

    private int cornerFloorId(List<Entry<Integer, Float>> threeLargest) {
        int floorId = threeLargest.get(0).getKey();
        // Example: scores 40 and 20 return the first floor; 39 and 20 go on to the floor-order
        // checks.
        if (threeLargest.get(0).getValue() >= 2 * threeLargest.get(1).getValue()) {
            // the strongest floor clearly dominates the second one
            return floorId;
        }
        // After this sort, indices 0 to 2 run from the highest to the lowest floor number, so top,
        // mid and bot below mean floor position, not score rank.
        Collections.sort(threeLargest, new ParticleFilterUtils.KeyComparator());
        if (threeLargest.get(0).getKey() == threeLargest.get(1).getKey() + 1
                && threeLargest.get(1).getKey() == threeLargest.get(2).getKey() + 1) {
            // if three floors are consecutive
            int tmpFloorId = compareThree(threeLargest);
            // mPreFloorId here is the floor stored by the previous getFloorId call, which can
            // differ from the floor that call returned.
            if (tmpFloorId == DO_NOT_CHANGE_FLOOR && mPreFloorId != null) {
                return Integer.parseInt(mPreFloorId);
            } else if (!(tmpFloorId == UNKNOWN_FLOOR || tmpFloorId == DO_NOT_CHANGE_FLOOR)) {
                return tmpFloorId;
            } else {
                // UNKNOWN_FLOOR, or DO_NOT_CHANGE_FLOOR with nothing stored, falls back to the
                // highest-scoring floor.
                return floorId;
            }
        } else {
            // if three floors are not consecutive
            float top = threeLargest.get(0).getValue();
            float mid = threeLargest.get(1).getValue();
            float bot = threeLargest.get(2).getValue();
            double scale = 1.5;
            if (compare(top, mid, scale) && compare(top, bot, scale) && compare(mid, bot, scale)) {
                floorId = threeLargest.get(1).getKey();
            }
        }
        return floorId;
    }

    private int compareThree(List<Entry<Integer, Float>> threeLargest) {
        double scale = 1.5;
        int floorId = 0;
        float top = threeLargest.get(0).getValue();
        float mid = threeLargest.get(1).getValue();
        float bot = threeLargest.get(2).getValue();

        // Branches are tried in order. Example: top 20, mid 25, bot 32; top~mid and mid~bot hold
        // but top~bot fails (30 < 32), so the third branch gives UNKNOWN_FLOOR.
        if (compare(top, mid, scale) && compare(top, bot, scale) && compare(mid, bot, scale)) {
            //if floor top, mid and bot value close to each other, default mid is choosed
            floorId = threeLargest.get(1).getKey();
        } else if (compare(top, bot, scale) && mid > top && mid > bot) {
            //if bot and top similar, mid's larger than top and bot, mid floor chosed
            floorId = threeLargest.get(1).getKey();
        } else if (compare(top, mid, scale) && compare(mid, bot, scale)) {
            floorId = UNKNOWN_FLOOR;
            //the three value so close to each other that unknown floor would be given
        } else if (compare(top, mid, scale) && !compare(top, bot, scale)) {
            //if the top is close to mid but not bot, prefloor will be given as the result floor
            floorId = DO_NOT_CHANGE_FLOOR;
        } else if (compare(mid, bot, scale) && !compare(top, bot, scale)) {
            floorId = threeLargest.get(2).getKey();
        }
        return floorId;
    }

    private boolean compare(float lhs, float rhs, double scale) {
        // True when each value is at most scale times the other. With 1.5, 20 and 28 pass (30 >=
        // 28, 20 <= 42), while 20 and 31 fail (30 < 31).
        return lhs * scale >= rhs && lhs * 1 <= rhs * scale;
    }

    /**
     * Map entry exposing the floorId key parsed as an integer.
     */
    private static class IntKeyEntry implements Entry<Integer, Float> {

        private final int mIntKey;
        private final Entry<String, Float> mEntry;

        public IntKeyEntry(Entry<String, Float> entry) {
            // Parsed once here, so a non-numeric floor id throws NumberFormatException as soon as
            // three or more floors are seen.
            mIntKey = Integer.parseInt(entry.getKey());
            mEntry = entry;
        }

        @Override
        public Integer getKey() {
            return mIntKey;
        }

        @Override
        public Float getValue() {
            return mEntry.getValue();
        }

        @Override
        public Float setValue(Float value) {
            return mEntry.setValue(value);
        }
    }

}
