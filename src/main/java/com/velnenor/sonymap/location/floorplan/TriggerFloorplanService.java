/*
 * Registers and removes a single map-proximity trigger through NlpManager and, when it fires,
 * posts an enter or exit event to a floorplan endpoint. The static enable and disable methods keep
 * a two-bit enabled mask and a set of meeting entries in shared preferences. enableTrigger reads
 * that mask to pick radius, power hint and persistence, so the preferences must be written before
 * it runs. A fired intent reaches onHandleIntent, which builds a FloorPlanInfo from the intent
 * extras and the stored meeting set and posts it with up to four attempts over a client tied to a
 * prioritized network. It then reports the elapsed time and the outcome as an app-speed event.
 */
package com.velnenor.sonymap.location.floorplan;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.AutoValueGsonAdapterFactory;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.OkUtils;
import com.velnenor.sonymap.cloud.PinUtils;
import com.velnenor.sonymap.cloud.PrioritizedNetworkManager;
import com.velnenor.sonymap.cloud.TokenAuthenticator;
import com.velnenor.sonymap.cloud.TokenManager;
import com.velnenor.sonymap.cloud.UserAgentInterceptor;
import com.velnenor.sonymap.connectivity.ConnectivityManager;
import com.velnenor.sonymap.connectivity.ConnectivityTracker;
import com.velnenor.sonymap.proximity.ProximityApi;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Response;

public class TriggerFloorplanService extends IntentService {
    /**
     * The class object itself serves as the log tag.
     */
    public final static Class<?> TAG = TriggerFloorplanService.class;

    /**
     * Boolean preference, default false; when true, every handled enter or exit also raises a
     * local notification.
     */
    public static final String SETTINGS_KEY_FLOORPLAN_NOTIFICATION = "FloorplanNotification";

    /**
     * String set whose entries have the form "<roomId>;<startMillis>", parsed by getFloorplanData;
     * if it is present, an enter is labelled "meeting" rather than "greeting".
     */
    public static final String SHARED_PREF_TRIGGER_INFO = "FloorplanTriggerInfo";
    /**
     * Bit mask built from MEETING_ENABLED and GREETING_ENABLED: 3 means both are on, 2 means
     * meeting only, 1 means greeting only.
     */
    public static final String SHARED_PREF_FLOORPLAN_ENABLED = "FloorplanEnabled";
    /**
     * Last connection type seen by logToGA, used to flag a new analytics session when the type
     * changes.
     */
    public static final String SHARED_PREF_CONNECTION_TYPE = "FloorplanConnectionType";

    /**
     * Both modes share this id, so only one trigger exists at a time and removing by this id
     * clears whichever mode registered it.
     */
    private static final String TRIGGER_REQUEST_ID = "Floorplan trigger v2";

    private static final int MEETING_ENABLED = (1 << 1);
    private static final int GREETING_ENABLED = (1 << 0);

    /**
     * Caps the number of failed post attempts in withPrioritizedNetwork, not the total number of
     * calls.
     */
    private static final int MAX_ATTEMPTS = 4;
    private static final long CONNECT_TIMEOUT_MS = 3000;
    private static final long WRITE_TIMEOUT_MS = 5_000;
    private static final long READ_TIMEOUT_MS = 5_000;
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    public TriggerFloorplanService() {
        super("TriggerFloorplanService");
    }

    /// Meeting

    public static void enableMeetingTrigger(Context context, Set<String> triggerInfos) {
        if (Debug.DEBUGMODE) Debug.D.logD(TriggerFloorplanService.class, "enableMeetingTrigger");

        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> old = prefs.getStringSet(SHARED_PREF_TRIGGER_INFO, null);
        // A refresh happens only for a non-null set that differs in content from the stored one,
        // checked by containment in both directions; for old {A} and new {A,B},
        // old.containsAll(new) is false, so it refreshes. An equal set changes nothing, and the
        // mask is left untouched as well.
        if (triggerInfos!=null && (old==null ||
                ((!triggerInfos.containsAll(old) || !old.containsAll(triggerInfos))))) {
            // need refresh
            editor.putStringSet(SHARED_PREF_TRIGGER_INFO, triggerInfos);
            int enable = prefs.getInt(SHARED_PREF_FLOORPLAN_ENABLED, 0);
            enable |= MEETING_ENABLED;
            editor.putInt(SHARED_PREF_FLOORPLAN_ENABLED, enable);
            // The mask must be in preferences before enableTrigger runs, because that method reads
            // it back from preferences to choose the meeting parameters.
            editor.apply();

            NlpManager nlp = new NlpManager(context);
            nlp.connect(new NlpManager.SimpleServiceReadyCallback());
            // remove first
            disableTrigger(context, nlp);
            // apply new trigger
            enableTrigger(context, nlp);
            nlp.disconnectAndWait();
        }
    }

    public static void disableMeetingTrigger(Context context) {
        if (Debug.DEBUGMODE) Debug.D.logD(TriggerFloorplanService.class, "disableMeetingTrigger");

        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(SHARED_PREF_TRIGGER_INFO);

        int enable = prefs.getInt(SHARED_PREF_FLOORPLAN_ENABLED, 0);
        // Acts only if the meeting bit was set. With enable=3 the mask becomes 1 and the trigger
        // is re-added with greeting parameters; with enable=2 it becomes 0 and the trigger is only
        // removed.
        if ((enable & MEETING_ENABLED)!=0) {
            enable &= ~MEETING_ENABLED;
            editor.putInt(SHARED_PREF_FLOORPLAN_ENABLED, enable);
            editor.apply();

            NlpManager nlp = new NlpManager(context);
            nlp.connect(new NlpManager.SimpleServiceReadyCallback());
            // remove first
            disableTrigger(context, nlp);
            // apply new trigger
            if (enable!=0) {
                enableTrigger(context, nlp);
            }
            nlp.disconnectAndWait();
        }
    }

    /// Greeting

    public static void enableGreetingTrigger(Context context) {
        if (Debug.DEBUGMODE) Debug.D.logD(TriggerFloorplanService.class, "enableGreetingTrigger");

        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        int enable = prefs.getInt(SHARED_PREF_FLOORPLAN_ENABLED, 0);
        enable |= GREETING_ENABLED;
        editor.putInt(SHARED_PREF_FLOORPLAN_ENABLED, enable);
        editor.apply();

        // While meeting is active, its trigger already covers greeting, so a new trigger is added
        // only when the meeting bit is clear.
        if ((enable & MEETING_ENABLED)==0) {
            NlpManager nlp = new NlpManager(context);
            nlp.connect(new NlpManager.SimpleServiceReadyCallback());

            // apply new trigger
            enableTrigger(context, nlp);
            nlp.disconnect();
        }
    }

    public static void disableGreetingTrigger(Context context) {
        if (Debug.DEBUGMODE) Debug.D.logD(TriggerFloorplanService.class, "disableGreetingTrigger");

        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        int enable = prefs.getInt(SHARED_PREF_FLOORPLAN_ENABLED, 0);
        enable &= ~GREETING_ENABLED;
        editor.putInt(SHARED_PREF_FLOORPLAN_ENABLED, enable);
        editor.apply();

        // The shared trigger is removed only when meeting is also off; otherwise the meeting
        // trigger stays registered unchanged.
        if ((enable & MEETING_ENABLED)==0) {
            NlpManager nlp = new NlpManager(context);
            nlp.connect(new NlpManager.SimpleServiceReadyCallback());
            // remove trigger
            disableTrigger(context, nlp);
            nlp.disconnectAndWait();
        }
    }

    /// helpers

    public static void enableTrigger(Context context, NlpManager nlp) {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);

        boolean shouldPersist;
        double radius;
        int powerHint;

        // The meeting bit takes precedence: any mask without it, including 0, gets the
        // non-persisted greeting parameters of radius 7 and power hint 5.
        int enabled = prefs.getInt(SHARED_PREF_FLOORPLAN_ENABLED, 0);
        if ((enabled & MEETING_ENABLED)!=0) {
            shouldPersist = true;
            radius = 8d;
            powerHint = 4;
        } else {
            // greeting
            shouldPersist = false;
            radius = 7d;
            powerHint = 5;
        }

        // Firings are delivered to TriggerFloorplanReceiver, which is expected to start this
        // service.
        ComponentName compName = new ComponentName(context, TriggerFloorplanReceiver.class);
        TriggerRequest triggerMap = new TriggerRequest(TRIGGER_REQUEST_ID)
                .setProximityType("map")
                .setTriggerOnIdChange(true)
                .setProximityDistance(radius)
                .setPowerHint(powerHint)
                .setShouldPersist(shouldPersist);

        nlp.addTrigger(triggerMap, compName);
    }

    private static void disableTrigger(Context context, NlpManager nlp) {
        if (Debug.DEBUGMODE) Debug.D.logD(TriggerFloorplanService.class, "disableTrigger");

        ComponentName compName = new ComponentName(context, TriggerFloorplanReceiver.class);
        nlp.removeTrigger(TRIGGER_REQUEST_ID, compName, true);
    }

    /**
     * The finally block releases the wake lock taken by WakefulBroadcastReceiver, even when
     * handling throws.
     */
    @Override protected void onHandleIntent(Intent intent) {
        try {
            handleIntentWithWakeLock(intent);
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleIntentWithWakeLock(Intent intent) {
        ApplicationContext context = new ApplicationContext(this);

        ConnectivityManager connMgr = ConnectivityManager.getInstance(this);

        Credentials credentials = Credentials.getCredentials(context);
        // Without an access token the event is dropped and nothing is posted or logged.
        if (credentials.hasAccessToken()) {
            String userId = credentials.getUserId();
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
            boolean doNotification = prefs.getBoolean(SETTINGS_KEY_FLOORPLAN_NOTIFICATION, false);

            String proximityId = intent.getStringExtra("proximity_id");
            // A missing extra gives -1; any type other than 1 or 2 leaves floorplan null, so
            // nothing is posted.
            int type = intent.getIntExtra("transition_type", -1);
            if (Debug.DEBUGMODE) Debug.D.logD(TAG, "triggered: proximityId="+proximityId+", type="+type);

            FloorPlanInfo floorplan = null;
            String execType = null;
            // elapsedRealtime is monotonic, so the measured span covers payload building and all
            // post attempts and is not affected by wall-clock changes.
            long time = SystemClock.elapsedRealtime();
            String connType = connMgr.getConnectionTypeString(null);
            // 1 = enter, 2 = exit
            if (type == 1) {
                // A null set marks greeting mode; meetings are attached only on enter, and exit
                // always passes null.
                Set<String> infos = prefs.getStringSet(SHARED_PREF_TRIGGER_INFO, null);
                if (doNotification) {
                    showNotification(context, "entering "+proximityId+
                            " (" + (infos!=null ? "meeting" : "greeting") + " "+connType+")");
                }
                floorplan = getFloorplanData(proximityId, userId, deviceId, FloorPlanInfo.Type.ENTER, infos);
                execType = "add";
            } else if (type == 2) {
                if (doNotification) {
                    showNotification(context, "exiting "+proximityId+" ("+connType+")");
                }
                floorplan = getFloorplanData(proximityId, userId, deviceId, FloorPlanInfo.Type.EXIT, null);
                execType = "remove";
            }

            if (floorplan!=null) {
                final ApplicationContext tempctxt = new ApplicationContext(this);
                // The anonymous IOAction can capture only an effectively final variable, hence
                // this copy.
                final FloorPlanInfo finalFloorplan = floorplan;
                PostResult result = withPrioritizedNetwork(tempctxt, new IOAction<Void>() {
                    @Override public Response<Void> run(OkHttpClient client, Gson gson) throws IOException {
                        RequestBody body = RequestBody.create(JSON, gson.toJson(finalFloorplan));
                        okhttp3.Request request = new okhttp3.Request.Builder()
                                .tag(finalFloorplan)
                                .url(ProximityApi.floorPlanAppEvents(TriggerFloorplanService.this))
                                .post(body)
                                .build();
                        okhttp3.Response response = client.newCall(request).execute();
                        // Closing first still leaves the status code readable; a non-2xx status is
                        // turned into an IOException so the retry loop counts it as a failed
                        // attempt.
                        response.close();
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected HTTP status " + response.code());
                        }
                        // Returns null; the caller ignores the return value and uses only the
                        // thrown exceptions.
                        return null;
                    }
                });

                time = SystemClock.elapsedRealtime()-time;
                // Runs whether the post succeeded or failed, so failures are timed and reported
                // too.
                logToGA(proximityId, execType, connType, result, time);
                if (Debug.DEBUGMODE) Debug.D.logD(TAG, "proximityId="+proximityId+", type="+execType
                        +", time="+time+", result="+result.summary());
            }
        }
    }

    private FloorPlanInfo getFloorplanData(String spaceId, String userId, String deviceId, FloorPlanInfo.Type type, Set<String> meetingInfo) {
        // With an empty or null meeting set, meetings is never set on the builder.
        FloorPlanInfo.Builder builder = FloorPlanInfo.builder()
                .proximityId(spaceId)
                .userId(userId)
                .deviceId(deviceId)
                .type(type);
        if (meetingInfo!=null && meetingInfo.size()!=0) {
            List<FloorPlanInfo.Meeting> meetings = new ArrayList<>();
            for (String entry : meetingInfo) {
                // entry format: "<roomId>;<startMillis>"
                String[] items = entry.split(";");
                String roomId =  items[0];
                long startTime = Long.parseLong(items[1]);
                // Millis are printed in UTC without fractional seconds; for example, 0 becomes
                // "1970-01-01T00:00:00Z".
                DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
                meetings.add(FloorPlanInfo.Meeting.builder()
                        .roomId(roomId)
                        .startTime(formatter.print(startTime))
                        .build());
            }
            builder.meetings(meetings);
        }
        return builder.build();
    }

    /**
     * Receives the configured client and Gson; throwing IOException marks the attempt as failed
     * and triggers another try.
     */
    private interface IOAction<R> {
        public Response<R> run(OkHttpClient client, Gson gson) throws IOException;
    }

    private <R> PostResult withPrioritizedNetwork(ApplicationContext context, IOAction<R> action) {
        PrioritizedNetworkManager prioritizedNetworkManager = new PrioritizedNetworkManager(context);
        // The result only records whether the prioritized network was obtained; the client is
        // built with its DNS and socket factory either way.
        boolean prioritized = prioritizedNetworkManager.connect();

        TokenManager tokenManager = TokenManager.getInstance(context);
        TokenAuthenticator tokenAuthenticator = new TokenAuthenticator(tokenManager);
        ConnectivityTracker connectivityTracker = ConnectivityTracker.getInstance(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(prioritizedNetworkManager.getDns())
                .socketFactory(prioritizedNetworkManager.getSocketFactory())
                .authenticator(tokenAuthenticator)
                .addInterceptor(tokenAuthenticator)
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(OkUtils.debugInterceptor(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(connectivityTracker
                        .createInterceptor("floorplan", new FloorPlanRequestFormatter()))
                .certificatePinner(PinUtils.createCertificatePinner())
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // The AutoValue adapter factory lets Gson serialize the AutoValue-generated FloorPlanInfo.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(AutoValueGsonAdapterFactory.create())
                .create();

        boolean success = false;
        int i=0;
        // i counts failed attempts only
        while (!success && i < MAX_ATTEMPTS) {
            try {
                action.run(client, gson);
                success = true;
            } catch (IOException e) {
                if (Debug.DEBUGMODE) Debug.D.logE(TAG, e);
                i++;
            }
        }
        // The prioritized network is released only after all attempts are finished.
        prioritizedNetworkManager.disconnect();
        // retryCount is the number of failed attempts, not the total number of calls.
        return PostResult.create(prioritized, success, i);
    }

    @AutoValue
    static abstract class PostResult {
        static PostResult create(boolean prioritizedNetwork, boolean success, int retryCount) {
            return new AutoValue_TriggerFloorplanService_PostResult(
                    prioritizedNetwork, success, retryCount);
        }
        abstract boolean prioritizedNetwork();
        abstract boolean success();
        abstract int retryCount();

        /**
         * For example, a success after one failure on the prioritized network gives
         * "success_1_prioritized", and four failures without it give "fail_4".
         */
        String summary() {
            StringBuilder sb = new StringBuilder();
            sb.append(success() ? "success" : "fail");
            sb.append("_").append(retryCount());
            sb.append(prioritizedNetwork() ? "_prioritized" : "");
            return sb.toString();
        }
    }

    private static void showNotification(Context context, String message) {
        android.support.v4.app.NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentTitle("Floorplan trigger")
                        .setContentText(message)
                        .setSmallIcon(R.drawable.sonymap_statusbar)
                        .setColor(context.getResources().getColor(R.color.sony_map_primary))
                        .setTicker(message)
                        .setAutoCancel(true);
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 42 makes each new notification replace the previous one instead of
        // stacking.
        nm.notify(42, builder.build());
    }

    private void logToGA(String proximityId, String execType, String connType, PostResult result, long time) {
        boolean newSession = false;
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(this);
        // The default "UNKNOWN" means the first event is flagged as a new session unless the
        // connection type equals it, ignoring case.
        String lastConnType = prefs.getString(SHARED_PREF_CONNECTION_TYPE, "UNKNOWN");
        if (!lastConnType.equalsIgnoreCase(connType)) {
            newSession = true;
            prefs.edit().putString(SHARED_PREF_CONNECTION_TYPE, connType).apply();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(proximityId);
        sb.append("_").append(execType);
        sb.append("_").append(connType);
        sb.append("_").append(result.summary());
        // The label has the form "<proximityId>_<add|remove>_<connType>_<summary>"; Locale.US
        // keeps the lowercasing independent of the device locale.
        String action = sb.toString();
        GATracker.trackAppSpeed(this, GATracker.GACategory.FLOORPLAN, "write_delay",
                action.toLowerCase(Locale.US), time, newSession);
    }
}
