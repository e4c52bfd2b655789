/*
 * Stores and looks up beacons in the SQLite beacon table through the database of a DbCtx that each
 * caller passes, mapping every column to and from a Beacon. One shared instance comes from
 * getInstance and holds a ten-entry LRU cache keyed by MAC id. Lookups by MAC id and by uuid
 * triple fill the cache, while update, remove and drop clear the whole cache so no changed or
 * deleted row is served from it. Inserts leave the cache alone because only rows that were found
 * get cached. Every query reads the columns in COLUMNS order, and cursorRowToBeacon relies on that
 * order.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;

import com.velnenor.androidapp.smartmeetingroom.model.Beacon;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle database operations.
 */
public class BeaconModel {

    private static final String TAG = BeaconModel.class.getSimpleName();

    /**
     *  Creates beacon table
     */
    protected static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS beacon (_id BIGINT PRIMARY KEY, broadcast INT, mac_id TEXT," +
                    " uuid TEXT, uuid_major INT, uuid_minor INT);";

    /**
     * The column order is fixed: cursorRowToBeacon reads by index, from 0 for _id to 5 for
     * uuid_minor, so adding or reordering a name here means changing that method too.
     */
    private static final String[] COLUMNS = {
            "_id",
            "broadcast",
            "mac_id",
            "uuid",
            "uuid_major",
            "uuid_minor"
    };

    private final int MAC_ID_CACHE_SIZE = 10;
    /**
     * Holds at most 10 beacons, since LruCache counts each entry as size 1 by default; putting an
     * eleventh drops the least recently used one. Keys are MAC ids, which LruCache requires to be
     * non-null.
     */
    private LruCache<String, Beacon> mMacIdCache = new LruCache<String, Beacon>(MAC_ID_CACHE_SIZE);

    private Context mContext;
    private static BeaconModel sInstance;


    private BeaconModel(Context context) {
        mContext = context;
    }

    /**
     * The first call fixes the instance. It is built on the application context so it does not
     * keep an Activity alive, and contexts passed on later calls are ignored.
     */
    public static synchronized BeaconModel getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconModel(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Checks if a beacon is already on the database
     */
    public boolean isOnDatabase(DbCtx dbCtx, Beacon beaconToCheck) {
        // A null beacon skips the lookup and counts as present, returning true; otherwise the
        // result is true only when a row with the same _id exists.
        if ( beaconToCheck != null) {
            Beacon aux = findBeaconById(dbCtx, beaconToCheck.getId());
            if (aux == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method used to insert a new beacon to the table beacon
     */
    public void insertBeacon(DbCtx dbCtx, Beacon beacon) {
        ContentValues cv = new ContentValues();
        cv.put("_id", beacon.getId());
        cv.put("broadcast", beacon.getRssi());
        cv.put("mac_id", beacon.getMacId());
        cv.put("uuid", beacon.getUuid());
        cv.put("uuid_major", beacon.getUuidMajor());
        cv.put("uuid_minor", beacon.getUuidMinor());

        // The RSSI value goes into the broadcast column. SQLiteDatabase.insert returns -1 instead
        // of throwing when a row is rejected, for example on an _id that already exists, so a
        // duplicate leaves the stored row unchanged.
        dbCtx.getDb().insert("beacon", null, cv);
    }

    /**
     * Inserts each beacon as its own statement, using the same column mapping as insertBeacon. An
     * empty list writes nothing, and a rejected row does not stop the rest.
     */
    public void insertAllBeacons(DbCtx dbCtx, List<Beacon> beaconList) {
        for (Beacon beacon : beaconList) {
            ContentValues cv = new ContentValues();
            cv.put("_id", beacon.getId());
            cv.put("broadcast", beacon.getRssi());
            cv.put("mac_id", beacon.getMacId());
            cv.put("uuid", beacon.getUuid());
            cv.put("uuid_major", beacon.getUuidMajor());
            cv.put("uuid_minor", beacon.getUuidMinor());
            dbCtx.getDb().insert("beacon", null, cv);
        }
    }

    public void removeBeacon(DbCtx dbCtx, Beacon beacon) {
        dbCtx.getDb().delete("beacon", "_id = ?",
                new String[] { String.valueOf(beacon.getId()) });
        // Clearing the whole cache, not just this MAC id, keeps findBeaconByMacId from returning
        // the deleted beacon.
        mMacIdCache.evictAll();
    }

    public void dropBeaconContent(DbCtx dbCtx) {
        dbCtx.getDb().delete("beacon", null,
                null);
        mMacIdCache.evictAll();
    }

    public int updateBeacon(DbCtx dbCtx, Beacon beacon) {
        ContentValues cv = new ContentValues();
        cv.put("_id", beacon.getId());
        cv.put("broadcast", beacon.getRssi());
        cv.put("mac_id", beacon.getMacId());
        cv.put("uuid", beacon.getUuid());
        cv.put("uuid_major", beacon.getUuidMajor());
        cv.put("uuid_minor", beacon.getUuidMinor());
        // The _id is both written and used as the match, so it stays the same. Returns the number
        // of rows changed, which is 0 when no row has that _id; in that case nothing is inserted.
        int rows = dbCtx.getDb().update("beacon", cv,
                "_id = ?", new String[]{String.valueOf(beacon.getId())});
        // Evicted after the write so the next MAC id lookup reads the new values, including a
        // changed MAC id.
        mMacIdCache.evictAll();
        return rows;

    }

    /**
     * Finds all the beacon on the table beacon
     * @return list of beacon
     */
    public List<Beacon> findAllBeacons(DbCtx dbCtx) {
        List<Beacon> beaconList = new ArrayList<Beacon>();
        Cursor cursor = dbCtx.getDb().query("beacon",
                COLUMNS, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                // moveToFirst is false on an empty table, so the loop is skipped and an empty
                // list, never null, is returned.
                if (cursor.moveToFirst()) {
                    do {
                        Beacon beacon = cursorRowToBeacon(cursor);
                        beaconList.add(beacon);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return beaconList;
    }

    /**
     * Finds a beacon by its MAC id, looking in the cache first
     * @param macId
     * @return Beacon found
     */
    public Beacon findBeaconByMacId(DbCtx dbCtx, String macId) {
        // A hit returns the cached object itself without a query, so a caller that modifies it
        // changes what later lookups see until the cache is cleared.
        Beacon beacon = mMacIdCache.get(macId);

        if (beacon != null){
            return beacon;
        }

        Cursor cursor = dbCtx.getDb().query("beacon",
                COLUMNS, "mac_id=?", new String[] { macId }, null, null, null, null);

        if (cursor != null){
            try {
                if (cursor.moveToFirst()) {
                    // If several rows share the MAC id, only the first is used. Misses are not
                    // cached, so each miss queries again.
                    beacon = cursorRowToBeacon(cursor);
                    mMacIdCache.put(beacon.getMacId(), beacon);
                } else {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logW(getClass(), "MAC-ID not found in beacon database: " + macId);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Null when the MAC id is not in the table or the cursor is null.
        return beacon;
    }

    /**
     * Finds a beacon by its uuids.
     * @return Beacon found.
     */
    public Beacon findBeaconByUuids(DbCtx dbCtx, String uuid, int major, int minor) {
        Beacon beacon = null;
        String where_clauses = "uuid=? AND "
                + "uuid_major=? AND "
                + "uuid_minor=?";

        // Major and minor are bound as text, so 5 becomes "5". The INT affinity of those columns
        // makes SQLite compare them as numbers, so the match still works.
        Cursor cursor = dbCtx.getDb().query("beacon",
                COLUMNS,
                where_clauses,
                new String[]{uuid, String.valueOf(major), String.valueOf(minor)},
                null, null, null, null);

        if(cursor != null){
            try{
                if(cursor.getCount()>0){
                    cursor.moveToFirst();
                    beacon = cursorRowToBeacon(cursor);
                    // Caching under the row's MAC id lets a later findBeaconByMacId for the same
                    // beacon skip the query.
                    mMacIdCache.put(beacon.getMacId(), beacon);
                }else {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logW(getClass(), "Beacon not found in database: " + uuid);
                    }
                }
            }finally {
                cursor.close();
            }
        }
        return beacon;
    }

    /**
     * The cursor must be positioned on a row that holds the COLUMNS fields in order.
     */
    private Beacon cursorRowToBeacon(Cursor cursor) {
        Beacon beacon = new Beacon();
        beacon.setId(cursor.getLong(0));
        beacon.setRssi(cursor.getInt(1));
        beacon.setMacId(cursor.getString(2));
        beacon.setUuid(cursor.getString(3));
        beacon.setUuidMajor(cursor.getInt(4));
        beacon.setUuidMinor(cursor.getInt(5));

        return beacon;
    }

    /**
     * Finds a beacon by ID
     * @param id ID of beacon to find.
     * @return Beacon.
     */
    public Beacon findBeaconById(DbCtx dbCtx, long id) {
        // Unlike the MAC id lookup, this neither reads nor fills the cache.
        Beacon beacon = null;

        Cursor cursor = dbCtx.getDb().query("beacon",
                COLUMNS, "_id=?", new String[] {String.valueOf(id)}, null, null, null, null);
        if (cursor != null){
            try {
                if (cursor.getCount()>0) {
                    cursor.moveToFirst();
                    beacon = cursorRowToBeacon(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return beacon;
    }

    /**
     * Log the database table, helps debug
     */
    public void logBeaconTable(DbCtx dbCtx) {
        // Outside debug mode the full table read is skipped entirely.
        if(Debug.DEBUGMODE) {
            List<Beacon> beaconList = findAllBeacons(dbCtx);

            Debug.D.logD(getClass(),"Beacon table");
            for (int i = 0; i < beaconList.size(); i++) {
                Debug.D.logD(getClass(),"id: " + beaconList.get(i).getId() +" mac id: "+ beaconList.get(i).getMacId());
            }
        }
    }


}
