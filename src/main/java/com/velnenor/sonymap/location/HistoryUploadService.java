/*
 * Uploads location history from the NLP service to the location-events endpoint.
 * enableHistoryUpload switches history logging and registers or removes HistoryReceiver as the
 * listener, and the receiver then starts this service. Each run reads the history, sorts it by
 * time, turns every entry into a JSON request and queues the batch for retried delivery. It then
 * marks the history and purges it unless debug history is kept. A partial wake lock and the NLP
 * connection are held for the run and released in finally.
 */
package com.velnenor.sonymap.location;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.HttpRequestQueueWithRetry;
import com.velnenor.sonymap.proximity.ProximityApi;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HistoryUploadService extends IntentService {
    public static final String SETTINGS_KEY_SHOW_DEBUG_HISTORY = "ShowDebugHistory";

    /**
     * Orders locations by ascending fix time in milliseconds, so requests are queued oldest first.
     */
    private static class HistoryComparator implements Comparator<Location>, Serializable {
        @Override
        public int compare(Location lhs, Location rhs) {
            Long lt = lhs.getTime();
            Long rt = rhs.getTime();
            return lt.compareTo(rt);
        }
    }

    public HistoryUploadService() {
        super("HistoryUploadService");
    }

    /**
     * Uses a short-lived NlpManager connection. The logging status is set first; then
     * HistoryReceiver is added as history listener, or on disable removeTrigger is called for its
     * component. The connection is closed right after.
     */
    public static void enableHistoryUpload(Context context, boolean enabled) {
        ComponentName component = new ComponentName(context, HistoryReceiver.class);

        NlpManager nlpManager = new NlpManager(context);
        nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());

        nlpManager.setHistoryLoggingStatus(enabled);
        if (enabled) {
            nlpManager.addHistoryListener(component);
        } else {
            nlpManager.removeTrigger(null, component, true);
        }

        nlpManager.disconnect();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "upload_history");
        // The 30 second timeout lets the lock lapse on its own if the run hangs; finally still
        // releases it early while it is held.
        wakeLock.acquire(30000);
        NlpManager nlpManager = new NlpManager(this);
        nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
        try {
            List<HttpRequestQueueWithRetry.IonRequest> requests =
                    new ArrayList<HttpRequestQueueWithRetry.IonRequest>();
            // A null history skips the whole upload, including marking and purging.
            List<Location> history = nlpManager.getHistory(false);

            if (history != null) {
                Collections.sort(history, new HistoryComparator());

                DateTimeFormatter dateFormatDateTime = DateTimeFormat
                        .forPattern("yyyy-MM-dd'T'HH:mm:ss");

                String deviceId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Without an access token nothing is sent, and the history is neither marked nor
                // purged; finally still disconnects and releases the lock.
                String userId = getUserId_2();
                if (userId == null) {
                    return;
                }
                String version = String.valueOf(62);
                for (Location location : history) {
                    JsonObject result = new JsonObject();
                    // Fix times are printed in UTC without a zone suffix, so 0 ms becomes
                    // 1970-01-01T00:00:00.
                    DateTime locationTime = new DateTime(location.getTime(), DateTimeZone.UTC);
                    result.addProperty("deviceId", deviceId);
                    result.addProperty("userId", userId);
                    result.addProperty("timestamp", dateFormatDateTime.print(locationTime));
                    // A fix at exactly 0,0 is treated as having no position, so only device, user
                    // and timestamp are sent.
                    if (location.getLatitude() != 0 || location.getLongitude() != 0) {
                        result.addProperty("latitude", location.getLatitude());
                        result.addProperty("longitude", location.getLongitude());
                        result.addProperty("accuracy", location.getAccuracy());
                        // Building and floor ids come from the location extras and are added only
                        // when present.
                        Bundle bundle = location.getExtras();
                        if (bundle != null) {
                            String buildingId = bundle.getString("buildingID");
                            if (buildingId != null) {
                                result.addProperty("buildingId", buildingId);
                            }
                            String floorId = bundle.getString("floorID");
                            if (floorId != null) {
                                result.addProperty("floorId", floorId);
                            }
                        }
                    }
                    String url = ProximityApi.locationEvents(this);
                    // Each location becomes its own request, carrying "app-version" with the fixed
                    // version string.
                    requests.add(new HttpRequestQueueWithRetry.IonRequest(url, result,
                            "app-version", version));
                }
                // History is marked only after the whole batch is handed to the queue. Purging is
                // skipped while the ShowDebugHistory preference is on, which keeps the entries in
                // the NLP history.
                HttpRequestQueueWithRetry.addToQueue(new ApplicationContext(this), requests);
                nlpManager.markHistory();
                if (!isShowDebugHistoryEnabled()) {
                    nlpManager.purgeHistory();
                }
            }
        } finally {
            nlpManager.disconnectAndWait();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private boolean isShowDebugHistoryEnabled() {
        return SharedPrefsUtils.getPrefs(this).getBoolean(
                HistoryUploadService.SETTINGS_KEY_SHOW_DEBUG_HISTORY, false);
    }

    /**
     * Returns null when the stored credentials hold no access token, which stops the upload.
     */
    private String getUserId_2() {
        ApplicationContext context = new ApplicationContext(HistoryUploadService.this);
        Credentials credentials = Credentials.getCredentials(context);
        if (!credentials.hasAccessToken()) {
            return null;
        }
        return credentials.getUserId();
    }
}
