/*
 * Persists non-urgent JSON requests to a private file and replays them from a background service
 * with retries. addToQueue merges requests into the file and starts the service. onHandleIntent
 * reads and deletes the file, posts each fresh request with a bearer token, and writes back
 * whatever it did not finish. Leftovers go to TriggerRetryReceiver.scheduleRetry, which either
 * sets an alarm with a doubling delay or enables the receiver to wait for connectivity. The
 * receiver then restarts the service and forwards its intent, so the last delay travels along,
 * while the queue file is the only shared state and each read or write locks on the class.
 */
package com.velnenor.sonymap.cloud;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.velnenor.debug.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Intentservice for maintaining a queue of requests that can be seen as fire
 * and forget, which means that all requests "are not urgent" and can be send
 * later. The queue is persisted in the file system, so an app kill does not
 * clean it up. Requests that should be handled now should be sent outside of
 * this queue.
 */
public class IonRequestQueueWithRetry extends IntentService {

    /**
     * Name of the queue file in app-private storage; it holds a JSON array of IonRequest, and a
     * missing file means an empty queue.
     */
    private static final String FILENAME = "ion_requests.json";

    public IonRequestQueueWithRetry() {
        // Name of the worker thread that IntentService runs onHandleIntent on.
        super("IonRequestQueueWithRetry");
    }

    public static void addToQueue(final ApplicationContext applicationContext,
            final IonRequest ionRequest) {

        // Wraps one request in a list so both overloads share the same persist-then-start path.
        List<IonRequest> ionRequestList = new ArrayList<IonRequest>();
        ionRequestList.add(ionRequest);
        IonRequestQueueWithRetry.addToQueue(applicationContext, ionRequestList);
    }

    public static void addToQueue(final ApplicationContext applicationContext,
            final List<IonRequest> ionRequestList) {

        // Null or empty input returns before touching the file, so the service is not started for
        // nothing.
        if (ionRequestList == null || ionRequestList.size() == 0) {
            return;
        }

        if (Debug.DEBUGMODE) {
            Debug.D.logD(IonRequestQueueWithRetry.class, "Adding "+
                    ionRequestList.size() + " requests to queue");
        }

        // The file is written before the service starts because the service only sees requests
        // that are already in the file.
        appendToFilesystem(applicationContext, ionRequestList);

        // No intent is given, so the service intent has no delay extra and any retry it schedules
        // starts at the one-minute default.
        sendStartServiceIntent(applicationContext, null);
    }

    /**
     * Helper class keeping the information for a http post request.
     */
    public static class IonRequest {

        /**
         * Maps each header name to a value list, the shape addHeaders takes; each constructor pair
         * gives a one-element list.
         */
        public Map<String, List<String>> mHeaders =
                new HashMap<String, List<String>>();
        public String mUri;
        public JsonObject mJsonObject;
        /**
         * Creation time, persisted with the request, so the one-day age limit in onHandleIntent
         * counts from queueing and holds across process restarts.
         */
        public long mTimestamp = System.currentTimeMillis();

        public IonRequest(String singleUri, JsonObject jsonObject,
                String... headersKeyVal) {
            mUri = singleUri;
            mJsonObject = jsonObject;
            // Example: ("X-A","1","X-B","2") yields {X-A:[1], X-B:[2]}, while three arguments
            // throw; a repeated name keeps only its last value because put replaces it.
            if (headersKeyVal.length % 2 != 0) {
                throw new IllegalArgumentException
                    ("headers must come in pairs");
            }
            for (int index = 0; index < headersKeyVal.length; index += 2) {
                List<String> nextEntryValueList = new ArrayList<String>();
                nextEntryValueList.add(headersKeyVal[index + 1]);
                mHeaders.put(headersKeyVal[index], nextEntryValueList);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final ApplicationContext applicationContext =
                new ApplicationContext(IonRequestQueueWithRetry.this);
        // Declared outside the try so the finally block can write back what is left; it stays null
        // when the file was missing.
        List<IonRequest> ionRequestList = null;

        PowerManager powerManager =
                (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the blocking posts, even with the
        // screen off.
        WakeLock wakeLock = powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ion_request");
        //limit the time in case wake lock is held longer than expected
        wakeLock.acquire(30 * DateUtils.SECOND_IN_MILLIS);

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Service started");
        }

        try {
            // Reading deletes the file, so from here on this list is the only copy until the
            // finally block writes the remainder back.
            ionRequestList = readFromFilesystem(applicationContext);

            if (ionRequestList == null) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Queue empty");
                }
                return;
            }

            // Returning here keeps every request, because the finally block persists the whole
            // list again and schedules a retry.
            if (!isConnected(applicationContext)) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Not connected");
                }
                return;
            }

            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "Will post "+
                        ionRequestList.size()+" requests");
            }

            // One time sample serves the whole pass; a request queued 25 hours earlier exceeds
            // DAY_IN_MILLIS and is removed without being sent.
            long now = System.currentTimeMillis();
            Iterator<IonRequest> iterator = ionRequestList.iterator();
            while (iterator.hasNext()) {
                IonRequest ionRequest = iterator.next();
                if (now - ionRequest.mTimestamp >
                        DateUtils.DAY_IN_MILLIS) {
                    // requests older than a day are dropped without retry
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Request too old. Cleanup.");
                    }
                    iterator.remove();
                    continue;
                }
                // The token is fetched for each request; a null token stops the pass and leaves
                // this request and all later ones in the list for retry.
                final String accessToken = AccessTokenManager
                        .getAccessToken(applicationContext);

                if (accessToken == null) {
                    return;
                }

                // Uses the pinned Ion instance, adds the bearer token and then the stored headers,
                // and sends the stored JSON object as the body; withResponse exposes the status
                // code.
                Future<com.koushikdutta.ion.Response<String>> withResponse =
                        IonUtils.IonInstance.PINNED.with(IonRequestQueueWithRetry.this)
                                .load(ionRequest.mUri)
                                .addHeader("Authorization", "Bearer " +
                                        accessToken)
                                .addHeaders(ionRequest.mHeaders)
                                .setJsonObjectBody(ionRequest.mJsonObject)
                                .asString()
                        .withResponse();

                try {
                     // get blocks this worker thread until the response arrives or fails, so
                     // requests are posted one after another.
                     com.koushikdutta.ion.Response<String> response =
                             withResponse.get();
                    if (Debug.DEBUGMODE) {
                        if (response != null) {
                            Debug.D.logV(getClass(), "Response code: "+
                                    response.getHeaders().code());
                        } else {
                            Debug.D.logW(getClass(), "Null response received");
                        }
                    }
                    // Because && binds tighter than ||, this means a null response or a 5xx code;
                    // either one stops the pass and keeps this request queued. Example: 503 keeps
                    // it, while 404 falls through and is removed as done.
                    if (response == null
                            || response.getHeaders().code() >=
                                HttpURLConnection.HTTP_INTERNAL_ERROR &&
                                response.getHeaders().code() <= 599) {
                        return;
                    }
                    // A 401 also keeps the request and stops the pass, so a later run retries it
                    // with a token fetched again.
                    if (response.getHeaders().code() ==
                            HttpURLConnection.HTTP_UNAUTHORIZED) {
                        return;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // Transport failures surface as ExecutionException and end the pass the same
                    // way a server error does, keeping the current request.
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                    }
                    return;
                }
                // request has been tried and will be considered done
                iterator.remove();

            }

        } finally {
            // Runs on every exit path, including the early returns, so requests that are not
            // finished get written back after the read deleted the file.
            if (ionRequestList != null && ionRequestList.size() > 0) {
                // Merges with anything addToQueue wrote in the meantime; for example, 3 left here
                // plus 2 new ones in the file gives 5 written.
                appendToFilesystem(applicationContext, ionRequestList);
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Will schedule "+
                            ionRequestList.size()+" requests for retry");
                }
                // The intent that started this run is passed on so scheduleAlarm can double its
                // delay extra.
                TriggerRetryReceiver
                        .scheduleRetry(applicationContext, intent);
            }
            // The lock may already have expired after its 30-second limit, and releasing a lock
            // that is no longer held throws, hence the check.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private static void sendStartServiceIntent(
            final ApplicationContext applicationContext,
            Intent intent) {
        // Null means a fresh start; otherwise the receiver's intent is reused, keeping its action
        // and delay extra while being redirected to this service.
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClass(applicationContext,
                IonRequestQueueWithRetry.class);
        applicationContext.startService(intent);
    }

    private static boolean isConnected(
            final ApplicationContext applicationContext) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) applicationContext
                .getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo =
                connectivityManager.getActiveNetworkInfo();

        // Returns false when there is no active network; a network that is still connecting counts
        // as connected.
        return (activeNetworkInfo != null && activeNetworkInfo
                .isConnectedOrConnecting());
    }


    /**
     * Read, merge, write: readFromFilesystem deletes the file and returns its list, the new
     * requests are appended, and the combined list is written anew. The nested read takes the same
     * class lock again, which works because Java monitors are reentrant.
     */
    private static synchronized void appendToFilesystem(
            final ApplicationContext applicationContext,
            final List<IonRequest> ionRequestListAppend) {

        List<IonRequest> ionRequestList = readFromFilesystem(
                applicationContext);
        if (ionRequestList != null) {
            ionRequestList.addAll(ionRequestListAppend);
        } else {
            // When the file is absent, the caller's list itself is the one written.
            ionRequestList = ionRequestListAppend;
        }
        // An empty result writes nothing, so the file stays deleted after the read.
        if (ionRequestList == null || ionRequestList.size() <= 0) {
            return;
        }

        if (Debug.DEBUGMODE) {
            Debug.D.logD(IonRequestQueueWithRetry.class, "Writing "+
                    ionRequestList.size()+" request(s) to filesystem");
        }

        FileOutputStream outputStream = null;
        String data = new Gson().toJson(ionRequestList);

        try {
            // MODE_PRIVATE replaces the file's content, which fits here because the old entries
            // are already part of the merged list; an IOException is only logged.
            outputStream =
                    applicationContext.openFileOutput(FILENAME,
                            Context.MODE_PRIVATE);
            outputStream.write(data.getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(IonRequestQueueWithRetry.class, e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(IonRequestQueueWithRetry.class, e);
                    }
                }
            }
        }
    }

    private static synchronized List<IonRequest> readFromFilesystem(
            final ApplicationContext applicationContext) {
        List<IonRequest> ionRequestList = null;
        FileInputStream inputStream;
        try {
            // A missing file means an empty queue, and the method returns null without deleting
            // anything.
            inputStream = applicationContext.openFileInput(FILENAME);
        } catch (FileNotFoundException e) {
            return ionRequestList;
        }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream, Charset.forName("UTF-8")));
            // TypeToken captures the generic ArrayList<IonRequest> type, which Gson cannot get
            // from a plain class literal because of erasure.
            Type collectionType = new TypeToken<ArrayList<IonRequest>>() {
            }.getType();
            ionRequestList = new Gson().fromJson(bufferedReader,
                    collectionType);
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged and leaves the result null, and the file is still deleted
            // below, so an unparsable queue is discarded.
            if (Debug.DEBUGMODE) {
                Debug.D.logE(IonRequestQueueWithRetry.class, e);
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(IonRequestQueueWithRetry.class, e);
                    }
                }
            }
        }
        // reset the queue file after reading the current list
        applicationContext.deleteFile(FILENAME);

        if (Debug.DEBUGMODE && ionRequestList != null) {
            Debug.D.logD(IonRequestQueueWithRetry.class, "Read "+
                    ionRequestList.size()+" request(s) from filesystem");
        }

        // Null when the file is missing or unparsable, otherwise the stored list; callers treat
        // null as an empty queue.
        return ionRequestList;
    }

    public static class TriggerRetryReceiver extends BroadcastReceiver {

        /**
         * Key for the last delay in milliseconds, which goes from the alarm intent through the
         * service intent and back into scheduleAlarm.
         */
        private static final String DELAY_EXTRA = "delay_extra";
        /**
         * Action set on the alarm's broadcast intent.
         */
        private static final String RETRY_ACTION = "retry_ion_request";

        @Override
        public void onReceive(Context context, Intent intent) {

            final ApplicationContext applicationContext =
                    new ApplicationContext(context);

            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(),
                        "Received intent: "+intent.getAction());
            }

            // A connectivity broadcast that arrives while connected disables the receiver again;
            // every broadcast, whether alarm or connectivity, then restarts the service.
            if (ConnectivityManager.CONNECTIVITY_ACTION
                    .equals(intent.getAction())) {
                if (IonRequestQueueWithRetry.isConnected(
                        applicationContext)) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(),
                                "Connected. Disable Receiver.");
                    }
                    setConnectivityReceiverStatus(applicationContext, false);
                }
            }
            // Forwarding the intent lets a run started by an alarm keep its DELAY_EXTRA, while a
            // connectivity intent carries none, so its next delay resets to one minute.
            sendStartServiceIntent(applicationContext, intent);
        }

        public static void scheduleRetry(
                final ApplicationContext applicationContext,
                Intent intent) {
            // Both branches enable the receiver, but only the connected branch also sets an alarm;
            // the other waits for a broadcast.
            if (IonRequestQueueWithRetry.isConnected(
                    applicationContext)) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TriggerRetryReceiver.class,
                            "Connected. Schedule alarm.");
                }
                // The alarm targets this receiver, so it must be enabled to get it.
                setConnectivityReceiverStatus(applicationContext, true);
                scheduleAlarm(applicationContext, intent);
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TriggerRetryReceiver.class,
                            "Not connected. Enable Receiver.");
                }
                setConnectivityReceiverStatus(applicationContext, true);
            }
        }

        /**
         * Set the alarm with exponential backoff. The previous delay is read
         * from the DELAY_EXTRA of the given intent.
         *
         * @param applicationContext Application context from the application
         * @param intent Intent with the previous calculated delay time.
         */
        private static void scheduleAlarm(
                final ApplicationContext applicationContext,
                final Intent intent) {

            // Default delay, if a new request has to be handled
            long delay = DateUtils.MINUTE_IN_MILLIS;
             // Example: the first retry waits 60000 ms, the alarm intent carries 60000, and the
             // next run doubles it to 120000, then 240000, with no upper bound. A missing extra
             // reads as -1, which keeps the default.
             if (intent != null) {
                 long oldDelay = intent.getLongExtra(DELAY_EXTRA, -1);
                 if (oldDelay > 0) {
                     // exponential delay
                     delay = 2 * oldDelay;
                 }
             }

            if (Debug.DEBUGMODE) {
                Debug.D.logD(TriggerRetryReceiver.class,
                        "Scheduling alarm in "+TimeUnit.MILLISECONDS
                        .toMinutes(delay)+" minute(s)");
            }

            AlarmManager alarmManager = (AlarmManager) applicationContext
                    .getSystemService(ALARM_SERVICE);

            Intent retryIntent = new Intent(RETRY_ACTION)
                    .setClass(applicationContext, TriggerRetryReceiver.class);
            retryIntent.putExtra(DELAY_EXTRA, delay);
            // Request code 0 with FLAG_CANCEL_CURRENT makes each new schedule replace any pending
            // alarm from here, so at most one retry alarm is outstanding.
            PendingIntent pi = PendingIntent
                    .getBroadcast(applicationContext, 0, retryIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            // Elapsed realtime ignores wall-clock changes, and the WAKEUP type wakes the device to
            // deliver the broadcast.
            long nextWakeup = SystemClock.elapsedRealtime() + delay;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    nextWakeup, pi);
        }

        private static void setConnectivityReceiverStatus(
                final ApplicationContext applicationContext,
                boolean enable) {
            // Enabling or disabling the component controls all of its broadcasts, including the
            // alarm that targets it; DONT_KILL_APP keeps the running process alive during the
            // change.
            ComponentName componentName = new ComponentName(
                    applicationContext, TriggerRetryReceiver.class);
            PackageManager pm = applicationContext.getPackageManager();

            // Update the state according to requested status.
            pm.setComponentEnabledSetting(componentName,
                    enable
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
        }
    }
}
