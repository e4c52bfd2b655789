/*
 * Uploads the beacons the NLP service has observed, each paired with the location where it was
 * seen. Under a wake lock, it reads the beacon map from NlpManager and builds one JSON event per
 * beacon with its identifiers, signal value, UTC time and building, floor and coordinates. It
 * hands all events to HttpRequestQueueWithRetry in one call. It purges the service's observed list
 * only after queuing, so a failure before that point leaves the beacons for the next run.
 * ObservedBeaconUploadScheduler starts this service about once a day.
 */
package com.velnenor.sonymap.location;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.gson.JsonObject;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.HttpRequestQueueWithRetry;
import com.velnenor.sonymap.proximity.ProximityApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ObservedBeaconUploadService extends IntentService {

    public ObservedBeaconUploadService() {
        super("ObservedUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pMgr = (PowerManager)getSystemService(POWER_SERVICE);
        // The timed acquire caps the hold at 30 seconds even if the work hangs.
        PowerManager.WakeLock wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "upload_history");
        wakeLock.acquire(30 * 1000);    //wakelock is released after 30s at the latest
        NlpManager nlpManager = new NlpManager(this);

        try {
            List<HttpRequestQueueWithRetry.IonRequest> ionRequests = new ArrayList<>();
            nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
            String versionCode = String.valueOf(62);
            Map<BleBeacon, Location> observed = nlpManager.getObservedBeacons();
            // A null or empty map queues nothing and purges nothing.
            if (observed != null && observed.size() > 0) {
                for (Map.Entry<BleBeacon, Location> entry : observed.entrySet()) {
                    BleBeacon beacon = entry.getKey();
                    Location beaconlocation = entry.getValue();
                    Bundle extras = beaconlocation.getExtras();
                    JsonObject request = new JsonObject();
                    // Joda's toString prints this UTC DateTime in ISO 8601 form, with milliseconds
                    // and a Z offset.
                    DateTime timestamp = new DateTime(beaconlocation.getTime(), DateTimeZone.UTC);
                    request.addProperty("uuid", beacon.getUuid().toString());
                    request.addProperty("major", beacon.getMajor());
                    request.addProperty("minor", beacon.getMinor());
                    request.addProperty("rssi", beacon.getMeasuredPowerMean());
                    request.addProperty("timestamp", timestamp.toString());
                    request.addProperty("buildingId", extras.getString("buildingID"));
                    request.addProperty("floorId", extras.getString("floorID"));
                    request.addProperty("latitude", beaconlocation.getLatitude());
                    request.addProperty("longitude", beaconlocation.getLongitude());
                    String url = ProximityApi.beaconEvents(this);
                    ionRequests.add(
                            new HttpRequestQueueWithRetry.IonRequest(url, request, "app-version", versionCode));
                }
                HttpRequestQueueWithRetry.addToQueue(new ApplicationContext(this), ionRequests);
                // Runs only after every request is queued, so an exception in the loop keeps the
                // beacons in the service.
                nlpManager.purgeObservedBeacons();
            } else if (DEBUGMODE) {
                D.logD(getClass(), "No observed beacons available");
            }
        } finally {
            nlpManager.disconnect();
            // A timed lock may already have expired, and releasing a lock that is not held would
            // throw.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

}
