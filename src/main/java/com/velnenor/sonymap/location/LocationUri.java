package com.velnenor.sonymap.location;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.geo.GeoPoint;

import java.util.Arrays;
import java.util.List;

/**
 * Location-based URI made of a type path and optional query parameters. Builder instances can be
 * reused - it's safe to call {@link Builder#build} multiple times to build multiple LocationUri
 * instances.
 */
public abstract class LocationUri {
    private static final Class<?> TAG = LocationUri.class;
    public static final String SCHEME = "sonymap";
    public static final String AUTHORITY = "sonymap.velnenor.com";
    private static final String PARAM_LOCATION_NAME = "loc";
    private static final String PARAM_BUILDING_ID = "b";
    private static final String PARAM_FLOOR_ID = "f";
    private static final String PARAM_LATITUDE = "lat";
    private static final String PARAM_LONGITUDE = "lon";
    private static final String PARAM_DATE = "d";
    private static final String PARAM_MESSAGE = "m";

    public enum Type {
        SHOW("show"), DESK("desk"), MY_POSITION("myposition");

        private final List<String> mPath;

        Type(String... path) {
            mPath = Arrays.asList(path);
        }

        public List<String> path() {
            return mPath;
        }

        /**
         * Matches the whole segment list, so ["desk"] gives DESK, while ["desk", "x"] or an empty
         * list gives null.
         */
        public static Type fromPath(List<String> path) {

            if (path == null)
                return null;

            for (Type type : Type.values()) {
                if (type.path().equals(path))
                    return type;
            }

            return null;
        }
    }

    public static Builder builder() {
        // Starts every builder with date -1, so a LocationUri without an explicit date still
        // builds and means no date.
        return new AutoValue_LocationUri.Builder().setDate(-1);
    }

    /**
     * Copies all five properties into a fresh builder, so one can be changed without touching this
     * instance.
     */
    public Builder buildUpon() {
        return builder()
                .setType(type())
                .setLocationName(locationName())
                .setGeoPoint(geoPoint())
                .setDate(date())
                .setMessage(message());
    }

    public static LocationUri fromUri(String uri) {
        return uri != null ? fromUri(Uri.parse(uri)) : null;
    }

    public static LocationUri fromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        // The trailing slash that toUri adds yields no extra segment, so a written URI's path
        // still matches its type.
        Type type = Type.fromPath(uri.getPathSegments());
        if (type == null) {
            return null;
        }

        try {
            GeoPoint geoPoint = tryParseGeoPoint(uri);

            return LocationUri.builder()
                    .setType(type)
                    .setLocationName(uri.getQueryParameter(PARAM_LOCATION_NAME))
                    .setGeoPoint(geoPoint)
                    .setDate(tryParseLong(uri, PARAM_DATE, -1L))
                    .setMessage(uri.getQueryParameter(PARAM_MESSAGE))
                    .build();
        } catch (NumberFormatException e) {
            // bad data format => bad uri
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "malformed uri: " + uri);
            }
            // A malformed lat, lon or d rejects the whole URI instead of dropping only that
            // parameter.
            return null;
        }
    }

    private static GeoPoint tryParseGeoPoint(Uri uri) throws NumberFormatException {
        Double latitude = tryParseDouble(uri, PARAM_LATITUDE, null);
        Double longitude = tryParseDouble(uri, PARAM_LONGITUDE, null);
        String buildingId = uri.getQueryParameter(PARAM_BUILDING_ID);
        String floorId = uri.getQueryParameter(PARAM_FLOOR_ID);

        // All four of lat, lon, b and f are needed. With any of them missing, the location name
        // and other parameters are still kept but geoPoint is null.
        return (latitude != null && longitude != null && buildingId != null && floorId != null)
                ? new GeoPoint(latitude, longitude, buildingId, floorId)
                : null;
    }

    private static Double tryParseDouble(Uri uri, String key, Double defaultValue) throws NumberFormatException {
        String value = uri.getQueryParameter(key);
        // An absent parameter gives the default, and a present one must parse fully, so "abc" or
        // an empty value throws NumberFormatException.
        return value != null ? Double.valueOf(value) : defaultValue;
    }

    private static Long tryParseLong(Uri uri, String key, Long defaultValue) throws NumberFormatException {
        String value = uri.getQueryParameter(key);
        return value != null ? Long.valueOf(value) : defaultValue;
    }

    public Uri toUri() {
        return toUri(false);
    }

    public Uri toUri(boolean alwaysIncludeLocCompat) {
        return toUri(SCHEME, AUTHORITY, alwaysIncludeLocCompat);
    }

    public Uri toUri(String scheme, String authority) {
        return toUri(scheme, authority, false);
    }

    /**
     * @param alwaysIncludeLocCompat always add the location name parameter, empty if there is none
     */
    public Uri toUri(String scheme, String authority, boolean alwaysIncludeLocCompat) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(scheme)
                .authority(authority);

        for (String p : type().path()) {
            builder.appendPath(p);
        }

        // add trailing slash
        builder.appendPath("");

        // In compat mode loc is written even when the name is null, as "loc=", which fromUri reads
        // back as an empty name rather than null.
        if (alwaysIncludeLocCompat) {
            builder.appendQueryParameter(PARAM_LOCATION_NAME,
                    locationName() == null ? "" : locationName());
        } else {
            appendQueryParamCond(builder, PARAM_LOCATION_NAME, locationName());
        }

        if (geoPoint() != null) {
            GeoPoint geoPoint = geoPoint();
            // A null building or floor id is omitted here, so reading the URI back gives no geo
            // point.
            appendQueryParamCond(builder, PARAM_BUILDING_ID, geoPoint.getBuildingId());
            appendQueryParamCond(builder, PARAM_FLOOR_ID, geoPoint.getFloorId());
            // Coordinates use Double.toString, so 59.5 is written as 59.5 and Double.valueOf
            // parses it back exactly.
            appendQueryParamCond(builder, PARAM_LATITUDE, Double.toString(geoPoint.getLatitude()));
            appendQueryParamCond(builder, PARAM_LONGITUDE, Double.toString(geoPoint.getLongitude()));
        }

        // -1 is the no-date marker and is never written; any other value, including other
        // negatives, is written.
        appendQueryParamCond(builder, PARAM_DATE, date() == -1 ? null : Long.toString(date()));
        appendQueryParamCond(builder, PARAM_MESSAGE, message());

        return builder.build();
    }

    private static void appendQueryParamCond(Uri.Builder builder, String key, String value) {
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
    }

    /**
     * Required; build fails without it.
     */
    public abstract Type type();

    @Nullable
    public abstract String locationName();

    @Nullable
    public abstract GeoPoint geoPoint();

    public abstract long date();

    @Nullable
    public abstract String message();

    public static abstract class Builder {
        public abstract Builder setType(Type type);

        public abstract Builder setLocationName(String locationName);

        public abstract Builder setGeoPoint(GeoPoint geoPoint);

        public abstract Builder setDate(long date);

        public abstract Builder setMessage(String message);

        public abstract LocationUri build();
    }
}
