/*
 * Checks and prompts for the device location settings through the Google Play services
 * SettingsApi. Both public entry points go through getLocationSettingsStatus. It connects a
 * GoogleApiClient synchronously via getApiClient, checks a balanced-power location request and
 * disconnects again, so each call can block for around 20 seconds and must run off the main
 * thread. ensureLocationSettingsEnabledForResult does that work in an AsyncTask and either starts
 * the resolution dialog or publishes LOCATION_SETTINGS_UPDATED right away.
 */
package com.velnenor.sonymap.location;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationSettings {
    private static final Class<?> TAG = LocationSettings.class;

    /**
     * Returns true only when the check succeeds or Play services are unavailable; a failed
     * connection or any non-success status gives false.
     */
    public static boolean checkLocationSettingsEnabled(ApplicationContext context) {
        // The check waits on a latch and a pending result, which would block the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Do not call in main thread");
        }

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        if (instance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            com.google.android.gms.common.api.Status status = getLocationSettingsStatus(context);
            return status != null
                    && status.getStatusCode() == CommonStatusCodes.SUCCESS;
        }
        // Without Google Play services the settings cannot be checked
        return true;
    }

    /**
     * Ensure that the user has a chance to enable Google Location Services.
     */
    public static void ensureLocationSettingsEnabledForResult(final Activity activity,
            final int requestCode) {
        // When a dialog is started, the outcome arrives in the activity's onActivityResult with
        // requestCode. Otherwise the pub/sub message stands in for it with RESULT_OK.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Turn Bluetooth on before checking the location settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only on API 21 and up, where the settings request itself no longer asks for
                    // BLE. The adapter is null on devices without Bluetooth.
                    BluetoothManager bluetoothManager = (BluetoothManager) activity
                            .getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.enable();
                    }
                }

                com.google.android.gms.common.api.Status status = getLocationSettingsStatus(
                        new ApplicationContext(activity));

                boolean hasResolution = false;

                // Only RESOLUTION_REQUIRED leads to a dialog; success, other failures and a
                // missing client all count as no resolution.
                if (status != null && status.getStatusCode()
                        == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(activity, requestCode);
                        hasResolution = true;
                    } catch (IntentSender.SendIntentException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(TAG, e);
                        }
                    }
                }

                return hasResolution;
            }

            @Override
            protected void onPostExecute(Boolean hasResolution) {
                // Without a started dialog, listeners are told at once that the settings are
                // updated, so they are not left waiting for an activity result that never comes.
                if (!hasResolution) {
                    PubSubMessage message = new PubSubMessage(
                            PubSubMessage.MessageType.LOCATION_SETTINGS_UPDATED,
                            Activity.RESULT_OK);
                    PubSubMessenger.getInstance().offerMessage(message);
                }
            }
        }.execute();
    }

    private static com.google.android.gms.common.api.Status getLocationSettingsStatus(
            ApplicationContext context) {
        GoogleApiClient apiClient = getApiClient(context);
        if (apiClient == null) {
            return null;
        }

        // BLE is only required below API 21 (Lollipop)
        boolean needBle = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // Asks for balanced power accuracy, BLE only before Lollipop, and sets alwaysShow for the
        // resolution dialog.
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(new LocationRequest().setPriority(
                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))
                .setNeedBle(needBle)
                .setAlwaysShow(true)
                .build();
        // Blocks for at most 10 seconds; the client is disconnected before the status is returned.
        LocationSettingsResult locationSettingsResult =
                LocationServices.SettingsApi.checkLocationSettings(
                        apiClient, locationSettingsRequest)
                        .await(10, TimeUnit.SECONDS);

        apiClient.disconnect();

        return locationSettingsResult.getStatus();
    }

    private static GoogleApiClient getApiClient(ApplicationContext context) {
        // Connects synchronously: onConnected releases the latch, and the calling thread waits up
        // to 10 seconds for it.
        final CountDownLatch connectionLatch = new CountDownLatch(1);

        GoogleApiClient.ConnectionCallbacks callbacks =
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        connectionLatch.countDown();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                };

        GoogleApiClient apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .build();
        apiClient.connect();

        try {
            if (connectionLatch.await(10, TimeUnit.SECONDS)) {
                return apiClient;
            }
        } catch (InterruptedException exception) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, exception);
            }
        }

        if (Debug.DEBUGMODE) {
            Debug.D.logW(TAG, "Got no API client");
        }

        // On timeout or interruption the half-open client is disconnected and null is returned,
        // which callers treat as an unknown status.
        apiClient.disconnect();
        return null;
    }
}
