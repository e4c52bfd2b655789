/*
 * Re-sends a cloud location request from the values in an intent's extras and records the retry as
 * a tracked location event. Intents with any other action are ignored, since IntentService runs
 * onHandleIntent for each queued intent on its worker thread.
 */
package com.velnenor.sonymap.cloud;

import android.app.IntentService;
import android.content.Intent;

import com.velnenor.sonymap.cloudapi.CloudApi;
import com.velnenor.sonymap.utils.GATracker;

public class NetworkRetryService extends IntentService {

    /** Action for retrying a cloud location request. */
    public static final String ACTION_CLOUD_LOCATION_REQUEST
            = "com.velnenor.sonymap.ACTION_CLOUD_LOCATION_REQUEST";

    /** This intent service retries network requests. */
    public NetworkRetryService() {
        super(NetworkRetryService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        // The constant is the receiver of equals, so an intent with a null action skips this
        // branch and is not handled.
        if (ACTION_CLOUD_LOCATION_REQUEST.equals(action)) {
            CloudApi.Share.ShareLocation.LocationType locationType
                = CloudApi.Share.ShareLocation.LocationType.fromString(intent.getStringExtra("message_type"));
            // getStringExtra and getStringArrayExtra return null for a missing extra, so the data
            // or recipient ids can reach the executor as null.
            String data = intent.getStringExtra("message_data");
            String[] recipientIds = intent.getStringArrayExtra("recipientIds");
            NetworkExecutor.getInstance().sendCloudLocationRequestAsync(
                    new ApplicationContext(this), locationType, data, recipientIds);
            GATracker.trackEvent(this, GATracker.GACategory.LOCATION, GATracker.GAAction.RETRY,
                    "cloud_location_request");
        }
    }
}
