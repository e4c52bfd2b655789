package com.velnenor.common;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database context: one writable database of an {@link SQLiteOpenHelper}, with its
 * transaction calls. Transactions may nest, as SQLiteDatabase allows.
 */
public class DbCtx {

    private final SQLiteOpenHelper mHelper;

    private DbCtx(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    public static DbCtx createCtx(SQLiteOpenHelper helper) {
        return new DbCtx(helper);
    }

    public SQLiteDatabase getDb() {
        return mHelper.getWritableDatabase();
    }

    public void beginTransaction() {
        getDb().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDb().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDb().endTransaction();
    }
}
