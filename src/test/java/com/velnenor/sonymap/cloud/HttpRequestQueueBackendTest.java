/*
 * Checks that a queued location event, once the queue service runs, reaches the backend's location
 * events path as posted.
 */
package com.velnenor.sonymap.cloud;

import static org.junit.Assert.assertEquals;

import backend.TestBackend;

import com.google.gson.JsonObject;
import com.velnenor.sonymap.proximity.ProximityApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A queued upload reaches the events API of the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestQueueBackendTest {

    @Test
    public void queuedLocationEventIsPosted() throws Exception {
        ApplicationContext context = new ApplicationContext(RuntimeEnvironment.getApplication());
        TestBackend.signIn(context, "bo@office.example");
        JsonObject event = new JsonObject();
        event.addProperty("userId", "u2");
        event.addProperty("floorId", "10202");

        // The request targets the location events URL built from the context and carries the event
        // as its JSON body, plus an extra name/value pair.
        HttpRequestQueueWithRetry.addToQueue(context, new HttpRequestQueueWithRetry.IonRequest(
                ProximityApi.locationEvents(context), event, "app-version", "62"));
        // Calling onHandleIntent directly runs the queue on the test thread, so the backend has
        // the event by the next line.
        Robolectric.buildService(HttpRequestCompatService.class).create().get()
                .onHandleIntent(null);

        // The backend returns what was posted to a path as a JSON array, here the one event.
        assertEquals("[" + event + "]", TestBackend.get().getEvents("/locationevents"));
    }
}
