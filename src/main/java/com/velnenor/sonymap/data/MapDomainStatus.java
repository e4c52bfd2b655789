/*
 * Reads and writes, in shared preferences, a per-type record of a domain name, a map version and a
 * status version counter, for the types WANTED and DOWNLOADED. Each type's keys carry its own
 * suffix. get builds an immutable snapshot. equivalent compares snapshots of different types by
 * name and map version. exactMatch also checks type and status version, so any later bump marks an
 * older snapshot as out of date. Writes are queued on a single-thread pool under one shared lock
 * and bump the counter, so they land after the calling method returns.
 */
package com.velnenor.sonymap.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.common.AsyncUtil;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

public class MapDomainStatus {

    /**
     * Special version value for debugging the domain and map version check.
     */
    public static final long DEBUG_VERSION = -2;

    /**
     * Guards each read-increment-commit of the status counter, so two updates cannot both read the
     * same counter and write the same next value.
     */
    private static final Object LOCK = new Object();

    private final Type mType;
    private final String mDomainName;
    private final long mDomainMapVersion;
    private final long mMapDomainStatusVersion;

    /**
     * Each constant's text is the suffix that typeKey appends to preference keys.
     */
    public enum Type {
        WANTED("wanted"),
        DOWNLOADED("downloaded");

        Type(final String type) {
            mType = type;
        }

        private final String mType;
    }

    /**
     * Instances are built only by get, from stored preferences.
     */
    private MapDomainStatus(final Type type, final String domainName,
                            final long domainMapVersion, final long mapDomainStatusVersion) {
        mType = type;
        mDomainName = domainName;
        mDomainMapVersion = domainMapVersion;
        mMapDomainStatusVersion = mapDomainStatusVersion;
    }

    public String getDomainName() {
        return mDomainName;
    }

    public long getDomainMapVersion() {
        return mDomainMapVersion;
    }

    public Type getType() {
        return mType;
    }

    public long getStatusVersion() {
        return mMapDomainStatusVersion;
    }

    public static MapDomainStatus get(final Context context, final Type type) {
        final SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        return get(prefs, type);
    }

    public static MapDomainStatus get(final SharedPreferences prefs, final Type type) {
        // When nothing is stored yet, the snapshot holds this default name, map version 0 and
        // status version 0.
        final String defaultDomainName = "Demo___Domain";
        final String domainName = prefs.getString(typeKey(
                "DomainNameKey", type), defaultDomainName);
        final long domainMapVersion = prefs.getLong(typeKey(
                "MapServerDataVersionKey", type), 0);
        final long statusVersion = getStatusVersion(prefs, type);

        return new MapDomainStatus(type, domainName, domainMapVersion, statusVersion);
    }

    public boolean equivalent(final MapDomainStatus other) {
        // Only snapshots of different types may be compared; the same type throws, and a null
        // other fails on the field read.
        if (mType == other.mType) {
            throw new RuntimeException(
                    "Can only compare status between different types");
        }
        final boolean domainNameEquals = mDomainName.equals(other.mDomainName);
        final boolean domainMapVersionEquals = mDomainMapVersion == other.mDomainMapVersion;
        return domainNameEquals && domainMapVersionEquals;
    }

    public boolean exactMatch(final MapDomainStatus other) {
        final boolean typeEquals = mType == other.mType;
        final boolean domainNameEquals = mDomainName.equals(other.mDomainName);
        final boolean domainMapVersionEquals = mDomainMapVersion == other.mDomainMapVersion;
        // For example, the same type, name and map version with status 3 against 4 gives false.
        final boolean versionEquals =
                mMapDomainStatusVersion == other.mMapDomainStatusVersion;
        return typeEquals && domainNameEquals && domainMapVersionEquals && versionEquals;
    }

    public static void storeNextVersion(final ApplicationContext context, final Type type,
                                        final String domainName, final long domainMapVersion) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(MapDomainStatus.class, "storeNextVersion "
                    + "{ type: " + type
                    + ", domainName: " + domainName
                    + ", domainMapVersion: " + domainMapVersion
                    + " }");
        }
        // The change is queued, so a get made right after this call may still see the old values.
        AsyncUtil.runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    final SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
                    // The old values are read inside the lock, so the comparison sees the state
                    // left by any earlier queued write.
                    final MapDomainStatus old = MapDomainStatus.get(prefs, type);
                    final long currentVersion = getStatusVersion(prefs, type);
                    final SharedPreferences.Editor edit = prefs.edit();
                    boolean changed = false;
                    if (!old.getDomainName().equals(domainName)) {
                        edit.putString(typeKey(
                                "DomainNameKey", type), domainName);
                        changed = true;
                    }
                    if (old.getDomainMapVersion() != domainMapVersion) {
                        edit.putLong(typeKey("MapServerDataVersionKey", type),
                                domainMapVersion);
                        changed = true;
                    }
                    // For example, with stored status 4 and a new map version, both the map
                    // version and status 5 are written; if the name and map version already match,
                    // nothing is written and the status stays 4.
                    if (changed) {
                        edit.putLong(typeKey(
                                "MapDomainStatusVersionKey", type),
                                currentVersion + 1);
                        edit.commit();
                    }
                }
            }
        });
    }

    /**
     * For example, "DomainNameKey" with WANTED gives "DomainNameKey_wanted".
     */
    public static String typeKey(final String key, final Type type) {
        return key + "_" + type.mType;
    }

    public static void clearMapDomainStatus(final ApplicationContext context, final Type type) {
        // WANTED resets to the default domain with the version stored under
        // "DemoDomainMapVersionKey" (0 if absent); DOWNLOADED resets to an empty name and 0. If
        // the stored values already match, no write or bump happens.
        if (type == Type.WANTED) {
            // This read runs on the calling thread, before the write is queued.
            final long demoDomainMapVersion = SharedPrefsUtils.getPrefs(context).getLong(
                    "DemoDomainMapVersionKey", 0);
            final String defaultDomainName = "Demo___Domain";
            storeNextVersion(context, type, defaultDomainName, demoDomainMapVersion);
        } else if (type == Type.DOWNLOADED) {
            storeNextVersion(context, type, "", 0);
        }
    }

    /**
     * Convenient way of just invalidating anything that uses it.
     * Explicit calls to storeNextVersion should be used instead.
     *
     * @param context       the application context
     * @param type          the type to use
     */
    public static void bumpMapDomainStatusVersionKey(final ApplicationContext context,
                                                     final Type type) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(MapDomainStatus.class, "bumpMapDomainStatusVersionKey"
                    + " { type: " + type + " }");
        }
        // Unlike storeNextVersion, this always increments, even when no stored value changed.
        AsyncUtil.runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    final SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
                    final long currentVersion = getStatusVersion(prefs, type);
                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong(typeKey(
                            "MapDomainStatusVersionKey", type),
                            currentVersion + 1);
                    edit.commit();
                }
            }
        });
    }

    /**
     * Returns 0 while the counter has never been written for this type.
     */
    private static long getStatusVersion(final SharedPreferences prefs, final Type type) {
        return prefs.getLong(typeKey(
                "MapDomainStatusVersionKey", type), 0);
    }
}
