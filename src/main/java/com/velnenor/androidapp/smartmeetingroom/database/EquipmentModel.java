/*
 * Reads and writes Equipment rows in the SQLite equipment table through the database of the DbCtx
 * that each caller passes. One shared instance comes from getInstance; unlike the other models, it
 * keeps the context exactly as first passed rather than its application context. Row mapping
 * depends on COLUMNS and cursorRowToEquipment agreeing on column order. Removing equipment does
 * not touch room_equip, whose equip_id has no foreign key, so links to removed equipment remain
 * there.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.androidapp.smartmeetingroom.model.Equipment;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class EquipmentModel {

    private static EquipmentModel sInstance;
    private static final String TAG = EquipmentModel.class.getSimpleName();

    /**
     * Creates equipment table
     */
    protected static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS equipment (_id BIGINT PRIMARY KEY, typeOfEquipment TEXT, equipmentDescription TEXT) ";

    /**
     * cursorRowToEquipment reads these by position: 0 is _id, 1 is typeOfEquipment and 2 is
     * equipmentDescription.
     */
    private static final String[] COLUMNS = {
            "_id",
            "typeOfEquipment",
            "equipmentDescription"
    };

    private final Context mContext;

    /**
     * The instance keeps the first caller's context as it is. If that context is an Activity, the
     * singleton holds it for the life of the process.
     */
    public static synchronized EquipmentModel getInstance(Context context){
        if (sInstance == null){
            sInstance = new EquipmentModel(context);
        }
        return sInstance;
    }

    private EquipmentModel(Context context){ mContext = context;}

    /**
     * Checks if a equipment is already on the database
     */
    public boolean isOnDatabase(DbCtx dbCtx, Equipment equipmentToCheck){
        // Returns true for null without querying; otherwise the result is true only if a row with
        // this _id exists.
        if(equipmentToCheck != null){
            Equipment aux = findEquipmentById(dbCtx, equipmentToCheck.getId());
            if ( aux == null ){
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts an equipment on table equipment
     */
    public void insertEquipment(DbCtx dbCtx, Equipment equipment){
        ContentValues cv = new ContentValues();

        cv.put("_id", equipment.getId());
        cv.put("typeOfEquipment", equipment.getTypeOfEquipment());
        cv.put("equipmentDescription", equipment.getEquipmentDescription());

        // A repeated _id makes SQLiteDatabase.insert return -1 rather than throw, so the existing
        // row is kept.
        dbCtx.getDb().insert("equipment", null, cv);
    }

    /**
     * Inserts a list of equipments in table equipment
     */
    public void insertAllEquipments(DbCtx dbCtx, List<Equipment> listEquipment){
        // One insert runs per item. An empty list writes nothing, and a rejected item does not
        // stop the rest.
        for ( Equipment equipment : listEquipment ){
            ContentValues cv = new ContentValues();
            cv.put("_id", equipment.getId());
            cv.put("typeOfEquipment", equipment.getTypeOfEquipment());
            cv.put("equipmentDescription", equipment.getEquipmentDescription());
            dbCtx.getDb().insert("equipment", null, cv);
        }
    }

    /**
     * Removes an equipment from the table equipment
     */
    public void removeEquipment(DbCtx dbCtx, Equipment equipmentToRemove){
        dbCtx.getDb().delete("equipment", "_id = ?",
                new String[] { String.valueOf(equipmentToRemove.getId()) });
    }

    /**
     * Remove all the content of equipment table
     */
    public void dropEquipmentContent(DbCtx dbCtx) {
        dbCtx.getDb().delete("equipment", null,
                null);
    }

    /**
     * Updates an equipment on table equipment
     */
    public int updateEquipment(DbCtx dbCtx, Equipment equipmentToUpdate){
        ContentValues cv = new ContentValues();
        cv.put("_id", equipmentToUpdate.getId());
        cv.put("typeOfEquipment", equipmentToUpdate.getTypeOfEquipment());
        cv.put("equipmentDescription", equipmentToUpdate.getEquipmentDescription());
        // Keeps _id unchanged because it is also the match. Returns the count of changed rows,
        // which is 0 if no such equipment exists, and inserts nothing.
        return dbCtx.getDb().update("equipment", cv,
                "_id = ?", new String[]{String.valueOf(equipmentToUpdate.getId())});
    }

    /**
     * Finds all the equipment from the table equipment
     * @return a equipment list
     */
    public List<Equipment> findAllEquipments(DbCtx dbCtx){
        List<Equipment> equipmentList = new ArrayList<Equipment>();

        Cursor cursor = dbCtx.getDb().query("equipment",
                COLUMNS, null, null, null, null, null, null);
        if (cursor != null) {
            try {
                // An empty table yields an empty list rather than null.
                if (cursor.moveToFirst()) {
                    do {
                        Equipment equipment = cursorRowToEquipment(cursor);
                        equipmentList.add(equipment);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return equipmentList;
    }

    /**
     * Reads by position, so it is valid only for cursors built from COLUMNS.
     */
    private Equipment cursorRowToEquipment(Cursor cursor){
        Equipment equipment = new Equipment();

        equipment.setId(cursor.getLong(0));
        equipment.setTypeOfEquipment(cursor.getString(1));
        equipment.setEquipmentDescription(cursor.getString(2));

        return equipment;
    }

    /**
     * Finds a equipment from the table equipment by its id
     * @param id
     * @return an equipment with id param
     */
    public Equipment findEquipmentById(DbCtx dbCtx, long id){
        Cursor cursor = dbCtx.getDb().query("equipment",
                COLUMNS, "_id=?", new String[] {String.valueOf(id)}, null, null, null, null);
        if ( cursor != null){
            try {
                if ( cursor.moveToFirst()){
                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed before the row object is handed back.
                    return cursorRowToEquipment(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        // Reached when the cursor is null or has no matching row.
        return null;
    }

    /**
     * Finds a equipment related by its id
     */
    public Equipment getEquipmentRelated(DbCtx dbCtx, long id){
        // getInstance returns the existing singleton, which is this object, so this call is the
        // same as calling findEquipmentById on it.
        EquipmentModel bd = EquipmentModel.getInstance(mContext);

        Equipment equipment = bd.findEquipmentById(dbCtx, id);

        return equipment;
    }

    /**
     * Removes an equipment from the table equipment
     */
    public void removeEquipmentRelated(DbCtx dbCtx, Equipment equipment){
        // This is the same as calling removeEquipment on this instance, reached through the
        // singleton.
        EquipmentModel bd = EquipmentModel.getInstance(mContext);
        bd.removeEquipment(dbCtx, equipment);
    }

    /**
     * Log the database table, helps debug
     */
    public void logEquipmentTable(DbCtx dbCtx){
        // Nothing is read unless debug mode is on, and each row logs only its _id.
        if (Debug.DEBUGMODE) {
            List<Equipment> equipmentList = findAllEquipments(dbCtx);

            Debug.D.logD(getClass(), "Equipment table");
            for (int i = 0; i < equipmentList.size(); i++) {
                Debug.D.logD(getClass(), "id: " + equipmentList.get(i).getId());
            }
        }
    }

}
