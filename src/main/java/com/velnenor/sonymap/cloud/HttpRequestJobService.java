package com.velnenor.sonymap.cloud;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.debug.Debug;

import okhttp3.OkHttpClient;

/**
 * Job Service that triggers reading and executing outstanding ion requests on Lollipop and up.
 *
 * On SDK versions lower than Lollipop, the HttpRequestCompatService is used instead. Where that
 * behavior is combined with {@link
 * com.velnenor.sonymap.cloud.HttpRequestQueueWithRetry.TriggerRetryReceiver} to do exponential
 * backoffs. See {@link com.velnenor.sonymap.cloud.HttpRequestQueueWithRetry} for more
 * details.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HttpRequestJobService extends JobService {

    private static final Class<?> TAG = HttpRequestJobService.class;

    @Override
    public boolean onStartJob(JobParameters params) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "onStartJob");
        }
        ApplicationContext appContext = new ApplicationContext(this);

        // The work runs on a pool thread because onStartJob is called on the main thread.
        new JobTask(appContext, params)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Let the AsyncTask finish the job
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "onStopJob");
        }

        // Ask for the job to be rescheduled
        return true;
    }

    class JobTask extends AsyncTask<Void, Void, Void> {

        private final ApplicationContext mAppContext;
        private final JobParameters mParams;

        JobTask(ApplicationContext appContext, JobParameters params) {
            mAppContext = appContext;
            mParams = params;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "task starting");
            }
            // A new client is built for every job run.
            OkHttpClient client = HttpRequestQueueWithRetry.createClient(mAppContext);
            boolean success = false;
            try {
                success = HttpRequestQueueWithRetry.readAndExecuteRequests(mAppContext, client);
            } finally {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "task done, success=" + success);
                }

                // Reschedule the job if not all requests succeeded.
                jobFinished(mParams, !success);
            }
            return null;
        }
    }
}
