/*
 * Stores BLE beacons seen together with a location fix in one SQLite table, one row per uuid,
 * major and minor triple, and reads them back as beacon-to-location pairs. Callers reach it
 * through the static addObservedBeacons or getInstance, which share one lazily built helper bound
 * to the application context. A write first tries an insert and, when that throws, falls back to
 * an update that only replaces the stored row if the new mean power is higher. getBeaconData
 * rebuilds a beacon and a location from every row, and purge empties the table.
 */
package com.velnenor.nlp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.velnenor.nlp.shared.beacon.AbstractBeacon;
import com.velnenor.nlp.shared.beacon.BleBeacon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ObservedBeaconDatabase extends SQLiteOpenHelper { //NOPMD

    private static final String DATABASE_NAME = "observed_beacons.db";

    /**
     * onUpgrade only rebuilds the table when the old version is below 2, so raising this number
     * without a new branch there leaves existing tables as they are.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Volatile together with the synchronized getInstance means that each thread sees the single
     * helper once it has been built.
     */
    private static volatile ObservedBeaconDatabase sInstance = null;

    private ObservedBeaconDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ObservedBeaconDatabase getInstance(Context ctx) {
        if (sInstance == null) {
            // Holding the application context rather than the caller's keeps the process-wide
            // instance from pinning a short-lived component.
            sInstance = new ObservedBeaconDatabase(ctx.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database follows the same path as an upgrade from a version below 2: drop the
        // table if it exists, then create it.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Dropping first discards every row stored under an older schema, and IF EXISTS lets
            // the same statement run on an empty database.
            db.execSQL(ObservedBeacons.DROP);
            db.execSQL(ObservedBeacons.CREATE);
        }
    }

    /**
     * A convenience method to get the instance and add beacons
     * 
     * @param location
     * @param beacons
     * @param context
     */
    public static void addObservedBeacons(Location location, List<? extends AbstractBeacon> beacons, Context context){
        // Null arguments are rejected, but an empty list is accepted and writes nothing.
        if(beacons == null || location == null ) throw new IllegalArgumentException();
        ObservedBeaconDatabase inst = getInstance(context);
        inst.addBeacons(location, beacons);
    }

    /**
     * Adds observed beacons to our db or updates existing beacon
     * 
     * @param location
     * @param values
     */
    private void addBeacons(Location location, List<? extends AbstractBeacon> values) {
        for (AbstractBeacon observed : values) {
            // Only BleBeacon carries the uuid, major and minor that form the key, so beacons of
            // any other type are skipped without notice.
            if (observed instanceof BleBeacon) {
                BleBeacon beacon = (BleBeacon)observed;
                addToOrUpdateDb(location, beacon);
            }
        }
    }
    
    private void addToOrUpdateDb(Location location, BleBeacon beacon) {
        // A beacon without a uuid is skipped, because the uuid is part of the row's unique key and
        // getBeaconData parses it back with UUID.fromString.
        if (beacon.getUuid() == null || beacon.getUuid().toString().equals("")) return;
        SQLiteDatabase sql = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ObservedBeacons.Cols.UUID, beacon.getUuid().toString());
        values.put(ObservedBeacons.Cols.MAJOR, beacon.getMajor());
        values.put(ObservedBeacons.Cols.MINOR, beacon.getMinor());
        values.put(ObservedBeacons.Cols.AVERAGE_POWER, beacon.getMeasuredPowerMean());
        values.put(ObservedBeacons.Cols.TIMESTAMP, location.getTime());
        // Building and floor are read from the location extras under buildingID and floorID, the
        // same keys that getBeaconData puts back.
        values.put(ObservedBeacons.Cols.BUILDING, location.getExtras().getString("buildingID"));
        values.put(ObservedBeacons.Cols.FLOOR, location.getExtras().getString("floorID"));
        values.put(ObservedBeacons.Cols.LATITUDE, location.getLatitude());
        values.put(ObservedBeacons.Cols.LONGITUDE, location.getLongitude());
        try {
            // insertOrThrow throws when the UNIQUE constraint on uuid, major and minor rejects a
            // second row for the same beacon, and that sends control to the update below.
            sql.insertOrThrow(ObservedBeacons.TABLE, null, values);
        } catch (SQLException e) {
            // Beacon already stored: only replace the row if the new power is higher
            String whereClause = ObservedBeacons.Cols.UUID + "=? and " 
                                + ObservedBeacons.Cols.MAJOR + "=? and " 
                                + ObservedBeacons.Cols.MINOR + "=? and " 
                                +ObservedBeacons.Cols.AVERAGE_POWER + "<?";
            String[] whereArgs = new String[4];
            whereArgs[0] = beacon.getUuid().toString();
            whereArgs[1] = Integer.toString(beacon.getMajor());
            whereArgs[2] = Integer.toString(beacon.getMinor());
            whereArgs[3] = Float.toString(beacon.getMeasuredPowerMean());
            // The update replaces every column, location and timestamp included, but only where
            // the stored power is lower. For example, a stored -80 and a new mean of -70 give -80
            // < -70, so the row is rewritten. A new mean of -90 matches no row and leaves the row
            // unchanged.
            sql.update(ObservedBeacons.TABLE, values, whereClause, whereArgs);
        }
    }

    /**
     * Convenience method to query beacons and turn them into ble beacons with locations
     * @return the stored beacons mapped to the locations they were observed at
     */
    public Map<BleBeacon, Location> getBeaconData() {
        // A LinkedHashMap keeps the entries in the order the cursor returned the rows.
        Map<BleBeacon, Location> values = new LinkedHashMap<BleBeacon, Location>();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ObservedBeacons.TABLE);
        
        SQLiteDatabase db = getReadableDatabase();
        Cursor beaconCursor = builder.query(db, null, null, null, null, null, null);
        if(beaconCursor!=null){
            try{
                int uuidPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.UUID);
                int majorPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.MAJOR);
                int minorPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.MINOR);
                int avgPwrPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.AVERAGE_POWER);
                int timestampPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.TIMESTAMP);
                int buildingPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.BUILDING);
                int floorPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.FLOOR);
                int latPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.LATITUDE);
                int lonPos = beaconCursor.getColumnIndex(ObservedBeacons.Cols.LONGITUDE);
                int counter = 0;
                while(beaconCursor.moveToNext()){
                    counter++;
                    // The name is only a running count in cursor order, so the same stored beacon
                    // may get a different name on another call.
                    BleBeacon beacon = new BleBeacon("Beacon-"+counter);
                               
                    Location loc = new Location(getClass().getName());
                    beacon.setUuid(UUID.fromString(beaconCursor.getString(uuidPos)));
                    beacon.setMajor(beaconCursor.getInt(majorPos));
                    beacon.setMinor(beaconCursor.getInt(minorPos));
                    // The stored mean is cast to int, which cuts off the fraction (-72.6 becomes
                    // -72). The measurement is stamped with the current time in nanoseconds
                    // (milliseconds times 1,000,000), not with the stored scan time.
                    beacon.addMeasuredPower((int)beaconCursor.getDouble(avgPwrPos), System.currentTimeMillis()*1000*1000);
                    // The stored scan time goes to the rebuilt location instead of to the beacon.
                    loc.setTime(beaconCursor.getLong(timestampPos));
                    loc.setLatitude(beaconCursor.getDouble(latPos));
                    loc.setLongitude(beaconCursor.getDouble(lonPos));
                    Bundle extras = new Bundle();
                    extras.putString("buildingID", beaconCursor.getString(buildingPos));
                    extras.putString("floorID", beaconCursor.getString(floorPos));
                    loc.setExtras(extras);
                    values.put(beacon, loc);
                }
            }finally{
                // Closing in finally releases the cursor even when a row fails to parse, for
                // example a uuid string that UUID.fromString rejects.
                beaconCursor.close();
            }
        }
        return values;
    }

    /**
     * Deletes all stored observed beacons
     */
    public void purge() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row but keeps the table, so later inserts work without
        // running onCreate again.
        db.delete(ObservedBeacons.TABLE, null, null);
    }

    /**
     * Holds the table name, the column names and the schema. Its UNIQUE constraint on uuid, major
     * and minor is what makes a repeated insert fail in addToOrUpdateDb.
     */
    interface ObservedBeacons {
        /**
         * The name of the table holding all information known on the proximity
         * objects
         */
        String TABLE = "observed_beacons";

        interface Cols extends BaseColumns {
            /**
             * uuid of beacon
             */
            String UUID = "uuid";

            /**
             * major group of beacon
             */
            String MAJOR = "major";

            /**
             * minor group of beacon
             */
            String MINOR = "minor";

            /**
             * the averaged rssi value of all ibeacon data points
             */
            String AVERAGE_POWER = "rssi";
            
            /**
             * The timestamp of the scan, when the measurement belonging to the
             * rssi was taken
             */
            String TIMESTAMP = "timestamp";

            /**
             * building containing the beacon(s)
             */
            String BUILDING = "building";

            /**
             * floor the beacon is on
             */
            String FLOOR = "floor";

            /**
             * the latitude of the coarse grained location when this data set
             * was acquired
             */
            String LATITUDE = "latitude";

            /**
             * the longitude of the coarse grained location when this data set
             * was acquired
             */
            String LONGITUDE = "longitude";
        }

        /**
         * The statement used for creating the table
         */
        String CREATE = "CREATE TABLE " + TABLE + " (" + Cols._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Cols.UUID + " TEXT, " 
                + Cols.MAJOR + " INTEGER, " 
                + Cols.MINOR + " INTEGER, " 
                + Cols.AVERAGE_POWER + " NUMERIC, "
                + Cols.TIMESTAMP + " INTEGER, " 
                + Cols.BUILDING + " TEXT, " 
                + Cols.FLOOR + " TEXT, " 
                + Cols.LATITUDE + " NUMERIC, " 
                + Cols.LONGITUDE + " NUMERIC, " 
                + "UNIQUE (" + Cols.UUID + ", "+Cols.MAJOR+", "+Cols.MINOR +")"
                + ")";

        /**
         * The statement used for dropping the table
         */
        String DROP = "DROP TABLE IF EXISTS " + TABLE;
    }

}
