package com.velnenor.nlp.shared.api;

import com.velnenor.nlp.shared.beacon.AbstractBeacon;

import java.util.List;

/**
 * Mutable fix named by its provider. Setters return this for chaining. Arrays and the beacon list
 * are stored by reference, not copied.
 */
public class Location {

    private String mProvider;

    private double mLongitude;

    private double mLatitude;

    /**
     * Radius of the accuracy circle in whole meters.
     */
    private int mAccuracy;

    private long mTime;

    private double[] mBeaconLatitudes;

    private double[] mBeaconLongitudes;

    private double[] mBeaconDistances;

    private List<? extends AbstractBeacon> mObservedBeacons;

    private String mFloor;

    private String mBuilding;

    private double mBearing;

    private boolean mHasBearing;


    /**
     * Construct a new Location with a named provider.
     * The remaining values are filled in by calling the specific set methods.
     *
     * @param provider the provider.
     */
    public Location(String provider) {
        mProvider = provider;
    }

    /**
     * Returns the name of the provider that generated this fix.
     *
     * @return the provider
     */
    public String getProvider() {
        return mProvider;
    }

    /**
     * Set the building, the measured Building.
     */
    public Location setBuilding(String value) {
        mBuilding = value;
        return this;
    }

    /**
     * Get the building id for the location.
     */
    public String getBuilding() {
        return mBuilding;
    }

    /**
     * Set the floor which this location is placed on
     *
     * @param floor identifier for the floor
     */
    public Location setFloor(String floor) {
        mFloor = floor;
        return this;
    }

    /**
     * Get the floor which this location is placed on
     */
    public String getFloor() {
        return mFloor;
    }

    /**
     * Set the measured longitude.
     *
     * @param value the new longitude location value.
     */
    public Location setLongitude(double value) {
        mLongitude = value;
        return this;
    }

    /**
     * Get the longitude.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Set the measured latitude.
     *
     * @param value the new latitude location value.
     */
    public Location setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    /**
     * Get the latitude.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Set the accuracy of the estimated location.
     * The accuracy is represented as the radius of a circle
     * in which the location is estimated to be within.
     *
     * @param accuracy in meter.
     */
    public Location setAccuracy(int accuracy) {
        mAccuracy = accuracy;
        return this;
    }

    public int getAccuracy() {
        return mAccuracy;
    }

    /**
     * Set the time.
     *
     * @param time the time of the reported location estimate.
     */
    public Location setTime(long time) {
        mTime = time;
        return this;
    }

    /**
     * Get the time at which the position estimate was made.
     */
    public long getTime() {
        return mTime;
    }

    /**
     * Set the latitude for each of the beacons used to make this position estimate.
     *
     * @param beaconLatitudes in degrees.
     */
    public Location setBeaconLatitudes(double[] beaconLatitudes) {
        mBeaconLatitudes = beaconLatitudes;
        return this;
    }

    /**
     * Get the beacon latitudes used in the position estimation.
     */
    public double[] getBeaconLatitudes() {
        return mBeaconLatitudes;
    }

    /**
     * Set the longitude for each of the beacons used to make this position estimate.
     *
     * @param beaconLongitudes in degrees.
     */
    public Location setBeaconLongitudes(double[] beaconLongitudes) {
        this.mBeaconLongitudes = beaconLongitudes;
        return this;
    }

    /**
     * Get the beacon longitudes used in the position estimation.
     */
    public double[] getBeaconLongitudes() {
        return mBeaconLongitudes;
    }

    /**
     * Set the distance for each of the beacons used to make this position estimate.
     *
     * @param beaconDistances in meter.
     */
    public Location setBeaconDistances(double[] beaconDistances) {
        mBeaconDistances = beaconDistances;
        return this;
    }

    /**
     * Gets the distances to the beacons used for the position estimation.
     */
    public double[] getBeaconDistances() {
        return mBeaconDistances;
    }


    public void setObservedBeacons(List<? extends AbstractBeacon> beacons) {
        this.mObservedBeacons = beacons;
    }

    public List<? extends AbstractBeacon> getObservedBeacons() {
        return mObservedBeacons;
    }

    /**
     * Get the bearing at this location estimate.
     */
    public double getBearing() {
        return mBearing;
    }

    /**
     * Set the bearing at the estimated location.
     * Double.MAX_VALUE clears the bearing.
     *
     * @param bearing the bearing
     */
    public Location setBearing(double bearing) {
        // Double.MAX_VALUE means no bearing: the value becomes 0 and hasBearing() false. Any other
        // value, including NaN, counts as a bearing.
        if (bearing == Double.MAX_VALUE) {
            mBearing = 0;
            mHasBearing = false;
        } else {
            mBearing = bearing;
            mHasBearing = true;
        }
        return this;
    }


    /**
     * Indicates if this location has a bearing set
     */
    public boolean hasBearing() {
        return mHasBearing;
    }


    /**
     * Compute distance between two location fixes
     * @param other location
     * @return distance in meter
     */
    public double distanceTo(Location other) {
        // Mean Earth radius in meters for the haversine formula.
        double radius = 6371000;
        double deltaLatInRad = Math.toRadians(getLatitude() - other.getLatitude());
        double deltaLongInRad = Math.toRadians(getLongitude() - other.getLongitude());

        // a is the haversine of the central angle and c the angle in radians. For two points one
        // degree of latitude apart on a meridian, c ≈ 0.017453 and the result ≈ 111,195 m.
        double a = Math.sin(deltaLatInRad / 2) * Math.sin(deltaLatInRad / 2)
               + Math.sin(deltaLongInRad / 2) * Math.sin(deltaLongInRad / 2)
               * Math.cos(Math.toRadians(getLatitude())) * Math.cos(Math.toRadians(other.getLatitude()));

        // The atan2 form stays stable for nearly identical and for antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return radius * c;
    }

    /**
     * Check if this location is on the same building floor as a different location
     */
    public boolean isSameFloor(Location o) {
        // Building and floor must both match; null matches only null.
        return  isSameId(this.getBuilding(), o.getBuilding()) &&
                isSameId(this.getFloor(), o.getFloor());
    }

    private boolean isSameId(String a, String b) {
        // Two nulls are equal; null and non-null are not.
        return (a == b) || (a != null && a.equals(b));
    }


}
