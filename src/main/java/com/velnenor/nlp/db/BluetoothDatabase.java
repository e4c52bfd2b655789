/*
 * Keeps Bluetooth beacon records in a SQLite table keyed by uuid, major and minor, plus a tiles
 * table that records areas whose data has already been loaded. Text lines of comma-separated
 * values come in through parseAndInsertGetCellsRow, which the base class's loaders call once per
 * line; it decodes the fields and hands them to insertBT, which updates a matching row or inserts
 * a new one. The query methods turn cursor rows back into BleBeacon objects. Every instance shares
 * one static open helper, created once under DB_LOCK, and each takes its writable database from
 * it.
 */
package com.velnenor.nlp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.nlp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothDatabase extends Database {

    private static final String TABLE_BLUETOOTH = "bluetooth";
    /**
     * Guards the lazy creation of sDbHelper, so constructors running at the same time create only
     * one helper.
     */
    private static final Object DB_LOCK = new Object();

    // DB, should ONLY be used While within a lock of DB_LOCK
    private static volatile SQLiteOpenHelper sDbHelper = null;

    /**
     * Taken from the shared helper, so every instance works on the same underlying database file.
     */
    private final SQLiteDatabase mDb;

    private boolean mIsLoadingDefaults = false;

    public BluetoothDatabase(Context c) {
        super(c);

        // The first instance creates the helper with the name "btDB" and version 12, passing
        // itself in. Later instances reuse that helper and only fetch the writable database from
        // it.
        synchronized (DB_LOCK) {
            if (sDbHelper == null) {
                sDbHelper = new DatabaseHelper(c, this, "btDB", 12);
            }
            mDb = sDbHelper.getWritableDatabase();
        }
    }

    /**
     * DatabaseBuilder reads this resource id before anything else, so any resource-based load run
     * for this class would stop here with a RuntimeException.
     */
    @Override
    protected int getNwLocRes() {
        throw new RuntimeException("Not applicable");
    }

    @Override
    protected int getNwLocVersionRes() {
        throw new RuntimeException("Not applicable");
    }

    /**
     * The UNIQUE (uuid, major, minor) constraint is what makes insertBT's insertOrThrow fail on a
     * duplicate key. In SQLite, rows whose uuid is NULL never conflict with each other. The tiles
     * table holds a centre, a radius and a timestamp in seconds for each area recorded by
     * onLoadedTile.
     */
    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BLUETOOTH
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "address CHARACTER(17), name NVARCHAR(35),"
                + "btclass CHARACTER(4),uuid TEXT,latitude double,"
                + "longitude double,accuracy float,altitude float,buildingId TEXT,"
                + "floorId TEXT,proximityId TEXT,proximityType TEXT,major int,minor int,"
                + "mountHeight double,txPower int,updatetime int,UNIQUE " +
                "(uuid, major, minor));");

        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (id INTEGER "
                + "PRIMARY KEY AUTOINCREMENT,latitude double,"
                + "longitude double,radius double,datetime int);");
    }

    /**
     * Drops both tables that createTables makes, so a later createTables call starts from empty
     * tables.
     */
    @Override
    protected void deleteTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLUETOOTH);
        db.execSQL("DROP TABLE IF EXISTS tiles");
    }

    /**
     * Looks up the stored row for the beacon's uuid, major and minor and copies its position,
     * building, floor, proximity and mount-height values into the beacon it is given. Returns true
     * only when a row matched. A beacon with a null uuid returns false without querying.
     */
    public boolean populateParametersFromDb(BleBeacon bt) {
        boolean isFound = false;
        if (bt.getUuid() == null) {
            return isFound;
        }

        String detailsQuery[] = {
                "address", "latitude", "longitude", "accuracy",
                "altitude", "buildingId", "floorId", "proximityId",
                "proximityType", "uuid", "major", "minor",
                "mountHeight", "txPower"
        };
        String btClause = "uuid=? and major=? and minor=?";
        String btArgs[] = new String[] {
                bt.getUuid().toString(),
                String.valueOf(bt.getMajor()),
                String.valueOf(bt.getMinor())
        };
        // The empty strings for group-by, having and order-by leave those clauses out of the SQL,
        // just as null would. The limit "1" stops the query after the single row that the unique
        // key allows.
        Cursor btCursor = mDb.query(TABLE_BLUETOOTH, detailsQuery,
                btClause, btArgs, ("" + ""), ("" + ""),
                ("" + ""),
                "1");
        if (btCursor != null) {
            try {
                if (btCursor.moveToFirst()) {
                    isFound = true;
                    bt.setLatitude(btCursor.getDouble(
                            btCursor.getColumnIndex("latitude")));
                    bt.setLongitude(btCursor.getDouble(
                            btCursor.getColumnIndex("longitude")));
                    bt.setBuildingId(btCursor.getString(
                            btCursor.getColumnIndex("buildingId")));
                    bt.setFloorId(btCursor.getString(
                            btCursor.getColumnIndex("floorId")));
                    bt.setProximityId(btCursor.getString(
                            btCursor.getColumnIndex("proximityId")));
                    bt.setProximityType(btCursor.getString(
                            btCursor.getColumnIndex("proximityType")));
                    bt.setMountHeight(btCursor.getDouble(
                            btCursor.getColumnIndex("mountHeight")));
                    // A stored txPower is copied only when it is negative; a stored 0, which is
                    // the parser's default, leaves the beacon's own value in place.
                    int txPower = btCursor.getInt(
                            btCursor.getColumnIndex("txPower"));
                    if (txPower < 0) {
                        bt.setTxPower(txPower);
                    }
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), e);
                }
            } finally {
                btCursor.close();
            }
        }
        return isFound;
    }

    /**
     * Returns every beacon stored for one building and floor, or an empty list when none match.
     * Each beacon gets its position, proximity, major, minor, mount height and uuid, plus txPower
     * when that is negative.
     */
    public ArrayList<BleBeacon> findBeaconsByBuildingAndFloor(
            int buildingId, int floorId) {
        ArrayList<BleBeacon> result = new ArrayList<BleBeacon>();

        String detailsQuery[] = {
                "address", "latitude", "longitude", "buildingId",
                "floorId", "proximityId", "proximityType", "uuid",
                "major", "minor", "mountHeight", "txPower"
        };
        // buildingId and floorId are TEXT columns holding numbers written as text, so the int
        // arguments are turned into strings for the comparison. For example, floor 3 is matched as
        // "3".
        String btClause = "buildingId=? and floorId=?";
        String btArgs[] = new String[] {
                Integer.toString(buildingId),
                Integer.toString(floorId)
        };
        Cursor btCursor = mDb.query(TABLE_BLUETOOTH, detailsQuery,
                btClause, btArgs, ("" + ""), ("" + ""),
                ("" + ""), ("" + ""));
        if (btCursor != null) {
            try {
                while (btCursor.moveToNext()) {
                    BleBeacon beacon = new BleBeacon(
                            btCursor.getString(
                            btCursor.getColumnIndex("address")));
                    beacon.setLatitude(btCursor.getDouble(
                            btCursor.getColumnIndex("latitude")));
                    beacon.setLongitude(btCursor.getDouble(
                            btCursor.getColumnIndex("longitude")));
                    beacon.setProximityId(btCursor.getString(
                            btCursor.getColumnIndex("proximityId")));
                    beacon.setProximityType(btCursor.getString(
                            btCursor.getColumnIndex("proximityType")));
                    beacon.setMajor(btCursor.getInt(
                            btCursor.getColumnIndex("major")));
                    beacon.setMinor(btCursor.getInt(
                            btCursor.getColumnIndex("minor")));
                    beacon.setMountHeight(btCursor.getDouble(
                            btCursor.getColumnIndex("mountHeight")));
                    int txPower = btCursor.getInt(
                            btCursor.getColumnIndex("txPower"));
                    if (txPower < 0) {
                        beacon.setTxPower(txPower);
                    }
                    String uuid = btCursor.getString(
                            btCursor.getColumnIndex("uuid"));
                    // A NULL uuid column is skipped, because UUID.fromString would throw on it. A
                    // stored text that is not a valid UUID makes UUID.fromString throw
                    // IllegalArgumentException out of this method.
                    if (uuid != null) {
                        beacon.setUuid(UUID.fromString(uuid));
                    }
                    result.add(beacon);
                }
            } finally {
                btCursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the whole bluetooth table with no filter. txPower is not among the columns read, so it
     * is never set on these beacons.
     */
    public ArrayList<BleBeacon> getAllBeacons() {
        ArrayList<BleBeacon> result = new ArrayList<BleBeacon>();

        String detailsQuery[] = {
                "address", "latitude", "longitude", "accuracy",
                "altitude", "buildingId", "floorId", "proximityId",
                "proximityType", "major", "minor", "uuid", "mountHeight"
        };
        Cursor btCursor = mDb.query(TABLE_BLUETOOTH, detailsQuery,
                null, null, "", "",
                "", "");
        if (btCursor != null) {
            try {
                while (btCursor.moveToNext()) {
                    BleBeacon beacon = new BleBeacon(
                            btCursor.getString(
                            btCursor.getColumnIndex("address")));
                    beacon.setLatitude(btCursor.getDouble(
                            btCursor.getColumnIndex("latitude")));
                    beacon.setLongitude(btCursor.getDouble(
                            btCursor.getColumnIndex("longitude")));
                    beacon.setMountHeight(btCursor.getDouble(
                            btCursor.getColumnIndex("mountHeight")));
                    beacon.setFloorId(btCursor.getString(
                            btCursor.getColumnIndex("floorId")));
                    beacon.setBuildingId(btCursor.getString(
                            btCursor.getColumnIndex("buildingId")));
                    beacon.setProximityId(btCursor.getString(
                            btCursor.getColumnIndex("proximityId")));
                    beacon.setProximityType(btCursor.getString(
                            btCursor.getColumnIndex("proximityType")));
                    beacon.setMajor(btCursor.getInt(
                            btCursor.getColumnIndex("major")));
                    beacon.setMinor(btCursor.getInt(
                            btCursor.getColumnIndex("minor")));
                    String uuid = btCursor.getString(
                            btCursor.getColumnIndex("uuid"));
                    if (uuid != null) {
                        beacon.setUuid(UUID.fromString(uuid));
                    }
                    result.add(beacon);
                }
            } finally {
                btCursor.close();
            }
        }
        return result;
    }

    /**
     * Writes one beacon row, keyed by uuid, major and minor. It tries an update first and falls
     * back to an insert when no row was changed.
     */
    protected void insertBT(SQLiteDatabase db, String MAC,
            String name, String btclass, double latitude, double longitude,
            float accuracy, float altitude, int buildingId,
            int floorId, String proximityId, String proximityType,
            String uuid, int major, int minor, double mountHeight,
            int txPower) {
        if ("e2c56db5-dffb-48d2-b060-d0f5a71096e0".equals(uuid)) {
            // Beacons with this uuid are never stored
            return;
        }
        ContentValues values = new ContentValues();
        values.put("btclass", btclass);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("accuracy", accuracy);
        values.put("altitude", altitude);
        values.put("buildingId", buildingId);
        values.put("floorId", floorId);
        values.put("proximityId", proximityId);
        values.put("proximityType", proximityType);
        values.put("mountHeight", mountHeight);
        values.put("txPower", txPower);
        // Stored in seconds. handleSize orders rows by this value to decide which rows to keep.
        values.put("updatetime",
                System.currentTimeMillis() / 1000);
        // Locale.US makes the upper-casing independent of the device language, so
        // "aa:bb:cc:dd:ee:ff" is always stored as "AA:BB:CC:DD:EE:FF".
        values.put("address", MAC.toUpperCase(Locale.US));
        values.put("name", name);

        String clause = "uuid=? and major=? and minor=?";
        String args[] = new String[] {
                uuid, String.valueOf(major), String.valueOf(minor)
        };
        // With a null uuid the update is skipped and rowcount is 0, so the row is always inserted.
        // Because SQLite's UNIQUE constraint allows repeated NULLs, each such line adds a new row.
        int rowcount = uuid == null ? 0
                : db.update(TABLE_BLUETOOTH, values, clause, args);
        if (rowcount == 0) {
            // The key columns are added only for the insert, since an update already matched them
            // through the WHERE clause.
            values.put("uuid", uuid);
            values.put("major", major);
            values.put("minor", minor);
            try {
                // A key conflict, for example from a concurrent writer between the update and the
                // insert, throws here. The catch below discards it, so nothing is written.
                db.insertOrThrow(TABLE_BLUETOOTH, null, values);
            } catch (SQLiteConstraintException e) {
                // Constraint violations are silently ignored
            }
        }
    }

    /**
     * Runs a caller-built query over all columns. The where text and its arguments are passed to
     * SQLite unchanged, and each row is mapped to a beacon the same way as in the other readers.
     */
    public List<BleBeacon> getBeacons(String where,
            String[] whereArgs, String groupByColumnName) {
        List<BleBeacon> result = new ArrayList<BleBeacon>();

        // Passing null columns returns all columns
        String detailsQuery[] = null;
        // Without a group-by column the query is DISTINCT, which drops rows that are identical in
        // every column. With a group-by column, SQLite returns one row per distinct value of that
        // column.
        boolean distinct = groupByColumnName == null;
        Cursor btCursor = mDb.query(distinct, TABLE_BLUETOOTH,
                detailsQuery, where, whereArgs, groupByColumnName,
                null, null, null);
        if (btCursor != null) {
            try {
                while (btCursor.moveToNext()) {
                    String address = btCursor.getString(
                            btCursor.getColumnIndex("address"));
                    BleBeacon beacon = new BleBeacon(address);
                    beacon.setLatitude(btCursor.getDouble(
                            btCursor.getColumnIndex("latitude")));
                    beacon.setLongitude(btCursor.getDouble(
                            btCursor.getColumnIndex("longitude")));
                    beacon.setBuildingId(btCursor.getString(
                            btCursor.getColumnIndex("buildingId")));
                    beacon.setFloorId(btCursor.getString(
                            btCursor.getColumnIndex("floorId")));
                    beacon.setProximityId(btCursor.getString(
                            btCursor.getColumnIndex("proximityId")));
                    beacon.setProximityType(btCursor.getString(
                            btCursor.getColumnIndex("proximityType")));
                    beacon.setMajor(btCursor.getInt(
                            btCursor.getColumnIndex("major")));
                    beacon.setMinor(btCursor.getInt(
                            btCursor.getColumnIndex("minor")));
                    beacon.setMountHeight(btCursor.getDouble(
                            btCursor.getColumnIndex("mountHeight")));
                    int txPower = btCursor.getInt(
                            btCursor.getColumnIndex("txPower"));
                    if (txPower < 0) {
                        beacon.setTxPower(txPower);
                    }
                    String uuid = btCursor.getString(
                            btCursor.getColumnIndex("uuid"));
                    if (uuid != null) {
                        beacon.setUuid(UUID.fromString(uuid));
                    }
                    result.add(beacon);
                }
            } finally {
                btCursor.close();
            }
        }
        return result;
    }

    /**
     * Parses one line of the form key=values, where values are comma-separated: address, a quoted
     * name, a class, one field that is read but not used, latitude, longitude, accuracy, altitude
     * and then optional building, floor, quoted proximity id, quoted proximity type, quoted uuid,
     * major, minor, mount height and tx power. Lines without '=', with fewer than five values or
     * with an unquoted name are dropped without writing anything.
     */
    @Override
    protected void parseAndInsertGetCellsRow(SQLiteDatabase db,
            String currentLine) {
        String[] keyValue = currentLine.split("=");
        if (keyValue.length > 1) {
            // Only the text between the first and the second '=' is used as the value list.
            String[] vals = keyValue[1].split(",");

            // A valid row should be of length 5 at least
            if (vals.length >= 5) {
                String macAddress = vals[0];
                macAddress = macAddress.toUpperCase(Locale.US);

                String ssid = vals[1];
                // Counts how many extra pieces the name took up because it contained commas. Every
                // later field index is shifted by this amount.
                int deltaIndex = 0;
                // Only rows with a quoted name are stored
                if (ssid.startsWith("\"")) {
                    if (ssid.length() > 1 && !ssid.endsWith("\"")) {
                        // Example: for the values 'AA:BB,"Lab, 2",0104,...' the name is split into
                        // '"Lab' and ' 2"'. One pass appends ', 2"', sees the closing quote, stops
                        // with deltaIndex 1, and the name becomes 'Lab, 2'. If no closing quote is
                        // found, deltaIndex ends at vals.length - 1 and the length check below
                        // returns.
                        StringBuilder builder = new StringBuilder(ssid);
                        // Merge the two lists again when the ssid is
                        // wrapped in "..."
                        for (deltaIndex = 1;
                            ((deltaIndex + 1) < vals.length); ++deltaIndex) {
                            builder.append(",").append(vals[deltaIndex+1]);
                            if (builder.charAt(builder.length() -1) == '\"') {
                                break;
                            }
                        }
                        ssid = builder.toString();
                    }
                    // Also, strip the starting and trailing double quotes
                    ssid = ssid.substring(1, ssid.length()-1).trim();
                    // Altitude sits at deltaIndex+7, so at least deltaIndex+8 values are needed.
                    // With no comma in the name that means 8 values; with deltaIndex 1 it means 9.
                    if (vals.length <= deltaIndex+7) {
                        return;
                    }

                    // vals[deltaIndex+3] is skipped; latitude starts at deltaIndex+4.
                    String btClass = vals[deltaIndex+2];
                    btClass = btClass.toUpperCase(Locale.US);

                    double lat = Utils.parseDouble(vals[deltaIndex+4]);
                    double lng = Utils.parseDouble(vals[deltaIndex+5]);
                    float accuracy = Utils.parseFloat(vals[deltaIndex+6]);
                    float altitude = Utils.parseFloat(vals[deltaIndex+7]);
                    int buildingId = 0;
                    int floorId = 0;
                    // Trailing fields are optional and read left to right, so a shorter line
                    // leaves each missing field at its default: 0 for ids, major, minor and
                    // txPower, null for the quoted strings, and 3 for mountHeight.
                    if (vals.length > deltaIndex+8) {
                        buildingId = Utils.parseInt(vals[deltaIndex+8]);
                        if (vals.length > deltaIndex+9) {
                            floorId = Utils.parseInt(vals[deltaIndex+9]);
                        }
                    }
                    String proximityId = null;
                    if (vals.length > deltaIndex+10) {
                        proximityId = vals[deltaIndex+10];
                        // substring(1, length-1) removes the first and last character, the
                        // surrounding double quotes, so '"entrance"' becomes 'entrance'.
                        proximityId = proximityId.substring(1,
                                proximityId.length()-1).trim();
                    }
                    String proximityType = null;
                    if (vals.length > deltaIndex+11) {
                        proximityType = vals[deltaIndex+11];
                        proximityType = proximityType.substring(1,
                                proximityType.length()-1).trim();
                    }
                    String uuid = null;
                    if (vals.length > deltaIndex+12) {
                        uuid = vals[deltaIndex+12];
                        uuid = uuid.substring(1, uuid.length()-1).trim();
                    }
                    int major = 0;
                    if (vals.length > deltaIndex+13) {
                        major = Utils.parseInt(vals[deltaIndex+13]);
                    }
                    int minor = 0;
                    if (vals.length > deltaIndex+14) {
                        minor = Utils.parseInt(vals[deltaIndex+14]);
                    }
                    double mountHeight = 3;
                    if (vals.length > deltaIndex+15) {
                        mountHeight = Utils.parseDouble(vals[deltaIndex+15]);
                    }
                    int txPower = 0;
                    if (vals.length > deltaIndex+16) {
                        txPower = Utils.parseInt(vals[deltaIndex+16]);
                    }
                    insertBT(db, macAddress, ssid, btClass,
                            lat, lng, accuracy, altitude,
                            buildingId, floorId, proximityId,
                            proximityType, uuid, major, minor,
                            mountHeight, txPower);
                }
            }
        }
    }

    @Override
    protected void clearOldCellsFromDb(SQLiteDatabase db) {
        // Deletes every beacon row but leaves the tiles table as it is, so the areas recorded as
        // loaded survive a full reload.
        db.delete(TABLE_BLUETOOTH, null, null);
    }

    /**
     * Returns true when any stored tile centre lies inside a box of about i metres on each side of
     * loc. Only the centre is compared; the stored radius is not used.
     */
    @Override
    public boolean hasTile(Location loc, int i, int mcc, int mnc) {
        boolean result = false;
        String columns[] = { "id" };
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        // The latitude half-window in degrees: i divided by 111134.095. For i = 1000 that is about
        // 0.009 degrees.
        final double OFFSET = i / 111134.095;
        double radLat = Math.toRadians(lat);
        double R = 6371000;
        double d = i / R;
        // The longitude half-window comes from the spherical law of cosines for two points on the
        // same latitude, cos d = sin²φ + cos²φ·cos Δλ, solved for Δλ. Here d is i over the earth
        // radius in metres. At latitude 0 with i = 1000 it gives about 0.009 degrees, and the
        // window grows toward the poles as cos φ shrinks.
        double ofset2 = Math.toDegrees(Math.acos((Math.cos(d) -
                Math.sin(radLat) * Math.sin(radLat)) /
                (Math.cos(radLat) * Math.cos(radLat))));
        // The bounds are put into the SQL as text from the doubles. The limit "1" is enough, since
        // any match makes the result true.
        Cursor c = mDb.query("tiles", columns, "latitude BETWEEN ("
                + (lat - OFFSET) + ") AND (" + (lat + OFFSET)
                + ") AND longitude BETWEEN (" + (lng - ofset2)
                + ") AND (" + (lng + ofset2) + ")", null, "", "",
                "", "1");
        if (c != null) {
            if (c.moveToFirst()) {
                result = true;
            }
            c.close();
        }
        return result;
    }

    /**
     * Records that the area around (lat, lng) with radius i has been loaded, with the time in
     * seconds, so that hasTile finds it later.
     */
    @Override
    public void onLoadedTile(double lat, double lng, double i, int mcc, int mnc) {
        ContentValues values = new ContentValues();
        values.put("latitude", lat);
        values.put("longitude", lng);
        values.put("radius", i);
        values.put("datetime", System.currentTimeMillis() / 1000);
        mDb.insert("tiles", null, values);
    }

    /**
     * Keeps the 5000 most recently updated beacon rows and deletes all older ones. loadGetcells
     * calls this after each load that has data.
     */
    @Override
    public void handleSize(SQLiteDatabase database) {
        String sql = "DELETE FROM bluetooth WHERE id NOT IN " +
                     "(SELECT id FROM bluetooth ORDER BY updatetime DESC LIMIT 5000)";
        database.execSQL(sql);
    }

    /**
     * Empties both tables but keeps their structure, unlike deleteTables.
     */
    @Override
    public void clear() {
        mDb.execSQL("DELETE FROM " + TABLE_BLUETOOTH);
        mDb.execSQL("DELETE FROM tiles");
    }

    /**
     * In debug mode, logs the number of beacon rows; otherwise it does nothing.
     */
    public void dumpBTs() {
        if (Debug.DEBUGMODE) {
            Cursor cursor = mDb.rawQuery("SELECT  count(1) FROM " + TABLE_BLUETOOTH, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Debug.D.logV(getClass(), "BT: " + cursor.getInt(0));
                }
                cursor.close();
            }
        }
    }

    /**
     * A null file returns false. Otherwise it uses the base class's checksum check and queued
     * reload on this instance's shared database.
     */
    public boolean populateDatabase(File externalFile) {
        if (externalFile == null) {
            return false;
        }
        return super.populateDatabase(mDb, externalFile);
    }

    /**
     * Uses the shared database held by this instance.
     */
    public void loadDefaults() {
        loadDefaults(mDb);
    }

    /**
     * Only sets mIsLoadingDefaults to true the first time it runs; it reads and writes no data.
     */
    @Override
    public void loadDefaults(SQLiteDatabase db) {
        if (!mIsLoadingDefaults) {
            mIsLoadingDefaults = true;
        }
    }
}
