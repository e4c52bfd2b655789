/*
 * Posts the requests saved on disk, holding a partial wake lock for at most 30 seconds, and hands
 * the intent back to the retry scheduler whenever the run does not fully succeed.
 */
package com.velnenor.sonymap.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.velnenor.debug.Debug;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Intent service that will retry http requests from disk. This is needed for supporting versions
 * lower than Lollipop.
 */
public class HttpRequestCompatService extends IntentService {

    private OkHttpClient mClient;

    public HttpRequestCompatService() {
        super("HttpRequestQueueCompatService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One client is built per service instance and reused for each intent it handles.
        mClient = HttpRequestQueueWithRetry.createClient(new ApplicationContext(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApplicationContext context = new ApplicationContext(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ion_request");
        wakeLock.acquire(TimeUnit.SECONDS.toMillis(30));
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Service started");
        }
        // Starting at false means an exception during posting still triggers a reschedule.
        boolean success = false;
        try {
            success = HttpRequestQueueWithRetry.readAndExecuteRequests(context, mClient);
        } finally {
            if (!success) {
                // Passing this intent on keeps its delay extra, so the next alarm doubles the
                // previous delay.
                HttpRequestQueueWithRetry.rescheduleCompat(context, intent);
            }

            // The timeout may already have released the lock.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
