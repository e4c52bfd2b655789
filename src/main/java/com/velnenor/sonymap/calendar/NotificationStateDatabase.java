package com.velnenor.sonymap.calendar;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.format.DateUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.utils.InstanceHelper;

/**
 * The purpose of this database is to store the current state that has been
 * calculated and shown to the user so that a correct transition can be made to
 * a new state.
 */
public class NotificationStateDatabase extends SQLiteOpenHelper {
    /**
     * Booleans are stored as INTEGER 0 or 1. FALSE also serves as version 0 in onCreate and
     * onDowngrade.
     */
    private static final int FALSE = 0;
    private static final int TRUE = 1;

    public interface Notifications {
        public interface Cols {
            String ID = "id";
            // The current state that was shown to the user
            String STATE_SHOWN = "state";
            String NOT_ATTENDING = "not_attending";
            String ARRIVED = "arrived";
            String GA_REPORTED = "ga_reported";
            String NOTIFICATION_DISMISSED_STATE = "notification_dismissed_state";
            String DELETE_AFTER = "delete_after";
        }

        String TABLE_NAME = "notifications";

        String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        String CREATE = "CREATE TABLE " + TABLE_NAME +
                " (" +
                Cols.ID + " TEXT PRIMARY KEY ON CONFLICT REPLACE" + // key
                ", " + Cols.STATE_SHOWN + " INTEGER DEFAULT " + AlertState.NO_STATE.getStateValue() + // previously shown state
                ", " + Cols.NOT_ATTENDING + " INTEGER" + // if user will not attend
                ", " + Cols.ARRIVED + " INTEGER" + // if user has arrived already
                ", " + Cols.GA_REPORTED + " INTEGER" + // if state has been sent to GA already
                ", " + Cols.NOTIFICATION_DISMISSED_STATE + " INTEGER" + // latest confirmed state tapped on or swiped away
                ", " + Cols.DELETE_AFTER + " INTEGER" + // time when items should be deleted when passed. Items older than 5 days ago
                ")";

        /**
         * Deletes rows whose DELETE_AFTER is before the bound time; onOpen binds the current time.
         */
        String CLEAN_UP = "DELETE FROM " + TABLE_NAME + " WHERE " + Cols.DELETE_AFTER + "<?";
    }

    private static final String[] NOTIFICATION_STATE_PROJECTION = {
            Notifications.Cols.STATE_SHOWN,
            Notifications.Cols.NOT_ATTENDING,
            Notifications.Cols.ARRIVED,
            Notifications.Cols.GA_REPORTED,
            Notifications.Cols.NOTIFICATION_DISMISSED_STATE
    };

    private static final String DATABASE_NAME = "notification.db";
    /**
     * Raising this drops and recreates the table on the next open, so all stored state is lost.
     */
    private static final int DATABASE_VERSION = 8;

    private static final InstanceHelper<NotificationStateDatabase> sInstanceHelper = new InstanceHelper<NotificationStateDatabase>() {
        @Override
        protected NotificationStateDatabase newInstance(Context context) {
            // The application context keeps the shared instance from holding on to a shorter-lived
            // context.
            return new NotificationStateDatabase(context.getApplicationContext());
        }
    };

    private NotificationStateDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public static NotificationStateDatabase getInstance(Context context) {
        return sInstanceHelper.getHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creating is handled as an upgrade from version 0, so both paths build the same table.
        onUpgrade(db, FALSE, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: any older version drops the table and all rows with it.
        if (oldVersion < DATABASE_VERSION) {
            db.execSQL(Notifications.DROP);
            db.execSQL(Notifications.CREATE);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Passing version 0 recreates the table, instead of the SQLiteException that
        // SQLiteOpenHelper throws on a downgrade by default.
        onUpgrade(db, FALSE, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        long now = System.currentTimeMillis();
        // The time is bound as text, but the column's INTEGER affinity makes the comparison
        // numeric.
        db.execSQL(Notifications.CLEAN_UP, new String[] { Long.toString(now) });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // TargetApi only silences lint; this runtime check keeps the call off devices below API
        // 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Fetch the data for the given id.
     *
     * @param id The id for the data needed.
     * @return The data for the given id.
     */
    public NotificationState getData(String id) {
        return getDataBuilder(id).build();
    }

    /**
     * Fetch the data for the given id as a builder.
     * Default state (instance for id never set) gives a AlertState.NO_STATE.
     *
     * @param id The id for the data needed.
     * @return The data for the given id.
     */
    public NotificationState.Builder getDataBuilder(String id) {
        NotificationState.Builder stateBuilder = new NotificationState.Builder()
                .setKey(id);
        // With no row for the id, the builder keeps its defaults: NO_STATE and false. Since id is
        // the primary key, at most one row can match.
        Cursor cursor = getReadableDatabase().query(Notifications.TABLE_NAME, NOTIFICATION_STATE_PROJECTION,
                Notifications.Cols.ID + "=?", new String[] { id },
                null, null, null);
        if (cursor != null) {
            try {
                int notAttendingIndex = cursor.getColumnIndex(Notifications.Cols.NOT_ATTENDING);
                int arrivedIndex = cursor.getColumnIndex(Notifications.Cols.ARRIVED);
                int alertStateIndex = cursor.getColumnIndex(Notifications.Cols.STATE_SHOWN);
                int gaReportedIndex = cursor.getColumnIndex(Notifications.Cols.GA_REPORTED);
                int notificationSwipedStateIndex = cursor.getColumnIndex(Notifications.Cols.NOTIFICATION_DISMISSED_STATE);
                if (cursor.moveToFirst()) {
                    stateBuilder.setStateShown(AlertState.fromStateValue(cursor.getInt(alertStateIndex)));
                    stateBuilder.setNotAttending(cursor.getInt(notAttendingIndex) == TRUE);
                    stateBuilder.setArrived(cursor.getInt(arrivedIndex) == TRUE);
                    stateBuilder.setGaReported(cursor.getInt(gaReportedIndex) == TRUE);
                    stateBuilder.setNotificationDismissedState(AlertState.fromStateValue(cursor.getInt(notificationSwipedStateIndex)));
                }
            } finally {
                cursor.close();
            }
        }
        return stateBuilder;
    }
    
    /**
     * Save an updated/created state.
     *
     * @param data The data, old or new.
     * @return The id of the entry.
     */
    public long setData(NotificationState data) {
        ContentValues cv = new ContentValues();
        cv.put(Notifications.Cols.ID, data.getKey());
        cv.put(Notifications.Cols.STATE_SHOWN, data.getStateShown().getStateValue());
        cv.put(Notifications.Cols.NOT_ATTENDING, data.isNotAttending() ? TRUE : FALSE);
        cv.put(Notifications.Cols.ARRIVED, data.isArrived() ? TRUE : FALSE);
        cv.put(Notifications.Cols.GA_REPORTED, data.isGaReported() ? TRUE : FALSE);
        cv.put(Notifications.Cols.NOTIFICATION_DISMISSED_STATE, data.getNotificationDismissedState().getStateValue());
        // Each save pushes expiry to five days after this save, so a key that keeps being saved is
        // never cleaned up.
        cv.put(Notifications.Cols.DELETE_AFTER, System.currentTimeMillis() + 5 * DateUtils.DAY_IN_MILLIS);

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Saving state: " + cv + " for " + Debug.D.getCaller());
        }

        // Returns the SQLite row id, or -1 on error, not the key.
        return getWritableDatabase().insert(Notifications.TABLE_NAME, null, cv);
    }
}
