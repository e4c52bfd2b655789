/*
 * Connects SQLiteOpenHelper's lifecycle callbacks to a Database object. A new file gets its tables
 * created and then its defaults loaded. Any version change, whether up or down, drops the tables
 * and rebuilds them, so all stored rows are lost.
 */
package com.velnenor.nlp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wrapper for the SQLiteDatabases in NLP.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private Database mDB;

    public DatabaseHelper(Context context, Database db, String name, int newVersion) {
        // The null cursor factory makes queries return the default cursor type.
        super(context, name, null, newVersion);
        mDB = db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDB.createTables(db);
        mDB.loadDefaults(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are rebuilt rather than migrated, so existing data is discarded on every upgrade.
        mDB.deleteTables(db);
        mDB.createTables(db);
        mDB.loadDefaults(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDB.deleteTables(db);
        mDB.createTables(db);
        mDB.loadDefaults(db);
    }
}
