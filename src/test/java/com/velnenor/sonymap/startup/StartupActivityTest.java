/*
 * Drives the startup flow end to end against the backend. Setup launches the main activity and
 * waits for it to start the startup activity. It then accepts the legal page and sends an email
 * until the key page shows. One test enters the PIN read from the backend, goes through
 * personalization with a photo and a name, and ends on the map. The other enters a wrong PIN and
 * expects the key page to stay with a snackbar message. Pages are read from the StartupData
 * fragment, and every wait polls a condition through TestApp.idleUntil.
 */
package com.velnenor.sonymap.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.TestApp;
import backend.TestBackend;

import com.soundcloud.android.crop.CropImageActivity;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.graphql.UserNode;
import com.velnenor.sonymap.profile.ImageChooserDialogFragment;
import com.velnenor.sonymap.utils.DevDomainHelper;

import io.incubation.smartoffice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new user's way from the launcher through the startup pages, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Setup sends this address, and the success test reads the backend's PIN for it. The backend
     * only issues a PIN for emails of users it knows.
     */
    private static final String EMAIL = "cleo@office.example";

    private SonyMapActivity mMain;
    private StartupActivity mStartup;

    @Before
    public void launchAndSendTheEmail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.newClients(app);
        TestApp.bindServices(app);
        mMain = Robolectric.buildActivity(SonyMapActivity.class, TestApp.launcherIntent(app))
                .setup().get();
        // A one-element array lets the lambda store the started activity, because a lambda can
        // only capture effectively final locals. The assignment sits inside the condition so the
        // first non-null activity is kept.
        final StartupActivity[] started = new StartupActivity[1];
        TestApp.idleUntil(() -> (started[0] = (StartupActivity) TestApp.startNextActivity(mMain))
                != null);
        mStartup = started[0];
        awaitPage(StartupData.Page.LEGAL);
        mStartup.findViewById(R.id.startup_sign_in_button).performClick();
        awaitPage(StartupData.Page.EMAIL);
        type(R.id.startup_register_email_edittext, EMAIL);
        mStartup.findViewById(R.id.startup_send_email_button).performClick();
        awaitPage(StartupData.Page.KEY);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.dropProfileStore();
        TestApp.dropListeners();
    }

    @Test
    public void theSentPinSignsInAndTheMapShowsAfterTheDomainDownload() throws Exception {
        // getPin gives the last PIN the backend generated for EMAIL, which is the one sent during
        // setup.
        type(R.id.startup_enter_key_edittext, TestBackend.get().getPin(EMAIL));
        mStartup.findViewById(R.id.startup_enter_key_done).performClick();
        awaitPage(StartupData.Page.PERSONALIZE);

        pickPhoto();
        // Personalization is finished only after the uploaded avatar appears in the current user's
        // data.
        TestApp.idleUntil(() -> me().avatarUrl != null);
        EditText name = (EditText) mStartup.findViewById(R.id.profile_name);
        name.requestFocus();
        name.setText("Cleo Test");
        mStartup.findViewById(R.id.startup_personalize_done).performClick();
        awaitPage(StartupData.Page.DONE);
        TestApp.idleUntil(() -> mStartup.isFinishing());

        // The startup activity's result is handed back by hand, matched to the request mMain made
        // with that intent. Only after that can the map's floor load.
        shadowOf(mMain).receiveResult(mStartup.getIntent(), shadowOf(mStartup).getResultCode(),
                null);
        TestApp.idleUntil(() -> TestApp.getMapViewFragment(mMain) != null
                && TestApp.getMapViewFragment(mMain).getCurrentFloor() != null);
        Floor floor = TestApp.getMapViewFragment(mMain).getCurrentFloor();
        assertEquals("Floor 1", floor.getName());
        assertEquals("Cleo Test", me().fullname);
    }

    @Test
    public void aWrongPinShowsTheWrongKeyText() {
        type(R.id.startup_enter_key_edittext, "000000");
        mStartup.findViewById(R.id.startup_enter_key_done).performClick();
        // The snackbar text view is polled until it has content, then its text is compared with
        // the wrong-key string.
        TestApp.idleUntil(() -> ((TextView) mStartup.findViewById(
                com.velnenor.nlp.R.id.snackbar_text)).length() > 0);
        assertEquals(mStartup.getString(R.string.sonymap_startup_wrong_key),
                ((TextView) mStartup.findViewById(com.velnenor.nlp.R.id.snackbar_text))
                        .getText().toString());
        // A rejected PIN leaves the flow on the key page.
        assertEquals(StartupData.Page.KEY, data().getPage());
    }

    /**
     * Picks a photo: the host answers the pick intent with an image, and the square crop of
     * android-crop runs as Android would start it.
     */
    private void pickPhoto() throws Exception {
        mStartup.findViewById(R.id.profile_image).performClick();
        TestApp.idleUntil(() -> mStartup.getSupportFragmentManager()
                .findFragmentByTag("image-chooser-dialog") != null);
        ImageChooserDialogFragment chooser = (ImageChooserDialogFragment) mStartup
                .getSupportFragmentManager()
                .findFragmentByTag("image-chooser-dialog");
        ListView items = ((AlertDialog) chooser.getDialog()).getListView();
        // Taps position 1 of the chooser list. With a null view, performItemClick only passes the
        // position and id on to the list's click listener.
        items.performItemClick(null, 1, 1);

        // A 300 by 200 PNG in the cache directory becomes the picked photo; the pick result below
        // points at it as a file Uri.
        File photo = new File(mStartup.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each getNextStartedActivityForResult call takes one request off Robolectric's queue.
        // That is how the later call gets the crop request, which is started only after the pick
        // result arrives.
        Intent pick = shadowOf(mStartup).getNextStartedActivityForResult().intent;
        shadowOf(mStartup).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        Intent cropIntent = shadowOf(mStartup).getNextStartedActivityForResult().intent;
        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                cropIntent).setup().get();
        // Done does nothing until the crop frame is on the picture, so it is tapped until it ends.
        TestApp.idleUntil(() -> {
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return crop.isFinishing();
        });
        // The crop activity's result code and intent go back to the startup activity as the answer
        // to the crop request.
        shadowOf(mStartup).receiveResult(cropIntent, shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
    }

    /**
     * Reads the signed-in user from DomainService's current-user data for the channel
     * DevDomainHelper gives. The tests use it to wait for avatarUrl and to check fullname.
     */
    private UserNode me() {
        ApplicationContext context = new ApplicationContext(mMain);
        return DomainService.getInstance(context)
                .getCurrentUser(DevDomainHelper.getChannel(context)).data.me;
    }

    /**
     * Null until the startup activity has added the fragment under StartupData.TAG, which is why
     * awaitPage checks for null first.
     */
    private StartupData data() {
        return (StartupData) mStartup.getSupportFragmentManager().findFragmentByTag(StartupData.TAG);
    }

    /**
     * Polls until the StartupData fragment exists and reports the wanted page.
     */
    private void awaitPage(final StartupData.Page page) {
        TestApp.idleUntil(() -> data() != null && data().getPage() == page);
    }

    private void type(int id, String text) {
        ((EditText) mStartup.findViewById(id)).setText(text);
    }
}
