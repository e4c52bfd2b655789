/*
 * Checks that the forced-update check asks for an update only when the backend's minimum version
 * code is above this build. check() runs the asynchronous check synchronously and returns whatever
 * reached the listener, or null. The backend's minimum version is changed during the test and
 * reset to 1 afterwards.
 */
package com.velnenor.sonymap.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.BackendServer;
import backend.TestBackend;

import com.velnenor.sonymap.cloud.forcedupdate.ForcedUpdateResponse;

import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The forced-update check against the config of the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateManagerBackendTest {

    @After
    public void tearDown() throws Exception {
        // Puts the minimum back at 1, the value under which check() returns null, so later tests
        // start with no forced update.
        TestBackend.get().setMinVersionCode(1);
    }

    @Test
    public void onlyAMinimumVersionAboveThisBuildAsksForAnUpdate() throws Exception {
        BackendServer server = TestBackend.get();
        assertNull(check());

        server.setMinVersionCode(63);
        ForcedUpdateResponse response = check();
        assertEquals(63, response.minVersionCode);
        assertEquals("Update", response.positiveText);
    }

    private static ForcedUpdateResponse check() {
        // A one-element array lets the anonymous listener hand its result out, because a captured
        // local must be effectively final.
        final ForcedUpdateResponse[] result = new ForcedUpdateResponse[1];
        // The check runs on the calling thread; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ForcedUpdateManager.checkUpdateStatusAsync(new ForcedUpdateManager.Listener() {
            @Override
            public void onForcedUpdate(ForcedUpdateResponse forcedUpdateResponse) {
                result[0] = forcedUpdateResponse;
            }
        });
        // Runs the posted result on the main looper; without this, result[0] would still be null
        // when read.
        ShadowLooper.idleMainLooper();
        return result[0];
    }
}
