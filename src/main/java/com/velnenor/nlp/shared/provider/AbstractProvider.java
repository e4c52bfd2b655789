package com.velnenor.nlp.shared.provider;

import com.velnenor.nlp.shared.api.IDebugManager;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.api.LocationManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for providers.
 *
 */
public abstract class AbstractProvider {

    private LocationManager.Listener mLocationListener;

    /**
     * Time of the last location update in nanoseconds.
     */
    protected long mTimeOfLastLocationUpdate;
    /**
     * Static, so shared by all providers; every constructor overwrites it and the last one built
     * wins.
     */
    protected static IDebugManager sDebugManager;
    protected static boolean sDebugEnabled;
    protected int mBeaconLocationReportIntervalMillis = 1000;
    private boolean mIsProviderActive = false;
    /**
     * A single thread runs queued location work one task at a time, in submission order.
     */
    protected ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public AbstractProvider(IDebugManager debugManager, LocationManager.Listener locationListener) {
        sDebugManager = debugManager;
        sDebugEnabled = debugManager.isLoggingEnabled();
        mLocationListener = locationListener;
    }

    /**
     * Start this provider and start providing updates.
     * @param firstLocationPrio The priority for the first location report.
     */
    public void startProvidingUpdates(int firstLocationPrio) {
        // Start time is the reference for the first-report delay in beacon providers.
        mTimeOfLastLocationUpdate = System.nanoTime();
        mIsProviderActive = true;
    }

    /**
     * Stop this provider.
     */
    public void stopProvidingUpdates() {
        mIsProviderActive = false;
    }

    /**
     * Returns whether this provider is active or not.
     * @return true if this provider is active.
     */
    public boolean isProviderActive() {
        return mIsProviderActive;
    }

    /**
     * Passes the location on to the location listener.
     * @param location The location to report.
     */
    protected void reportLocation(Location location) {
        mLocationListener.onLocationChanged(location);
    }

    /**
     * Runs on mExecutor when scheduled by a subclass, not on the ranging callback thread.
     */
    abstract void updateLocation();
}
