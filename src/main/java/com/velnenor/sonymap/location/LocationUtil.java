/*
 * Static helpers that get a device position from two sources: the NLP service through NlpManager,
 * and the fused provider of Google Play services. Each method builds its own client, connects,
 * reads or waits for a fix, and disconnects in a finally block, so no connection outlives the
 * call. The waiting methods block the calling thread on a listener latch until a fix arrives or
 * the timeout passes. They report a timeout or an interruption as null. filterPosition turns a fix
 * into an indoor GeoPoint only when the fix carries building and floor extras.
 */
package com.velnenor.sonymap.location;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.LocationRequest;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.geo.GeoPoint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationUtil {

    public static Location getCurrentLocation(final ApplicationContext context, final long timeout,
            final TimeUnit timeUnit) {
        if (DEBUGMODE) {
            Debug.D.beginSection(LocationUtil.class.getSimpleName() + ":getCurrentLocation");
        }
        try {
            // Below JELLY_BEAN_MR2 the listener waits for two fixes and keeps the second, because
            // it stores the fix that arrives while its count is 1. Newer platforms take the first
            // fix.
            final int numberOfScans = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    ? 2 : 1;
            SimpleAsyncNlpLocationListener asyncLocationListener = new SimpleAsyncNlpLocationListener(
                    numberOfScans);
            NlpManager nlpManager = new NlpManager(context);
            nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
            LocationRequest locationRequest = new LocationRequest().setInterval(1000);
            nlpManager.requestLocationUpdates(locationRequest, asyncLocationListener);
            try {
                // Blocks for up to timeout. A timeout surfaces as NoLocationReceivedException and
                // becomes null below.
                return asyncLocationListener.getLocation(timeout, timeUnit);
            } catch (NoLocationReceivedException | InterruptedException e) {
                if (DEBUGMODE) {
                    D.logE(LocationUtil.class, e);
                }
                return null;
            } finally {
                // Runs on success, timeout and interruption alike, so the listener is always
                // unregistered before the service is disconnected.
                nlpManager.removeLocationUpdates(asyncLocationListener);
                nlpManager.disconnect();
            }
        } finally {
            if (DEBUGMODE) {
                D.endSection();
            }
        }
    }

    public static Location getLastKnownLocation(final ApplicationContext context) {
        if (DEBUGMODE) {
            D.beginSection(LocationUtil.class.getSimpleName() + ":getLastKnownLocation");
        }
        try {
            final NlpManager nlpManager = new NlpManager(context);
            nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
            try {
                return nlpManager.getLastKnown();
            } finally {
                nlpManager.disconnect();
            }
        } finally {
            if (DEBUGMODE) {
                D.endSection();
            }
        }
    }

    public static Location getGoogleLocation(final ApplicationContext context, final long timeout,
            final TimeUnit timeUnit) {
        if (DEBUGMODE) {
            D.beginSection(LocationUtil.class.getSimpleName() + ":getGoogleLocation");
        }
        try {
            // onConnected counts this down, so this thread can wait for the client to connect
            // before it requests updates, which need a connected client.
            final CountDownLatch connectionLatch = new CountDownLatch(1);
            final GoogleApiClient.ConnectionCallbacks connectionCallbacks =
                    new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    connectionLatch.countDown();
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            };
            final SimpleAsyncGmsLocationListener asyncLocationListener =
                    new SimpleAsyncGmsLocationListener();
            final com.google.android.gms.location.LocationRequest locationRequest =
                    new com.google.android.gms.location.LocationRequest();
            locationRequest.setPriority(
                    com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            GoogleApiClient apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .build();
            try {
                apiClient.connect();
                // Connecting gets only one second, whatever timeout is. On failure null is
                // returned, and the finally below still disconnects the client.
                boolean success = connectionLatch.await(1, TimeUnit.SECONDS);
                if (!success) {
                    return null;
                }
                try {
                    // Fixes are delivered on the main looper. Calling this method from the main
                    // thread would block those callbacks in the await until the timeout.
                    LocationServices.FusedLocationApi
                            .requestLocationUpdates(apiClient, locationRequest, asyncLocationListener,
                                    Looper.getMainLooper());
                    return asyncLocationListener.getLocation(timeout, timeUnit);
                } finally {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                            asyncLocationListener);
                }
            } catch (InterruptedException | SecurityException | NoLocationReceivedException e) {
                // SecurityException covers a missing location permission. Like a timeout or an
                // interruption, it yields null.
                if (DEBUGMODE) {
                    D.logE(LocationUtil.class, e);
                }
                return null;
            } finally {
                apiClient.disconnect();
            }
        } finally {
            if (DEBUGMODE) {
                D.endSection();
            }
        }
    }

    public static Location getLocationWithinTime(final ApplicationContext context,
            long freshWithinTime, long waitForNew, TimeUnit timeUnit) {
        Location location = getLastKnownLocation(context);
        // A fix is stale when its time plus the freshness window is before now. With
        // freshWithinTime 5 and MINUTES, a fix 6 minutes old gives time + 300000 < now, so a new
        // scan runs for up to waitForNew.
        if (location == null || location.getTime() + timeUnit.toMillis(freshWithinTime)
                < System.currentTimeMillis()) {
            // This can still return null when no fix arrives in time. The stale fix is not kept as
            // a fallback.
            location = getCurrentLocation(context, waitForNew, timeUnit);
        }
        return location;
    }

    public static Location getOneShotLocation(ApplicationContext context) {
        // elapsedRealtime is monotonic, so clock changes do not distort the measured duration. The
        // duration is only logged in debug mode.
        long startTime = SystemClock.elapsedRealtime();
        NlpManager nlpManager = new NlpManager(context);
        nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
        Location loc;
        try {
            loc = nlpManager.requestSingleLocationUpdate();
        } finally {
            nlpManager.disconnect();
        }
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        if (DEBUGMODE) {
            D.logD(LocationUtil.class, "getOneShotLocation elapsed time=" + elapsedTime);
        }
        return loc;
    }

    public static GeoPoint filterPosition(Location loc) {
        GeoPoint geopoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        Bundle extras = loc.getExtras();
        // A GeoPoint is returned only when the fix has both buildingID and floorID extras. An
        // outdoor fix, or one with a building but no floor, yields null, so callers must handle
        // null.
        if (extras != null && extras.containsKey("buildingID")) {
            geopoint.setBuildingId(extras.getString("buildingID"));
            if (extras.containsKey("floorID")) {
                geopoint.setFloorId(extras.getString("floorID"));
            } else {
                geopoint = null;
            }
        } else {
            geopoint = null;
        }
        return geopoint;
    }

}
