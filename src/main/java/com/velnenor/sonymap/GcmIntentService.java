/*
 * Processes cloud messages that a wakeful broadcast receiver hands to this worker thread, and
 * always releases the receiver's wake lock when done. Send-error and deleted-message notices only
 * produce debug output. An app message is decoded from JSON and dropped if it has no sender or is
 * over a day old; otherwise it triggers a cloud sign-in or a location-share request. Share
 * requests are stored in the database, and the row id fixes a notification id of 100000 + id that
 * is shared by the code that shows a notification and the code that cancels it. Replies, swipes
 * and taps are sent as intents to NotificationTargetIntentService, each carrying the same dismiss
 * key.
 */
package com.velnenor.sonymap;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloudapi.CloudApi.Share.ShareLocation.LocationType;
import com.velnenor.sonymap.cloudapi.gcm.GcmRequest;
import com.velnenor.sonymap.cloudapi.gcm.RequestType;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.location.LocationUtil;
import com.velnenor.sonymap.provider.DbOpenHelper;
import com.velnenor.sonymap.provider.DbOpenHelper.DismissLocationRequestData;
import com.velnenor.sonymap.ui.NotificationHelper;
import com.velnenor.sonymap.utils.SharedPrefsUtils;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Intent service that handles received GCM messages.
 *
 * <p><b>Pull location</b>: another user asks for this user's location. If location sharing is enabled
 * the location (or an OOO message when no location is available) is sent back directly, otherwise a
 * notification offers to share the location
 * ({@link NotificationTargetIntentService#ACTION_LOCATION_RESPONSE_SHARE}) or to decline
 * ({@link NotificationTargetIntentService#ACTION_LOCATION_RESPONSE_OOO}).
 *
 * <p><b>Push location</b>: another user sent a location and/or a message, which is shown as a
 * notification that opens the location in {@link SonyMapActivity}.
 *
 * <p><b>Dismiss</b>: a request was handled elsewhere, the matching notification is cancelled.
 */
public class GcmIntentService extends IntentService {
    public static final String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_DATA = "message_data";

    public GcmIntentService() {
        // Use the class name for worker thread name.
        super(GcmIntentService.class.getName());
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Every path ends in the
     * finally block, which releases the wake lock: empty extras, the early return for a missing
     * sender email, and thrown exceptions alike.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // Classifies the intent as a send error, a deleted-on-server notice or a normal
            // message; only normal messages carry the app payload read below.
            String messageType = gcm.getMessageType(intent);

            if (extras == null || extras.isEmpty()) { // has effect of unparcelling Bundle
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // System notices produce a debug notification and a log entry; in release builds
                // they are dropped without any effect.
                if (DEBUGMODE) {
                    showNotification("Send error: " + extras.toString());
                    D.logD(getClass(), "Send error: " + extras.toString());
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                if (DEBUGMODE) {
                    showNotification("Deleted messages on server: " + extras.toString());
                    D.logD(getClass(), "Deleted messages on server: " + extras.toString());
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The app payload is a JSON string stored under this key; a message without it is
                // ignored.
                String data = extras.getString("sonymap_data");
                if (data != null) {
                    Gson gson = new Gson();
                    GcmRequest gcmRequest = gson.fromJson(data, GcmRequest.class);

                    try {
                        gcmRequest.getMessageData();
                        String messageTypeFromCloud = gcmRequest.getMessageType();
                        long dataSentDate = gcmRequest.getDataSentDate();
                        String senderEmail = gcmRequest.getSenderEmail();

                        // A message with no sender email is not handled at all; the push and pull
                        // notifications below use that email for their title.
                        if (senderEmail == null) {
                            if (DEBUGMODE) {
                                D.logD(getClass(), "No source email!");
                            }
                            return;
                        }

                        // The cutoff is the current time minus 86,400,000 ms. A message sent 25
                        // hours ago falls below the cutoff and is only logged as ignored, while
                        // one sent 2 hours ago is handled.
                        long sameDay = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                        if (dataSentDate > sameDay) {

                            // An unrecognised type string yields null and is only logged. A
                            // recognised type other than these two cases throws IOException, which
                            // the catch below logs only in debug builds.
                            RequestType reqType = RequestType.fromString(messageTypeFromCloud);
                            if (reqType != null) {
                                switch (reqType) {
                                    case SIGN_IN:
                                        // Asks the network executor to sign in to the cloud;
                                        // nothing else is done for this message type.
                                        NetworkExecutor.getInstance().signInToCloudAsync(new ApplicationContext(this), true);
                                        break;
                                    case SHARE_LOCATION:
                                        handleShareLocation(gcmRequest);
                                        break;
                                    default:
                                        throw new IOException("No request type!");
                                }
                            } else {
                                if (DEBUGMODE) {
                                    D.logD(getClass(), "No request type!");
                                }
                            }
                            // Logged after dispatch, for handled types and for unrecognised ones.
                            if (DEBUGMODE) {
                                D.logD(getClass(), "Received: " + extras.toString());
                            }
                        } else {
                            if (DEBUGMODE) {
                                D.logD(getClass(), "Ignored: " + extras.toString());
                            }
                        }
                    } catch (IOException | JSONException e) {
                        if (DEBUGMODE) {
                            D.logE(getClass(), e);
                        }
                    }
                }
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * The location type is carried in the extra data field; an unknown value yields null and the
     * message is dropped with no database write. For push and pull the request is stored first,
     * and only a row id other than -1 leads to a notification or a reply.
     */
    private void handleShareLocation(GcmRequest gcmRequest) throws JSONException {
        LocationType locationType = LocationType.fromString(gcmRequest.getExtraData());
        if (locationType != null) {
            Credentials credentials = Credentials.getCredentials(this);
            String myThingId = credentials.getUserId();
            // The dismiss key holds the sent date, the type, the sender thing id and this user's
            // thing id. It is attached to every intent built from this request so that the request
            // can be matched later. A DISMISS message carries the same four fields in its message
            // data.
            String dismissJson = new Gson().toJson(new DismissLocationRequestData(
                    gcmRequest.getDataSentDate(), locationType, gcmRequest.getSenderThingId(), myThingId));

            // persist request in DB
            long id = -1;
            DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(this);
            switch (locationType) {
                case PUSH:
                    // push event includes a location url as messageData
                    id = dbOpenHelper.addIncomingLocationRequest(locationType.getType(),
                            gcmRequest.getDataSentDate(), gcmRequest.getMessageData(),
                            gcmRequest.getSenderThingId(), gcmRequest.getSenderEmail(), myThingId, true);
                    if (id != -1) {
                        handlePushRequest(gcmRequest, dismissJson, id);
                    }
                    break;
                case PULL:
                    id = dbOpenHelper.addIncomingLocationRequest(locationType.getType(),
                            gcmRequest.getDataSentDate(), null,
                            gcmRequest.getSenderThingId(), gcmRequest.getSenderEmail(), myThingId, true);
                    if (id != -1) {
                        handlePullRequest(gcmRequest, dismissJson, id);
                    }
                    break;
                case DISMISS:
                    // For DISMISS, the message data is itself a dismiss key that names another
                    // request by type, sent time, sender and recipient; invalid JSON gives null
                    // and nothing happens.
                    DismissLocationRequestData dismissData = parseDismissData(gcmRequest.getMessageData());
                    if (dismissData != null) {
                        // A result other than -1 goes through the same 100000 + id formula used
                        // when the notification was shown, so the matching notification is
                        // cancelled.
                        id = dbOpenHelper.dismissIncomingLocationRequest(
                                dismissData.type.getType(), dismissData.gcmTime, dismissData.from,
                                dismissData.to);
                        if (id != -1) {
                            handleDismissNotificationRequest(id);
                        }
                    }
                    break;
                default:
                    // Any other type throws in debug builds and is silently ignored otherwise.
                    if (DEBUGMODE) { throw new RuntimeException("No such type " + locationType); }
                    break;
            }
        }
    }

    /**
     * Parse dismiss info contained in json string.
     * @param dismissJson json with {@link DismissLocationRequestData} dismiss info
     * @return parsed dismiss info, or <code>null</code> if the json is invalid
     */
    private DismissLocationRequestData parseDismissData(String dismissJson) {
        // A syntax error returns null instead of propagating, so a malformed dismiss message ends
        // quietly in the DISMISS branch.
        DismissLocationRequestData dismissData;
        try {
            Gson gson = new Gson();
            dismissData = gson.fromJson(dismissJson, DismissLocationRequestData.class);
        } catch (JsonSyntaxException e) {
            if (DEBUGMODE) {
                D.logD(getClass(), "invalid dismissJson=" + dismissJson);
            }
            dismissData = null;
        }

        return dismissData;
    }

    /**
     * Used only for debug output. The fixed id 5 means each new message replaces the previous
     * debug notification, and tapping it opens SonyMapActivity with no data.
     */
    private void showNotification(String msg) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                SonyMapActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.smartoffice)
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(5, mBuilder.build());
    }

    /**
     * Display push location notification, which is cancelable.
     */
    private void showPushNotification(int notificationId, String msg, Uri uri, GcmRequest gcm, String dismissJson) {
        // The content intent opens the map at the pushed location URI with the sender extras and
        // the dismiss key; the delete intent reports a swipe. FLAG_ONE_SHOT lets each pending
        // intent fire only once.
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // cancelable on click intent
        Intent activityIntent = new Intent(this, SonyMapActivity.class);
        activityIntent.setAction(Intent.ACTION_VIEW);
        activityIntent.setData(uri);
        addGcmExtras(activityIntent, gcm);
        activityIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_DISMISS_JSON, dismissJson);
        // Using the notification id as the request code keeps the pending intents of different
        // requests apart, so one notification does not pick up another's extras.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
                activityIntent, PendingIntent.FLAG_ONE_SHOT);

        // delete notification on dismiss intent
        PendingIntent dismissIntent = createDismissIntent(notificationId, dismissJson);

        // The timestamp is set to the sender's sent date, so the notification shows when the
        // request was sent rather than when it arrived.
        Notification mNotification = NotificationHelper.newSonyMapNotificationBuilder(this)
                .setSmallIcon(R.drawable.sonymap_pin_white)
                .setContentTitle(StringUtils.niceifyName(gcm.getSenderEmail()))
                .setContentText(msg)
                .setWhen(gcm.getDataSentDate())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(activityPendingIntent)
                .setDeleteIntent(dismissIntent)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(notificationId, mNotification);
    }

    /**
     * Builds three intents that share one request code: the content tap, a share action and a
     * decline action. The share action is added only when selfIsOnMap is true.
     */
    private void showPullNotification(int notificationId, String msg, Uri uri, boolean selfIsOnMap, GcmRequest gcm, String dismissJson) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // cancelable on click intent
        Intent activityIntent = new Intent(this, SonyMapActivity.class);
        activityIntent.setAction(Intent.ACTION_VIEW);
        activityIntent.setData(uri);
        addGcmExtras(activityIntent, gcm);
        activityIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_DISMISS_JSON, dismissJson);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
                activityIntent, PendingIntent.FLAG_ONE_SHOT);

        // action: send location directly
        Intent sendLocationIntent = new Intent(this, NotificationTargetIntentService.class);
        sendLocationIntent.setAction(NotificationTargetIntentService.ACTION_LOCATION_RESPONSE_SHARE);
        sendLocationIntent.setData(uri);
        addGcmExtras(sendLocationIntent, gcm);
        sendLocationIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_ID, notificationId);
        // The time is stamped when the notification is built, not when the action is tapped.
        // NotificationTargetIntentService reuses the URI location only if it is under 5000 ms old,
        // so a tap 10 seconds later fetches a fresh location.
        sendLocationIntent.putExtra(NotificationTargetIntentService.EXTRA_LOCATION_TIME, System.currentTimeMillis());
        sendLocationIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_DISMISS_JSON, dismissJson);
        // Share and decline go to the same service with the same request code; their different
        // actions keep the two pending intents distinct.
        PendingIntent sendLocationPendingIntent = PendingIntent.getService(getApplicationContext(), notificationId,
                sendLocationIntent, PendingIntent.FLAG_ONE_SHOT);

        // action: reply with ooo directly
        Intent rejectLocationIntent = new Intent(this, NotificationTargetIntentService.class);
        rejectLocationIntent.setAction(NotificationTargetIntentService.ACTION_LOCATION_RESPONSE_OOO);
        rejectLocationIntent.setData(uri);
        addGcmExtras(rejectLocationIntent, gcm);
        // The notification id lets the target service cancel this notification when an action is
        // tapped; the content intent carries no such id.
        rejectLocationIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_ID, notificationId);
        rejectLocationIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_DISMISS_JSON, dismissJson);
        PendingIntent rejectLocationPendingIntent = PendingIntent.getService(getApplicationContext(), notificationId,
                rejectLocationIntent, PendingIntent.FLAG_ONE_SHOT);

        // delete notification on dismiss intent
        PendingIntent dismissIntent = createDismissIntent(notificationId, dismissJson);

        NotificationCompat.Builder notificationBuilder = NotificationHelper.newSonyMapNotificationBuilder(this)
                .setSmallIcon(R.drawable.sonymap_pin_white)
                .setContentTitle(StringUtils.niceifyName(gcm.getSenderEmail()))
                .setContentText(msg)
                .setWhen(gcm.getDataSentDate())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(activityPendingIntent)
                .setDeleteIntent(dismissIntent)
                .setAutoCancel(true);

        if (selfIsOnMap) {
            // only show share button if a location is available
            notificationBuilder.addAction(R.drawable.sonymap_my_pos, getString(R.string.sonymap_share_location_directly), sendLocationPendingIntent);
        }

        // Decline is always offered, so a user without a location can still send the out-of-office
        // reply.
        notificationBuilder.addAction(R.drawable.sonymap_decline, getString(R.string.sonymap_share_ooo), rejectLocationPendingIntent);

        Notification mNotification = notificationBuilder.build();

        notificationManager.notify(notificationId, mNotification);
    }


    /**
     * Called with push GCM Messages. Parses the location uri in the message and shows a notification
     * with the sender's location and/or message text.
     *
     * @param gcm the push location {@link GcmRequest}
     * @see #handlePullRequest
     */
    private void handlePushRequest(GcmRequest gcm, String dismissJson, long id) {
        // A push's message data is a location URI; the parsed result may hold a geo point, a
        // message, both or neither.
        Uri uri = Uri.parse(gcm.getMessageData());
        LocationUri.ParsedLocationUri parseResult = LocationUri.ParsedLocationUri.parse(uri);
        String locationText = null;

        // Show a location message and optionally a message text

        String message = parseResult.mMessage;
        if (parseResult.mGeoPoint != null) {
            int buildingId = parseResult.mGeoPoint.getBuildingId();
            int floorId = parseResult.mGeoPoint.getFloorId();

            // Look up the floor name in the map cache
            MapCacheHandler mapCacheHandler = MapCacheHandler.getInstance(this);
            // Blocks this worker thread until the map cache is ready, so the floor lookup below
            // runs against loaded data.
            mapCacheHandler.waitForCacheReady();
            SearchData searchData = mapCacheHandler.getSearchDataFromBuildingAndFloor(buildingId, floorId);

            if (searchData != null) {
                locationText = searchData.getFloorName();
            } else { // No info in cache.
                locationText = "Unknown"; // TODO: Needs string resource?
            }
        }

        String notificationMessage = null;

        // There are four cases: location and message, location only, message only, or neither. The
        // last case only logs a warning in debug builds and shows no notification.
        if (locationText != null) {
            if (message != null) {
                notificationMessage = getString(R.string.sonymap_sender_is_at_with_message, locationText, message);
            } else {
                notificationMessage = getString(R.string.sonymap_sender_is_at, locationText);
            }
        } else if (message != null) {
            notificationMessage = getString(R.string.sonymap_message_notification, message);
        } else {
            if (DEBUGMODE) {
                D.logW(getClass(), "Empty push message id=" + id + ", dismissJson=" + dismissJson);
            }
        }

        if (notificationMessage != null) {
            // Show notification
            int notid = 100000 + (int) id;
            showPushNotification(notid, notificationMessage, uri, gcm, dismissJson);
        }
    }

    /**
     * Called with pull GCM Messages, where another user asks for this user's location.
     *
     * <ul>
     * <li>Get the current location, if any, and add it to the request url</li>
     * <li>If location sharing is enabled, reply directly with the location, or OOO if there is none</li>
     * <li>Otherwise show a notification that lets the user choose</li>
     * </ul>
     *
     * @see #handlePushRequest
     */
    private void handlePullRequest(GcmRequest gcm, String dismissJson, long id) {
        // Returns null when no location can be obtained; both the URL building and the reply
        // choice below branch on that.
        Location location = LocationUtil.getOneShotLocation(new ApplicationContext(this));

        Uri requestUrl = Uri.parse(LocationUri.getRequestUrl());
        Uri.Builder uriBuilder = requestUrl.buildUpon();

        // Building and floor come from the location extras, and Bundle.getInt returns 0 for a
        // missing key. For example, building 3 and floor 7 append b=3 and f=7, followed by lat and
        // lon. With no location, the bare request URL is used.
        if (location != null) {
            uriBuilder.appendQueryParameter("b",
                    String.valueOf(location.getExtras().getInt("buildingID")));
            uriBuilder.appendQueryParameter("f",
                    String.valueOf(location.getExtras().getInt("floorID")));

            uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            uriBuilder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));

            requestUrl = uriBuilder.build();
        }

        if (shareLocationEnabled()) {
            // handled by NotificationTargetIntentService
            Intent service = new Intent(this, NotificationTargetIntentService.class);
            // With a location the reply shares it; without one, an out-of-office message is sent
            // back instead.
            if (location != null) {
                service.setAction(NotificationTargetIntentService.ACTION_LOCATION_RESPONSE_SHARE);
            } else {
                service.setAction(NotificationTargetIntentService.ACTION_LOCATION_RESPONSE_OOO);
            }
            service.setData(requestUrl);
            service.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_DISMISS_JSON, dismissJson);
            // Stamped with the current time so the target service reuses this location when it
            // runs within 5000 ms.
            service.putExtra(NotificationTargetIntentService.EXTRA_LOCATION_TIME, System.currentTimeMillis());
            addGcmExtras(service, gcm);
            // No notification id extra is set, so getNotificationId returns -1 and the target
            // service cancels nothing before replying.
            startService(service);

        } else {
            int notid = 100000 + (int) id;
            String message = getString(R.string.sonymap_wants_to_know_where_you_are);
            // Passes whether a location was found, which decides whether the notification offers
            // the share action.
            showPullNotification(notid, message, requestUrl, location != null, gcm, dismissJson);
        }
    }

    /**
     * Add sender id, sender email and sent date of a Google Cloud Message to an intent.
     * @param intent send intent
     * @param gcm received GCM request
     */
    public static void addGcmExtras(Intent intent, GcmRequest gcm) {
        // The keys come from LocationUri, so any reader using those constants finds the sender id,
        // the sender email and the sent date as a long.
        intent.putExtra(LocationUri.EXTRA_SENDER_ID, gcm.getSenderThingId());
        intent.putExtra(LocationUri.EXTRA_SENDER_EMAIL, gcm.getSenderEmail());
        intent.putExtra(LocationUri.EXTRA_GCM_DATE, gcm.getDataSentDate());
    }

    /**
     * Check if we should share our location without prompt.
     */
    private boolean shareLocationEnabled() {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(this);
        // Returns true when the key has never been written, so a fresh install replies to pull
        // requests without asking.
        return prefs.getBoolean("ShareLocation", true);
    }

    /**
     * Create a dismiss intent that gets executed if the notification is removed (swipe).
     * --> {@link com.velnenor.sonymap.NotificationTargetIntentService#ACTION_NOTIFICATION_REMOVED}.
     */
    private PendingIntent createDismissIntent(int notificationId, String dismissJson) {
        // The delete intent targets ACTION_NOTIFICATION_REMOVED, which only sends the dismiss key
        // to the cloud and cancels nothing, because the user has already removed the notification.
        Intent dismissIntent = new Intent(this, NotificationTargetIntentService.class);
        dismissIntent.setAction(NotificationTargetIntentService.ACTION_NOTIFICATION_REMOVED);
        dismissIntent.putExtra(NotificationTargetIntentService.EXTRA_NOTIFICATION_DISMISS_JSON, dismissJson);
        PendingIntent pendingDismissIntent = PendingIntent.getService(getApplicationContext(), notificationId,
                dismissIntent, PendingIntent.FLAG_ONE_SHOT);
        return pendingDismissIntent;
    }

    /**
     * Handle a dismiss notification request.
     * This cancels the notification id associated with the id.
     *
     * @param id Primary key to dismiss.
     */
    private void handleDismissNotificationRequest(long id) {
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Must match the 100000 + id used when the push or pull notification was shown; for
        // example, row 7 cancels notification 100007.
        int notid = 100000 + (int) id;
        notificationManager.cancel(notid);
    }
}
