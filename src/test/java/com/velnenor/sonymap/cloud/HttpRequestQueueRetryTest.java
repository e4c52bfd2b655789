/*
 * Checks how the upload queue treats each answer: sent requests leave it, a 404 is dropped, and a
 * 503, a 401 or a network error keep the request and stop the run. Requests older than a day are
 * dropped without being sent. Each run() goes through an OkHttp client whose interceptor records
 * the path and fakes the status from mStatus, so nothing reaches the network. A second test checks
 * that a failed run schedules its retry alarm with a delay that doubles.
 */
package com.velnenor.sonymap.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Which queued uploads are sent, kept for a retry or dropped, and when the retry comes. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestQueueRetryTest {

    private final ApplicationContext mContext =
            new ApplicationContext(RuntimeEnvironment.getApplication());
    /** Status the server answers per path; a missing path fails as a network error. */
    private final Map<String, Integer> mStatus = new HashMap<>();
    /**
     * Every path the interceptor saw, in order, across all runs of a test.
     */
    private final List<String> mPosted = new ArrayList<>();

    @Test
    public void serverErrorsAndUnauthorisedKeepTheRestAndOldOnesAreDropped() {
        HttpRequestQueueWithRetry.IonRequest old = request("old");
        // Moving the timestamp back 25 hours ages this request past a day, so it is dropped unsent
        // and never appears in mPosted.
        old.mTimestamp -= TimeUnit.HOURS.toMillis(25);
        HttpRequestQueueWithRetry.addToQueue(mContext, Arrays.asList(old, request("ok"),
                request("gone"), request("busy"), request("later")));
        mStatus.put("/ok", 200);
        mStatus.put("/gone", 404);
        mStatus.put("/busy", 503);
        mStatus.put("/later", 200);
        assertFalse(run());
        // "ok" is sent and "gone" is dropped on its 404; the 503 keeps "busy" and ends the run, so
        // "later" is not tried and the run returns false.
        assertEquals(Arrays.asList("/ok", "/gone", "/busy"), mPosted);

        mStatus.put("/busy", 401);
        // A 401, and then a network error from a missing status, each keep "busy" at the head of
        // the queue, as entries 3 and 4 show.
        assertFalse(run());
        mStatus.remove("/busy");
        assertFalse(run());
        assertEquals(Arrays.asList("/busy", "/busy"), mPosted.subList(3, 5));

        mStatus.put("/busy", 200);
        // With "busy" answered, the run reaches "later" and empties the queue, so it returns true;
        // neither "ok" nor "gone" is posted again.
        assertTrue(run());
        assertEquals(Arrays.asList("/busy", "/later"), mPosted.subList(5, 7));
        // An empty queue still counts as a successful run and posts nothing, so the list stays at
        // 7.
        assertTrue(run());
        assertEquals(7, mPosted.size());
    }

    @Test
    public void failedRunsRetryOnAnAlarmThatDoublesItsDelay() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager)
                mContext.getSystemService(Context.ALARM_SERVICE));
        // A null intent marks a first failure: the alarm is set one minute ahead on the
        // elapsed-realtime clock.
        HttpRequestQueueWithRetry.rescheduleCompat(mContext, null);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1),
                first.getTriggerAtMs());

        Intent retry = shadowOf(first.operation).getSavedIntent();
        // Passing back the intent of the first alarm doubles the delay to two minutes and replaces
        // that alarm rather than adding another.
        HttpRequestQueueWithRetry.rescheduleCompat(mContext, retry);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(2),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    private boolean run() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                String path = chain.request().url().encodedPath();
                mPosted.add(path);
                Integer status = mStatus.get(path);
                if (status == null) {
                    // A path with no status set fails as an IOException, the same as a network
                    // error.
                    throw new IOException("unreachable");
                }
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(status).message("status")
                        .body(ResponseBody.create(MediaType.parse("text/plain"), "")).build();
            }
        }).build();
        // Returns true once the queue has been emptied, false when a request was kept for a retry.
        return HttpRequestQueueWithRetry.readAndExecuteRequests(mContext, client);
    }

    private static HttpRequestQueueWithRetry.IonRequest request(String path) {
        return new HttpRequestQueueWithRetry.IonRequest("http://127.0.0.1/" + path,
                new JsonObject());
    }
}
