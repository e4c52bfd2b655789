/*
 * Reports building and floor enter and exit events from the NLP service to the proximity endpoint.
 * enableTriggerUpload registers two triggers with NlpManager whose events go to TriggerReceiver,
 * which passes each event intent to this service. onHandleIntent waits for the domain cache to
 * refresh and reads the transition from the intent extras. It builds one JSON event, queues it
 * through HttpRequestQueueWithRetry and publishes a PROXIMITY_UPLOADED message. Without a current
 * domain or an access token, the event is dropped.
 */
package com.velnenor.sonymap.location;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.HttpRequestQueueWithRetry;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Domain;
import com.velnenor.sonymap.proximity.ProximityApi;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TriggerUploadService extends IntentService {

    /**
     * These request ids are also the case labels in handleUploadTrigger, so changing one changes
     * which fields its events carry.
     */
    private static final String FLOOR_TRIGGER_ID = "Floor trigger";
    private static final String BUILDING_TRIGGER_ID = "Building trigger";

    /**
     * Each call connects, then adds both triggers or removes those bound to the TriggerReceiver
     * component, then disconnects.
     */
    public static void enableTriggerUpload(Context context, boolean enable) {
        ComponentName upload = new ComponentName(context, TriggerReceiver.class);
        NlpManager nlpManager = new NlpManager(context);
        nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());

        if (enable) {
            // The floor trigger fires on floor changes with distance 10.0. The building trigger
            // below uses 30.0 and fires on building changes.
            TriggerRequest floorTrigger = new TriggerRequest(FLOOR_TRIGGER_ID)
                    .setProximityType("%")
                    .setProximityDistance(10.0)
                    .setTriggerOnFloorChange(true)
                    .setPowerHint(2);

            TriggerRequest buildingTrigger = new TriggerRequest(BUILDING_TRIGGER_ID)
                    .setProximityType("%")
                    .setProximityDistance(30.0)
                    .setTriggerOnBuildingChange(true)
                    .setPowerHint(2);

            nlpManager.addTrigger(floorTrigger, upload);
            nlpManager.addTrigger(buildingTrigger, upload);
        } else {
            nlpManager.removeTrigger(null, upload, true);
        }
        nlpManager.disconnect();
    }

    public TriggerUploadService() {
        super("TriggerUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pMgr = (PowerManager)getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "upload_trigger");
        wakeLock.acquire(30 * 1000); //wakelock is released after 30s at the latest
        try {
            ApplicationContext context = new ApplicationContext(getApplicationContext());
            // getDomainId waits for the domain cache refresh, so this worker thread may block
            // here.
            String domainId = getDomainId(context);
            if (domainId != null) {
                handleUploadTrigger(intent, domainId);
            } else if (DEBUGMODE) {
                D.logD(getClass(), "cannot upload triggers: no domain id");
            }
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    //Take user-id from credentials
    private String getUserId_2() {
        Credentials credentials = Credentials.getCredentials(new ApplicationContext(this));
        // Without an access token this returns null, and handleUploadTrigger then sends nothing.
        return !credentials.hasAccessToken() ? null : credentials.getUserId();
    }

    private String getDomainId(ApplicationContext appContext) {
        DomainCacheHandler.awaitRefresh(appContext);
        Domain current = DomainCacheHandler.getCurrent().getDomain();
        // Domain.EMPTY is compared by identity, as the marker for no current domain.
        return (current == Domain.EMPTY) ? null : current.getDomainId();
    }

    private void handleUploadTrigger(Intent intent, String domainId) {
        // The pattern has no zone and no milliseconds. It is printed from a UTC DateTime, so a
        // missing transition_timestamp (default 0) prints the start of the epoch.
        DateTimeFormatter dateFormatDateTime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        String deviceId =
                Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        TriggerRequest triggerRequest = (TriggerRequest) intent.getParcelableExtra("trigger_request");
        // A missing transition_type defaults to -1. Like any value other than 1, it is reported as
        // exit.
        int transitionType = intent.getIntExtra("transition_type", -1);
        long timeOfTransition =
                intent.getLongExtra("transition_timestamp", 0);
        String buildingId = intent.getStringExtra("building_id");
        String floorId = intent.getStringExtra("floor_id");

        String userId = getUserId_2();
        if (userId != null) {
            JsonObject request = new JsonObject();
            DateTime timestamp = new DateTime(timeOfTransition, DateTimeZone.UTC);
            request.addProperty("deviceId", deviceId);
            request.addProperty("userId", userId);
            request.addProperty("timestamp", dateFormatDateTime.print(timestamp));
            if (transitionType == 1) {
                request.addProperty("type", "enter");
            } else {
                request.addProperty("type", "exit");
            }
            if (domainId != null) {
                request.addProperty("domainId", domainId.toLowerCase(Locale.US));
            }

            // Floor events carry building and floor, and building events carry only the building,
            // with "-1" for a missing id. An unknown request id, or no trigger request at all,
            // adds neither.
            if (triggerRequest != null) {
                switch (triggerRequest.getRequestId()) {
                    case FLOOR_TRIGGER_ID:
                        buildingId = (buildingId == null) ? "-1" : buildingId;
                        request.addProperty("buildingId", buildingId);
                        floorId = (floorId == null) ? "-1" : floorId;
                        request.addProperty("floorId", floorId);
                        break;
                    case BUILDING_TRIGGER_ID:
                        buildingId = (buildingId == null) ? "-1" : buildingId;
                        request.addProperty("buildingId", buildingId);
                        break;
                    default:
                        break;
                }
            }
            String versionCode = String.valueOf(62);
            String url = ProximityApi.proximityEvents(this);
            HttpRequestQueueWithRetry.IonRequest ionRequest =
                    new HttpRequestQueueWithRetry.IonRequest(url, request,
                            "app-version", versionCode);

            HttpRequestQueueWithRetry.addToQueue(new ApplicationContext(this), ionRequest);
            // Reached only when a user id was found, right after the event is queued.
            PubSubMessenger.getInstance()
                    .offerMessage(new PubSubMessage(PubSubMessage.MessageType.PROXIMITY_UPLOADED));
        }
    }


}
