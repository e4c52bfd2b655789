/*
 * Maps Building objects to and from the SQLite building table, with each operation running on the
 * database held by the caller's DbCtx. One shared instance comes from getInstance. Reads go
 * through COLUMNS and cursorRowToBuilding, so both must keep the same column order. The floor
 * table declares a foreign key to building._id and DatabaseHelper turns enforcement on, so a
 * building row that floors point to cannot be deleted.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.androidapp.smartmeetingroom.model.Building;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that handles all the database operations relative to the table building
 */

public class BuildingModel {

    private static BuildingModel sInstance;
    private static final String TAG = BuildingModel.class.getSimpleName();

    /**
     * Creates building table
     */
    protected static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS building (" +
                    "_id BIGINT PRIMARY KEY, " +
                    "name TEXT, " +
                    "crPrefix TEXT, " +
                    "description TEXT )";

    /**
     * cursorRowToBuilding reads these by position: 0 is _id, 1 is name, 2 is crPrefix and 3 is
     * description.
     */
    private static final String[] COLUMNS = {
            "_id",
            "name",
            "crPrefix",
            "description"
    };

    private final Context mContext;

    /**
     * The first call creates the instance on the application context; contexts passed on later
     * calls are ignored.
     */
    public static synchronized BuildingModel getInstance(Context contextApp){
        if (sInstance == null){
            sInstance = new BuildingModel(contextApp.getApplicationContext());
        }
        return sInstance;
    }

    private BuildingModel(Context context) {
        mContext = context;
    }

    /**
     * Checks if a building is already on the database
     */
    public boolean isOnDatabase(DbCtx dbCtx, Building buildingToCheck) {
        // A null building is reported as present (true) without a query.
        if ( buildingToCheck != null) {
            Building aux = findBuildingById(dbCtx, buildingToCheck.getId());
            if (aux == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Inserts a building on table building
     */
    public void insertBuilding(DbCtx dbCtx, Building building) {

        ContentValues cv = new ContentValues();

        cv.put("_id", building.getId());
        cv.put("name", building.getName());
        cv.put("crPrefix", building.getCrPrefix());
        cv.put("description", building.getDescription());

        // SQLiteDatabase.insert yields -1 without throwing when the _id already exists, so a
        // repeated insert keeps the old row.
        dbCtx.getDb().insert("building", null, cv);
    }

    /**
     * Inserts a list of buildings on table building
     */
    public void insertAllBuildings(DbCtx dbCtx, List<Building> listBuilding) {

        // Each building is a separate insert. An empty list does nothing, and one rejected row
        // does not stop the others.
        for ( Building build : listBuilding ) {
            ContentValues cv = new ContentValues();
            cv.put("_id", build.getId());
            cv.put("name", build.getName());
            cv.put("crPrefix", build.getCrPrefix());
            cv.put("description", build.getDescription());

            dbCtx.getDb().insert("building", null, cv);
        }


    }

    /**
     * Removes the building argument on table building
     */
    public void removeBuilding(DbCtx dbCtx, Building buildingToRemove) {
        // With foreign keys enforced, this delete throws a constraint error while any floor row
        // still has this building's _id as its building_id.
        dbCtx.getDb().delete("building", "_id = ?",
                new String[] { String.valueOf(buildingToRemove.getId()) });
    }

    /**
     * Removes the content on table building
     */
    public void dropBuildingContent(DbCtx dbCtx) {
        // The same constraint applies here: the delete fails if any floor row references any
        // building.
        dbCtx.getDb().delete("building", null,
                null);
    }

    /**
     * Updates the building argument on table building
     */
    public int updateBuilding(DbCtx dbCtx, Building buildingToUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("_id", buildingToUpdate.getId());
        cv.put("name", buildingToUpdate.getName());
        cv.put("crPrefix", buildingToUpdate.getCrPrefix());
        cv.put("description", buildingToUpdate.getDescription());
        // The _id is both the match and a written value, so it stays as it was. The return is the
        // count of changed rows, which is 0 when the building is absent, and no row is created.
        return dbCtx.getDb().update("building", cv,
                "_id = ?", new String[]{String.valueOf(buildingToUpdate.getId())});
    }

    /**
     * Finds all building in table building
     * @return all the building of the table
     */
    public List<Building> findAllBuildings(DbCtx dbCtx) {
        List<Building> buildingList = new ArrayList<Building>();

        Cursor cursor = dbCtx.getDb().query("building",
                COLUMNS, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                // An empty table gives an empty list, not null.
                if (cursor.moveToFirst()) {
                    do {
                        Building building = cursorRowToBuilding(cursor);
                        buildingList.add(building);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return buildingList;
    }

    /**
     * Reads by position, so the cursor must come from a query that uses COLUMNS.
     */
    private Building cursorRowToBuilding(Cursor cursor){
        Building building = new Building();

        building.setId(cursor.getLong(0));
        building.setName(cursor.getString(1));
        building.setCrPrefix(cursor.getString(2));
        building.setDescription(cursor.getString(3));

        return building;
    }

    /**
     * Method that find all the values on table building where the _id matches with the param
     */
    public Building findBuildingById(DbCtx dbCtx, long id) {
        Building auxBuolding = null;

        Cursor cursor = dbCtx.getDb().query("building",
                COLUMNS, "_id=?", new String[] {String.valueOf(id)}, null, null, null, null);
        if (cursor != null){
            try {
                // Null is returned when no row matches. Because _id is the primary key, at most
                // one row can match.
                if (cursor.moveToFirst()){
                    auxBuolding = cursorRowToBuilding(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return auxBuolding;
    }

    /**
     * Helps to log debug the table
     */
    public void logBuildingTable(DbCtx dbCtx) {
        // Outside debug mode nothing is queried. Each entry logs the building's name.
        if(Debug.DEBUGMODE) {
            List<Building> buildingList = findAllBuildings( dbCtx);
            Debug.D.logD(getClass(), "Building table");
            for (int i = 0; i < buildingList.size(); i++) {
                Debug.D.logD(getClass(), "id: " + buildingList.get(i).getName());
            }
        }
    }
}
