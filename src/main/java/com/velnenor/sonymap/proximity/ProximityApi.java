/*
 * Builds the endpoint URLs for uploading location, proximity, beacon and floor-plan app events.
 * Each getter calls baseUrl, which picks the development or production host through
 * DevDomainHelper.isDev with the key "DevProximity" and passes the result through
 * DevDomainHelper.backendUrl. The choice is therefore made again on every call.
 */
package com.velnenor.sonymap.proximity;

import android.content.Context;

import com.velnenor.sonymap.utils.DevDomainHelper;

public class ProximityApi {

    public static final String BASE_URL_DEV = "https://events-dev.example";
    public static final String BASE_URL_PRD = "https://events.example";

    public static String baseUrl(Context context) {
        boolean isDevApi = DevDomainHelper.isDev(context, "DevProximity");
        return DevDomainHelper.backendUrl(isDevApi ? BASE_URL_DEV : BASE_URL_PRD);
    }

    public static String locationEvents(Context context) {
        return baseUrl(context) + "/locationevents";
    }

    public static String proximityEvents(Context context) {
        return baseUrl(context) + "/proximityevents";
    }

    public static String beaconEvents(Context context) {
        return baseUrl(context) + "/beaconevents";
    }

    public static String floorPlanAppEvents(Context context) {
        return baseUrl(context) + "/floorplanappevents";
    }

}
