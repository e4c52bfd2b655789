/*
 * Estimates an indoor position by running a particle filter over beacon measurements, optionally
 * steered by step, gravity, gyro and compass sensors. startProvidingUpdates registers sensor
 * listeners and discards the particle set when the last fix is missing or stale. onStepsTaken
 * records a step time and a rotation entry. Each updateLocation call drains fresh beacon readings
 * into an averaged map, expires old readings, then calls calculateNewLocation, which projects
 * beacons to a grid, (re)initialises, propagates, weights and resamples the particles and averages
 * them into a Location. The static LOCK is shared by every instance and guards the particle set,
 * projection and last fix; the static getLocation performs one weight-and-resample pass without
 * any stored state.
 */
package com.velnenor.nlp.shared.provider;

import com.velnenor.nlp.shared.api.IDebugManager;
import com.velnenor.nlp.shared.api.IRangingManager;
import com.velnenor.nlp.shared.api.ISensorManager;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.api.LocationManager;
import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.shared.listener.AccelerometerStepDetector;
import com.velnenor.nlp.shared.listener.HeadingListener;
import com.velnenor.nlp.shared.listener.RotationListener;
import com.velnenor.nlp.shared.utils.FloorIdCalculator;
import com.velnenor.nlp.shared.utils.GaussKreuger;
import com.velnenor.nlp.shared.utils.GaussKreuger.Grid;
import com.velnenor.nlp.shared.utils.MathUtils;
import com.velnenor.nlp.shared.utils.ParticleFilterUtils.DirectedParticle;
import com.velnenor.nlp.shared.utils.ParticleFilterUtils.ResultAdditionals;
import com.velnenor.nlp.shared.utils.ParticleFilterUtils.WeightAdditionals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A location provider that uses the particle filter algorithm.
 */
public class ParticleFilterProvider extends AbstractBeaconBasedProvider implements ISensorManager.StepListener {
    /** The default accuracy. */
    private static final int DEFAULT_ACCURACY = 6;
    
    /** The Constant DEFAULT_HEIGHT. */
    private static final double DEFAULT_HEIGHT = 1;

    /** The Constant PARTICLES_WITH_SENSORS. */
    private static final int PARTICLES_WITH_SENSORS = 5000;
    
    /** The Constant SENSOR_RATE_US. */
    private static final int SENSOR_RATE_US = 50000;

    /** The Constant LOCK. */
    private static final Object LOCK = new Object();

    /** The Constant STEP_SENSOR_RATE_US. */
    private static final int STEP_SENSOR_RATE_US = 15000;
    
    /** Standard deviation which describes how much variation there is around position if the user is standing still. */
    private static final double STD_STILL = 4.0;
    /** If the user moves, [0] is std used when calculating the step length and [1] in the direction. */
    private static final double[] STD_MOVING = new double[] {0.1, 0.015};
    /** Standard deviation when position is initiated. */
    private static final double STD_INIT = 20.0;
    
    /** The Constant COMPASS_SENSOR_NOISE. */
    private static final double COMPASS_SENSOR_NOISE = 0.7853981633974483;
    
    /** The Constant TWO_PI. */
    private static final double TWO_PI = 2.0 * Math.PI;

    /** The s threads. */
    private static final int sThreads = Runtime.getRuntime().availableProcessors();
    
    /** The s particles per thread. */
    private static final int sParticlesPerThread = PARTICLES_WITH_SENSORS/sThreads;
    
    /** The s nbr of particles. */
    private static final int sNbrOfParticles = sParticlesPerThread * sThreads;
    
    /** The m rotations. */
    private final List<Double> mRotations = Collections.synchronizedList(new ArrayList<Double>());

    /** The m sensor manager. */
    private ISensorManager mSensorManager;
    
    /** The m rotation listener. */
    private RotationListener mRotationListener;
    
    /** The m heading listener. */
    private HeadingListener mHeadingListener;
    
    /** The sensors available flag. */
    private final boolean mSensorsAvailable;
  
    /** The m particles. */
    private List<DirectedParticle> mParticles;
    
    /** The m gauss kreuger. */
    private GaussKreuger mGauss;
    
    /** The m averaged beacon map. */
    private Map<String, AbstractBeacon> mAveragedBeaconMap = new HashMap<>();
    
    /** The m last known location. */
    private Location mLastKnownLocation;
    
    /** The m floor id calculator. */
    private FloorIdCalculator mFloorIdCalculator;
    
    /** Wall-clock time of the last detected step. */
    private volatile long mTimeOfLastStepMillis = 0;
    
    /** The m accelerometer step detector. */
    private AccelerometerStepDetector mAccelerometerStepDetector;

    /**
     * Instantiates a new particle filter provider.
     * 
     * @param debugManager          debug manager
     * @param rangingManager        Ranging manager to get beacon measurements.
     * @param sensorManager         Sensor manager to get IMU data.
     * @param listener              Listener which will get location updates.
     */
    public ParticleFilterProvider(IDebugManager debugManager,
                                  IRangingManager rangingManager,
                                  ISensorManager sensorManager,
                                  LocationManager.Listener listener) {
        super(debugManager, rangingManager, listener);

        mSensorManager = sensorManager;
        mRotationListener = new RotationListener();
        mHeadingListener = new HeadingListener();
        mAccelerometerStepDetector = AccelerometerStepDetector.getInstance();
        mFloorIdCalculator = new FloorIdCalculator(-99, null);

        // Full sensor support needs a non-null manager with accelerometer, gravity sensor and
        // gyro. Compass and hardware step detector are checked separately at start. Because the
        // field is final, this is fixed for the provider's lifetime.
        mSensorsAvailable = sensorManager != null &&
                sensorManager.hasAccelerometer() && sensorManager.hasGravitySensor() && sensorManager.hasGyro();
    }

    @Override
    public void startProvidingUpdates(int firstLocationPrio) {
        // With no fix, or a fix older than 30 s, the particles and projection are dropped so the
        // next calculateNewLocation rebuilds both around the current beacons. This runs under LOCK
        // because calculateNewLocation reads the same fields under that lock.
        synchronized (LOCK) {
            if (mLastKnownLocation == null ||
                    System.currentTimeMillis() - mLastKnownLocation.getTime() > TimeUnit.SECONDS.toMillis(30)) {
                mParticles = null;
                mGauss = null;
            }
        }

        super.startProvidingUpdates(firstLocationPrio);
        if (mSensorsAvailable) {
            // A hardware step detector is preferred. Otherwise steps come from the shared
            // AccelerometerStepDetector singleton fed by raw accelerometer samples.
            if (mSensorManager.hasStepDetector()) {
                mSensorManager.startProvidingSteps(this);
            } else {
                // Locking the singleton makes the listener check and the registration one step.
                // The accelerometer is then started only for the first listener across all
                // providers; stopProvidingUpdates stops it only when the last listener leaves.
                synchronized (mAccelerometerStepDetector) {
                    if (!mAccelerometerStepDetector.hasListeners()) {
                        mSensorManager.startProvidingAccelerometer(mAccelerometerStepDetector, STEP_SENSOR_RATE_US);
                    }
                    mAccelerometerStepDetector.addListener(this);
                }
            }
            // Gravity and gyro both feed mRotationListener, whose rotation is collected at each
            // step callback.
            mSensorManager.startProvidingGravity(mRotationListener, SENSOR_RATE_US);
            mSensorManager.startProvidingGyro(mRotationListener, SENSOR_RATE_US);
            if (mSensorManager.hasCompass()) {
                mSensorManager.startProvidingCompass(mHeadingListener, SENSOR_RATE_US);
            }
        } else {
            // Without full sensors, accelerometer step detection still runs if possible. It only
            // updates mTimeOfLastStepMillis, because onStepsTaken records no rotations in this
            // case.
            if (mSensorManager != null && mSensorManager.hasAccelerometer()) {
                synchronized (mAccelerometerStepDetector) {
                    if (!mAccelerometerStepDetector.hasListeners()) {
                        mSensorManager.startProvidingAccelerometer(mAccelerometerStepDetector, STEP_SENSOR_RATE_US);
                    }
                    mAccelerometerStepDetector.addListener(this);
                }
            }
        }
        mBeaconLocationReportIntervalMillis = 3000;
    }

    @Override
    public void stopProvidingUpdates() {
        // Mirrors the branches of startProvidingUpdates with the same conditions, so the listeners
        // removed match those that were added.
        if (mSensorsAvailable) {
            if (mSensorManager.hasStepDetector()) {
                mSensorManager.stopProvidingSteps(this);
            } else {
                synchronized (mAccelerometerStepDetector) {
                    mAccelerometerStepDetector.removeListener(this);
                    if (!mAccelerometerStepDetector.hasListeners()) {
                        mSensorManager.stopProvidingAccelerometer(mAccelerometerStepDetector);
                    }
                }
            }
            mSensorManager.stopProvidingGravity(mRotationListener);
            mSensorManager.stopProvidingGyro(mRotationListener);
            if (mSensorManager.hasCompass()) {
                mSensorManager.stopProvidingCompass(mHeadingListener);
            }
        } else {
            if (mSensorManager != null && mSensorManager.hasAccelerometer()) {
                synchronized (mAccelerometerStepDetector) {
                    mAccelerometerStepDetector.removeListener(this);
                    if (!mAccelerometerStepDetector.hasListeners()) {
                        mSensorManager.stopProvidingAccelerometer(mAccelerometerStepDetector);
                    }
                }
            }
        }
        
        super.stopProvidingUpdates();
    }
    
    @Override
    void updateLocation() {
        List<? extends AbstractBeacon> beacons;
        // Copying and clearing under the map's own lock means a reading arriving concurrently
        // lands either in this copy or in the next cycle.
        synchronized (mBeaconMap) {
            beacons = new ArrayList<>(mBeaconMap.values());
            mBeaconMap.clear();
        }
        
        // A known id gets the new measured powers added to its averaged entry. An unknown id
        // stores the beacon object itself, and the cast requires it to be a BleBeacon.
        for (AbstractBeacon beacon : beacons) {
            if (mAveragedBeaconMap.containsKey(beacon.getId())) {
                mAveragedBeaconMap.get(beacon.getId()).addMeasuredPower(beacon.getMeasuredPowerMap());
            } else {
                mAveragedBeaconMap.put(beacon.getId(), (BleBeacon)beacon);
            }
        }

        // The measurement window is 30 s by default but 3 s without sensors or after a step within
        // the last 3 s. For example, a step 1 s ago gives a 3 s window, so readings from the
        // previous spot fade fast. With sensors and no step yet (time 0), the window is 30 s.
        long expirationTime = TimeUnit.SECONDS.toNanos(30);
        if (!mSensorsAvailable || System.currentTimeMillis() - mTimeOfLastStepMillis < TimeUnit.SECONDS.toMillis(3)) {
            expirationTime = TimeUnit.SECONDS.toNanos(3);
        }
        
        // Beacons whose measurements have all expired are removed, so they no longer take part in
        // sorting, floor detection or weighting.
        Iterator<Map.Entry<String, AbstractBeacon>> itr = mAveragedBeaconMap.entrySet().iterator();
        
        while (itr.hasNext()) {
            Map.Entry<String, AbstractBeacon> entry = itr.next();
            AbstractBeacon beacon = entry.getValue();
            beacon.expireOldMeasurments(expirationTime);
            
            if (!beacon.hasMeasuredPowers()) {
                itr.remove();
            }
        }

        // The result may be a fresh estimate, the unchanged last fix, or null; all are passed on
        // to reportLocation.
        synchronized (LOCK) {
            Location loc = calculateNewLocation();
            if (loc != null) {
                // Only this cycle's fresh beacons are attached, not the whole averaged map.
                loc.setObservedBeacons(beacons);
            }
            reportLocation(loc);
        }
    }

    /**
     * Calculates the new location using the particle filter algorithm.
     * 
     * @return the calculated location. If there is no suitable filtered beacon or no measured
     *         beacons at all, the last known location is returned, which can be null.
     */
    private Location calculateNewLocation() {
        if (sDebugEnabled) {
            sDebugManager.logV(getClass(), "Starting particle filter estimation");
        }
        long start = System.nanoTime();
        Location locationResult = new Location("TYPE_PARTICLE_FILTER");
        
        // With no averaged beacons the particles are left untouched and the previous fix, possibly
        // null, is returned.
        List<AbstractBeacon> beaconList = new ArrayList<>(mAveragedBeaconMap.values());
        if (beaconList.size() == 0) {
            return mLastKnownLocation;
        }
        
        // Read before mLastKnownLocation can change, so a floor change since the last accepted fix
        // can be detected below.
        String prevFloorId = null;
        if (mLastKnownLocation != null) {
            prevFloorId = mLastKnownLocation.getFloor();
        }
        
        // Sorting fixes which beacon comes first. Its longitude seeds the projection, and it is
        // used as filteredBeacons' first entry for seeding particles.
        Collections.sort(beaconList, new AbstractBeacon.LossComparator());
        // The projection is kept until startProvidingUpdates resets it. Particle coordinates
        // therefore stay in one grid even when a different beacon sorts first later.
        if (mGauss == null) {
            mGauss = new GaussKreuger(beaconList.get(0).getLongitude());
        }

        String buildingId = mFloorIdCalculator.getBuildingId(beaconList);
        String floorId = String.valueOf(mFloorIdCalculator.getFloorId(beaconList));
        
        if (floorId == null) {
            return mLastKnownLocation;
        }
        
        // Only beacons matching the detected building and floor are used. An empty result or an
        // unknown building returns the last fix without touching the particles.
        List<? extends AbstractBeacon> filteredBeacons = filterBeaconList(beaconList, buildingId, floorId);
        
        if (filteredBeacons.size() == 0 || buildingId == null) {
            return mLastKnownLocation;
        } else {
            // Writes easting and northing onto the beacon objects, which the seeding, propagation
            // and weighting steps below read.
            calculateBeaconLocation(filteredBeacons, mGauss);
        }
        
        boolean hasBearing = true;
        boolean isStill;
                
        // The cloud is rebuilt when there are no particles, the count differs, there is no fix, or
        // the floor changed. Pending rotations are discarded and the listener's accumulated
        // rotation cleared, so turns from before the rebuild are not applied to new particles.
        if (mParticles == null || mParticles.size() != sNbrOfParticles || mLastKnownLocation == null
                || prevFloorId == null || !prevFloorId.equals(floorId)) {
            mRotations.clear();
            mRotationListener.getAndClearRotation(); 
            
            AbstractBeacon strongest = filteredBeacons.get(0); 
            MathUtils.Point beaconLocation = new MathUtils.Point(strongest.getEasting(), strongest.getNorthing());
            // With a compass, headings are seeded around the compass bearing converted to the
            // local frame, but only if the listener has a bearing. hasBearing only records which
            // branch ran, and stays true when particles are kept.
            if (mSensorsAvailable && mSensorManager.hasCompass() && mHeadingListener != null) {
                mParticles = spreadAroundPoint(beaconLocation, STD_INIT, mHeadingListener.hasBearing(),
                        MathUtils.compassToLocal(mHeadingListener.getBearingRadians()));
                hasBearing = true;
            } else {
                mParticles = spreadAroundPoint(beaconLocation, STD_INIT, false, 0);
                hasBearing = false;
            }
        }
            
        // Consumes the rotations gathered since the last cycle; each entry comes from one
        // onStepsTaken call.
        List<Double> rotations = new ArrayList<>(mRotations);
        mRotations.clear();
        
        // Still means either no full sensors or no step callback since the last cycle.
        isStill = !(mSensorsAvailable && rotations.size() != 0);
        
        // Without a compass this stays 0, and propagateParticles ignores it because its compass
        // flag is false.
        double localHeading = 0;
        if (mSensorsAvailable && mSensorManager.hasCompass()) {
            localHeading = MathUtils.compassToLocal(mHeadingListener.getBearingRadians());
        }
        
        mParticles = propagateParticles(mParticles, rotations, isStill, filteredBeacons.get(0),
                mSensorsAvailable && mSensorManager.hasCompass(), localHeading, mSensorsAvailable);
        
        // Null only when a weighting task failed or was interrupted.
        WeightAdditionals weightAdditionals = computeParticleWeights(mParticles, filteredBeacons);
        
        if (weightAdditionals == null) {
            return mLastKnownLocation;
        }
        
        // Replaces the contents of mParticles in place with the resampled set and returns sums
        // over it.
        ResultAdditionals add = resampleParticles(weightAdditionals.mCumSum, weightAdditionals.mScale, mParticles);
        
        // The mean is taken over sNbrOfParticles because resampling yields exactly that many.
        // Heading is passed as summed sines and cosines rather than raw angles.
        double heading = MathUtils.getCircularMean(add.mCumSin, add.mCumCos, sNbrOfParticles);
        double xEst = add.mCumX / sNbrOfParticles;
        double yEst = add.mCumY / sNbrOfParticles;
        
        // Argument order is northing then easting, hence y before x.
        GaussKreuger.LatLng latLngResult = mGauss.nEToLatLng(yEst, xEst);
        locationResult.setLatitude(latLngResult.getLatitude());
        locationResult.setLongitude(latLngResult.getLongitude());
        // Accuracy is the fixed default, not derived from the spread of the particles.
        locationResult.setAccuracy(DEFAULT_ACCURACY);
        locationResult.setTime(System.currentTimeMillis());
        locationResult.setBuilding(buildingId);
        locationResult.setFloor(floorId);
                    
        // Parallel arrays, one slot per filtered beacon, giving position and an estimated distance
        // computed with DEFAULT_HEIGHT.
        double[] apLat = new double[filteredBeacons.size()];
        double[] apLng = new double[filteredBeacons.size()];
        double[] apRad = new double[filteredBeacons.size()];
        
        for (int i = 0; i < apLat.length; i++) {
            AbstractBeacon beacon = filteredBeacons.get(i);
            apLat[i] = beacon.getLatitude();
            apLng[i] = beacon.getLongitude();
            apRad[i] = MathUtils.estimateDistance(beacon, DEFAULT_HEIGHT);
        }
            
        locationResult.setBeaconLatitudes(apLat);
        locationResult.setBeaconLongitudes(apLng);
        locationResult.setBeaconDistances(apRad);
        
        // Because && binds before ||, a bearing is set with sensors when either the compass has a
        // bearing, or hasBearing is true and the user is moving.
        if (mSensorsAvailable && (mSensorManager.hasCompass() && mHeadingListener.hasBearing() || (hasBearing && !isStill))) {
            locationResult.setBearing(Math.toDegrees(heading));
        }

        if (sDebugEnabled) {
            sDebugManager.logV(getClass(), "Particle filter finished");
            sDebugManager.logV(getClass(), "Total iteration time: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
        
        // A moving estimate is always accepted. A still one replaces the last fix only if there is
        // none, the floor differs, it moved more than 3 (distanceTo units), or the last fix is
        // over 2 minutes old. For example, still, 2 away and 30 s later keeps the old fix, damping
        // jitter; the particles are updated either way.
        if (!isStill) { 
            mLastKnownLocation = locationResult;
        } else if (mLastKnownLocation == null) {
            mLastKnownLocation = locationResult;
        } else if (!locationResult.isSameFloor(mLastKnownLocation)) {
            mLastKnownLocation = locationResult;
        } else if (mLastKnownLocation.distanceTo(locationResult) > 3) {
            mLastKnownLocation = locationResult;
        } else if (locationResult.getTime() - mLastKnownLocation.getTime() > TimeUnit.MINUTES.toMillis(2)) {
            mLastKnownLocation = locationResult;
        }
        return mLastKnownLocation;
    }
    
    /**
     * Static method which takes a list of beacons and returns the location.
     * 
     * @param beaconList
     *            the beacons which used in calculation.
     * @return the location
     */
    public static Location getLocation(List<? extends AbstractBeacon> beaconList) {
        // One-shot estimate with no propagation or stored state. It sorts the caller's list in
        // place and writes grid coordinates onto the filtered beacons. Both lists must be
        // non-empty, or the get(0) calls throw. It returns null if weighting fails.
        Location locationResult = new Location("TYPE_PARTICLE_FILTER");
        
        Collections.sort(beaconList, new AbstractBeacon.LossComparator());
        // A fresh projection per call, seeded from the first sorted beacon.
        GaussKreuger gauss = new GaussKreuger(beaconList.get(0).getLongitude());
        FloorIdCalculator floorIdCalculator = new FloorIdCalculator(-99, null);
        
        String buildingId = floorIdCalculator.getBuildingId(beaconList);
        String floorId = String.valueOf(floorIdCalculator.getFloorId(beaconList));
        
        List<? extends AbstractBeacon> filteredBeacons = filterBeaconList(beaconList, buildingId, floorId);
        calculateBeaconLocation(filteredBeacons, gauss);
        
        AbstractBeacon strongest = filteredBeacons.get(0); 
        List<DirectedParticle> particles = spreadAroundPoint(new MathUtils.Point(strongest.getEasting(), strongest.getNorthing()), STD_INIT, false, 0);
        WeightAdditionals weightAdditionals = computeParticleWeights(particles, filteredBeacons);
        
        if (weightAdditionals == null) {
            locationResult = null;
        } else {            
            ResultAdditionals add = resampleParticles(weightAdditionals.mCumSum, weightAdditionals.mScale, particles);
            
            double xEst = add.mCumX / sNbrOfParticles;
            double yEst = add.mCumY / sNbrOfParticles;
            
            GaussKreuger.LatLng latLngResult = gauss.nEToLatLng(yEst, xEst);
            locationResult.setLatitude(latLngResult.getLatitude());
            locationResult.setLongitude(latLngResult.getLongitude());
            locationResult.setAccuracy(DEFAULT_ACCURACY);
            locationResult.setTime(System.currentTimeMillis());
            locationResult.setBuilding(buildingId);
            locationResult.setFloor(floorId);
        }
        
        return locationResult;
    }
    
    /**
     * Convenience method which calculates the beacons' grid coordinates (easting and northing).
     * 
     * @param beacons
     *            the beacons to calculate locations for.
     * @param gauss
     *            initialised GaussKreuger object.
     */
    private static void calculateBeaconLocation(List<? extends AbstractBeacon> beacons, GaussKreuger gauss) {
        // Each beacon's easting and northing come from the given projection, so all beacons of one
        // call share its grid.
        for (AbstractBeacon beacon : beacons) {
            Grid beaconGrid = gauss.latLngToNe(beacon.getLatitude(), beacon.getLongitude());
            beacon.setEasting(beaconGrid.getE());
            beacon.setNorthing(beaconGrid.getN());
        }
    }
    
    /**
     * Spreads around particles around point.
     * 
     * @param point
     *            the point to use as reference
     * @param std
     *            standard deviation to use when creating Gaussian particles.
     * @param hasHeading
     *            true if the heading is available.
     * @param initHeading
     *            heading to use if initialised with heading.
     * @return list with particles spread around the point
     */
    private static List<DirectedParticle> spreadAroundPoint(MathUtils.Point point, double std, boolean hasHeading, double initHeading) {
        double x;
        double y;
        double heading;
        
        Random random = new Random();
        
        // Produces exactly sNbrOfParticles particles. Without a heading, headings are uniform over
        // [0, 2π).
        List<DirectedParticle> pL = new ArrayList<>(sNbrOfParticles);
        for (int i = 0; i < sNbrOfParticles; i++) {
            // Positions are Gaussian around the point in both axes. With a heading, each
            // particle's heading falls in a COMPASS_SENSOR_NOISE wide range centred on initHeading.
            x = point.mE + random.nextGaussian() * std;
            y = point.mN + random.nextGaussian() * std;
            
            if (hasHeading) {
                heading = initHeading + (random.nextDouble() - 0.5) * COMPASS_SENSOR_NOISE;
            } else {
                heading = random.nextDouble() * TWO_PI;
            }
            
            pL.add(new DirectedParticle(x, y, 1.0, heading, 1.0));
        }
        
        return pL;
        
    }
    
    /**
     * Propagate particle filter. Spread particles around their point if still, else propagate in heading and step length direction.
     * Sometimes start over and place a particle randomly near the strongest beacon.
     * 
     * @param pL
     *            particle list.
     * @param rotations
     *            rotations between two calls.
     * @param still
     *            flag used if still.
     * @param strongest
     *            the strongest beacon.
     * @param hasCompass
     *            flag if compass is being used.
     * @param compassHeading
     *            compass heading.
     * @param sensorsAvailable
     *            true if the motion sensors are available.
     * @return the propagated list of particles.
     */
    private static List<DirectedParticle> propagateParticles(
            List<DirectedParticle> pL, List<Double> rotations, boolean still, AbstractBeacon strongest, boolean hasCompass, double compassHeading, boolean sensorsAvailable) {
    
        // Dead reckoning over the step rotations. Each entry adds to a running turn, then a 0.65
        // step is taken along it. For example, rotations [0, π/2] give dX 0.65 and dY 0.65, so
        // setRot is π/2 and setR is about 0.919. Only total turn and straight-line distance are
        // kept.
        double dRot = 0;
        double dX = 0;
        double dY = 0;
        
        if (rotations != null) {
            for (double rot : rotations) {
                dRot += rot;
                dX += Math.cos(dRot) * 0.65;
                dY += Math.sin(dRot) * 0.65;
            }
        }
        
        double setRot = dRot;
        double setR = Math.sqrt(dX * dX + dY * dY);
    
        double x;
        double y;
        double heading;
        
        MathUtils.Point strongestLoc = new MathUtils.Point(strongest.getEasting(),  strongest.getNorthing());
        double strongestX = strongestLoc.mE;
        double strongestY = strongestLoc.mN;
            
        Random random = new Random();
        List<DirectedParticle> pList = new ArrayList<>(sNbrOfParticles);
        for (DirectedParticle particle : pL) {
            // About 95% of particles are propagated. The rest are reseeded uniformly in a 20 by 20
            // square centred on the given beacon, letting the cloud recover if it drifted away.
            if (random.nextDouble() > 0.05) {
                x = particle.mE;
                y = particle.mN; 
                heading = particle.mHeading;
                // Still, or without sensors, is a random walk with std 4, doubled to 8 without
                // sensors. Headings are redrawn from the compass or uniformly, discarding each
                // particle's previous heading.
                if (still || !sensorsAvailable) {
                    double std = STD_STILL * (sensorsAvailable ? 1 : 2);
                    
                    x += random.nextGaussian() * std; 
                    y += random.nextGaussian() * std;
                    
                    if (!hasCompass) {
                        heading = random.nextDouble() * TWO_PI;
                    } else {
                        heading = compassHeading + random.nextGaussian() * COMPASS_SENSOR_NOISE;
                    }
                } else {
                    // When moving, each particle turns by the total rotation plus small noise,
                    // then moves setR along its new heading with std 0.1 noise per axis.
                    heading += random.nextGaussian() * STD_MOVING[1] + setRot;
                    
                    x += Math.cos(heading) * setR + random.nextGaussian() * STD_MOVING[0];
                    y += Math.sin(heading) * setR + random.nextGaussian() * STD_MOVING[0];    
                }
            } else {
                if (!hasCompass) {
                    heading = random.nextDouble() * TWO_PI;
                } else {
                    heading = compassHeading + random.nextGaussian() * COMPASS_SENSOR_NOISE;
                }
                
                x = random.nextDouble() * 20 + strongestX - 10;
                y = random.nextDouble() * 20 + strongestY - 10;
            }
            // Every output particle is a new object, so the input list is not modified.
            pList.add(new DirectedParticle(x, y, 1.0, heading, 1.0));
        }
        
        return pList;
    }
    
    /**
     * Compute particle weights.
     * 
     * @param particleList
     *            list of particles
     * @param beaconList
     *            beacon list.
     * @return object of additional information needed to resample particles.
     */
    private static WeightAdditionals computeParticleWeights(
            final List<DirectedParticle> particleList, final List<? extends AbstractBeacon> beaconList) {
        // A new pool per call. Task i weights the contiguous block starting at i times
        // sParticlesPerThread, so the list needs at least sNbrOfParticles entries. With 4
        // processors, task 2 covers indices 2500 to 3749.
        ExecutorService executor = Executors.newFixedThreadPool(sThreads);
        
        List<Future<List<Double>>> futures = new ArrayList<>();

        for (int i = 0; i < sThreads; i++) {
            final int offset = i;
            Callable<List<Double>> callable = new Callable<List<Double>>() {
                @Override
                public List<Double> call() throws Exception {
                    List<Double> weights = new ArrayList<>(sParticlesPerThread);
                    for (int k = 0; k < sParticlesPerThread; k++) {
                        DirectedParticle particle = particleList.get(offset * sParticlesPerThread + k);
                        weights.add(computeWeight(particle, beaconList));
                    }
                    return weights;
                }
            };
            futures.add(executor.submit(callable));
        }
        // Lets the submitted tasks finish while accepting no new ones, so the pool's threads end
        // after this call.
        executor.shutdown();
    
        WeightAdditionals weightAdditionals = new WeightAdditionals();
        try {
            // Futures are read in submission order, so cumSum entry i is the running total through
            // particle i, and mScale ends as the total weight.
            for (Future<List<Double>> future : futures) {
                for (Double weight : future.get()) {
                    weightAdditionals.mScale += weight;
                    
                    weightAdditionals.mCumSum.add(weightAdditionals.mScale);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // Any failed or interrupted task discards all weights and returns null, which callers
            // treat as no new estimate.
            if (sDebugEnabled) {
                sDebugManager.logE(ParticleFilterProvider.class, "Compute weight failed", e);
            }
            weightAdditionals = null;
        }
    
        return weightAdditionals;
    }
    
    
    /**
     * Resample particles.
     * 
     * @param cumSum
     *            cumulative weight array.
     * @param scale
     *            scale factor.
     * @param particles
     *            particles.
     * @return additional results need for calculating position.
     */
    private static ResultAdditionals resampleParticles(ArrayList<Double> cumSum, double scale, List<DirectedParticle> particles) {
        // resampling
        int beginning;
        int end; 
        double rand;
        int mid;
    
        // Draws sNbrOfParticles picks with replacement. Each pick takes a uniform value in [0,
        // scale) and binary-searches cumSum for where the running total reaches it. Heavier
        // particles win more often, and the same particle object can appear several times.
        Random random = new Random();
        List<DirectedParticle> winners = new ArrayList<>(sNbrOfParticles);
        for (int i = 0; i < sNbrOfParticles; i++) {
            beginning = 0; 
            end = sNbrOfParticles - 1;
            rand = random.nextDouble() * scale;
            
            while (true) {
                // Rounding up keeps mid at least 1 once the window spans more than one entry, so
                // mid - 1 stays in range.
                mid = (int) Math.ceil((end + beginning) / 2.0);                           
                
                // Once the window is narrower than 3, the search ends by choosing beginning + 1 if
                // its running total reaches rand, else end.
                if (end - beginning < 3) {
                    if (cumSum.get(beginning + 1) >= rand) {
                        beginning = beginning + 1;                    
                    } else {
                        beginning = end;
                    }
                    
                    break;
                }
                
                // mid is the first entry whose running total reaches rand.
                if (cumSum.get(mid) >= rand && cumSum.get(mid - 1) < rand) {
                    beginning = mid;
                    break;                
                }
                       
                if (cumSum.get(mid) > rand) {
                    end = mid;
                } else {
                    beginning = mid;
                }     
            }
            winners.add(particles.get(beginning));
        }
        // Replaces the caller's list contents in place, so mParticles in calculateNewLocation now
        // holds the winners.
        particles.clear();
        particles.addAll(winners);
                    
        // Sums over the winners for the position mean and the circular heading mean.
        ResultAdditionals add = new ResultAdditionals();
        for (DirectedParticle particle : winners) {
            add.mCumX += particle.mE;
            add.mCumY += particle.mN;
            add.mCumSin += Math.sin(particle.mHeading);
            add.mCumCos += Math.cos(particle.mHeading);
        }
        
        return add;
    }
    
    /**
     * Compute the weight of a particle.
     * 
     * @param p
     *            particle.
     * @param beaconList
     *            beacon list.
     * @return the weight
     */
    private static double computeWeight(DirectedParticle p, List<? extends AbstractBeacon> beaconList) {
        // The weight is the product of one factor per beacon from MathUtils.getWeight; an empty
        // beacon list gives 1.0.
        double weight = 1.0;
        for (AbstractBeacon beacon : beaconList) { 
            weight *= MathUtils.getWeight(beacon, p);
        }
        
        return weight;
    }
    

    @Override
    public void onStepsTaken(long[] timestamp, int steps) {
        // Timestamps and step count are ignored, so each call counts as one 0.65 step in
        // propagateParticles. The volatile time feeds updateLocation's expiry window. With
        // sensors, the rotation collected since the previous call becomes one entry.
        mTimeOfLastStepMillis = System.currentTimeMillis();
        if (mSensorsAvailable) {
            mRotations.add(mRotationListener.getAndClearRotation());
        }
    }
}
