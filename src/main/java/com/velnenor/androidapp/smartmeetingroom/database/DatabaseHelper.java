/*
 * Opens the smart_meeting_room SQLite database at schema version 5 and builds its ten tables,
 * taking three of the CREATE statements from the model classes. Foreign key enforcement is
 * switched on in onConfigure on API 16 and later, and in onOpen below that. Any version increase
 * runs onUpgrade, which drops every table and recreates it, so all stored rows are lost.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DROP_TABLES = "DROP TABLE IF EXISTS ";
    private static final int DB_VERSION = 5;
    private static final String DATABASE = "smart_meeting_room";

    private static DatabaseHelper sInstance;

    /**
     * name and version are passed on, but o is not, so the cursor factory is always null.
     */
    public DatabaseHelper(Context context, String name, Object o, int version) {
        super(context, name, null, version);
    }

    public DatabaseHelper(Context context){

        super(context, DATABASE, null, DB_VERSION);

    }

    /**
     * Builds the single shared helper on the application context. Callers that use the public
     * constructors get separate helpers.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);

        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all the tables
        db.execSQL(BuildingModel.CREATE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS floor (_id BIGINT PRIMARY KEY, building_id BIGINT, name TEXT, crPrefix TEXT, description TEXT, FOREIGN KEY (building_id) REFERENCES building (_id)); ");
        db.execSQL(BeaconModel.CREATE_TABLE);
        // SQLite accepts a REFERENCES clause naming a table that does not exist yet, so room can
        // reference setup before setup is created; enforcement only applies when rows are written.
        db.execSQL("CREATE TABLE IF NOT EXISTS room (_id BIGINT PRIMARY KEY, name TEXT, outlookName TEXT, seats INT, email TEXT, beacon_id BIGINT, setup_id BIGINT, floor_id BIGINT, FOREIGN KEY (setup_id) REFERENCES setup(_id), FOREIGN KEY (floor_id) REFERENCES floor(_id)); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS setup (_id BIGINT PRIMARY KEY, description TEXT)");
        db.execSQL(EquipmentModel.CREATE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS room_equip (_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id BIGINT, equip_id BIGINT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS free_room (_id INTEGER PRIMARY KEY AUTOINCREMENT, room BIGINT, startDate TEXT, endDate TEXT, timeStamp INTEGER, floor TEXT, FOREIGN KEY (room) REFERENCES room (_id)); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS non_bookable_room (_id INTEGER PRIMARY KEY AUTOINCREMENT, room BIGINT, timeStamp INTEGER, floor TEXT, FOREIGN KEY (room) REFERENCES room (_id)); ");
        db.execSQL(BookableRoomModel.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Referencing tables are dropped before the tables they point to: free_room and
        // non_bookable_room before room, room before setup and floor, and floor before building.
        // With foreign keys on, dropping a parent table that still had child rows would fail.
        sqLiteDatabase.execSQL(DROP_TABLES + "non_bookable_room");
        sqLiteDatabase.execSQL(DROP_TABLES + "bookable_room");
        sqLiteDatabase.execSQL(DROP_TABLES + "free_room");
        sqLiteDatabase.execSQL(DROP_TABLES + "room_equip");
        sqLiteDatabase.execSQL(DROP_TABLES + "equipment");
        sqLiteDatabase.execSQL(DROP_TABLES + "room");
        sqLiteDatabase.execSQL(DROP_TABLES + "setup");
        sqLiteDatabase.execSQL(DROP_TABLES + "beacon");
        sqLiteDatabase.execSQL(DROP_TABLES + "floor");
        sqLiteDatabase.execSQL(DROP_TABLES + "building");


        // Recreates an empty schema, so the upgrade keeps no data whatever oldVersion was.
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base implementation throws, so opening a database newer than DB_VERSION fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs before onCreate, onUpgrade and onOpen, so from API 16 the constraints
        // also hold during schema changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
        super.onConfigure(db);
    }

}
