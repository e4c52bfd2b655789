/*
 * Moves the last known location forward using phone sensors. On start, a RotationListener receives
 * gyro and gravity data, and steps come from the platform step detector or from a shared
 * AccelerometerStepDetector. onStepsTaken reads and clears the collected rotation, then on the
 * single-thread executor projects LocationManager.sLastKnownLocation ahead STEP_LENGTH meters per
 * step and reports the result. Nothing is registered unless both gyro and gravity sensors exist,
 * and stopProvidingUpdates repeats the same checks so that unregistering matches registering.
 */
package com.velnenor.nlp.shared.provider;

import com.velnenor.nlp.shared.api.IDebugManager;
import com.velnenor.nlp.shared.api.ISensorManager;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.api.LocationManager;
import com.velnenor.nlp.shared.listener.AccelerometerStepDetector;
import com.velnenor.nlp.shared.listener.RotationListener;
import com.velnenor.nlp.shared.utils.GaussKreuger;

/**
 * The provider providing dead reckoning calculations.
 *
 */
public class DeadReckoningProvider extends AbstractProvider implements ISensorManager.StepListener {

    /**
     * The step length estimation in meters.
     */
    private static final double STEP_LENGTH = 0.65;
    /**
     * Sampling rate in microseconds, passed for the gyro, gravity and accelerometer streams alike.
     */
    private static final int SENSOR_RATE_US = 50000;

    private ISensorManager mSensorManager;
    private RotationListener mRotationListener;
    private AccelerometerStepDetector mAccelerometerStepDetector;

    public DeadReckoningProvider(IDebugManager debugManager, LocationManager.Listener locationListener,
                                ISensorManager sensorManager) {
        super(debugManager, locationListener);
        mSensorManager = sensorManager;
        mRotationListener = new RotationListener();
        // The detector comes from getInstance, so other providers may share it and its
        // accelerometer registration.
        mAccelerometerStepDetector = AccelerometerStepDetector.getInstance();
    }

    @Override
    public void startProvidingUpdates(int firstLocationPrio) {
        super.startProvidingUpdates(firstLocationPrio);

        if (mSensorManager.hasGyro() && mSensorManager.hasGravitySensor()) {
            mSensorManager.startProvidingGyro(mRotationListener, SENSOR_RATE_US);
            mSensorManager.startProvidingGravity(mRotationListener, SENSOR_RATE_US);


            if (mSensorManager.hasStepDetector()) {
                mSensorManager.startProvidingSteps(this);
            } else {
                // The lock keeps the listener check and add atomic against removal in
                // stopProvidingUpdates, so only the first listener starts the accelerometer.
                synchronized (mAccelerometerStepDetector) {
                    if (!mAccelerometerStepDetector.hasListeners()){
                        mSensorManager.startProvidingAccelerometer(mAccelerometerStepDetector, SENSOR_RATE_US);
                    }
                    mAccelerometerStepDetector.addListener(this);
                }
            }
        }
    }

    @Override
    public void stopProvidingUpdates() {
        if (mSensorManager.hasGyro() && mSensorManager.hasGravitySensor()) {
            mSensorManager.stopProvidingGyro(mRotationListener);
            mSensorManager.stopProvidingGravity(mRotationListener);

            if (mSensorManager.hasStepDetector()) {
                mSensorManager.stopProvidingSteps(this);
            } else {
                // This provider is removed before the check, so the accelerometer stops only when
                // the last listener is gone.
                synchronized (mAccelerometerStepDetector) {
                    mAccelerometerStepDetector.removeListener(this);
                    if (!mAccelerometerStepDetector.hasListeners()){
                        mSensorManager.stopProvidingAccelerometer(mAccelerometerStepDetector);
                    }
                }
            }
        }
        super.stopProvidingUpdates();
    }

    /**
     * Rotation is added to the old bearing in radians, and the point moves one step in grid
     * coordinates: E += cos(heading)·0.65 and N += sin(heading)·0.65, so heading 0 gives +0.65 m
     * easting. The new bearing is stored in degrees so the next call continues along it, and
     * accuracy, time, building and floor are copied unchanged.
     */
    private Location getLocation(Location lastKnown, double rotation) {
        if (lastKnown == null) {
            throw new IllegalArgumentException("Dead reckoning needs an old location");
        }
        // The projection is built from the old point's longitude, so the conversion back to
        // lat/lng uses the same grid.
        GaussKreuger gauss = new GaussKreuger(lastKnown.getLongitude());
        double heading = Math.toRadians(lastKnown.getBearing()) + rotation;

        if (sDebugEnabled) {
            sDebugManager.logV(getClass(), "Heading: " + heading + " " + rotation);
        }

        GaussKreuger.Grid gridCoord = gauss.latLngToNe(lastKnown.getLatitude(), lastKnown.getLongitude());
        double newE = gridCoord.getE() + Math.cos(heading) * STEP_LENGTH;
        double newN = gridCoord.getN() + Math.sin(heading) * STEP_LENGTH;
        GaussKreuger.LatLng newLatLng = gauss.nEToLatLng(newN, newE);
        Location locationResult = new Location("TYPE_DEAD_RECKONING");

        locationResult.setBearing(Math.toDegrees(heading));
        locationResult.setLatitude(newLatLng.getLatitude());
        locationResult.setLongitude(newLatLng.getLongitude());
        locationResult.setAccuracy(lastKnown.getAccuracy());
        locationResult.setTime(lastKnown.getTime());
        locationResult.setBuilding(lastKnown.getBuilding());
        locationResult.setFloor(lastKnown.getFloor());
        return locationResult;
    }

    /**
     * This provider reports only from onStepsTaken.
     */
    @Override
    void updateLocation() {
    }

    @Override
    public void onStepsTaken(long[] timestamp, final int steps) {
        // Rotation is read and cleared on the callback thread, so each turn is applied once. If no
        // last known location exists, the cleared rotation is lost.
        final double rotation = mRotationListener.getAndClearRotation();
        synchronized (mExecutor) {
            if (!mExecutor.isShutdown()) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (LocationManager.sLastKnownLocation != null) {
                            // Only the first step gets the rotation and later steps get 0. For
                            // example, steps = 3 moves 1.95 m on one heading. A steps value of 0
                            // or less still moves one step, because the loop is skipped.
                            Location location = getLocation(LocationManager.sLastKnownLocation, rotation);
                            for (int i = 1; i < steps; i++) {
                                location = getLocation(location, 0);
                            }
                            reportLocation(location);
                        }
                    }
                });
            }
        }
    }
}
