/*
 * Applies profile edits (name, image, desk URL, location visibility) and clears or refreshes the
 * whole profile, one queued intent at a time, on the IntentService worker thread. The static
 * helpers build an intent from an action and extras, and onHandleIntent routes it to the clear,
 * update or set handler. A set writes a PENDING value to ProfileStore, calls UserService, and
 * writes COMMIT if the call succeeds. On failure it posts a notification: tapping it resends the
 * same intent, and dismissing it resends a copy flagged cancel, which ends in a ROLLBACK. A
 * refresh loads the current user through DomainService, downloads the avatar into a fixed cache
 * file and stores that file's URI.
 */
package com.velnenor.sonymap.profile;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;
import static com.velnenor.sonymap.domain.graphql.ResponseNode.isSuccessful;
import static com.velnenor.sonymap.ui.NotificationHelper.newSonyMapNotificationBuilder;
import static com.velnenor.sonymap.utils.DevDomainHelper.getChannel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.cloud.UserService;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.domain.graphql.UserNode;
import com.velnenor.sonymap.profile.ProfileStore.PutMode;

import io.incubation.smartoffice.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UpdateProfileService extends IntentService {

    // actions: asynchronous setting of profile properties
    private static final String ACTION_SET_NAME = "SET_NAME";
    private static final String ACTION_SET_IMAGE = "SET_IMAGE";
    private static final String ACTION_SET_DESK_URL = "SET_DESK_URL";
    private static final String ACTION_SET_LOCATION_VISIBLE = "SET_LOCATION_VISIBLE";

    // actions: clearing and refreshing the whole profile
    private static final String ACTION_CLEAR = "clear";
    private static final String ACTION_UPDATE = "update";

    // id for notifications+requests when pending operation allows a retry
    private static final int NOTIFICATION_ID_BASE = 5000;

    // notification ids for individual operations
    private static final int NOTIFICATION_ID_SET_NAME = NOTIFICATION_ID_BASE;
    /**
     * Each set operation has its own notification id, so failures of different kinds show side by
     * side. A repeated failure of the same kind replaces its notification; for example, the desk
     * URL always uses 5002.
     */
    private static final int NOTIFICATION_ID_SET_IMAGE = NOTIFICATION_ID_BASE + 1;
    private static final int NOTIFICATION_ID_SET_DESK_URL = NOTIFICATION_ID_BASE + 2;
    private static final int NOTIFICATION_ID_SET_LOCATION_VISIBLE = NOTIFICATION_ID_BASE + 3;

    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_DESK_URL = "desk-url";
    private static final String EXTRA_LOCATION_VISIBLE = "location-visible";

    /**
     * Set to true only on the copy of the intent used as the notification's delete action.
     */
    private static final String EXTRA_CANCEL = "cancel";
    private static final String EXTRA_NOTIFICATION_ID = "notification-id";
    /**
     * Holds the string resource for the retry notification title; retryNotification falls back to
     * a generic title when this extra is absent.
     */
    private static final String EXTRA_RETRY_TEXT_ID = "retry-res-id";

    /**
     * Retry and cancel intents share action and component and differ only in extras, so they need
     * distinct request codes to stay separate PendingIntents rather than overwrite each other
     * under FLAG_UPDATE_CURRENT.
     */
    private static final int REQUEST_ID_RETRY = 0;
    private static final int REQUEST_ID_CANCEL = 1;

    public static void clearProfile(Context context) {
        Intent intent = new Intent(context, UpdateProfileService.class);
        intent.setAction(ACTION_CLEAR);
        context.startService(intent);
    }

    /**
     * Triggers a full refresh from the server, stored with PutMode.REMOTE.
     */
    public static void updateProfile(Context context) {
        Intent intent = new Intent(context, UpdateProfileService.class);
        intent.setAction(ACTION_UPDATE);
        context.startService(intent);
    }

    /**
     * Every set helper attaches a notification id and retry title. handleSet needs them both to
     * clear and to post its notification, and getNotificationId throws when the id is missing.
     */
    public static void setProfileName(Context context, String name) {
        Intent i = new Intent(context, UpdateProfileService.class);
        i.setAction(ACTION_SET_NAME);
        i.putExtra(EXTRA_NAME, name);
        i.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_SET_NAME);
        i.putExtra(EXTRA_RETRY_TEXT_ID, R.string.sonymap_edit_profile_set_name_retry);
        context.startService(i);
    }

    /**
     * A null bitmap is allowed and leads setImage to delete the server avatar instead of uploading
     * one.
     */
    public static void setProfileImage(Context context, Bitmap profileImage) {
        Intent i = new Intent(context, UpdateProfileService.class);
        i.setAction(ACTION_SET_IMAGE);
        i.putExtra(EXTRA_IMAGE, profileImage);
        i.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_SET_IMAGE);
        i.putExtra(EXTRA_RETRY_TEXT_ID, R.string.sonymap_edit_profile_set_image_retry);
        context.startService(i);
    }

    public static void setProfileDeskUrl(Context context, String deskUrl) {
        Intent i = new Intent(context, UpdateProfileService.class);
        i.setAction(ACTION_SET_DESK_URL);
        i.putExtra(EXTRA_DESK_URL, deskUrl);
        i.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_SET_DESK_URL);
        i.putExtra(EXTRA_RETRY_TEXT_ID, R.string.sonymap_edit_profile_set_desk_url_retry);
        context.startService(i);
    }

    public static void setProfileLocationVisible(Context context, boolean locationVisible) {
        Intent i = new Intent(context, UpdateProfileService.class);
        i.setAction(ACTION_SET_LOCATION_VISIBLE);
        i.putExtra(EXTRA_LOCATION_VISIBLE, locationVisible);
        i.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_SET_LOCATION_VISIBLE);
        i.putExtra(EXTRA_RETRY_TEXT_ID, R.string.sonymap_edit_profile_set_location_visible_retry);
        context.startService(i);
    }

    public UpdateProfileService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(UpdateProfileService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions that match none of the branches are ignored.
        String action = intent.getAction();
        if (ACTION_CLEAR.equals(action)) {
            handleClear();

        } else if (ACTION_UPDATE.equals(action)) {
            handleUpdate(PutMode.REMOTE, false);

        } else if (ACTION_SET_NAME.equals(action) ||
                ACTION_SET_IMAGE.equals(action) ||
                ACTION_SET_DESK_URL.equals(action) ||
                ACTION_SET_LOCATION_VISIBLE.equals(action)) {
            handleSet(intent);
        }
    }

    /**
     * Clears name, image URL and desk URL with PutMode.CLEAR and deletes the cached avatar file;
     * location visibility is not written here.
     */
    private void handleClear() {
        ProfileStore store = ProfileStore.getInstance(this);
        store.putUserName(null, PutMode.CLEAR);
        store.putImageUrl(null, PutMode.CLEAR);
        store.putDeskUrl(null, PutMode.CLEAR);
        clearCachedImage();
    }

    /**
     * Returns true only if the user was fetched and the avatar cache step succeeded. If the avatar
     * download fails, nothing is written, so the name and visibility are not refreshed either.
     * setImage calls this with COMMIT and avatarOnly=true to commit just the new image URI; the
     * desk URL is never touched.
     */
    private boolean handleUpdate(PutMode putMode, boolean avatarOnly) {
        boolean success = false;
        ApplicationContext context = getAppContext();
        DomainService domain = DomainService.getInstance(context);
        ResponseNode response = domain.getCurrentUser(getChannel(context));
        if (isSuccessful(response) && response.data.me != null) {
            UserNode me = response.data.me;
            // The avatar is cached before anything is stored, so the URI written below points at a
            // file that already holds the downloaded image.
            if (updateCachedImage(context, me.avatarUrl)) {
                ProfileStore store = ProfileStore.getInstance(this);
                if (!avatarOnly) {
                    store.putUserName(me.fullname, putMode);
                    store.putLocationVisible(me.locationVisible, putMode);
                }
                // The stored value is the local file URI, not the server URL; a user without an
                // avatar gets null.
                store.putImageUrl(toCachedUri(context, me.avatarUrl), putMode);
                success = true;
                if (DEBUGMODE) {
                    D.logD(getClass(), "profile updated avatarOnly=" + avatarOnly);
                }
            } else {
                if (DEBUGMODE) {
                    D.logW(getClass(), "failed to update profile (avatar cache)");
                }
            }
        } else {
            if (DEBUGMODE) {
                D.logW(getClass(), "failed to update profile (user)");
            }
        }
        return success;
    }

    /**
     * Every avatar maps to the same cache file, so the URI string (from Uri.fromFile) is identical
     * on each refresh; only a null avatarUrl yields null.
     */
    private String toCachedUri(Context context, String avatarUrl) {
        String uri;
        if (avatarUrl != null) {
            File cachedFile = ImagePicker.getCachedImageFile(context);
            uri = Uri.fromFile(cachedFile).toString();
        } else {
            uri = null;
        }
        return uri;
    }

    /**
     * A null URL means the user has no avatar, so the cached file is deleted and the step still
     * counts as a success.
     */
    private boolean updateCachedImage(ApplicationContext context, String url) {
        boolean success;
        if (url != null) {
            success = cacheImage(context, url);
        } else {
            clearCachedImage();
            success = true;
        }
        return success;
    }

    /**
     * Forces a network download that overwrites the single cache file with the avatar at the given
     * URL.
     */
    private boolean cacheImage(ApplicationContext context, String url) {
        File dstFile = ImagePicker.getCachedImageFile(context);
        return UserService.getInstance(context).downloadAvatarForceNetwork(url, dstFile);
    }

    private void clearCachedImage() {
        // The result of delete is not acted on; it is false when no cached file exists.
        if (ImagePicker.getCachedImageFile(this).delete()) {
            // ok
        } else {
            // failed
        }
    }

    private ApplicationContext getAppContext() {
        return new ApplicationContext(this);
    }

    /**
     * A cancel intent writes null with PutMode.ROLLBACK and leaves ProfileStore to restore the
     * earlier value. success starts as true, so an unmatched action only clears the notification.
     * The debug log calls getNotificationId, which throws for an intent without an id.
     */
    private void handleSet(Intent intent) {
        String action = intent.getAction();
        boolean cancel = intent.getBooleanExtra(EXTRA_CANCEL, false);
        ProfileStore store = ProfileStore.getInstance(this);
        boolean success = true;

        if (DEBUGMODE) {
            D.logD(getClass(), "action=" + action + ", cancel=" + cancel + ", notificationId=" + getNotificationId(intent));
        }

        if (ACTION_SET_NAME.equals(action)) {
            if (cancel) {
                store.putUserName(null, PutMode.ROLLBACK);
                success = true;
            } else {
                success = setName(store, intent.getExtras().getString(EXTRA_NAME));
            }

        } else if (ACTION_SET_IMAGE.equals(action)) {
            if (cancel) {
                // A cancelled image edit also removes the pending JPEG written by
                // updatePendingImage.
                if (!getPendingImageFile().delete()) {
                    // delete failed
                }
                store.putImageUrl(null, PutMode.ROLLBACK);
                success = true;
            } else {
                success = setImage(store, (Bitmap) intent.getExtras().getParcelable(EXTRA_IMAGE));
            }

        } else if (ACTION_SET_DESK_URL.equals(action)) {
            if (cancel) {
                store.putDeskUrl(null, PutMode.ROLLBACK);
                success = true;
            } else {
                success = setDeskUrl(store, intent.getExtras().getString(EXTRA_DESK_URL));
            }
        } else if (ACTION_SET_LOCATION_VISIBLE.equals(action)) {
            if (cancel) {
                store.putLocationVisible(null, PutMode.ROLLBACK);
                success = true;
            } else {
                success = setLocationVisible(store, intent.getExtras().getBoolean(EXTRA_LOCATION_VISIBLE));
            }
        }

        // Success cancels any earlier retry notification with this id; failure posts or replaces
        // it.
        if (success) {
            clearNotification(intent);
        } else {
            retryNotification(intent);
        }
    }

    /**
     * The content intent is the original intent unchanged, so a tap reruns the same operation with
     * the same extras, including the bitmap for an image edit. The delete intent is a copy with
     * cancel=true, so swiping the notification away rolls the store back. Auto-cancel is off; the
     * notification stays until a later run succeeds and clearNotification removes it.
     */
    private void retryNotification(Intent intent) {
        int notificationId = getNotificationId(intent);
        PendingIntent retryPendingIntent = PendingIntent.getService(
                this, REQUEST_ID_RETRY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancelIntent = new Intent(intent);
        cancelIntent.putExtra(EXTRA_CANCEL, true);
        PendingIntent cancelPendingIntent = PendingIntent.getService(
                this, REQUEST_ID_CANCEL, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int defaultTitleId = R.string.sonymap_edit_profile_generic_retry;
        String msg = getString(R.string.sonymap_edit_profile_retry_message);
        NotificationCompat.Builder notificationBuilder =
                newSonyMapNotificationBuilder(this)
                        .setSmallIcon(R.drawable.sonymap_statusbar)
                        .setContentTitle(getString(intent.getIntExtra(EXTRA_RETRY_TEXT_ID, defaultTitleId)))
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentIntent(retryPendingIntent)
                        .setDeleteIntent(cancelPendingIntent)
                        .setAutoCancel(false);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        nm.notify(notificationId, notification);
    }

    private void clearNotification(Intent intent) {
        int notificationId = getNotificationId(intent);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    private int getNotificationId(Intent intent) {
        // -1 marks a missing id: intents from clearProfile or updateProfile carry none, but they
        // never reach this method.
        int actionId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        if (actionId == -1) {
            throw new IllegalArgumentException("no notification id specified for intent " + intent);
        }
        return actionId;
    }

    /**
     * The PENDING write happens before the server call. After a failure the pending value stays in
     * the store until a retry commits it or a cancel rolls it back.
     */
    private boolean setName(ProfileStore store, String userName) {
        store.putUserName(userName, PutMode.PENDING);
        ApplicationContext appContext = new ApplicationContext(this);
        boolean success = UserService.getInstance(appContext).setMyName(userName);
        if (success) {
            store.putUserName(userName, PutMode.COMMIT);
        }
        return success;
    }

    /**
     * Given a bitmap, it first writes a JPEG to the pending file and returns false before touching
     * the store if that fails. Given null, it stores a null pending URI and deletes the server
     * avatar. After the server accepts, handleUpdate downloads the server's avatar into the cache
     * and commits its URI. The pending file is deleted only when that refresh succeeds; otherwise
     * it is kept and the store keeps the pending URI that points at it. The result reports only
     * the server update, not the refresh.
     */
    private boolean setImage(ProfileStore store, Bitmap image) {
        File pendingFile = image == null ? null : getPendingImageFile();
        if (pendingFile != null && !updatePendingImage(pendingFile, image)) {
            return false;
        } else {
            String pendingUri = pendingFile == null ? null : Uri.fromFile(pendingFile).toString();
            store.putImageUrl(pendingUri, PutMode.PENDING);
            ApplicationContext context = new ApplicationContext(this);
            UserService userService = UserService.getInstance(context);
            if (updateServerAvatar(userService, pendingFile)) {
                // update cache
                if (handleUpdate(PutMode.COMMIT, true)) {
                    if (pendingFile != null) {
                        if (pendingFile.delete()) {
                            // ok
                        } else {
                            // failed
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean updateServerAvatar(UserService service, File file) {
        // A null file means the avatar is removed on the server rather than replaced.
        return file == null ? service.deleteMyAvatar() : service.putMyAvatar(file);
    }

    private File getPendingImageFile() {
        // The fixed name means there is only one pending image; a new edit overwrites the file
        // from a previous one.
        return new File(ImagePicker.getPickedDir(this), "pending");
    }

    /**
     * Writes the bitmap as JPEG at quality 80. success becomes true once the stream opens and
     * compress runs; compress's own return value is not checked. Only a failure to open the file
     * is logged, and close errors are swallowed.
     */
    private boolean updatePendingImage(File file, Bitmap image) {
        boolean success = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            success = true;
        } catch (FileNotFoundException e) {
            D.logE(getClass(), "could not write pending image file", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return success;
    }

    /**
     * The store argument is not used, so no pending or committed desk URL is written here; a
     * cancel still issues a ROLLBACK in handleSet.
     */
    private boolean setDeskUrl(ProfileStore store, String deskUrl) {
        // desk URL is not sent to the server; always reported as successful
        return true;
    }

    /**
     * Follows the same PENDING-then-COMMIT order as setName; the boolean is boxed so the store can
     * also take the null used for rollback.
     */
    private boolean setLocationVisible(ProfileStore store, boolean locationVisible) {
        store.putLocationVisible(locationVisible, PutMode.PENDING);
        ApplicationContext appContext = new ApplicationContext(this);
        boolean success = UserService.getInstance(appContext).setMyLocationVisible(locationVisible);
        if (success) {
            store.putLocationVisible(locationVisible, PutMode.COMMIT);
        }
        return success;
    }
}
