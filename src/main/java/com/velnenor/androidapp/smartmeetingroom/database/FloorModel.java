/*
 * Stores floors in the floor table of the local database and reads them back as Floor objects. A
 * single shared instance, built from the application context, runs each operation against the
 * database held by the DbCtx the caller passes in. Writes copy a floor's fields into ContentValues
 * keyed by column name. Reads select COLUMNS, and cursorRowToFloor maps each row by position,
 * turning building_id into a Building through BuildingModel. Floors link to buildings only by id,
 * so a floor read back carries whatever building that lookup finds.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.androidapp.smartmeetingroom.model.Building;
import com.velnenor.androidapp.smartmeetingroom.model.Floor;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class FloorModel {

    protected static final String TAG = FloorModel.class.getSimpleName();

    /**
     * Each floor keeps the _id it arrives with instead of a generated one, and building_id
     * references the building table's _id.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS floor (" +
                    "_id BIGINT PRIMARY KEY, " +
                    "building_id BIGINT, " +
                    "name TEXT, " +
                    "crPrefix TEXT, " +
                    "description TEXT, " +
                    "FOREIGN KEY (building_id)" +
                    " REFERENCES building (_id)); ";

    /**
     * The order here is a contract with cursorRowToFloor, which reads columns by index 0 to 4;
     * reordering or inserting a column shifts every field it sets.
     */
    private static final String[] COLUMNS = {
        "_id",
        "building_id",
        "name",
        "crPrefix",
        "description"
    };

    private final Context mContext;
    private static FloorModel sInstance;

    /**
     * Synchronized so that concurrent first calls create one instance; storing the application
     * context keeps the singleton from holding on to an activity passed in as ctx.
     */
    public static synchronized FloorModel getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new FloorModel(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private FloorModel(Context context) {
        mContext = context;
    }

    // A null floor is treated as present.
    public boolean isOnDatabase(DbCtx dbCtx, Floor floor) {
        if (floor != null) {
            // Existence is decided by a full lookup on _id, which also loads the related building.
            Floor floorFound = findFloorById(dbCtx, floor.getId());

            if (floorFound == null) {
                return false;
            }
        }
        return true;
    }

    public void insertFloor(DbCtx dbCtx, Floor floor) {
        ContentValues values = new ContentValues();

        values.put("_id", floor.getId());

        // A floor without a building leaves building_id out of the row, so the column stays NULL.
        if (floor.getBuilding() != null) {
            values.put("building_id", floor.getBuilding().getId());
        }

        values.put("name", floor.getName());
        values.put("crPrefix", floor.getCrPrefix());
        values.put("description", floor.getDescription());

        dbCtx.getDb().insert("floor", null, values);
    }

    public void insertAllFloors(DbCtx dbCtx, List<Floor> floors) {

        // Each floor is a separate insert; the field mapping repeats insertFloor and updateFloor,
        // so a column change must be made in all three.
        for (Floor floor : floors) {
            ContentValues values = new ContentValues();

            values.put("_id", floor.getId());

            if (floor.getBuilding() != null) {
                values.put("building_id", floor.getBuilding().getId());
            }

            values.put("name", floor.getName());
            values.put("crPrefix", floor.getCrPrefix());
            values.put("description", floor.getDescription());

            dbCtx.getDb().insert("floor", null, values);
        }
    }

    public void removeFloor(DbCtx dbCtx, Floor floor) {
        // Matches on _id alone, so the floor's building row is left in place.
        dbCtx.getDb().delete(
                "floor",
                "_id = ?",
                new String[] { String.valueOf(floor.getId()) }
                );
    }

    public void dropFloorContent(DbCtx dbCtx) {
        // A null where clause deletes every row in the table.
        dbCtx.getDb().delete("floor", null, null);
    }

    public int updateFloor(DbCtx dbCtx, Floor floor) {
        ContentValues values = new ContentValues();

        // _id is written into the values too, but the where clause selects the same _id, so the
        // key does not change.
        values.put("_id", floor.getId());

        // When the floor has no building, building_id is not in the values and the stored building
        // link is kept rather than cleared.
        if (floor.getBuilding() != null) {
            values.put("building_id", floor.getBuilding().getId());
        }

        values.put("name", floor.getName());
        values.put("crPrefix", floor.getCrPrefix());
        values.put("description", floor.getDescription());

        // Returns the count of rows the update changed; 0 means no floor with this id was stored.
        return dbCtx.getDb().update(
                "floor",
                values,
                "_id = ?",
                new String[] { String.valueOf(floor.getId()) });
    }

    public List<Floor> findAllFloors(DbCtx dbCtx) {
        List<Floor> floorList = new ArrayList<Floor>();

        Cursor cursor = dbCtx.getDb().query(
                "floor",
                COLUMNS,
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                // moveToFirst fails on an empty result, so an empty table yields an empty list
                // rather than null.
                if (cursor.moveToFirst()) {
                    do {
                        // Each row costs one more query, for its building.
                        Floor floor = cursorRowToFloor(dbCtx, cursor);
                        // Adding floor to list
                        floorList.add(floor);
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally frees the cursor even if mapping a row throws.
                cursor.close();
            }
        }

        // return floor list
        return floorList;
    }

    private Floor cursorRowToFloor(DbCtx dbCtx, Cursor cursor) {
        Floor floor = new Floor();

        floor.setId(cursor.getLong(0));

        // Column 1 is building_id; the building comes from BuildingModel on the same dbCtx.
        floor.setBuilding(getBuildingRelated(dbCtx, cursor.getLong(1)));
        floor.setName(cursor.getString(2));
        floor.setCrPrefix(cursor.getString(3));
        floor.setDescription(cursor.getString(4));
        return floor;
    }

    public Floor findFloorById(DbCtx dbCtx, long id) {
        Cursor cursor = dbCtx.getDb().query(
                "floor",
                COLUMNS,
                "_id=?",
                new String[]{
                    String.valueOf(id)
                },
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                // _id is the primary key, so at most one row matches; returning inside try still
                // runs the finally that closes the cursor.
                if (cursor.moveToFirst()) {

                    Floor floor = cursorRowToFloor(dbCtx, cursor);
                    return floor;
                }
            } finally {
                cursor.close();
            }
        }

        // Reached when no row has this id.
        return null;
    }

    public Building getBuildingRelated(DbCtx dbCtx, long id) {
        // Uses the stored application context, so every lookup goes through the same BuildingModel
        // singleton.
        BuildingModel bd = BuildingModel.getInstance(mContext);

        return bd.findBuildingById(dbCtx, id);
    }

    public void removeBuildingRelated(DbCtx dbCtx, Building building) {
        BuildingModel bd = BuildingModel.getInstance(mContext);

        // Deletes the building only; floors whose building_id points at it are not changed here.
        bd.removeBuilding(dbCtx, building);
    }

    public void logFloorTable(DbCtx dbCtx) {
        // Nothing is queried unless debug mode is on, and only floor ids are logged.
        if (Debug.DEBUGMODE) {
            List<Floor> floorList = findAllFloors(dbCtx);

            Debug.D.logD(getClass(), "Floor table");

            for (int i = 0; i < floorList.size(); i++) {
                Debug.D.logD(getClass(), "id: " + floorList.get(i).getId());
            }
        }
    }
}
