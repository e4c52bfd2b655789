/*
 * Stores trigger subscriptions in one SQLite table, one row per receiver component and request id,
 * together with the state last computed for each trigger. getInstance hands out one shared helper.
 * addTriggerRequestRecord writes only the request columns, updateTriggerState later fills the
 * state columns by row _id, and getTriggerRequestRecords rebuilds request and state objects from
 * every row. The unique key uses ON CONFLICT REPLACE, so adding an existing component and request
 * id replaces the old row, giving it a new _id and clearing its state. Removal works per
 * component, optionally narrowed to one request id, or for all rows.
 */
package com.velnenor.nlp.trigger;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.velnenor.nlp.api.TriggerRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Trigger database.
 * <p>
 * Contains a table named triggers that holds the subscribed trigger requests.
 * </p>
 */
public class TriggerDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "triggers.db";
    /**
     * onUpgrade rebuilds only when the old version is below 6, so raising this number alone
     * changes nothing; a schema change needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Written only inside the synchronized getInstance.
     */
    private static volatile TriggerDatabase sInstance;
    /**
     * Holds the application context, which outlives any activity or service that first asks for
     * the instance.
     */
    private static volatile Context sContext;

    /** {@code Triggers} table. */
    interface Triggers {
        /** Table name. */
        String TABLE = "triggers";
        /** Table columns. */
        interface Cols extends BaseColumns {
            /**
             * Columns from here to POWER_HINT hold the subscription written by
             * addTriggerRequestRecord; the first three form the table's unique key.
             */
            String RECEIVER_PACKAGE_NAME = "receiver_package_name";
            String RECEIVER_CLASS_NAME = "receiver_class_name";
            String REQUEST_ID = "request_id";
            String PROXIMITY_ID = "proximity_id";
            String PROXIMITY_TYPE = "proximity_type";
            String PROXIMITY_DISTANCE = "proximity_distance";
            String TRIGGER_ON_BUILDING_CHANGE = "trigger_on_building_change";
            String TRIGGER_ON_FLOOR_CHANGE = "trigger_on_floor_change";
            String TRIGGER_ON_ID_CHANGE = "trigger_on_id_change";
            String POWER_HINT = "power_hint";

            /**
             * State columns, written only by updateTriggerState; until then they stay unset,
             * except LAST_TRANSITION_TYPE, which the schema defaults to 2.
             */
            String CURRENT_BUILDING_ID = "current_building_id";
            String CURRENT_FLOOR_ID = "current_floor_id";
            String CURRENT_PROXIMITY_ID = "current_proximity_id";
            String ENTER_TIMESTAMP = "enter_timestamp";
            String LAST_TRANSITION_TYPE = "last_transition_type";
            String LAST_MATCH_TIMESTAMP = "last_match_timestamp";
        }

        /** SQL statement to drop the triggers table. */
        String DROP = "DROP TABLE IF EXISTS " + TABLE;
        /** SQL statement to create the triggers table. */
        String CREATE = "CREATE TABLE " + TABLE + " (" +
                Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Cols.RECEIVER_PACKAGE_NAME + " TEXT NOT NULL, " +
                Cols.RECEIVER_CLASS_NAME + " TEXT NOT NULL, " +
                Cols.REQUEST_ID + " TEXT NOT NULL, " +
                Cols.PROXIMITY_ID + " TEXT, " +
                Cols.PROXIMITY_TYPE + " TEXT, " +
                Cols.PROXIMITY_DISTANCE + " NUMERIC , " +
                Cols.TRIGGER_ON_BUILDING_CHANGE + " NUMERIC, " +
                Cols.TRIGGER_ON_FLOOR_CHANGE + " NUMERIC, " +
                Cols.TRIGGER_ON_ID_CHANGE + " NUMERIC, " +
                Cols.POWER_HINT + " NUMERIC, " +
                Cols.CURRENT_BUILDING_ID + " NUMERIC, " +
                Cols.CURRENT_FLOOR_ID + " NUMERIC, " +
                Cols.CURRENT_PROXIMITY_ID + " TEXT, " +
                Cols.ENTER_TIMESTAMP + " INTEGER, " +
                Cols.LAST_TRANSITION_TYPE + " INTEGER NOT NULL DEFAULT 2, " +
                Cols.LAST_MATCH_TIMESTAMP + " INTEGER, " +
                "UNIQUE (" +
                        Cols.RECEIVER_PACKAGE_NAME + ", " +
                        Cols.RECEIVER_CLASS_NAME + ", " +
                        Cols.REQUEST_ID + ") ON CONFLICT REPLACE)";
    }

    /** Class representing a trigger request record. */
    public static class TriggerRequestRecord {
        /** Database ID. */
        public int mId;
        /** Component receiving callbacks. */
        public ComponentName mComponentName;
        /** Trigger request. */
        public TriggerRequest mTriggerRequest;
        /** Trigger state. */
        public TriggerState mTriggerState;
    }

    /** Constructor. */
    private TriggerDatabase(Context context) {
        // No cursor factory is passed, so the framework's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the instance of the singleton.
     *
     * @param context Context used for creating the database if it's not already created
     * @return The instance
     */
    public static synchronized TriggerDatabase getInstance(Context context) {
        // The first caller's context decides which application context is kept; later calls ignore
        // their argument.
        if (sInstance == null) {
            sContext = context.getApplicationContext();
            sInstance = new TriggerDatabase(sContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database goes through the same drop-and-create path as an upgrade from version 0,
        // so the schema is defined in one place.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Older data is discarded, not migrated: every stored subscription and state is lost on
        // this upgrade.
        if (oldVersion < 6) {
            db.execSQL(Triggers.DROP);
            db.execSQL(Triggers.CREATE);
        }
    }

    /**
     * Returns all trigger request records.
     *
     * @return List of trigger request records
     */
    public List<TriggerRequestRecord> getTriggerRequestRecords() {
        List<TriggerRequestRecord> records = new ArrayList<TriggerRequestRecord>();

        // May create or upgrade the database on first use, running onCreate or onUpgrade.
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(Triggers.TABLE);
        // With all null arguments this selects every column of every row, with no ordering
        // requested.
        Cursor cursor = builder.query(db, null, null, null, null, null, null);

        if (cursor != null) {
            try {
                // Indices are looked up once before the loop; getColumnIndex gives -1 for a column
                // the table lacks.
                int idxId = cursor.getColumnIndex(Triggers.Cols._ID);
                int idxRcvPackageName = cursor.getColumnIndex(
                        Triggers.Cols.RECEIVER_PACKAGE_NAME);
                int idxReceiverClassName = cursor.getColumnIndex(
                        Triggers.Cols.RECEIVER_CLASS_NAME);
                int idxRequestId = cursor.getColumnIndex(Triggers.Cols.REQUEST_ID);
                int idxProximityId = cursor.getColumnIndex(Triggers.Cols.PROXIMITY_ID);
                int idxProximityType = cursor.getColumnIndex(Triggers.Cols.PROXIMITY_TYPE);
                int idxProximityDist = cursor.getColumnIndex(Triggers.Cols.PROXIMITY_DISTANCE);
                int idxTriggerOnBuildingChange = cursor.getColumnIndex(
                        Triggers.Cols.TRIGGER_ON_BUILDING_CHANGE);
                int idxTriggerOnFloorChange = cursor.getColumnIndex(
                        Triggers.Cols.TRIGGER_ON_FLOOR_CHANGE);
                int idxTriggerOnIdChange = cursor.getColumnIndex(
                        Triggers.Cols.TRIGGER_ON_ID_CHANGE);
                int idxPowerHint = cursor.getColumnIndex(Triggers.Cols.POWER_HINT);
                int idxCurrentBuildingId = cursor.getColumnIndex(
                        Triggers.Cols.CURRENT_BUILDING_ID);
                int idxCurrentFloorId = cursor.getColumnIndex(Triggers.Cols.CURRENT_FLOOR_ID);
                int idxCurrentProximityId = cursor.getColumnIndex(
                        Triggers.Cols.CURRENT_PROXIMITY_ID);
                int idxEnterTimestamp = cursor.getColumnIndex(Triggers.Cols.ENTER_TIMESTAMP);
                int idxLastTransType = cursor.getColumnIndex(Triggers.Cols.LAST_TRANSITION_TYPE);
                int idxLastMatchTime = cursor.getColumnIndex(Triggers.Cols.LAST_MATCH_TIMESTAMP);

                // An empty table leaves the loop at once and an empty list is returned.
                while (cursor.moveToNext()) {
                    TriggerRequestRecord requestRecord = new TriggerRequestRecord();
                    // The row _id is kept so updateTriggerState can later write this record's
                    // state.
                    requestRecord.mId = cursor.getInt(idxId);
                    String packageName = cursor.getString(idxRcvPackageName);
                    String className = cursor.getString(idxReceiverClassName);
                    requestRecord.mComponentName = new ComponentName(packageName, className);
                    requestRecord.mTriggerRequest = new TriggerRequest(
                            cursor.getString(idxRequestId));
                    requestRecord.mTriggerRequest.setProximityId(
                            cursor.getString(idxProximityId));
                    requestRecord.mTriggerRequest.setProximityType(
                            cursor.getString(idxProximityType));
                    requestRecord.mTriggerRequest.setProximityDistance(
                            cursor.getDouble(idxProximityDist));
                    // ContentValues stored these booleans as 1 or 0, so only a stored 1 reads as
                    // true.
                    requestRecord.mTriggerRequest.setTriggerOnBuildingChange(
                            cursor.getInt(idxTriggerOnBuildingChange) == 1 ? true : false);
                    requestRecord.mTriggerRequest.setTriggerOnFloorChange(
                            cursor.getInt(idxTriggerOnFloorChange) == 1 ? true : false);
                    requestRecord.mTriggerRequest.setTriggerOnIdChange(
                            cursor.getInt(idxTriggerOnIdChange) == 1 ? true : false);
                    requestRecord.mTriggerRequest.setPowerHint(cursor.getInt(idxPowerHint));

                    requestRecord.mTriggerState = new TriggerState();
                    requestRecord.mTriggerState.mCurrentBuildingId =
                            cursor.getString(idxCurrentBuildingId);
                    requestRecord.mTriggerState.mCurrentFloorId = cursor.getString(idxCurrentFloorId);
                    requestRecord.mTriggerState.mCurrentProximityId =
                            cursor.getString(idxCurrentProximityId);
                    requestRecord.mTriggerState.mEnterTimestamp = cursor.getLong(idxEnterTimestamp);
                    // LAST_TRANSITION_TYPE maps to mCurrentStatus and reads 2 for a row whose
                    // state was never updated.
                    requestRecord.mTriggerState.mCurrentStatus =
                            cursor.getInt(idxLastTransType);
                    requestRecord.mTriggerState.mLastMatchTimestamp =
                            cursor.getLong(idxLastMatchTime);
                    records.add(requestRecord);
                }
            } finally {
                // Closed in finally, so the cursor is released even if building a record throws.
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Adds a trigger request record.
     *
     * @param componentName ComponentName to receive callbacks for this trigger request
     * @param request Subscribed trigger request
     */
    public long addTriggerRequestRecord(ComponentName componentName, TriggerRequest request) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Triggers.Cols.RECEIVER_PACKAGE_NAME, componentName.getPackageName());
        values.put(Triggers.Cols.RECEIVER_CLASS_NAME, componentName.getClassName());
        // Together with the component, the request id forms the unique key, so re-adding the same
        // pair replaces the earlier row and resets its state columns.
        values.put(Triggers.Cols.REQUEST_ID, request.getRequestId());
        values.put(Triggers.Cols.PROXIMITY_ID, request.getProximityId());
        values.put(Triggers.Cols.PROXIMITY_TYPE, request.getProximityType());
        values.put(Triggers.Cols.PROXIMITY_DISTANCE, request.getProximityDistance());
        values.put(Triggers.Cols.TRIGGER_ON_BUILDING_CHANGE, request.isTriggerOnBuildingChange());
        values.put(Triggers.Cols.TRIGGER_ON_FLOOR_CHANGE, request.isTriggerOnFloorChange());
        values.put(Triggers.Cols.TRIGGER_ON_ID_CHANGE, request.isTriggerOnIdChange());
        values.put(Triggers.Cols.POWER_HINT, request.getPowerHint());

        // Returns the new row id, or -1 if the insert failed; the state columns are left at their
        // schema defaults.
        return db.insert(Triggers.TABLE, null, values);
    }

    /**
     * Removes a trigger request record.
     *
     * @param componentName ComponentName to be removed
     * @param requestId Request id to be removed, {@code null} removes all requests
     */
    public void removeTriggerRequestRecord(ComponentName componentName, String requestId) {
        SQLiteDatabase db = getWritableDatabase();
        String packageName = componentName.getPackageName();
        String className = componentName.getClassName();

        // All given columns are matched exactly. A null requestId leaves the request column
        // unmatched, which selects every request of that component.
        String selection = Triggers.Cols.RECEIVER_PACKAGE_NAME + " = ? AND "
                + Triggers.Cols.RECEIVER_CLASS_NAME + " = ?"
                + (requestId == null ? "" : " AND " + Triggers.Cols.REQUEST_ID + " = ?");
        // The argument array must match the placeholders one to one: two for a whole component,
        // three when a request id is given.
        String[] args = requestId == null ? new String[] { packageName, className }
                : new String[] { packageName, className, requestId };
        // Deleting rows that do not exist is not an error, and the count of deleted rows is
        // discarded.
        db.delete(Triggers.TABLE, selection, args);
    }

    /**
     * Updates the trigger state for a trigger request record.
     *
     * @param id Database ID
     * @param state New trigger state
     */
    public void updateTriggerState(int id, TriggerState state) {
        SQLiteDatabase db = getWritableDatabase();

        // All six state columns are overwritten on each call, so every field of state replaces
        // what was stored.
        ContentValues values = new ContentValues();
        values.put(Triggers.Cols.CURRENT_BUILDING_ID, state.mCurrentBuildingId);
        values.put(Triggers.Cols.CURRENT_FLOOR_ID, state.mCurrentFloorId);
        values.put(Triggers.Cols.CURRENT_PROXIMITY_ID, state.mCurrentProximityId);
        values.put(Triggers.Cols.ENTER_TIMESTAMP, state.mEnterTimestamp);
        values.put(Triggers.Cols.LAST_TRANSITION_TYPE, state.mCurrentStatus);
        values.put(Triggers.Cols.LAST_MATCH_TIMESTAMP, state.mLastMatchTimestamp);
        // The id is an int, so concatenating it needs no quoting or bound arguments.
        String where = Triggers.Cols._ID + " = " + id;

        // If the row was replaced or removed since its _id was read, no row matches and nothing
        // changes.
        db.update(Triggers.TABLE, values, where, null);
    }

    /**
     * Returns the number of trigger registrations.
     *
     * @return Number of trigger registrations
     */
    public int getTriggersCount() {
        int count = 0;

        SQLiteDatabase db = getReadableDatabase();
        // getCount runs over the full result of SELECT *, so the count equals the number of rows
        // in the table.
        String select = "SELECT * FROM " + Triggers.TABLE;
        Cursor cursor = db.rawQuery(select, null);

        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        // Stays 0 when no cursor comes back.
        return count;
    }

    /**
     * Deletes all trigger registrations.
     */
    public void purgeClients() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row; AUTOINCREMENT still remembers the highest id
        // used, so new rows never reuse an earlier _id.
        db.delete(Triggers.TABLE, null, null);
    }
}
