package com.velnenor.sonymap.domain.frozen;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Where a user was last reported. timestamp is the server's time of the report (UTC millis);
 * fetched is SystemClock.elapsedRealtime() when it was read from the server.
 */
@AutoValue
public abstract class LocationStatus {
    /**
     * A status fetched less than this long ago is shown without asking the server again.
     */
    private static final long FRESH_MILLIS = 60 * 1000;

    private static final LocationStatus UNKNOWN = create(0, 0, "", 0, 0, "unknown");
    private static final LocationStatus UNAVAILABLE = create(0, 0, "", 0, 0, "unavailable");

    public abstract double latitude();

    public abstract double longitude();

    public abstract String floorId();

    public abstract long timestamp();

    public abstract long fetched();

    @Nullable
    public abstract String description();

    public static LocationStatus create(double latitude, double longitude, String floorId,
                                        long timestamp, long fetched, String description) {
        return new AutoValue_LocationStatus(latitude, longitude, floorId, timestamp, fetched,
                description);
    }

    /**
     * The server has no location for the user.
     */
    public static LocationStatus unknown() {
        return UNKNOWN;
    }

    /**
     * No status has been fetched for the user yet.
     */
    public static LocationStatus unavailable() {
        return UNAVAILABLE;
    }

    public boolean isUnknown() {
        return equals(UNKNOWN);
    }

    public boolean isUnavailable() {
        return equals(UNAVAILABLE);
    }

    public boolean isFresh() {
        return fetched() > 0 && SystemClock.elapsedRealtime() - fetched() < FRESH_MILLIS;
    }

    /**
     * Same place and floor; the times are not compared. null only matches null.
     */
    public static boolean isSameLocation(LocationStatus s1, LocationStatus s2) {
        if (s1 == null || s2 == null) {
            return s1 == s2;
        }
        return s1.latitude() == s2.latitude() && s1.longitude() == s2.longitude()
                && s1.floorId().equals(s2.floorId());
    }
}
