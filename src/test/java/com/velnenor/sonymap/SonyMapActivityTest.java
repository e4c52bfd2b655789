/*
 * Starts the launcher activity for a signed-in user through TestApp and checks which floor and
 * building the map opens on. It also checks that a backend minimum version code higher than the
 * build's leads to the update dialog while the account is signed out. After each test the backend
 * minimum is reset to 1 and TestApp's profile store and listeners are dropped, so later tests
 * start unaffected.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.DialogFragment;

import backend.TestApp;
import backend.TestBackend;

import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SonyMapActivityTest {

    @After
    public void tearDown() throws Exception {
        TestBackend.get().setMinVersionCode(1);
        TestApp.dropProfileStore();
        TestApp.dropListeners();
    }

    @Test
    public void startsAtTheMapShowingTheDefaultFloor() throws Exception {
        SonyMapActivity activity = TestApp.startSignedIn("bo@office.example");

        Floor floor = TestApp.getMapViewFragment(activity).getCurrentFloor();
        assertEquals("Floor 1", floor.getName());
        assertEquals("Building A", floor.getBuilding().getName());
    }

    @Test
    public void aMinimumVersionAboveThisBuildShowsTheForcedUpdateDialogAndSignsOut()
            throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "anna@office.example");
        TestApp.bindServices(app);
        // The minimum is set before the activity is built, so its version check sees the raised
        // value.
        TestBackend.get().setMinVersionCode(63);

        final SonyMapActivity activity = Robolectric.buildActivity(SonyMapActivity.class,
                TestApp.launcherIntent(app)).setup().get();
        // Waits until the account no longer verifies, meaning sign-out has finished, before
        // looking up the dialog by its tag.
        TestApp.idleUntil(() -> !AccountUtils.verifyAccount(app));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("update_dialog");
        assertTrue(dialog.getDialog().isShowing());
    }
}
