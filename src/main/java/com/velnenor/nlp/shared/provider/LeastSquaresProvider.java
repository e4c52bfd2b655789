package com.velnenor.nlp.shared.provider;

import com.velnenor.nlp.shared.api.IDebugManager;
import com.velnenor.nlp.shared.api.IRangingManager;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.api.LocationManager;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.utils.GaussKreuger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Collects ranged beacons and, at limited intervals, estimates a position by a weighted
 * least-squares fit of the beacon distances on a Gauss-Kreuger grid.
 */
public class LeastSquaresProvider extends AbstractBeaconBasedProvider {
    /**
     * Normal updates come at most once per 10 s. The first update after start may come earlier:
     * once one floor has 5 beacons, or after 5 s.
     */
    private static final long SHORTEST_UPDATE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);
    private static final long LONGEST_FIRST_UPDATE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
    private static final int BEACON_PER_FLOOR_THRESHOLD = 5;
    private long mTimeOfLastUpdate = -1;
    /**
     * Set in startProvidingUpdates and cleared when the first update is scheduled, so the
     * early-update rules apply once per start.
     */
    private boolean mIsFirst = false;
    private static final int N_GRADIENT_STEPS = 3;
    private static final int N_NEWTON_STEPS = 3;

    public LeastSquaresProvider(IDebugManager debugManager, IRangingManager rangingManager,
            LocationManager.Listener listener) {
        super(debugManager, rangingManager, listener);

    }

    @Override
    public void startProvidingUpdates(int firstLocationPrio) {
        super.startProvidingUpdates(firstLocationPrio);
        mTimeOfLastUpdate = System.nanoTime();
        mIsFirst = true;
    }

    @Override
    public void stopProvidingUpdates() {
        super.stopProvidingUpdates();
    }

    @Override
    public void didRangeBeacons(List<? extends AbstractBeacon> beacons) {
        long now = System.nanoTime();
        synchronized (mBeaconMap) {
            for (AbstractBeacon beacon : beacons) {
                // Repeat sightings are merged into the stored instance, so the power mean used for
                // distance covers every sample since the last update.
                if (mBeaconMap.containsKey(beacon.getId())) {
                    mBeaconMap.get(beacon.getId()).addMeasuredPower(beacon.getMeasuredPowerMap());
                } else {
                    mBeaconMap.put(beacon.getId(), beacon);
                }
            }
        }

        if ((now - mTimeOfLastUpdate > SHORTEST_UPDATE_INTERVAL_NANOS)
                || (mIsFirst && shouldCalculateLocation(mBeaconMap))
                || (mIsFirst && now - mTimeOfLastUpdate > LONGEST_FIRST_UPDATE_INTERVAL_NANOS)) {
            mIsFirst = false;
            mTimeOfLastUpdate = now;
            // Checking isShutdown under the same lock avoids handing a task to an executor that
            // has been shut down.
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
     * True once any single floor has at least BEACON_PER_FLOOR_THRESHOLD (5) beacons. An empty map
     * gives false.
     */
    private boolean shouldCalculateLocation(Map<String, AbstractBeacon> mBeaconMap) {
        Map<String, Integer> beaconsPerFloor = new HashMap<String, Integer>();
        int max = 0;
        synchronized (mBeaconMap) {
            for (AbstractBeacon beacon : mBeaconMap.values()) {
                String floorId = beacon.getFloorId();
                if (beaconsPerFloor.containsKey(floorId)) {
                    beaconsPerFloor.put(floorId, beaconsPerFloor.get(floorId) + 1);
                } else {
                    beaconsPerFloor.put(floorId, 1);
                }
                if (beaconsPerFloor.get(floorId) > max) {
                    max = beaconsPerFloor.get(floorId);
                }
            }
        }
        return max >= BEACON_PER_FLOOR_THRESHOLD;

    }

    @Override
    void updateLocation() {
        // Snapshot, then clear. Each fit uses only beacons ranged since the previous one.
        final List<? extends AbstractBeacon> beacons;
        synchronized (mBeaconMap) {
            beacons = new ArrayList<AbstractBeacon>(
                    mBeaconMap.values());
            mBeaconMap.clear();
        }

        Location loc = calculateNewLocation(LocationManager.sLastKnownLocation, beacons);
        if (loc != null) {
            loc.setObservedBeacons(beacons);
        }
        // Called even when loc is null.
        reportLocation(loc);

    }

    public static Location calculateNewLocation(Location oldLoc,
            List<? extends AbstractBeacon> beaconList) {
        Location locationResult = new Location("TYPE_LEAST_SQUARES");
        // Must come before get(0) below.
        if (beaconList.size() == 0) {
            return null;
        }
        // Sorted in place. Order matters: the building and floor choice read the first entries,
        // and the grid is based on the first beacon.
        sortBySignalStrength(beaconList);
        // The old location, every beacon and the final inverse must all go through this one
        // instance so the coordinates agree.
        GaussKreuger gauss = new GaussKreuger(beaconList.get(0).getLongitude());
        String prevFloorId = null;
        if (oldLoc != null) {
            prevFloorId = oldLoc.getFloor();
        }

        String buildingId = getBuildingId(beaconList);
        String floorId = getFloorId(beaconList, prevFloorId);
        // null means no building. No location is produced then.
        if (buildingId == null) {
            return null;
        }
        List<AbstractBeacon> filteredBeaconList = filterBeaconList(beaconList, buildingId,
                floorId);
        if (filteredBeaconList.size() == 0) {
            return null;
        }

        Point oldPoint = null;
        if (oldLoc != null) {
            GaussKreuger.Grid oldGridCoord = gauss.latLngToNe(oldLoc.getLatitude(),
                    oldLoc.getLongitude());
            oldPoint = new Point(oldGridCoord.getE(), oldGridCoord.getN());
        }

        Datum[] data = new Datum[filteredBeaconList.size()];
        for (int i = 0; i < data.length; i++) {
            AbstractBeacon wl = filteredBeaconList.get(i);

            double dist = getDistance(wl);
            GaussKreuger.Grid beaconGrid = gauss.latLngToNe(wl.getLatitude(), wl.getLongitude());

            data[i] = new Datum(beaconGrid.getE(), beaconGrid.getN(), dist);

        }
        // data.length is at least 1 here, so findPosition never throws.
        Point pointResult = findPosition(data, data.length, oldPoint);
        // Point x is easting and y is northing. nEToLatLng takes northing first.
        GaussKreuger.LatLng latLng = gauss.nEToLatLng(pointResult.mY, pointResult.mX);
        locationResult.setLatitude(latLng.getLatitude());
        locationResult.setLongitude(latLng.getLongitude());
        locationResult.setAccuracy(15);
        locationResult.setTime(System.currentTimeMillis());
        // Always true here, since a null buildingId returned earlier.
        if (buildingId != null) {
            locationResult.setBuilding(buildingId);
        }
        // A null floor leaves the floor unset.
        if (floorId != null) {
            locationResult.setFloor(floorId);
        }

        double[] apLat = new double[filteredBeaconList.size()];
        double[] apLng = new double[filteredBeaconList.size()];
        double[] apRad = new double[filteredBeaconList.size()];

        for (int i = 0; i < apLat.length; i++) {
            apLat[i] = filteredBeaconList.get(i).getLatitude();
            apLng[i] = filteredBeaconList.get(i).getLongitude();
            apRad[i] = getDistance(filteredBeaconList.get(i));
        }
        locationResult.setBeaconLatitudes(apLat);
        locationResult.setBeaconLongitudes(apLng);
        locationResult.setBeaconDistances(apRad);

        return locationResult;
    }

    private static void sortBySignalStrength(List<? extends AbstractBeacon> wsr) {
        Collections.sort(wsr, new AbstractBeacon.LossComparator());
    }

    private static String getBuildingId(List<? extends AbstractBeacon> beaconList) {
        // With 3 or more beacons, the 2nd and 3rd win if they agree on floor and building;
        // otherwise the 1st wins. Example: buildings [4,7,7] on one floor give 7.
        return beaconList.size() > 2
                && isSameId(beaconList.get(1).getFloorId(), beaconList.get(2).getFloorId())
                && isSameId(beaconList.get(1).getBuildingId(), beaconList.get(2).getBuildingId()) ?
                beaconList.get(1).getBuildingId() : beaconList.get(0).getBuildingId();
    }

    private static boolean isSameId(String a, String b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Most common floor among the first min(5, size) beacons. A tie goes to the floor that reached
     * the count first. Example: floors [2,3,3,2,1] give 3. An empty list gives null.
     */
    private static String getFloorId(List<? extends AbstractBeacon> beaconList, String prevFloorId) {
        Map<String, Integer> beaconsPerFloor = new HashMap<String, Integer>();
        int max = 0;
        String maxFloorId = null;
        for (int i = 0; i < Math
                .min(BEACON_PER_FLOOR_THRESHOLD, beaconList.size()); i++) {
            AbstractBeacon beacon = beaconList.get(i);
            String floorId = beacon.getFloorId();
            if (beaconsPerFloor.containsKey(floorId)) {
                beaconsPerFloor.put(floorId, beaconsPerFloor.get(floorId) + 1);
            } else {
                beaconsPerFloor.put(floorId, 1);
            }
            if (beaconsPerFloor.get(floorId) > max) {
                max = beaconsPerFloor.get(floorId);
                maxFloorId = floorId;
            }
        }

        return maxFloorId;

    }

    /**
     * Log-distance path loss with exponent n = 2: d = 10^((txPower - mean) / 20). Example: txPower
     * -59 and mean -79 give d = 10.
     */
    private static double getDistance(AbstractBeacon beacon) {
        double C = beacon.getTxPower();
        double n = 2;
        return Math.pow(10, (beacon.getMeasuredPowerMean() - C) / (-10 * n));
    }

    private static class Datum {
        Point mCentre;
        double mDist;

        public Datum(double x, double y, double dist) {
            mCentre = new Point(x, y);
            mDist = dist;
        }
    }

    // represents a 2D point
    private static class Point {
        double mX;
        double mY;

        public Point(double x, double y) {
            mX = x;
            mY = y;
        }

    }

    // represents a 2D vector
    private static class Direction extends Point {
        public Direction(double x, double y) {
            super(x, y);
        }
    }

    // returns a "weight" for a measurement, the inverse square of its measured distance
    private static double weight(double dist) {
        // A distance of 0 gives Infinity.
        return 1 / Math.pow(dist, 2);
    }

    // just squares a double value
    private static double sqr(double x) {
        return x * x;
    }

    // the error function for a single data point
    static double f(Point pt, Point centre, double dist) {
        return sqr(pt.mX - centre.mX) + sqr(pt.mY - centre.mY) - sqr(dist);
    }

    // the total error function for all points
    static double e(Point pt, Datum[] data, int n_points) {
        double result = 0;
        for (int ix = 0; ix < n_points; ix++) {
            // Each term is f^2 * w / d^2 = ((r^2 - d^2) / d^2)^2, a relative error independent of
            // scale.
            result += sqr(f(pt, data[ix].mCentre, data[ix].mDist)) *
                    weight(data[ix].mDist) / sqr(data[ix].mDist);
        }
        return result;
    }

    // derivative of the error function with respect to x-coordinate
    static double dEdx(Point pt, Datum[] data, int n_points) {
        double result = 0;
        for (int ix = 0; ix < n_points; ix++) {
            // d(f^2)/dx = 2f * 2(x - cx), weighted the same way as in e.
            result += f(pt, data[ix].mCentre, data[ix].mDist) *
                    2 * 2 * (pt.mX - data[ix].mCentre.mX) *
                    weight(data[ix].mDist) / sqr(data[ix].mDist);
        }
        return result;
    }

    // derivative of the error function with respect to y-coordinate
    static double dEdy(Point pt, Datum[] data, int n_points) {
        double result = 0;
        for (int ix = 0; ix < n_points; ix++) {
            result += f(pt, data[ix].mCentre, data[ix].mDist) *
                    2 * 2 * (pt.mY - data[ix].mCentre.mY) *
                    weight(data[ix].mDist) / sqr(data[ix].mDist);
        }
        return result;
    }

    // total derivative of the error function in all directions
    // returns a vector representing the direction and magnitude
    // of fastest increase
    static Direction gradient(Point pt, Datum[] data, int n_points) {
        Direction grad = new Direction(dEdx(pt, data, n_points), dEdy(pt, data, n_points));
        return grad;
    }

    // derivative of the error function along a certain vector from a given point
    // returns the rate of increase in that direction
    static double directionalDerivative(Point pt, Direction dir, Datum[] data, int n_points) {
        return dEdx(pt, data, n_points) * dir.mX + dEdy(pt, data, n_points) * dir.mY;
    }

    // the error function evaluated at pt + step * dir
    double eAlongLine(Point pt, Direction dir, double step, Datum[] data, int n_points) {
        Point pos = new Point(pt.mX + dir.mX * step, pt.mY + dir.mY * step);
        return e(pos, data, n_points);
    }

    // the derivative of the error function along dir, evaluated at pt + step * dir
    static double derivativeAlongLine(Point pt, Direction dir, double step, Datum[] data,
            int n_points) {
        Point pos = new Point(pt.mX + dir.mX * step, pt.mY + dir.mY * step);
        return directionalDerivative(pos, dir, data, n_points);
    }

    // the second derivative of the error function along dir, evaluated at pt + step * dir
    static double secondDerivativeAlongLine(Point pt, Direction dir, double step, Datum[] data,
            int n_points) {
        Point pos = new Point(pt.mX + dir.mX * step, pt.mY + dir.mY * step);
        double dir_sqr = sqr(dir.mX) + sqr(dir.mY);
        double result = 0;
        for (int ix = 0; ix < n_points; ix++) {
            double f_val = f(pos, data[ix].mCentre, data[ix].mDist);
            result += (
            2 * sqr(2 * (
            (pos.mX - data[ix].mCentre.mX) * dir.mX +
            (pos.mY - data[ix].mCentre.mY) * dir.mY)
            ) + 4 * f_val * dir_sqr
            ) * weight(data[ix].mDist) / sqr(data[ix].mDist);
        }
        return result;
    }

    // one iteration of the Newton method solver along a line
    // gives an approximation to the minimum position along the line
    // if iterated, this method converges quadratically to a local minimum position
    static double newtonStepAlongLine(Point pt, Direction dir,
            double guess, Datum[] data, int n_points) {
        double deriv = derivativeAlongLine(pt, dir, guess, data, n_points);
        double second_deriv = secondDerivativeAlongLine(pt, dir, guess, data, n_points);
        // Newton update t - E'(t)/E''(t). A zero second derivative gives Infinity or NaN.
        return guess - deriv / second_deriv;
    }

    static Point minimizeAlongLine(Point pt, Direction dir, Datum[] data, int n_points) {
        // t = 0 starts at pt. There are exactly N_NEWTON_STEPS steps and no convergence test.
        double guess = 0;
        for (int ix = 0; ix < N_NEWTON_STEPS; ix++) {
            guess = newtonStepAlongLine(pt, dir, guess, data, n_points);
        }
        Point result = new Point(pt.mX + dir.mX * guess, pt.mY + dir.mY * guess);
        return result;
    }

    // one iteration of the gradient descent method
    // this method gives an approximation to the minimum point in the whole space
    // you probably want the minimizeSpace method below
    static Point minimizeSpaceStep(Point guess, Datum[] data, int n_points) {
        // The gradient is not negated. The line search runs over a signed t, so Newton can step
        // against it.
        Direction dir = gradient(guess, data, n_points);
        return minimizeAlongLine(guess, dir, data, n_points);
    }

    // runs minimizeSpaceStep N_GRADIENT_STEPS times
    static Point minimizeSpace(Point guess, Datum[] data, int n_points) {
        for (int ix = 0; ix < N_GRADIENT_STEPS; ix++) {
            guess = minimizeSpaceStep(guess, data, n_points);
        }
        return guess;
    }

    // minimize to find a best estimate for the center based on the measurements
    // data maps a (sensor location, distance) pair to each sensor
    // 1 <= n_points is the number of points to use for the estimate
    // prev is the previous point, and will be used if within 2.0% the minimum
    // prev may be null if there is no available previous value
    // It should usually be able to be the result of a previous call to this function
    static Point findPosition(Datum[] data, int n_points, Point prev) throws NullPointerException {
        // we need some points to work with
        if (n_points == 0) { throw new NullPointerException("No data points."); }
        // initialize starting values and minimum cost
        Point best_pt = data[0].mCentre;
        // The first beacon's position is the fallback if no minimisation does better.
        double lowest_E = e(best_pt, data, n_points);
        // try minimization starting from up to N_NEWTON_STEPS data points
        for (int ix = 0; ix < Math.min(n_points, N_NEWTON_STEPS); ix++) {
            Point candidate = minimizeSpace(data[ix].mCentre, data, n_points);
            double new_E = e(candidate, data, n_points);
            if (new_E < lowest_E) {
                best_pt = candidate;
                lowest_E = new_E;
            }
        }
        // try minimization against previous value, accepting it if within 2% of the best
        if (prev != null) {
            Point candidate = minimizeSpace(prev, data, n_points);
            double new_E = e(candidate, data, n_points);
            // The previous position is accepted even when slightly worse, which keeps output
            // steady. Example: lowest 1.00 and candidate 1.02 accept it. lowest_E is not updated.
            if (new_E <= 1.02 * lowest_E) {
                best_pt = candidate;
            }
        }
        return best_pt;
    }
}
