package com.velnenor.nlp.shared.api;

import com.velnenor.nlp.shared.provider.AbstractProvider;
import com.velnenor.nlp.shared.provider.DeadReckoningProvider;
import com.velnenor.nlp.shared.provider.ParticleFilterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Feeds fixes from the particle filter provider and, when the sensors allow, the dead reckoning
 * provider to registered listeners. Providers start with the first listener and stop when the last
 * one leaves.
 */
public class LocationManager {

    public final static String PROVIDER_TYPE_DEAD_RECKONING = "TYPE_DEAD_RECKONING";

    public final static String PROVIDER_TYPE_PARTICLE_FILTER = "TYPE_PARTICLE_FILTER";

    private IDebugManager mDebugManager;
    private IRangingManager mRangingManager;
    private ISensorManager mSensorManager;

    /**
     * Maps each listener to its first-location priority. The smallest value is passed to providers
     * when they start.
     */
    private final Map<Listener, Integer> mListenerMap =
            Collections.synchronizedMap(new HashMap<Listener, Integer>());


    /**
     * Static, so the last fix is shared by all LocationManager instances.
     */
    public static volatile Location sLastKnownLocation;

    /**
     * Indicates that we do not mind which Provider gives the first fix
     */
    public static final int FIRST_LOCATION_PRIO_SPEED = 0;

    /**
     * Indicates that we do prefer the provider which gives the most accurate result.
     */
    public static final int FIRST_LOCATION_PRIO_ACCURACY = 1;

    public interface Listener {
        /**
         * Called when the location has changed.
         *
         * <p> The parameter will contain the new location.
         * @param location The new location, as a Location object.
         */
        public void onLocationChanged(Location location);
    }

    private Listener mLocationListener = new Listener() {
        @Override
        public void onLocationChanged(Location location) {
            sLastKnownLocation = location;
            Set<Listener> locListeners;
            synchronized (mListenerMap) {
                // The listeners are copied under the map's lock. Callbacks can then add or remove
                // listeners without a ConcurrentModificationException and run without holding the
                // lock.
                locListeners = new HashSet<Listener>(mListenerMap.keySet());
            }

            //Iterate and notify all listeners
            for (Listener locListener : locListeners) {
                locListener.onLocationChanged(location);
            }
        }
    };

    /**
     * Each manager may be set only once; a second call throws IllegalStateException.
     */
    public void setDebugManager(IDebugManager debugManager) {
        if (mDebugManager == null) {
            mDebugManager = debugManager;
        } else {
            throw new IllegalStateException("DebugManager already set");
        }
    }

    public void setRangingManager(IRangingManager rangingManager) {
        if (mRangingManager == null) {
            mRangingManager = rangingManager;
        } else {
            throw new IllegalStateException("RangingManager already set");
        }
    }

    public void setSensorManager(ISensorManager sensorManager) {
        if (mSensorManager == null) {
            mSensorManager = sensorManager;
        } else {
            throw new IllegalStateException("SensorManager already set");
        }
    }


    /**
     * Register for location updates with the given listener
     *
     * @param listener a {@link LocationManager.Listener} for location updates.
     */
    public void requestLocationUpdates(Listener listener) {
        if (mRangingManager != null) {
            // Ordinary listeners use speed priority 0, which wins over accuracy when both kinds
            // are registered.
            mListenerMap.put(listener, FIRST_LOCATION_PRIO_SPEED);
            updateProviderRequest(false);
        } else {
            throw new IllegalStateException("Need to set a RangingManager first");
        }
    }

    public void removeUpdates(Listener listener) {
        mListenerMap.remove(listener);
        updateProviderRequest(false);
    }


    /**
     * Start scanning for beacons and release the scan when one location has been calculated.
     * NOTE: Executing on the main thread is not recommended,
     *       this method blocks until a location update is reported or 10 seconds have passed.
     *
     * @return the location, or null if none was reported in time
     */
    public Location requestSingleLocationUpdate() {

        // A one-element array lets the anonymous listener hand back its result.
        final Location[] result = new Location[1];

        final CountDownLatch latch = new CountDownLatch(1);

        Listener locListener = new Listener() {
            @Override
            public void onLocationChanged(Location location) {
                result[0] = location;
                latch.countDown();
            }
        };

        // Using accuracy as prio
        mListenerMap.put(locListener, FIRST_LOCATION_PRIO_ACCURACY);

        updateProviderRequest(true);

        try {
            // Waits at most 10 s; on timeout or interruption result[0] stays null.
            latch.await(TimeUnit.SECONDS.toNanos(10), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        // If the temporary listener was the only one, this stops the providers.
        mListenerMap.remove(locListener);
        updateProviderRequest(true);

        return result[0];
    }

    public Location getLastKnownLocation() {
      return sLastKnownLocation;
    }


    private synchronized void updateProviderRequest(boolean singleRequest) {

        List<AbstractProvider> providers = new ArrayList<AbstractProvider>();

        // The particle filter provider is always added.
        providers.add(getParticleProvider());

        // Without a sensor manager, or without all three sensors, only the particle filter runs.
        if (hasDeadReckoningSensors(mSensorManager)) {
            providers.add(getDeadReckoningProvider());
        }

        // Stays Integer.MAX_VALUE with no listeners, but then providers are stopped, so it is
        // never passed on. A speed listener plus an accuracy listener give 0.
        int minFirstLocationPrio = Integer.MAX_VALUE;
        synchronized (mListenerMap) {
            for (Integer value : mListenerMap.values()) {
                if (value < minFirstLocationPrio) {
                    minFirstLocationPrio = value;
                }
            }
        }

        if (mListenerMap.size() > 0) {
            for (AbstractProvider provider : providers) {
                // Active providers are not restarted, so a priority change while they run does not
                // reach them.
                if (!provider.isProviderActive()) {
                    provider.startProvidingUpdates(minFirstLocationPrio);
                }
            }
        } else if (mListenerMap.size() == 0) {
            for (AbstractProvider provider : providers) {
                if (provider.isProviderActive()) {
                    provider.stopProvidingUpdates();
                }
            }
        }
    }


    private boolean hasDeadReckoningSensors(ISensorManager sensorManager) {
        return sensorManager != null && sensorManager.hasAccelerometer()
                && sensorManager.hasGyro()
                && sensorManager.hasGravitySensor();
    }


    private ParticleFilterProvider mParticleProvider;

    /**
     * Created once on first use. A manager set after that is not seen by the existing provider.
     */
    private ParticleFilterProvider getParticleProvider() {
        if (mParticleProvider == null) {
            mParticleProvider = new ParticleFilterProvider(mDebugManager, mRangingManager, mSensorManager, mLocationListener);
        }
        return mParticleProvider;
    }

    private DeadReckoningProvider mDeadReckoningProvider;
    private DeadReckoningProvider getDeadReckoningProvider() {
        if (mDeadReckoningProvider == null) {
            mDeadReckoningProvider = new DeadReckoningProvider(mDebugManager, mLocationListener, mSensorManager);
        }
        return mDeadReckoningProvider;
    }
}
