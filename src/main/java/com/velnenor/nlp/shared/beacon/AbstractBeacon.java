package com.velnenor.nlp.shared.beacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class containing common traits of all beacon types.
 */
public abstract class AbstractBeacon {

    /**
     * Keyed by timestamp, so a second reading with the same timestamp replaces the first.
     * Insertion order is kept. Iterating a view of this synchronized map needs a lock on the map
     * itself.
     */
    private final Map<Long, Integer> mMeasuredPowerMap = Collections
            .synchronizedMap(new LinkedHashMap<Long, Integer>());
    /**
     * Cached trimmed mean. 0.0f marks it stale, and every mutator resets it to that. Only a
     * negative value is reused, so a mean of zero or above is recomputed on every call.
     */
    float mPowerMean = 0.0f;

    String mId;
    double mLatitude;
    double mLongitude;
    double mEasting;
    double mNorthing;
    double mMountHeight;
    String mBuildingId;
    String mFloorId;
    int mTxPower;
    int mRssiThreshold;
    double mFreq;
    double mLossPerMeter;
    double mNoise;
    String mProximityType;
    String mProximityId;

    /**
     * Copy constructor
     *
     * @param beacon the beacon to copy.
     */
    public AbstractBeacon(AbstractBeacon beacon) {
        mId = beacon.getId();
        mLatitude = beacon.getLatitude();
        mLongitude = beacon.getLongitude();
        mEasting = beacon.getEasting();
        mNorthing = beacon.getNorthing();
        mMountHeight = beacon.getMountHeight();
        mBuildingId = beacon.getBuildingId();
        mFloorId = beacon.getFloorId();
        // Only the readings are copied. mPowerMean stays 0, so the copy computes its own mean on
        // first use.
        mMeasuredPowerMap.putAll(beacon.getMeasuredPowerMap());
        mTxPower = beacon.getTxPower();
        mRssiThreshold = beacon.getRssiThreshold();
        mFreq = beacon.getFreq();
        mLossPerMeter = beacon.getLossPerMeter();
        mNoise = beacon.getNoise();
        mProximityType = beacon.getProximityType();
        mProximityId = beacon.getProximityId();
    }

    /**
     * Constructor
     *
     * @param id the bluetooth address of the beacon.
     */
    public AbstractBeacon(String id) {
        mId = id;
    }

    /**
     * Get the bluetooth address of the beacon.
     *
     * @return the bluetooth address of the beacon.
     */
    public String getId() {
        return mId;
    }

    /**
     * Set latitude of the beacon
     *
     * @param latitude latitude of the beacon
     */
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    /**
     * Get latitude of the beacon.
     *
     * @return the latitude.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Set easting of the beacon
     *
     * @param easting easting of the beacon
     */
    public void setEasting(double easting) {
        mEasting = easting;
    }

    /**
     * Get easting of the beacon.
     *
     * @return the easting.
     */
    public double getEasting() {
        return mEasting;
    }

    /**
     * Set northing of the beacon
     *
     * @param northing northing of the beacon
     */
    public void setNorthing(double northing) {
        mNorthing = northing;
    }

    /**
     * Get northing of the beacon.
     *
     * @return the northing.
     */
    public double getNorthing() {
        return mNorthing;
    }

    /**
     * Set longitude of the beacon
     *
     * @param longitude longitude of the beacon
     */
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Get longitude of the beacon.
     *
     * @return the longitude.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Add a measured power from the beacon.
     *
     * @param measuredPower the measured power.
     * @param timeStamp     the timestamp when the measured power was received in nanoseconds.
     */
    public void addMeasuredPower(int measuredPower, long timeStamp) {
        mMeasuredPowerMap.put(timeStamp, measuredPower);
        // Invalidate the cached mean so the new reading is included next time.
        mPowerMean = 0.0f;
    }

    /**
     * Get the mean of the measured power from this beacon.
     *
     * @return the mean of the measured power from this beacon.
     */
    public float getMeasuredPowerMean() {
        float mean = 0.0f;
        if (mMeasuredPowerMap.size() != 0) {
            // A real dBm mean is negative, so a negative value means the cache is current.
            if (mPowerMean < 0.0f) {
                mean = mPowerMean;
            } else {
                List<Integer> powers;
                // Copy the values while holding the map lock, because iterating a synchronized
                // map's view without it is not thread-safe.
                synchronized (mMeasuredPowerMap) {
                    powers = new ArrayList<Integer>(mMeasuredPowerMap.values());
                }
                Collections.sort(powers);
                // Cut smallest and largest values by 33%
                int numToRemove = powers.size() / 3;
                powers = powers.subList(numToRemove, powers.size() - numToRemove);
                int sum = 0;
                for (Integer powerEntry : powers) {
                    sum += powerEntry;
                }
                // Float division, so a fractional mean such as -74.5 is kept.
                mPowerMean = (float)sum / powers.size();
                mean = mPowerMean;
            }
        }
        return mean;
    }

    /**
     * Add the power measurements from a map containing timestamps associated to measured power.
     *
     * @param measuredPowerMap the map of timestamps to measured power.
     */
    public void addMeasuredPower(Map<Long, Integer> measuredPowerMap) {
        mMeasuredPowerMap.putAll(measuredPowerMap);
        // Invalidate the cached mean. Entries with timestamps already present are overwritten.
        mPowerMean = 0.0f;
    }

    /**
     * Get the measured power map.
     *
     * @return the measured power map.
     */
    public Map<Long, Integer> getMeasuredPowerMap() {
        // Returns the live map, not a copy. Callers that iterate it must synchronize on it. Writes
        // through it do not reset mPowerMean.
        return mMeasuredPowerMap;
    }

    /**
     * Check if any measured powers from this beacon have been added.
     *
     * @return true if there are measured powers from this beacon.
     */
    public boolean hasMeasuredPowers() {
        return mMeasuredPowerMap.size() > 0;
    }

    /**
     * Remove measurements older than some age.
     *
     * @param retentionTimeNanos the duration in nanos of the measurements to retain.
     */
    public void expireOldMeasurments(long retentionTimeNanos) {
        // Converts wall-clock milliseconds to nanoseconds, so stored timestamps must be epoch
        // nanoseconds. With a 5e9 ns retention, readings older than 5 s are dropped.
        long threshold = System.currentTimeMillis() * 1000L * 1000L - retentionTimeNanos;
        // Removing through the key iterator needs the map lock for the whole loop.
        synchronized (mMeasuredPowerMap) {
            Iterator<Long> timestampIterator = mMeasuredPowerMap.keySet().iterator();
            while (timestampIterator.hasNext()) {
                Long timestamp = timestampIterator.next();
                if (timestamp < threshold) {
                    timestampIterator.remove();
                }
            }
            // Reset inside the lock so no reader caches a mean of the entries just removed.
            mPowerMean = 0.0F;
        }
    }

    /**
     * Set the reverence TX power.
     *
     * @param txPower the reference TX power in dBm.
     */
    public void setTxPower(int txPower) {
        mTxPower = txPower;
    }

    /**
     * Get the reference TX power.
     *
     * @return the reference TX power in dBm.
     */
    public int getTxPower() {
        return mTxPower;
    }

    /**
     * Set the minimum RSSI threshold (power below which the beacon is not used).
     *
     * @param minRssi the minimum RSSI power to be used in dBm.
     */
    public void setRssiThreshold(int minRssi) {
        mRssiThreshold = minRssi;
    }

    /**
     * Get the minimum RSSI threshold (power below which the beacon is not used).
     *
     * @return the minimum RSSI power to be used in dBm.
     */
    public int getRssiThreshold() {
        return mRssiThreshold;
    }

    /**
     * Set the frequency of the beacon.
     *
     * @param freq the frequency of the beacon.
     */
    public void setFreq(double freq) {
        mFreq = freq;
    }

    /**
     * Get the frequency of the beacon.
     *
     * @return the frequency of the beacon.
     */
    public double getFreq() {
        return mFreq;
    }

    /**
     * Set the loss coefficient per meter for this beacon.
     *
     * @param alpha the loss coefficient per meter for this beacon.
     */
    public void setLossPerMeter(double alpha) {
        mLossPerMeter = alpha;
    }

    /**
     * Get the loss coefficient per meter for this beacon.
     *
     * @return the loss coefficient per meter for this beacon.
     */
    public double getLossPerMeter() {
        return mLossPerMeter;
    }

    /**
     * Set the environment noise factor.
     *
     * @param noise the environment noise factor.
     */
    public void setNoise(double noise) {
        mNoise = noise;
    }

    /**
     * Get the environment noise factor.
     *
     * @return environment noise factor.
     */
    public double getNoise() {
        return mNoise;
    }

    /**
     * Get the building id to which this beacon belongs.
     *
     * @return the building id to which this beacon belongs.
     */
    public String getBuildingId() {
        return mBuildingId;
    }

    /**
     * Set the building id to which this beacon belongs.
     *
     * @param buildingId the building id to which this beacon belongs.
     */
    public void setBuildingId(String buildingId) {
        mBuildingId = buildingId;
    }

    /**
     * Get the floor id of where the beacon is located.
     *
     * @return the floor id of where the beacon is located.
     */
    public String getFloorId() {
        return mFloorId;
    }

    /**
     * Set the floor id of where the beacon is located.
     *
     * @param floorId the floor id of where the beacon is located.
     */
    public void setFloorId(String floorId) {
        mFloorId = floorId;
    }

    /**
     * Get the beacon's mounting height.
     *
     * @return the beacon's mounting height.
     */
    public double getMountHeight() {
        return mMountHeight;
    }

    /**
     * Set the beacon's mounting height.
     *
     * @param mountHeight the beacon's mounting height.
     */
    public void setMountHeight(double mountHeight) {
        mMountHeight = mountHeight;
    }

    /**
     * Get the path loss of this beacon.
     *
     * @return the path loss of this beacon.
     */
    public float getPathLoss() {
        // For example, txPower -59 dBm and mean -75 dBm give a path loss of 16. With no readings
        // the mean is 0, so the result equals txPower.
        return getTxPower() - getMeasuredPowerMean();
    }

    /**
     * Set the type of this beacon.
     *
     * @param proximityType the type of this beacon.
     */
    public void setProximityType(String proximityType) {
        mProximityType = proximityType;
    }

    /**
     * Get the type of this beacon.
     *
     * @return the type of this beacon.
     */
    public String getProximityType() {
        return mProximityType;
    }

    /**
     * Set the id of this beacon.
     *
     * @param proximityId the id of this beacon.
     */
    public void setProximityId(String proximityId) {
        mProximityId = proximityId;
    }

    /**
     * Get the id of this beacon.
     *
     * @return the id of this beacon.
     */
    public String getProximityId() {
        return mProximityId;
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        // Equality depends only on the id, so beacons with the same address but different
        // positions or readings are equal.
        if (object != null && object instanceof AbstractBeacon) {
            equals = ((AbstractBeacon)object).getId().equals(getId());
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes only mId to stay consistent with equals.
        return mId.hashCode();
    }

    /**
     * A comparator that compares AbstractBeacons by their path loss.
     */
    public static class LossComparator implements Comparator<AbstractBeacon>, Serializable {

        @Override
        public int compare(AbstractBeacon lhs, AbstractBeacon rhs) {
            // Lower path loss sorts first. Each comparison may recompute a trimmed mean.
            return Float.compare(lhs.getPathLoss(), rhs.getPathLoss());
        }

    }
}
