package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.androidapp.smartmeetingroom.model.RoomSetUp;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Room SetUp related manipulation of information in the database.
 */
public class RoomSetUpModel {

    private static final String TAG = RoomSetUpModel.class.getSimpleName();

    /**
     * The SQL statement which is used to create the setup table.
     */
    protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS setup ("
            + "_id BIGINT PRIMARY KEY, "
            + "description TEXT)";

    /**
     * cursorRowToRoomSetUp reads columns by position, so _id must stay at index 0 and description
     * at index 1.
     */
    private static final String[] COLUMNS = new String[] { "_id", "description" };

    private static RoomSetUpModel sInstance = null;
    private final Context mContext;

    /**
     * Singleton instantiator.
     */
    public static synchronized RoomSetUpModel getInstance(Context ctx) {
        if(sInstance == null) {
            // Keeps the application context so the singleton does not hold on to an Activity.
            sInstance = new RoomSetUpModel(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private RoomSetUpModel(Context ctx) {
        mContext = ctx;
    }

    /**
     * Checks if the {@link RoomSetUp} exists in the database by comparing with
     * the local id for the {@link RoomSetUp}. A null setup counts as present.
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param setup object of type {@link RoomSetUp} containing the information.
     * @return boolean representing if the {@link RoomSetUp} exists on the database.
     */
    public boolean isOnDatabase(DbCtx dbCtx, RoomSetUp setup) {
        if(setup != null) {
            RoomSetUp setupFound = findRoomSetUpById(dbCtx, setup.getId());
            if (setupFound == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Insert {@link RoomSetUp} to database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param setup {@link RoomSetUp} class representing the row
     */
    public void insertRoomSetUp(DbCtx dbCtx, RoomSetUp setup) {
        ContentValues values = new ContentValues();
        // The _id is supplied by the caller and is the primary key. A duplicate makes insert
        // return -1, and that value is ignored.
        values.put("_id", setup.getId());
        values.put("description", setup.getDescription());
        dbCtx.getDb().insert("setup", null, values);
    }

    /**
     * Insert all {@link RoomSetUp} to database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param setupAll List of {@link RoomSetUp} class representing the row
     */
    public void insertAllRoomSetUp(DbCtx dbCtx, List<RoomSetUp> setupAll) {
        for(RoomSetUp setup:setupAll) {
            // Each insert stands alone, so a duplicate id skips that setup and the loop continues.
            insertRoomSetUp(dbCtx, setup);
        }
    }

    /**
     * Remove a {@link RoomSetUp} from database
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param roomSetUp {@link RoomSetUp} object to be removed.
     */
    public void removeSetUp(DbCtx dbCtx, RoomSetUp roomSetUp) {
        // Only the setup table is touched. Room rows that point at this id are not changed here.
        dbCtx.getDb().delete("setup", "_id = ?", new String[] { String.valueOf(roomSetUp.getId()) });
    }

    /**
     * Remove all rows from table {@link RoomSetUp}
     * @param dbCtx DbCtx instance from which the database is retrieved.
     */
    public void dropRoomSetUpContent(DbCtx dbCtx) {
        dbCtx.getDb().delete("setup", null, null);
    }

    /**
     * Updates one specific {@link RoomSetUp} according to the local id from the {@link RoomSetUp} instance.
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param setup {@link RoomSetUp} object containing the information.
     * @return return the number (generally one) rows that were updated in database.
     */
    public int updateRoomSetUp(DbCtx dbCtx, RoomSetUp setup) {
        ContentValues values = new ContentValues();
        values.put("_id", setup.getId());
        values.put("description", setup.getDescription());
        // Returns 0 when no setup has this id. No row is inserted in that case.
        return dbCtx.getDb().update("setup", values, "_id = ?", new String[] { String.valueOf(setup.getId()) });
    }

    /**
     *
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @return List<RoomSetUp> of all available objects in the database.
     */
    public List<RoomSetUp> findAllSetupAll(DbCtx dbCtx) {
        List<RoomSetUp> setupList = new ArrayList<RoomSetUp>();

        // No ordering is given, so the list follows whatever order SQLite returns.
        Cursor cursor = dbCtx.getDb().query("setup",
                COLUMNS, null, null, null, null, null,null);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        RoomSetUp setup = cursorRowToRoomSetUp(cursor);
                        setupList.add(setup);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return setupList;
    }

    private RoomSetUp cursorRowToRoomSetUp(Cursor cursor) {
        RoomSetUp setup = new RoomSetUp();
        // Positions 0 and 1 follow the order of COLUMNS. Reordering COLUMNS breaks this mapping.
        setup.setId(cursor.getLong(0));
        setup.setDescription(cursor.getString(1));
        return setup;
    }

    /**
     * Find a row in table {@link RoomSetUp} by ID
     * @param dbCtx DbCtx instance from which the database is retrieved.
     * @param id the id of {@link RoomSetUp} to be found
     * @return {@link RoomSetUp} container class representing the found object
     */
    public RoomSetUp findRoomSetUpById(DbCtx dbCtx, long id) {

        // _id is the primary key, so at most one row matches. When none matches, the method
        // returns null.
        Cursor cursor = dbCtx.getDb().query("setup", COLUMNS, "_id=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    RoomSetUp setup = cursorRowToRoomSetUp(cursor);
                    return setup;
                }
            }finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Define logging structure for table {@link RoomSetUp}
     * @param dbCtx DbCtx instance from which the database is retrieved.
     */
    public void logSetupTable(DbCtx dbCtx) {
        if(Debug.DEBUGMODE) {
            // Only ids are logged, and nothing runs unless Debug.DEBUGMODE is set.
            List<RoomSetUp> setupList = findAllSetupAll(dbCtx);

            Debug.D.logD(getClass(), "Setup table");
            for(int i = 0; i < setupList.size(); i++) {
                Debug.D.logD(getClass(), "id: " + setupList.get(i).getId());
            }
        }
    }
}
