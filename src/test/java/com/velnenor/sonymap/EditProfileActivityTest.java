/*
 * Tests the profile screen opened from the map's drawer header: openProfile taps the edit view,
 * builds EditProfileActivity from the started intent and waits until the profile's name has
 * loaded. Each test then edits one thing, such as the name, the location visibility, the photo or
 * the desk, or signs out, and polls with TestApp.idleUntil until the change appears in the
 * backend's current user read by me(), in ProfileStore, or in the started activity or service. The
 * photo tests answer the camera or gallery request with a generated JPEG and run the crop activity
 * themselves. mApp is shared by all tests, and tearDown calls TestApp.dropListeners after each
 * one.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import backend.TestApp;
import backend.TestBackend;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.cloud.UserService;
import com.velnenor.sonymap.domain.graphql.UserNode;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.profile.ProfileStore;
import com.velnenor.sonymap.startup.StartupActivity;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import io.incubation.smartoffice.R;

/** The profile screen from the drawer's header: each edit reaches the backend; sign out. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    /**
     * Every test and helper uses this one application instance.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Called after every test, whether it passed or failed.
        TestApp.dropListeners();
    }

    @Test
    public void nameChangeReachesTheBackend() throws Exception {
        EditProfileActivity profile = openProfile(TestApp.startSignedIn("anna@office.example"));

        setName(profile, "Anna Lind");
        // Waits until the backend itself reports the new name, not only the screen.
        TestApp.idleUntil(() -> "Anna Lind".equals(me().fullname));
        profile.finish();
    }

    @Test
    public void locationVisibilityReachesTheBackend() throws Exception {
        EditProfileActivity profile = openProfile(TestApp.startSignedIn("bo@office.example"));

        // Tapping the switch itself; the next test taps the surrounding row instead, and both
        // expect visibility to end up off.
        profile.findViewById(R.id.location_visible_switch).performClick();
        TestApp.idleUntil(() -> !me().locationVisible);
        profile.finish();
    }

    @Test
    public void tappingTheLocationVisibilityRowReachesTheBackend() throws Exception {
        EditProfileActivity profile = openProfile(TestApp.startSignedIn("anna@office.example"));

        profile.findViewById(R.id.location_visible).performClick();
        TestApp.idleUntil(() -> !me().locationVisible);
        profile.finish();
    }

    @Test
    public void failedNameChangeStaysPendingAndItsNotificationRetries() throws Exception {
        EditProfileActivity profile = openProfile(TestApp.startSignedIn("cleo@office.example"));
        String backend = TestBackend.get().getBaseUrl();
        // A loopback port where nothing is expected to listen, so the name request fails.
        System.setProperty("smartoffice.backend", "http://127.0.0.1:1");
        // Each change of the property is followed by newClients, and the test relies on the next
        // request going to the address just set.
        TestBackend.newClients(mApp);
        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        setName(profile, "Cleo Berg");
        // Notification id 5000 is the one the test expects to carry the retry.
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(5000) != null);
        Notification retry = shadowOf(notifications).getNotification(5000);
        assertEquals("Could not set your name",
                shadowOf(retry).getContentTitle().toString());
        // The failed call still leaves the new name in the local store, waiting to be sent again.
        assertEquals("Cleo Berg",
                ProfileStore.getInstance(mApp).getProfileData().getMyProfile().userName());

        System.setProperty("smartoffice.backend", backend);
        TestBackend.newClients(mApp);
        // Fires the retry notification's own pending intent once the real backend address is
        // restored.
        retry.contentIntent.send();
        TestApp.idleUntil(() -> "Cleo Berg".equals(me().fullname));
        // The notification is expected to be cancelled once the retry succeeds.
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(5000) == null);
        profile.finish();
    }

    @Test
    public void signOutClearsTheCredentialsAndGoesBackToSignIn() throws Exception {
        TestApp.signIn(mApp, "bo@office.example");
        TestApp.downloadDomain(mApp);
        TestApp.bindServices(mApp);
        ActivityController<SonyMapActivity> map = TestApp.launch(TestApp.launcherIntent(mApp));
        EditProfileActivity profile = openProfile(map.get());
        // The map goes into the background before sign-out, so the restart below is what the test
        // expects to send it to sign-in.
        map.pause().stop();

        profile.findViewById(R.id.account_sign_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Waits until the screen closes and the access token is gone.
        TestApp.idleUntil(() -> profile.isFinishing()
                && !Credentials.getCredentials(mApp).hasAccessToken());

        map.restart();
        Intent next = shadowOf(map.get()).getNextStartedActivity();
        // With no access token left, restarting the map starts StartupActivity.
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void galleryPhotoIsCroppedSquareAndReachesTheBackend() throws Exception {
        EditProfileActivity profile = openProfile(TestApp.startSignedIn("bo@office.example"));
        // Row 1 of the chooser is the gallery.
        chooseImage(profile).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());

        // The gallery's part: it answers with a picture.
        File picture = new File(mApp.getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            writePicture(out, 600, 400);
        }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        cropAndCheckTheUpload(profile);
    }

    @Test
    public void cameraPhotoIsCroppedSquareAndReachesTheBackend() throws Exception {
        EditProfileActivity profile = openProfile(TestApp.startSignedIn("anna@office.example"));
        // Row 0 of the chooser is the camera.
        chooseImage(profile).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult capture =
                shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera's part: it writes the photo where the app asked and answers with no data.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(output)) {
            writePicture(out, 400, 600);
        }
        // The camera's answer has no data, so the app must read the photo from the output URI it
        // gave.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);
        cropAndCheckTheUpload(profile);
    }

    @Test
    public void removedPhotoIsDeletedAtTheBackend() throws Exception {
        TestApp.signIn(mApp, "cleo@office.example");
        File photo = new File(mApp.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            writePicture(out, 40, 40);
        }
        // The photo is uploaded before the map starts, so the profile already has one when the
        // chooser opens.
        assertTrue(UserService.getInstance(new ApplicationContext(mApp)).putMyAvatar(photo));
        TestApp.downloadDomain(mApp);
        TestApp.bindServices(mApp);
        SonyMapActivity map = TestApp.launch(TestApp.launcherIntent(mApp)).get();
        // The map's start fetches the profile with its photo before the profile screen opens.
        TestApp.idleUntil(() -> ProfileStore.getInstance(mApp).getProfile().imageUrl() != null);
        EditProfileActivity profile = openProfile(map);

        ListView choices = chooseImage(profile);
        // With a photo present the chooser offers three rows; the third, at position 2, is remove.
        assertEquals(3, choices.getCount());
        choices.performItemClick(null, 2, 2);
        // Both the backend and the local store must lose the photo's URL.
        TestApp.idleUntil(() -> me().avatarUrl == null
                && ProfileStore.getInstance(mApp).getProfile().imageUrl() == null);
        profile.finish();
    }

    @Test
    public void deskIsPickedOnTheMapAndHandedToTheProfileService() throws Exception {
        SonyMapActivity map = TestApp.startSignedIn("anna@office.example");
        EditProfileActivity profile = openProfile(map);
        // Captures the request the map made when it opened the profile, so the profile's result
        // can be routed back to it.
        ShadowActivity.IntentForResult opened = shadowOf(map).getNextStartedActivityForResult();
        profile.findViewById(R.id.desk).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        TestApp.idleUntil(profile::isFinishing);
        // Passes the profile's result code back to the map with no data.
        shadowOf(map).receiveResult(opened.intent, shadowOf(profile).getResultCode(), null);

        // The map offers to place the desk under its pulsing pin.
        TestApp.waitUntil(() -> map.findViewById(R.id.confirm) != null
                && map.findViewById(R.id.confirm).isShown());
        Button confirm = (Button) map.findViewById(R.id.confirm);
        assertEquals(map.getString(R.string.sonymap_click_to_update_desk_button_text),
                confirm.getText().toString());
        confirm.performClick();
        // The confirm button hides once it has been pressed.
        assertFalse(confirm.isShown());

        Intent set = shadowOf(mApp).getNextStartedService();
        assertEquals("SET_DESK_URL", set.getAction());
        // The desk reaches the service as a URI string in the extra desk-url, which LocationUri
        // parses back.
        LocationUri desk = LocationUri.fromUri(set.getStringExtra("desk-url"));
        assertEquals(LocationUri.Type.DESK, desk.type());
        assertEquals(TestApp.getMapViewFragment(map).getCurrentFloor().getFloorId(),
                desk.geoPoint().getFloorId());
    }

    static EditProfileActivity openProfile(SonyMapActivity activity) {
        activity.findViewById(R.id.edit).performClick();
        // Reads the intent the edit tap started and builds the profile screen from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, intent)
                .setup().get();
        // The profile arrives from the backend before the user edits it.
        TestApp.idleUntil(() -> ((EditText) profile.findViewById(R.id.profile_name))
                .getText().length() > 0);
        return profile;
    }

    private static void setName(EditProfileActivity profile, String name) {
        EditText field = (EditText) profile.findViewById(R.id.profile_name);
        field.setText(name);
        // Calling the listener with hasFocus false acts as the user leaving the field, which is
        // when the test expects the name to be sent; it throws if no listener is set.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /** Taps the photo and returns the chooser's list: camera, gallery and, with a photo, remove. */
    private static ListView chooseImage(EditProfileActivity profile) {
        profile.findViewById(R.id.profile_image).performClick();
        // Lets the dialog shown by the click appear before it is read.
        ShadowLooper.idleMainLooper();
        // The chooser is a support-library AlertDialog, so the cast fails for any other dialog
        // type.
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void writePicture(OutputStream out, int width, int height) {
        // A blank ARGB bitmap saved as JPEG at quality 90 is enough for the decode, crop and
        // upload to work.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** Crops in android-crop's activity as the user does, then checks the square upload. */
    private void cropAndCheckTheUpload(EditProfileActivity profile) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class,
                crop.intent).setup().get();
        TestApp.idleUntil(() -> {
            // The done button is pressed on every poll until the cropper finishes, so a press that
            // does not finish it is simply tried again.
            cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return cropper.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Hands the cropper's result back to the profile screen as a normal activity result.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK,
                shadowOf(cropper).getResultIntent());

        TestApp.idleUntil(() -> me().avatarUrl != null);
        File avatar = new File(mApp.getCacheDir(), "avatar");
        assertTrue(UserService.getInstance(new ApplicationContext(mApp))
                .downloadAvatarForceNetwork(me().avatarUrl, avatar));
        Bitmap uploaded = BitmapFactory.decodeFile(avatar.getPath());
        assertEquals(330, uploaded.getWidth());
        // Both 600x400 and 400x600 inputs come back as 330x330, so the upload is square whatever
        // the orientation.
        assertEquals(330, uploaded.getHeight());
        profile.finish();
    }

    private UserNode me() {
        ApplicationContext context = new ApplicationContext(mApp);
        // Reads the signed-in user from the backend on every call, so polling it sees fresh
        // values.
        return DomainService.getInstance(context).getCurrentUser("beta").data.me;
    }
}
