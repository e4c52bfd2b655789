/*
 * Links rooms to equipment through the room_equip table, one row per room and equipment pair, and
 * rebuilds a room's equipment list from those links. Inserting writes only ids. Reading fetches
 * the equipment ids for a room and resolves each into an Equipment through EquipmentModel on the
 * same dbCtx. The table and column name constants are protected, so classes in the same package
 * can build queries with them.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.androidapp.smartmeetingroom.model.Equipment;
import com.velnenor.common.DbCtx;

import java.util.ArrayList;
import java.util.List;

public class RoomEquipmentModel {

    protected static final String COLUMN_ROOM_EQUIP_EQUIP_ID = "equip_id";

    protected static final String COLUMN_ROOM_EQUIP_ROOM_ID = "room_id";

    protected static final String MODEL_NAME = "room_equip";

    /**
     * No unique constraint covers the pair and _id is generated, so inserting the same pair twice
     * stores two rows and that equipment then appears twice in the list.
     */
    protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + RoomEquipmentModel.MODEL_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_ROOM_EQUIP_ROOM_ID + " BIGINT, " +
            COLUMN_ROOM_EQUIP_EQUIP_ID + " BIGINT " +
            ")";

    private Context mContext;
    private static RoomEquipmentModel sInstance;

    public static synchronized RoomEquipmentModel getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new RoomEquipmentModel(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private RoomEquipmentModel(Context context) {
        mContext = context;
    }

    public void insertAllEquipmentsFromRoom(DbCtx dbCtx, long idRoom, List<Equipment> idEquipments) {
        // Only each equipment's id is stored; reads later resolve it from EquipmentModel's table.
        for (Equipment idEquipFromRoom : idEquipments) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_ROOM_EQUIP_ROOM_ID, idRoom);
            values.put(COLUMN_ROOM_EQUIP_EQUIP_ID, idEquipFromRoom.getId());

            dbCtx.getDb().insert(MODEL_NAME, null, values);
        }
    }

    // Returns null when the room has no equipment.
    public List<Equipment> getAllEquipmentsFromRoom(DbCtx dbCtx, long idRoom) {

        Cursor cursor = dbCtx.getDb().query(
                MODEL_NAME,
                new String[] { COLUMN_ROOM_EQUIP_EQUIP_ID, COLUMN_ROOM_EQUIP_ROOM_ID },
                COLUMN_ROOM_EQUIP_ROOM_ID +"=?",
                new String[] { String.valueOf(idRoom) },
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    // The list is created only once a first row exists.
                    List<Equipment> equipments = new ArrayList<>();

                    do {
                        // One EquipmentModel query per linked row; each result is added as
                        // returned, in cursor order.
                        Equipment equipment = getEquipmentRelated(dbCtx,
                                cursor.getLong(cursor.getColumnIndex(COLUMN_ROOM_EQUIP_EQUIP_ID)));
                        equipments.add(equipment);
                    }
                    while (cursor.moveToNext());
                    return equipments;
                }
            } finally {
                // finally closes the cursor on the return path too.
                cursor.close();
            }
        }

        return null;
    }

    public Equipment getEquipmentRelated(DbCtx dbCtx, long id) {

        // Uses the stored application context, so every lookup goes through the same
        // EquipmentModel singleton.
        EquipmentModel bd = EquipmentModel.getInstance(mContext);

        return bd.findEquipmentById(dbCtx, id);
    }
}
