/*
 * Keeps a single process-wide SQLite store of recorded locations in one table. Each insert is
 * followed by a size check that deletes the oldest rows, which keeps the table near 1000 entries.
 * getLocations rebuilds android Location objects and puts the building, floor and marked flag into
 * their extras. mark flags every stored row, and purge empties the table. Any change to the schema
 * version drops the table and recreates it.
 */
package com.velnenor.nlp.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the SQLiteDatabase used to record history locations.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "history.db";
    /**
     * Changing this number triggers onUpgrade or onDowngrade, and both discard all recorded
     * history.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Upper bound on stored rows, enforced by pruneDb after each successful insert.
     */
    private static final int ROW_LIMIT = 1000;

    private static volatile Context sContext;

    private static volatile HistoryDatabase sInstance = null;

    private HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance. Only the
     * first caller's context is used, converted to the application context; context arguments on
     * later calls are ignored.
     */
    public synchronized static HistoryDatabase getInstance(Context context) {
        if (sInstance == null) {
            sContext = context.getApplicationContext();
            sInstance = new HistoryDatabase(sContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation reuses the upgrade path; on a new file DROP TABLE IF EXISTS does nothing before
        // CREATE runs.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(History.DROP);
        db.execSQL(History.CREATE);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(History.DROP);
        db.execSQL(History.CREATE);
    }

    public void addLocation(Location l) {
        SQLiteDatabase sqlDB = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(History.Cols.MARKED, 0);
        values.put(History.Cols.TIMESTAMP, l.getTime());
        // The location's getExtras() must return a Bundle; the same "buildingID" and "floorID"
        // keys are written back by getLocations.
        values.put(History.Cols.BUILDING, l.getExtras().getString("buildingID"));
        values.put(History.Cols.FLOOR, l.getExtras().getString("floorID"));
        values.put(History.Cols.LATITUDE, l.getLatitude());
        values.put(History.Cols.LONGITUDE, l.getLongitude());
        values.put(History.Cols.ACCURACY, l.getAccuracy());
        // insert returns -1 on failure, and in that case no pruning is attempted.
        long newId = sqlDB.insert(History.TABLE, null, values);
        if (newId != -1) {
            pruneDb(newId);
        }
    }

    private void pruneDb(long rowId) {
        if (checkDbSize() > ROW_LIMIT) {
            SQLiteDatabase db = getWritableDatabase();
            // Because _id is AUTOINCREMENT and only grows, keeping ids greater than rowId - 1000
            // keeps the newest rows. For example, newId 1500 deletes _id < 501 and leaves 501 to
            // 1500, which is 1000 rows when the ids are contiguous.
            String where = BaseColumns._ID + " < " + (rowId - ROW_LIMIT + 1);
            db.delete(History.TABLE, where, null);
        }
    }

    private int checkDbSize() {
        SQLiteDatabase db = getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, History.TABLE);
    }

    public List<Location> getLocations(boolean all) {
        List<Location> locations = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(History.TABLE);
        // When all is true no filter is applied; when false, only rows whose marked column is 0
        // are returned.
        String where = all ? null : History.WHERE_NOT_MARKED;
        Cursor c = queryBuilder.query(db, null, where, null, null, null, null);
        if (c != null) {
            try {
                int indexTime = c.getColumnIndex(History.Cols.TIMESTAMP);
                int indexBuilding = c.getColumnIndex(History.Cols.BUILDING);
                int indexFloor = c.getColumnIndex(History.Cols.FLOOR);
                int indexLatitude = c.getColumnIndex(History.Cols.LATITUDE);
                int indexLongitude = c.getColumnIndex(History.Cols.LONGITUDE);
                int indexAccuracy = c.getColumnIndex(History.Cols.ACCURACY);
                int indexMarked = c.getColumnIndex(History.Cols.MARKED);
                while (c.moveToNext()) {
                    // The provider name of each rebuilt location is the table name "history".
                    Location l = new Location(History.TABLE);
                    l.setTime(c.getLong(indexTime));
                    l.setLatitude(c.getDouble(indexLatitude));
                    l.setLongitude(c.getDouble(indexLongitude));
                    l.setAccuracy(c.getFloat(indexAccuracy));
                    Bundle extras = new Bundle();
                    extras.putString("buildingID",
                            c.getString(indexBuilding));
                    extras.putString("floorID",
                            c.getString(indexFloor));
                    // The stored 0/1 integer is exposed as a boolean extra under the column name
                    // "marked".
                    extras.putBoolean(History.Cols.MARKED, c.getInt(indexMarked) != 0);
                    l.setExtras(extras);
                    locations.add(l);
                }
            } finally {
                c.close();
            }
        }
        return locations;
    }

    public void mark() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(History.Cols.MARKED, 1);
        // A null where clause marks every row, so getLocations(false) returns nothing until new
        // rows are added.
        db.update(History.TABLE, values, null, null);
    }

    public void purge() {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row. AUTOINCREMENT keeps later ids above the deleted ones, so pruneDb's id
        // arithmetic still holds.
        db.delete(History.TABLE, null, null);
    }

    /**
     * Contract class for the history database.
     */
    interface History {
        String TABLE = "history";

        /**
         * marked comes first and defaults to NULL here, but addLocation always writes 0. The
         * AUTOINCREMENT on _id is what lets pruneDb treat a smaller id as an older row.
         */
        String CREATE = "CREATE TABLE " + TABLE + " (" +
                Cols.MARKED            + " INTEGER, " +
                Cols._ID               + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Cols.TIMESTAMP         + " INTEGER, " +
                Cols.BUILDING          + " TEXT, " +
                Cols.FLOOR             + " TEXT, " +
                Cols.LATITUDE          + " NUMERIC , " +
                Cols.LONGITUDE         + " NUMERIC , " +
                Cols.ACCURACY          + " INTEGER" + ")";

        String DROP = "DROP TABLE IF EXISTS " + TABLE;

        /**
         * Used by getLocations to select rows that mark() has not yet flagged.
         */
        String WHERE_NOT_MARKED = Cols.MARKED + "=0";

        /**
         * Extending BaseColumns supplies the _ID column name that CREATE and pruneDb use.
         */
        interface Cols extends BaseColumns {
            String MARKED    = "marked";
            String TIMESTAMP = "timestamp";
            String BUILDING  = "building";
            String FLOOR     = "floor";
            String LATITUDE  = "latitude";
            String LONGITUDE = "longitude";
            String ACCURACY  = "accuracy";
        }
    }
}
