/*
 * Builds URL strings for showing a place, requesting a map, updating a desk and sending a message.
 * Each one joins a scheme, the fixed host constant and a path, then adds URL-encoded query values.
 * The query keys and paths are public constants shared with callers. getDeskUriAndDate instead
 * extends a desk URI taken from a UserResult with that result's date.
 */
package com.velnenor.sonymap.cloudapi;

import com.velnenor.sonymap.cloudapi.user.UserResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LocationUri {

    public static final String SONYMAP_LOCATION_PREFIX = "loc";
    public static final String SONYMAP_LOCATION_BUILDING = "b";
    public static final String SONYMAP_LOCATION_FLOOR = "f";
    public static final String SONYMAP_LOCATION_DATE = "d";
    public static final String SONYMAP_LOCATION_LATITUDE = "lat";
    public static final String SONYMAP_LOCATION_LONGITUDE = "lon";
    public static final String SONYMAP_LOCATION_MESSAGE = "m";
    public static final String SONYMAP_PREFIX_SONYMAP = "sonymap://";
    public static final String SONYMAP_PREFIX_HTTP = "http://";
    public static final String SONYMAP_LOCATION_SOURCE = "source";
    public static final String SONYMAP_LOCATION_APP_NAME = "a";
    public static final String SONYMAP_LOCATION_PATH_APP_REQUEST = "/app/";
    public static final String SONYMAP_APPLICATION_NATIVE_CONTENT = "maps.vendor.example";
    public static final String SONYMAP_LOCATION_PATH_DESK = "/desk/";
    public static final String SONYMAP_LOCATION_PATH_SHOW = "/show/";
    public static final String SONYMAP_LOCATION_PATH_REQUEST = "/request/";
    public static final String SONYMAP_LOCATION_PATH_MESSAGE = "/message/";
    public static final String SONYMAP_LOCATION_PATH_MY_POSITION = "/myposition";

    /**
     * Get the Sony Map location URL.
     *
     * @param prefix Scheme used in URL.
     * @param location Search string for the location, i.e. room name or so.
     * @param building Id for the building.
     * @param floor Id for the floor.
     * @param latitude Latitude of the location.
     * @param longitude Longitude of the location.
     * @param message Optional message to append, may be null.
     */
    public static String getShareUrl(String prefix, String location, int building, int floor,
                                     double latitude, double longitude, String message) {
        StringBuilder b = new StringBuilder();
        b.append(prefix);
        b.append(SONYMAP_APPLICATION_NATIVE_CONTENT);
        // A null or empty location leaves this empty, so the URL still carries "loc=" with no
        // value.
        String encodedLocation = "";
        String lat = "";
        String lon = "";
        String bid = "";
        String fid = "";

        // The path and query are appended only after all four encodings succeed. If one throws,
        // the catch returns just the prefix and host.
        try {
            lat = URLEncoder.encode(Double.toString(latitude), "UTF-8");
            lon = URLEncoder.encode(Double.toString(longitude), "UTF-8");
            bid = URLEncoder.encode(Integer.toString(building), "UTF-8");
            fid = URLEncoder.encode(Integer.toString(floor), "UTF-8");
            if (location != null && location.length() > 0) {
                // The inner catch lets a failed location encoding fall back to an empty loc while
                // the rest of the query is still built.
                try {
                    encodedLocation = URLEncoder.encode(location, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    encodedLocation = "";
                    uee.printStackTrace();
                }
            }
            b.append(SONYMAP_LOCATION_PATH_SHOW);
            b.append("?");
            b.append(SONYMAP_LOCATION_PREFIX);
            b.append("=");
            b.append(encodedLocation);
            b.append("&");
            b.append(SONYMAP_LOCATION_BUILDING);
            b.append("=");
            b.append(bid);
            b.append("&");
            b.append(SONYMAP_LOCATION_FLOOR);
            b.append("=");
            b.append(fid);
            b.append("&");
            b.append(SONYMAP_LOCATION_LATITUDE);
            b.append("=");
            b.append(lat);
            b.append("&");
            b.append(SONYMAP_LOCATION_LONGITUDE);
            b.append("=");
            b.append(lon);

            // Only null leaves out the m parameter. An empty message still ends the URL with "m=".
            if (message != null) {
                String encodedMessage = URLEncoder.encode(message, "UTF-8");
                b.append("&");
                b.append(SONYMAP_LOCATION_MESSAGE);
                b.append("=");
                b.append(encodedMessage);
            }

        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return b.toString();
    }

    /**
     * Get the map request URL
     */
    public static String getRequestUrl() {
        StringBuilder b = new StringBuilder();
        b.append(SONYMAP_PREFIX_SONYMAP);
        b.append(SONYMAP_APPLICATION_NATIVE_CONTENT);
        b.append(SONYMAP_LOCATION_PATH_REQUEST);
        return b.toString();
    }

    /**
     * Get the update desk URL.
     *
     * @param building Id for the building.
     * @param floor Id for the floor.
     * @param latitude Latitude of the desk.
     * @param longitude Longitude of the desk.
     */
    public static String getUpdateDeskUrl(int building, int floor, double latitude,
                                          double longitude) {
        StringBuilder b = new StringBuilder();
        b.append(SONYMAP_PREFIX_SONYMAP);
        b.append(SONYMAP_APPLICATION_NATIVE_CONTENT);
        String lat = "";
        String lon = "";
        String bid = "";
        String fid = "";

        try {
            lat = URLEncoder.encode(Double.toString(latitude), "UTF-8");
            lon = URLEncoder.encode(Double.toString(longitude), "UTF-8");
            bid = URLEncoder.encode(Integer.toString(building), "UTF-8");
            fid = URLEncoder.encode(Integer.toString(floor), "UTF-8");
            b.append(SONYMAP_LOCATION_PATH_DESK);
            b.append("?");
            b.append(SONYMAP_LOCATION_BUILDING);
            b.append("=");
            b.append(bid);
            b.append("&");
            b.append(SONYMAP_LOCATION_FLOOR);
            b.append("=");
            b.append(fid);
            b.append("&");
            b.append(SONYMAP_LOCATION_LATITUDE);
            b.append("=");
            b.append(lat);
            b.append("&");
            b.append(SONYMAP_LOCATION_LONGITUDE);
            b.append("=");
            b.append(lon);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        return b.toString();
    }

    /**
     * Get the message URL.
     *
     * @param msg The msg to send.
     * @return the URL, or null if msg is null or empty.
     */
    public static String getMessageUrl(String msg) {
        StringBuilder b = new StringBuilder();
        b.append(SONYMAP_PREFIX_SONYMAP);
        b.append(SONYMAP_APPLICATION_NATIVE_CONTENT);

        if (msg != null && msg.length() > 0) {
            try {
                String encodedMsg = URLEncoder.encode(msg, "UTF-8");
                b.append(SONYMAP_LOCATION_PATH_MESSAGE);
                b.append("?");
                b.append(SONYMAP_LOCATION_MESSAGE);
                b.append("=");
                b.append(encodedMsg);
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                return null;
            }
            return b.toString();
        }

        return null;
    }

    public static String getDeskUriAndDate(UserResult result) {
        if (result != null) {
            String deskUri = result.getDeskUri();
            // A null result or null desk URI gives null, and an empty URI comes back empty without
            // a date. A non-empty one gets "&d=" plus getDeskDate(), joined with "&" whether or
            // not it already has a query. For example "...?b=3" with date 10 becomes
            // "...?b=3&d=10".
            if (deskUri != null) {
                if (deskUri.length() > 0) {
                    deskUri += "&" + SONYMAP_LOCATION_DATE + "=" + result.getDeskDate();
                }
                return deskUri;
            }
        }
        return null;
    }
}
