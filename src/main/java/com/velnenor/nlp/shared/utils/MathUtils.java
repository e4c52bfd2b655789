package com.velnenor.nlp.shared.utils;

import com.velnenor.nlp.shared.beacon.AbstractBeacon;

/**
 * Math utility class.
 */
public final class MathUtils {

    /**
     * A point in grid coordinates.
     */
    public static class Point {
        /**
         * Easting (Gk).
         */
        public double mE;
        /**
         * Northing (Gk).
         */
        public double mN;
        /**
         * Height (m).
         */
        public double mZ;
        /**
         * Constructor.
         * @param e Easting.
         * @param n Northing.
         */
        public Point(double e, double n) {
            mE = e;
            mN = n;
            mZ = 0;
        }
        /**
         * Constructor.
         * @param e Easting.
         * @param n Northing.
         * @param z Height.
         */
        public Point(double e, double n, double z) {
            mE = e;
            mN = n;
            mZ = z;
        }
    }
    /**
     * Calculates the distance between the given points.
     * @param x1 x-coordinate of Point 1.
     * @param y1 y-coordinate of Point 1.
     * @param x2 x-coordinate of Point 2.
     * @param y2 y-coordinate of Point 2.
     * @return Euclidean distance between Point 1 and 2.
     */
    public static double getDistance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(sqr(x1 - x2) + sqr(y1 - y2));
    }
    /**
     * Calculates the distance between the given points
     * where the vertical axis differs from the horizontal axes.
     * @param x1 x-coordinate of Point 1.
     * @param y1 y-coordinate of Point 1.
     * @param x2 x-coordinate of Point 2.
     * @param y2 y-coordinate of Point 2.
     * @param z1 z-coordinate of Point 1.
     * @param z2 z-coordinate of Point 2.
     * @return Euclidean distance between Point 1 and 2.
     */
    public static double getDistance(double x1, double y1, double z1, double x2, double y2,
            double z2) {
        return Math.sqrt(sqr(x1 - x2) + sqr(y1 - y2) + sqr(z1 - z2));
    }
    /**
     * Calculates the distance between an estimated receiver position and a beacon.
     * @param transmitter A beacon position.
     * @param receiver An estimated receiver position.
     * @param gauss A GaussKreuger instance.
     * @return Distance between a given beacon and receiver (Point).
     */
    public static double getDistance(AbstractBeacon transmitter, Point receiver,
        GaussKreuger gauss) {
        // Converts the beacon's latitude/longitude to grid coordinates with the given GaussKreuger
        // instance; the mount height serves as its z.
        GaussKreuger.Grid transmitterGrid = gauss.latLngToNe(transmitter.getLatitude(), transmitter
                .getLongitude());
        return getDistance(transmitterGrid.getE(), transmitterGrid.getN(),
                transmitter.getMountHeight(), receiver.mE, receiver.mN, receiver.mZ);
    }
    /**
     * Calculates the received signal strength.
     * @param transmitter Transmitting beacon.
     * @param distance Distance between receiver and transmitter.
     * @return Calculated signal power.
     */
    public static double getEstimatedSignalPower(AbstractBeacon transmitter, double distance) {
        // Pb(d) = Pt - 20 * log10(d)
        return transmitter.getTxPower() - 20 * Math.log10(distance);
    }
    /**
     * Returns the probability of a receiver being near a given beacon based on power levels.
     * @param transmitter Beacon with power levels.
     * @param receiver Particle's hypothetical position on the map.
     * @return Weight of the particle.
     */
    public static double getWeight(AbstractBeacon transmitter, Point receiver) {
        double distance = getDistance(transmitter.getEasting(), transmitter.getNorthing(),
                transmitter.getMountHeight(), receiver.mE, receiver.mN, receiver.mZ);
        // A distance of 0 makes log10 return -infinity, so the estimated power becomes +infinity
        // and the weight 0. Example: txPower -59 at distance 10 gives -79.
        double estPower = getEstimatedSignalPower(transmitter, distance);
        double powerDiff = estPower - transmitter.getMeasuredPowerMean();
        // Gaussian likelihood in (0, 1], equal to 1 when the estimate matches the measured mean;
        // noise acts as the variance. Example: a difference of 3 with noise 4.5 gives exp(-1),
        // about 0.37.
        return Math.exp(-sqr(powerDiff) / (2 * transmitter.getNoise()));
    }
    /**
     * Calculates the estimated horizontal distance from a beacon based on path loss
     * and measurement height.
     * @param beacon A beacon.
     * @param measurementHeight Height of point where measurements are taken.
     * @return The estimated horizontal distance.
     */
    public static double estimateDistance(AbstractBeacon beacon, double measurementHeight) {
        // Example: a path loss of 40 gives a line-of-sight distance of 100.
        double estDistance = getFreeSpaceDistance(beacon);
        double heightDiff = beacon.getMountHeight() - measurementHeight;
        // Pythagoras on the line-of-sight distance. When the height difference exceeds that
        // distance, the root is of a negative number and the result is NaN.
        return Math.sqrt(estDistance * estDistance - heightDiff * heightDiff);
    }
    /**
     * Returns the line of sight distance based on path loss.
     * @param beacon Beacon with path loss value.
     * @return Distance.
     */
    public static double getFreeSpaceDistance(AbstractBeacon beacon) {
        //distLOS = 10^(pathLoss/20)
        return Math.pow(10, beacon.getPathLoss() / 20.0);
    }
    /**
     * Returns the circular (cosine) mean of the given set of values.
     * @param cumSin Cumulative sine sum.
     * @param cumCos Cumulative cosine sum.
     * @param n Number of elements.
     * @return Circular mean (angle in radians).
     */
    public static double getCircularMean(double cumSin, double cumCos, double n) {
        // Dividing both sums by the same positive n leaves the angle unchanged. The result lies in
        // (-π, π].
        return Math.atan2(cumSin / n, cumCos / n);
    }
    /**
     * Converts compass bearings to a local coordinate angle.
     * @param compassBearing Compass bearing (North = 0, East = π/2)
     * @return Local angle (y = 0, x = π/2)
     */
    public static double compassToLocal(double compassBearing) {
        final double OFFSET = Math.PI / 2;
        // Bearing 0 (north) gives π/2, bearing π/2 gives 0, and bearing π gives -π/2 before
        // wrapping.
        double local = -(compassBearing - OFFSET);
        // Wraps only once: inputs in [0, 2π) land in [0, 2π), so bearing π becomes 3π/2.
        if (local < 0) {
            local += 2 * Math.PI;
        }
        return local;
    }
    private static double sqr(double x) {
        return x * x;
    }
}
