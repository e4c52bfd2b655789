/*
 * Checks that two location requests from one NlpManager reach the bound NlpService as one stored
 * request at the smaller interval. The test creates the service through Robolectric and registers
 * its binder as what bindService returns. It connects the manager and requests updates at 5000 and
 * 1000 ms for two listeners. Then it polls the service's private request map, idling the main
 * looper, until a 1000 ms request appears or 500 rounds of about 10 ms pass.
 */
package com.velnenor.nlp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.velnenor.nlp.NlpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Location requests go from NlpManager to the bound NlpService. */
@RunWith(RobolectricTestRunner.class)
public class NlpManagerTest {

    @Test
    public void smallestIntervalReachesTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NlpService service = Robolectric.buildService(NlpService.class).create().get();
        // Stands in for Android's bindService; without it the manager's bind finds no service and
        // onServiceReady never runs.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NlpService.class), service.onBind(new Intent()));

        final AtomicBoolean ready = new AtomicBoolean();
        NlpManager manager = new NlpManager(app);
        manager.connect(new NlpManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                ready.set(true);
            }
        });
        NlpManager.LocationListener listener = new NlpManager.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }
        };
        NlpManager.LocationListener other = new NlpManager.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }
        };
        // The slower request goes first, so the later 1000 ms request has to replace it rather
        // than be ignored.
        manager.requestLocationUpdates(new LocationRequest().setInterval(5000), listener);
        manager.requestLocationUpdates(new LocationRequest().setInterval(1000), other);

        // The service's own map, which its thread fills, so the loop below sees entries as they
        // arrive.
        Map<?, LocationRequest> requests = ReflectionHelpers.getField(service, "mLocationRequestMap");
        // The client and the service each run their own thread; binding completes on the main one.
        for (int i = 0; i < 500 && !hasInterval(requests, 1000); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // ready only becomes true if binding completed during the idles of the loop above.
        assertTrue(ready.get());
        assertTrue(hasInterval(requests, 1000));
        // One entry for two listeners: the second request did not add a separate one.
        assertEquals(1, requests.size());
        manager.disconnect();
    }

    private static boolean hasInterval(Map<?, LocationRequest> requests, int interval) {
        // Iterates under the map's own lock, since the service's thread may be changing it during
        // the read.
        synchronized (requests) {
            for (LocationRequest request : requests.values()) {
                if (request.getInterval() == interval) {
                    return true;
                }
            }
            return false;
        }
    }
}
