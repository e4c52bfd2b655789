package com.velnenor.sonymap.cloud;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velnenor.debug.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Queue of post requests that are retried until they succeed, using exponential backoffs for
 * failed requests.
 *
 * <p/>
 * Requests are saved to disk using Gson, and reread when the connectivity comes back. Currently
 * we use the Android Job Scheduler / AlarmManager for triggering reads from the file queue.
 *
 *
 * @see HttpRequestJobService
 * @see HttpRequestCompatService
 * @see TriggerRetryReceiver
 */
public class HttpRequestQueueWithRetry {

    private static final Class<?> TAG = HttpRequestQueueWithRetry.class;

    private static final String FILENAME = "ion_requests.json";

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * One TokenAuthenticator instance serves both as the authenticator and as an application
     * interceptor. Logging is a network interceptor here.
     */
    static OkHttpClient createClient(ApplicationContext context) {
        TokenManager tokenManager = TokenManager.getInstance(context);
        final TokenAuthenticator tokenAuthenticator
                = new TokenAuthenticator(tokenManager);

        return new OkHttpClient.Builder()
                .authenticator(tokenAuthenticator)
                .addInterceptor(tokenAuthenticator)
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(OkUtils.debugInterceptor(HttpLoggingInterceptor.Level.BASIC))
                .certificatePinner(PinUtils.createCertificatePinner())
                .build();
    }

    /**
     * Add a new request. This saves the request to local storage and schedules its execution.
     *
     * @param request request to execute, and be saved to disk for later execution.
     */
    public static void addToQueue(ApplicationContext context, IonRequest request) {
        addToQueue(context, Arrays.asList(request));
    }

    /**
     * Adding a list of requests to the request queue. This saves the list to local storage and
     * schedules their execution.
     *
     * @param requests requests to execute, and save to local storage.
     */
    public static void addToQueue(ApplicationContext context, List<IonRequest> requests) {
        // A null or empty list writes nothing and schedules nothing.
        if (requests == null || requests.size() == 0) {
            return;
        }

        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "Adding " + requests.size() + " requests to queue");
        }

        // The request is written before scheduling so the job or service finds it on disk.
        appendToFilesystem(context, requests);

        schedule(context);
    }

    private static void schedule(ApplicationContext context) {
        // Below Lollipop there is no JobScheduler. The compat service runs at once, and on failure
        // it falls back to alarms or the connectivity receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sendStartServiceIntent(context, null);
        } else {
            startJobScheduler(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static JobScheduler getJobScheduler(ApplicationContext context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void startJobScheduler(ApplicationContext context) {
        ComponentName jobService = new ComponentName(context, HttpRequestJobService.class);
        // The job id is fixed at 1, so scheduling again replaces a pending job instead of adding a
        // second one. The job runs only when some network is available.
        JobInfo job = new JobInfo.Builder(1, jobService)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        getJobScheduler(context).schedule(job);
    }

    /**
     * Called when reading and executing requests has failed. Will schedule a new attempt.
     */
    static void rescheduleCompat(ApplicationContext context, Intent intent) {
        TriggerRetryReceiver.scheduleRetry(context, intent);
    }

    /**
     * Read saved requests from the filesystem, and retry execution of them. Requests that were
     * not executed are saved to the filesystem again.
     *
     * @return true if all requests succeeded and we do not need a retry
     */
    static boolean readAndExecuteRequests(ApplicationContext context, OkHttpClient client) {
        List<IonRequest> failedRequests = null;
        boolean success = false;
        try {
            failedRequests = readAndExecuteRequestsInternal(context, client);
        } finally {
            if (failedRequests != null && failedRequests.size() > 0) {
                appendToFilesystem(context, failedRequests);
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "Will schedule " +
                            failedRequests.size() + " remaining for retry");

                }
            }
        }
        // An empty or missing queue counts as success. When offline, the full list comes back, so
        // the result is false.
        if (failedRequests != null && failedRequests.size() == 0) {
            success = true;
        }
        return success;
    }

    private static List<IonRequest> readAndExecuteRequestsInternal(ApplicationContext context,
            OkHttpClient client) {
        // Reading deletes the file. Every request returned from this method is written back by the
        // caller.
        List<IonRequest> requests = readFromFilesystem(context);
        if (requests == null) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Queue empty");
            }
            // queue empty
            requests = Collections.emptyList();
        } else if (!isConnected(context)) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Not connected");
            }
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Will post " + requests.size() + " requests");
            }

            long now = System.currentTimeMillis();
            Iterator<IonRequest> iter = requests.iterator();
            while (iter.hasNext()) {
                IonRequest request = iter.next();

                // Requests older than one day are dropped without being sent. For example, one
                // created 25 hours ago is removed.
                if (now - request.mTimestamp > TimeUnit.DAYS.toMillis(1)) {
                    // There is no need to perform too old requests.
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "Request too old. Cleanup.");
                    }
                    iter.remove();
                    continue;
                }

                try {
                    // The call will wait for the call to complete. It is ok to read and parse
                    // the result on whatever thread that we are on now.
                    Response response = client.newCall(new Request.Builder()
                            .url(request.mUri)
                            .headers(Headers.of(request.mHeaders))
                            .post(RequestBody.create(JSON, request.mJsonObject.toString()))
                            .build())
                            .execute();
                    // Closing right away releases the connection. Only the status code is read
                    // after this.
                    response.close();

                    if (Debug.DEBUGMODE) {
                        Debug.D.logV(TAG, "Response code: " + response.code());
                    }

                    // A 5xx or 401 response stops the loop, keeping this request and all later
                    // ones for retry. Any other code counts as done: 404 is removed, 503 is kept.
                    if (response.code() >= 500 && response.code() <= 599) {
                        break;
                    }

                    if (response.code() == 401) {
                        break;
                    }
                } catch (IOException ex) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(TAG, ex);
                    }
                    // A network error also keeps this request and all remaining ones.
                    break;
                }
                iter.remove();
            }
        }
        return requests;
    }

    private static void sendStartServiceIntent(ApplicationContext context, Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        // The caller's intent is reused so its delay extra reaches the service. setClass sends it
        // to the compat service whatever its action was.
        intent.setClass(context, HttpRequestCompatService.class);
        context.startService(intent);
    }

    /**
     * Represents a post request. This contains all the state that needs to go to the <code>Gson</code>
     * serialization.
     */
    public static class IonRequest {
        // URL to post to
        public String mUri;

        // Headers
        public Map<String,String> mHeaders = new HashMap<>();
        /**
         * Set when the request is built and kept through serialization. It drives the one-day age
         * limit.
         */
        public long mTimestamp = System.currentTimeMillis();

        // Payload to post.
        public JsonObject mJsonObject;

        public IonRequest(String uri, JsonObject jsonObject, String... headers) {
            mUri = uri;
            mJsonObject = jsonObject;
            // Headers are alternating name and value: ("A", "1", "B", "2") gives two headers. A
            // repeated name keeps its last value.
            if (headers.length % 2 != 0) {
                throw new IllegalArgumentException("headers must come in pairs");
            }
            for (int i = 0; i < headers.length; i += 2) {
                mHeaders.put(headers[i], headers[i + 1]);
            }
        }
    }

    private static boolean isConnected(ApplicationContext context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network already counts as connected.
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Appends a list of requests to the filesystem, where it can be retried later (for example when the
     * connectivity is back).
     *
     * @param context context
     * @param requestsToAppend list of requests to append.
     */
    private static synchronized void appendToFilesystem(ApplicationContext context,
            List<IonRequest> requestsToAppend) {
        List<IonRequest> requestsInQueue = readFromFilesystem(context);
        if (requestsInQueue != null) {
            requestsInQueue.addAll(requestsToAppend);
        } else {
            // The caller's list is only serialized here, never modified. A fixed-size list from
            // Arrays.asList works.
            requestsInQueue = requestsToAppend;
        }

        // When nothing is stored and nothing is appended, no file is written and the queue stays
        // absent.
        if (requestsInQueue != null && requestsInQueue.size() > 0) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "Writing " + requestsInQueue.size() + " request(s) to filesystem");
            }
            FileOutputStream outputStream = null;
            String jsonString = new Gson().toJson(requestsInQueue);
            try {
                outputStream =
                        context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                outputStream.write(jsonString.getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(TAG, e);
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(TAG, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a list of requests from file system. The file will be removed directly after reading
     * it.
     * It is the responsibility of the caller to process it and add the request to the filesystem
     * again if there is need for later retry.
     *
     * @param context context
     * @return A list of requests, or null if the file is not available.
     */
    private static synchronized List<IonRequest> readFromFilesystem(ApplicationContext context) {
        List<IonRequest> requests = null;

        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(FILENAME);
        } catch (FileNotFoundException e) {
            return requests;
        }

        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            Type listType = new TypeToken<ArrayList<IonRequest>>(){}.getType();
            requests = new Gson().fromJson(reader, listType);
        } catch (JsonSyntaxException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, e);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(TAG, e);
                    }
                }
            }
        }
        // The file is deleted whenever it could be opened, even if parsing failed.
        context.deleteFile(FILENAME);

        if (Debug.DEBUGMODE) {
            if (requests != null) {
                Debug.D.logD(TAG, "Read " + requests.size() + " request(s) from filesystem");
            }
        }

        return requests;
    }

    /**
     * Receiver that will be triggered on connectivity changes (if we know that there are failed
     * requests that needs to be retried). Also schedules alarms for retrying while connected.
     */
    public static class TriggerRetryReceiver extends BroadcastReceiver {
        private static final String RETRY_ACTION = "retry_ion_request";
        private static final String DELAY_EXTRA = "delay_extra";

        @Override
        public void onReceive(Context context, Intent intent) {
            ApplicationContext appContext = new ApplicationContext(context);
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "Received intent: " + intent.getAction());
            }

            // The receiver switches itself off only for a connectivity change that finds a
            // connection. Every intent still starts the service.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && isConnected(appContext)) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Connected. Disable Receiver.");
                }
                // Connectivity is back, no need to listen for changes any more.
                setConnectivityReceiverStatus(appContext, false);
            }

            // A connectivity broadcast carries no delay extra, so the next alarm backoff starts
            // again at one minute.
            sendStartServiceIntent(appContext, intent);
        }

        /**
         * Schedule a retry for executing requests from disk. If we seem to be connected, an alarm
         * is scheduled; if not, the {@link TriggerRetryReceiver} is enabled so that the execution
         * is triggered if and when the connectivity comes back.
         */
        public static void scheduleRetry(ApplicationContext context, Intent intent) {
            if (isConnected(context)) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TriggerRetryReceiver.class, "Connected. Schedule alarm.");
                }
                scheduleAlarm(context, intent);
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TriggerRetryReceiver.class, "Not connected. Enable Receiver.");
                }
                setConnectivityReceiverStatus(context, true);
            }
        }

        private static void scheduleAlarm(ApplicationContext context, Intent prevIntent) {

            // Default time 1 minute, doubled on each retry.
            long delay = TimeUnit.MINUTES.toMillis(1);
            if (prevIntent != null) {
                // A missing extra reads as -1 and keeps the one-minute default. Delays then run 1,
                // 2, 4, 8 minutes with each alarm-driven failure.
                long prevDelay = prevIntent.getLongExtra(DELAY_EXTRA, -1);
                if (prevDelay > 0) {
                    delay = prevDelay * 2;
                }
            }

            if (Debug.DEBUGMODE) {
                Debug.D.logD(TriggerRetryReceiver.class, "Scheduling alarm in " +
                        TimeUnit.MILLISECONDS.toMinutes(delay) + " minute(s)");
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(RETRY_ACTION).setClass(context, HttpRequestCompatService.class);
            intent.putExtra(DELAY_EXTRA, delay);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending retry alarm, so at most
            // one is outstanding.
            PendingIntent pendingIntent =
                    PendingIntent.getService(context,
                            0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            long now = SystemClock.elapsedRealtime();
            long next = now + delay;
            // Elapsed realtime ignores wall-clock changes, and WAKEUP fires even while the device
            // sleeps.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pendingIntent);
        }

        private static void setConnectivityReceiverStatus(ApplicationContext context,
                boolean enabled) {
            ComponentName receiver = new ComponentName(context,
                    TriggerRetryReceiver.class);
            PackageManager pm = context.getPackageManager();

            // The enabled state is stored by the system and persists across restarts.
            // DONT_KILL_APP keeps the process alive while it changes.
            pm.setComponentEnabledSetting(receiver,
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
