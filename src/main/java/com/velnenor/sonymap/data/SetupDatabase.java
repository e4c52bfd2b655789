/*
 * Stores BLE beacon installation records in one SQLite table through a process-wide singleton
 * helper, turning BleBeacon objects into rows and back. Writes go through beaconToValues, and
 * reads go through getBeaconsInternal, which rebuilds beacons only from rows whose type is "ble".
 * Each instance operation opens the database, works on it and closes it inside a block
 * synchronized on one static lock, so no two of them open or close it at the same time.
 * outputDatabase reads all beacons, sorts them with BeaconComparator and renders each one as a
 * single comma-separated text line.
 */
package com.velnenor.sonymap.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Database class for holding devices to install beacons for floor positioning.
 */
@SuppressLint("NewApi")
public class SetupDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "setup.db";
    /**
     * Created on the first getInstance call and returned by every later call. getInstance is
     * guarded by the class monitor, not by LOCK.
     */
    private static volatile SetupDatabase sInstance;
    /**
     * Guards every open, query, write and close done by the instance methods, including onCreate
     * and onUpgrade.
     */
    private static final Object LOCK = new Object();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, but onUpgrade
     * only acts when the old version is below 1.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String WIFI_TYPE = "wifi";
    /**
     * Written to the type column of every row added here; reads skip rows whose type differs.
     */
    private static final String BLE_TYPE = "ble";

    private SetupDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the {@link SetupDatabase} instance.
     *
     * @param context The context
     * @return the SetupDatabase
     */
    public static synchronized SetupDatabase getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton does not hold on to whichever
            // Activity first asked for it.
            sInstance = new SetupDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Output the full table of the database.
     *
     * @param context the context
     * @return the string output of the database
     */
    public static String outputDatabase(Context context) {
        SetupDatabase db = getInstance(context);

        List<BleBeacon> bleBeacons = db.getBeacons();
        // getBeacons returns a freshly built list, so it can be sorted in place. The order is
        // building, floor, UUID, major, minor, which groups the output lines by floor.
        Collections.sort(bleBeacons, new BeaconComparator());
        StringBuilder builderOut = new StringBuilder();

        // Each beacon adds exactly one newline-terminated line, so an empty table yields an empty
        // string.
        for (BleBeacon be : bleBeacons) {
            builderOut.append(beaconEntryToDbString(be));
        }
        return builderOut.toString();
    }

    /**
     * Builds a positional line that starts with "ble=" and the id, leaves several fields empty,
     * and wraps the string fields in double quotes. Null values print as "null". For example, id
     * A, latitude 1.5, longitude 2.5, building B, floor F, proximity id P, type positioning, UUID
     * u, major 3, minor 4 and height 2.0 give:
     * ble=A,"",,,1.5,2.5,,,B,F,"P","positioning","u",3,4,2.0,-62,
     */
    private static String beaconEntryToDbString(BleBeacon be) {
        StringBuilder builderSgtEntry = new StringBuilder();
        builderSgtEntry.append("ble").append("=");
        builderSgtEntry.append(be.getId()).append(",");
        builderSgtEntry.append("\"").append("").append("\",");
        builderSgtEntry.append(","); // type
        builderSgtEntry.append(",");
        builderSgtEntry.append(be.getLatitude()).append(",");
        builderSgtEntry.append(be.getLongitude()).append(",");
        builderSgtEntry.append(",");
        builderSgtEntry.append(",");
        builderSgtEntry.append(be.getBuildingId()).append(",");
        builderSgtEntry.append(be.getFloorId()).append(",");
        builderSgtEntry.append("\"").append(be.getProximityId()).append("\",");
        builderSgtEntry.append("\"").append(be.getProximityType()).append("\",");
        builderSgtEntry.append("\"").append(be.getUuid()).append("\",");
        builderSgtEntry.append(be.getMajor()).append(",");
        builderSgtEntry.append(be.getMinor()).append(",");
        builderSgtEntry.append(be.getMountHeight()).append(",");
        // A null proximity type falls through to the second constant; only "positioning" selects
        // the first constant.
        if ("positioning".equals(be.getProximityType())) {
            builderSgtEntry.append("-62,");
        } else {
            builderSgtEntry.append("-72,");
        }

        builderSgtEntry.append("\n");
        return builderSgtEntry.toString();
    }

    /**
     * Add beacon of type {@link BleBeacon}.
     *
     * @param beacon the beacon
     */
    public void addBeacon(BleBeacon beacon) {
        // The values are built before the lock is taken, and beaconToValues needs a non-null UUID.
        // The insert does not look for an existing row with the same address, so adding one beacon
        // twice stores two rows.
        ContentValues values = beaconToValues(beacon);
        synchronized (LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(Beacons.TABLE, null, values);
            db.close(); // Closing database connection
        }
    }

    /**
     * Get all beacons from a specified building and floor.
     *
     * @param buildingId the building
     * @param floorId the floor
     * @return the beacons
     */
    public List<BleBeacon> getBeacons(String buildingId, String floorId) {
        // Both arguments must match. Arguments are bound as strings, and Android rejects a null
        // bind value, so neither id may be null.
        return getBeaconsInternal(Beacons.Cols.BUILDING + "=? and " + Beacons.Cols.FLOOR + "=?",
                new String[]{buildingId, floorId});
    }

    /**
     * Get all beacons.
     *
     * @return the beacons
     */
    public List<BleBeacon> getBeacons() {
        // A null selection matches every row; only BLE rows are still returned.
        return getBeaconsInternal(null, null);
    }

    /**
     * Returns a beacon based on the address.
     *
     * @param address the address
     * @return the beacon
     */
    public BleBeacon getBeacon(String address) {
        List<BleBeacon> beacons =
                getBeaconsInternal(Beacons.Cols.ADDRESS + "=?", new String[]{address});
        // With duplicate addresses, this returns whichever matching row the unordered query yields
        // first; it returns null when nothing matches.
        return beacons.size() > 0 ? beacons.get(0) : null;
    }

    /**
     * Runs the query with no ORDER BY, so the result order is whatever SQLite returns. Column
     * indices are looked up once, and each BLE row is then copied into a new BleBeacon.
     */
    private List<BleBeacon> getBeaconsInternal(String selection, String[] selectionArgs) {
        List<BleBeacon> beacons = new ArrayList<BleBeacon>();
        synchronized (LOCK) {
            SQLiteDatabase db = this.getReadableDatabase();
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(Beacons.TABLE);
            Cursor cursor = queryBuilder.query(db,
                    null, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                try {
                    int indexType = cursor.getColumnIndex(Beacons.Cols.TYPE);
                    int indexAddress = cursor.getColumnIndex(Beacons.Cols.ADDRESS);
                    int indexBuilding = cursor.getColumnIndex(Beacons.Cols.BUILDING);
                    int indexFloor = cursor.getColumnIndex(Beacons.Cols.FLOOR);
                    int indexLatitude = cursor.getColumnIndex(Beacons.Cols.LATITUDE);
                    int indexLongitude = cursor.getColumnIndex(Beacons.Cols.LONGITUDE);
                    int indexProximityID = cursor.getColumnIndex(Beacons.Cols.PROXIMITYID);
                    int indexProximityType = cursor.getColumnIndex(Beacons.Cols.PROXIMITYTYPE);
                    int indexMountHeight = cursor.getColumnIndex(Beacons.Cols.HEIGHT);
                    int indexUuid = cursor.getColumnIndex(Beacons.Cols.UUID);
                    int indexMajor = cursor.getColumnIndex(Beacons.Cols.MAJOR);
                    int indexMinor = cursor.getColumnIndex(Beacons.Cols.MINOR);
                    while (cursor.moveToNext()) {
                        // Rows written by beaconToValues always carry BLE_TYPE. Because equals is
                        // called on the column value, a row with a NULL type would throw.
                        if (cursor.getString(indexType).equals(BLE_TYPE)) {
                            BleBeacon beacon = new BleBeacon(cursor.getString(indexAddress));
                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // stored value, which ends the whole read.
                            beacon.setUuid(UUID.fromString(cursor.getString(indexUuid)));
                            beacon.setMajor(cursor.getInt(indexMajor));
                            beacon.setMinor(cursor.getInt(indexMinor));
                            beacon.setBuildingId(cursor.getString(indexBuilding));
                            beacon.setFloorId(cursor.getString(indexFloor));
                            beacon.setLatitude(cursor.getDouble(indexLatitude));
                            beacon.setLongitude(cursor.getDouble(indexLongitude));
                            beacon.setProximityId(cursor.getString(indexProximityID));
                            beacon.setProximityType(cursor.getString(indexProximityType));
                            beacon.setMountHeight(cursor.getDouble(indexMountHeight));
                            beacons.add(beacon);
                        }
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when building a beacon
                    // throws.
                    cursor.close();
                }
            }
            db.close(); // Closing database connection
        }
        return beacons;
    }

    /**
     * Update the information of a beacon.
     *
     * @param beacon the beacon
     * @return whether the update was successful
     */
    public boolean updateBeacon(BleBeacon beacon) {
        // Matches rows by address, which is the beacon id, and rewrites every column of each
        // match. The result is true if at least one row changed, and all rows sharing the address
        // are updated.
        ContentValues values = beaconToValues(beacon);
        synchronized (LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            int changedRows = db.update(Beacons.TABLE, values, Beacons.Cols.ADDRESS + "=?",
                    new String[]{beacon.getId()});
            db.close(); // Closing database connection
            return changedRows > 0;
        }
    }

    /**
     * Deletes a beacon.
     *
     * @param beacon the beacon
     * @return whether the deletion was successful
     */
    public boolean deleteBeacon(BleBeacon beacon) {
        // Deletes every row whose address equals the beacon id; the result is false when no row
        // matched.
        synchronized (LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            int changedRows =
                    db.delete(Beacons.TABLE, Beacons.Cols.ADDRESS + "=?",
                            new String[]{beacon.getId()});
            db.close(); // Closing database connection
            return changedRows > 0;
        }
    }

    /**
     * Shared by insert and update so that both write the same column set. The type is always BLE
     * and the name is always empty.
     */
    private ContentValues beaconToValues(BleBeacon beacon) {
        ContentValues values = new ContentValues();
        values.put(Beacons.Cols.TYPE, BLE_TYPE);
        values.put(Beacons.Cols.UUID, beacon.getUuid().toString());
        values.put(Beacons.Cols.MAJOR, beacon.getMajor());
        values.put(Beacons.Cols.MINOR, beacon.getMinor());
        values.put(Beacons.Cols.NAME, ""); // there is no name for beacon
        values.put(Beacons.Cols.ADDRESS, beacon.getId());
        values.put(Beacons.Cols.BUILDING, beacon.getBuildingId());
        values.put(Beacons.Cols.FLOOR, beacon.getFloorId());
        values.put(Beacons.Cols.LATITUDE, beacon.getLatitude());
        values.put(Beacons.Cols.LONGITUDE, beacon.getLongitude());
        values.put(Beacons.Cols.PROXIMITYID, beacon.getProximityId());
        values.put(Beacons.Cols.PROXIMITYTYPE, beacon.getProximityType());
        values.put(Beacons.Cols.HEIGHT, beacon.getMountHeight());
        return values;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (LOCK) {
            // Delegates to onUpgrade starting from version 0, so table creation is written in one
            // place only.
            onUpgrade(db, 0, DATABASE_VERSION);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (LOCK) {
            // DROP IF EXISTS does nothing on a fresh file, and on an existing one it clears the
            // old table before it is recreated.
            if (oldVersion < 1) {
                db.execSQL(Beacons.DROP);
                db.execSQL(Beacons.CREATE);
            }
        }
    }

    /**
     * Deletes all entries from the database.
     */
    public void purge() {
        // A null where clause deletes all rows but keeps the table.
        synchronized (LOCK) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(Beacons.TABLE, null, null);
            db.close(); // Closing database connection
        }
    }

    interface Beacons {

        String TABLE = "Beacons";
        /**
         * Building and floor are declared INTEGER although they are written as strings. Under
         * SQLite column affinity, numeric-looking ids are stored as numbers while other text stays
         * text, and getString reads either kind back as a string.
         */
        String CREATE =
                "CREATE TABLE " + TABLE + " (" + Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Cols.TYPE + " TEXT, " + Cols.ADDRESS + " TEXT, " + Cols.BUILDING
                        + " INTEGER, " + Cols.FLOOR + " INTEGER, " + Cols.LATITUDE + " NUMERIC, "
                        + Cols.LONGITUDE + " NUMERIC, " + Cols.PROXIMITYID + " TEXT, "
                        + Cols.PROXIMITYTYPE + " TEXT," + Cols.UUID + " TEXT, " + Cols.MAJOR
                        + " INTEGER, " + Cols.MINOR + " INTEGER, " + Cols.HEIGHT + " NUMERIC, "
                        + Cols.NAME + " NAME)";

        String DROP = "DROP TABLE IF EXISTS " + TABLE;

        /**
         * Extending BaseColumns supplies the _ID column used as the autoincrement key.
         */
        interface Cols extends BaseColumns {

            String TYPE = "type";
            String ADDRESS = "address";
            String NAME = "name";
            String BUILDING = "building";
            String FLOOR = "floor";
            String LATITUDE = "latitude";
            String LONGITUDE = "longitude";
            String PROXIMITYID = "proximityId";
            String PROXIMITYTYPE = "proximityType";
            String UUID = "uuid";
            String MAJOR = "major";
            String MINOR = "minor";
            String HEIGHT = "height";
        }
    }

    // Sort by [building, floor, uuid, major, minor]
    private static class BeaconComparator implements Comparator<BleBeacon>, Serializable {
        /**
         * Each later key is compared only when all earlier keys are equal. Ids compare as strings,
         * so building "10" sorts before "9", while majors 2 and 10 compare as numbers, putting 2
         * first. A null UUID throws.
         */
        @Override
        public int compare(BleBeacon lhs, BleBeacon rhs) {
            int compareTo = stringCompare(lhs.getBuildingId(), rhs.getBuildingId());

            if (compareTo == 0) {
                compareTo = stringCompare(lhs.getFloorId(), rhs.getFloorId());
            }

            if (compareTo == 0) {
                compareTo = lhs.getUuid().compareTo(rhs.getUuid());
            }

            if (compareTo == 0) {
                compareTo = Integer.compare(lhs.getMajor(), rhs.getMajor());
            }

            if (compareTo == 0) {
                compareTo = Integer.compare(lhs.getMinor(), rhs.getMinor());
            }

            return compareTo;
        }

        /**
         * Orders a null before any string and treats two nulls as equal, so beacons with missing
         * ids sort first.
         */
        private int stringCompare(String a, String b) {
            if ((a == null) && (b == null)) {
                return 0;
            } else if (a == null) {
                return -1;
            } else if (b == null) {
                return 1;
            } else {
                return a.compareTo(b);
            }
        }
    }
}
