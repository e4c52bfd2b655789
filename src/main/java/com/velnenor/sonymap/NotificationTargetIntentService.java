package com.velnenor.sonymap;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.ericsson.indoormaps.model.GeoPoint;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.GaeCommunication;
import com.velnenor.sonymap.cloud.SignInData;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.location.LocationUtil;
import com.velnenor.sonymap.utils.LocationShareUtils;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

/**
 * Handles the intents sent from notifications and from {@link GcmIntentService}: location responses,
 * removed notifications and dismissal of the set desk notification.
 */
public class NotificationTargetIntentService extends IntentService {
    /** Reply to a location request with an out-of-office message. */
    public static final String ACTION_LOCATION_RESPONSE_OOO = "com.velnenor.sonymap.ACTION_LOCATION_RESPONSE_OOO";
    /** Reply to a location request with my location. */
    public static final String ACTION_LOCATION_RESPONSE_SHARE = "com.velnenor.sonymap.ACTION_LOCATION_RESPONSE_SHARE";

    /**
     * Notification id of a notification to be cancelled but not cloud notification dismissed (if exits).
     * @see #EXTRA_NOTIFICATION_DISMISS_JSON
     */
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    /**
     * Key for extras containing the dismiss json string.
     * This dismiss json is sent back to the cloud to indicate
     * that this request/event is handled, and cloud notification should be removed.
     */
    public static final String EXTRA_NOTIFICATION_DISMISS_JSON = "cloudNotificationDismissData";
    /** Time when the location in the intent data was taken. */
    public static final String EXTRA_LOCATION_TIME = "uri_time";

    /**
     * A notification was displayed to user and manually removed.
     * Extras contain key {@link #EXTRA_NOTIFICATION_DISMISS_JSON}.
     */
    public static final String ACTION_NOTIFICATION_REMOVED = "com.velnenor.sonymap.ACTION_NOTIFICATION_REMOVED";

    public NotificationTargetIntentService() {
        super(NotificationTargetIntentService.class.getName()); // Use the class name for worker thread name.
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();

            // Matched against a bare literal, so senders of this action must use exactly this
            // string.
            if ("ACTION_DISMISS_SET_DESK_NOTIFICATION".equals(action)) {
                handleDismissSetDeskNotification();
            } else if (ACTION_LOCATION_RESPONSE_SHARE.equals(action)) {
                // Cancels the notification before replying, so the buttons disappear while the
                // reply is sent. Only intents from the notification's action buttons carry a
                // notification id. The automatic reply has none and cancels nothing.
                cancelNotificationFromExtra(intent);
                handleLocationResponseShare(intent);
            } else if (ACTION_LOCATION_RESPONSE_OOO.equals(action)) {
                cancelNotificationFromExtra(intent);
                handleLocationResponseOoo(intent);
            } else if (ACTION_NOTIFICATION_REMOVED.equals(action)) {
                // The user already removed the notification, so only the cloud request is
                // dismissed.
                dismissCloudRequest(new ApplicationContext(this), intent);
                // only dismiss request, not cancelling notification in this case
            }
        }
    }

    /**
     * Get the notification id from intent extras.
     *
     * @param intent
     * @return The notification id that was used or <code>-1</code> if none exists.
     * @see #EXTRA_NOTIFICATION_ID
     */
    public static int getNotificationId(Intent intent) {
        // Returns -1 when there are no extras or the key is missing; callers treat -1 as nothing
        // to cancel.
        int notificationId = -1;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_NOTIFICATION_ID)) {
                notificationId = extras.getInt(EXTRA_NOTIFICATION_ID);
            }
        }

        return notificationId;
    }

    private void cancelNotificationFromExtra(Intent intent) {
        int notificationId = getNotificationId(intent);
        if (notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    private void handleDismissSetDeskNotification() {
        // Don't show the set desk notification again, then remove it
        SharedPreferences sharedPreferences = SharedPrefsUtils.getPrefs(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Persisted so the set desk notification is not shown again; apply writes asynchronously.
        editor.putBoolean("ShowSonyMapCloudSetDeskNotification", false);
        editor.apply();

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 4 of the set desk notification.
        notificationManager.cancel(4);
    }

    /**
     * Share the location from the intent data with the requesting user, or a fresh location via
     * {@link LocationUtil} if it's missing or too old.
     */
    private void handleLocationResponseShare(Intent intent) {

        // parse data from message
        LocationUri.ParsedLocationData data = LocationUri.ParsedLocationData.parse(intent);
        // Unparseable intent data means nothing is shared and the cloud request stays open.
        if (data.mParsedUri != null) {
            GeoPoint geoPoint = data.mParsedUri.mGeoPoint;
            // A missing time defaults to 0, which makes the difference huge and forces a fresh
            // location. A location stamped 3,000 ms ago is reused; one stamped 6,000 ms ago is
            // replaced.
            long uriToldDiff = System.currentTimeMillis() - intent.getLongExtra(EXTRA_LOCATION_TIME, 0);

            if (geoPoint == null || uriToldDiff > 5000) {
                // We get a new location if the one in extras is null or older than 5 seconds
                Location location = LocationUtil.getOneShotLocation(new ApplicationContext(this));
                if (location != null) {
                    // If we fail to filter, we send old one instead of new...
                    GeoPoint locationPoint = LocationUtil.filterPosition(location);
                    if (locationPoint != null) {
                        geoPoint = locationPoint;
                    }
                }
            }

            String message = getString(R.string.sonymap_share_location_automatic_location);
            ApplicationContext context = new ApplicationContext(this);
            String recipientId = data.mSenderId;
            // The reply goes to the sender of the original request.
            LocationShareUtils.shareGeoLocation(context, geoPoint, recipientId, message);
            // Dismissed after the share call returns.
            dismissCloudRequest(context, intent);
        }
    }

    /**
     * Send OOO message to gcm thingId.
     */
    private void handleLocationResponseOoo(Intent intent) {
        // parse data from message
        LocationUri.ParsedLocationData data = LocationUri.ParsedLocationData.parse(intent);
        // Unparseable intent data means no OOO message is sent and the cloud request stays open.
        if (data.mParsedUri != null) {
            String recipientId = data.mSenderId;
            ApplicationContext context = new ApplicationContext(this);
            LocationShareUtils.shareMessage(context, getString(R.string.sonymap_im_ooo_message), recipientId);
            dismissCloudRequest(context, intent);
        }
    }

    /**
     * Dismiss cloud request if intent contains extra for this.
     * @param context context
     * @param intent intent
     * @see #EXTRA_NOTIFICATION_DISMISS_JSON
     */
    public static void dismissCloudRequest(ApplicationContext context, Intent intent) {
        // A missing intent, extras, dismiss JSON, sign-in data or thing id makes this a silent
        // no-op. The request is dismissed as the currently signed-in user, not as the recipient
        // recorded in the JSON.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String dismissJson = extras.getString(EXTRA_NOTIFICATION_DISMISS_JSON);
                if (dismissJson != null) {
                    // dismiss as the currently signed in user
                    SignInData signInData = GaeCommunication.getInstance(context).getSignInData();
                    if (signInData != null) {
                        String myThingId = signInData.getSignInResult().getThingId();
                        if (myThingId != null) {
                            LocationShareUtils.dismissCloudRequest(context, dismissJson, myThingId);
                        }
                    }
                }
            }
        }
    }
}
