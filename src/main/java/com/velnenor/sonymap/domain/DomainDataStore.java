/*
 * Provides one lazily created requery entity store over the local domain SQLite database. The
 * nested database source fixes the file name and schema version, turns on quoted column names and
 * uses an empty entity cache. It also runs upgrades in a set order: the version check first, then
 * the base class upgrade, then the row and index changes that depend on the old version.
 */
package com.velnenor.sonymap.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.entity.Models;

import io.requery.android.sqlite.DatabaseSource;
import io.requery.cache.EmptyEntityCache;
import io.requery.sql.Configuration;
import io.requery.sql.ConfigurationBuilder;
import io.requery.sql.EntityDataStore;

public class DomainDataStore {
    private static final Class<?> TAG = DomainDataStore.class;

    /**
     * Passed to setLoggingEnabled, so statement logging stays off.
     */
    private static final boolean DEV_LOG_STATEMENTS = false;
    private static final boolean DEV_DROP_CREATE = false;

    private DomainDataStore() {
    }

    private static EntityDataStore<Object> sInstance = null;

    /**
     * Created on the first call under the class lock; only that first call's context is used to
     * build the store, and later calls ignore theirs.
     */
    public static EntityDataStore<Object> getInstance(Context context) {
        synchronized (DomainDataStore.class) {
            if (sInstance == null) {
                sInstance = createStore(context);
            }
            return sInstance;
        }
    }

    private static EntityDataStore<Object> createStore(Context appContext) {
        DatabaseSource source = new DomainDataStore.DomainDatabaseSource(appContext);

        Configuration configuration = source.getConfiguration();
        return new EntityDataStore<Object>(configuration);
    }

    private static class DomainDatabaseSource extends DatabaseSource {

        private static final String DB_FILE_NAME = "domain.db";
        /**
         * Must match the single case in onUpgrade; raising it without adding a case makes every
         * upgrade throw.
         */
        private static final int DB_VERSION = 13;

        public DomainDatabaseSource(Context context) {
            super(context, Models.DEFAULT, DB_FILE_NAME, DB_VERSION);
            setLoggingEnabled(DEV_LOG_STATEMENTS);
        }


        @Override
        protected void onConfigure(ConfigurationBuilder builder) {
            super.onConfigure(builder);
            builder.setQuoteColumnNames(true);
            // An empty entity cache means entity objects are not kept and reused across queries.
            builder.setEntityCache(new EmptyEntityCache());

        }

        @Override
        public void onConfigure(SQLiteDatabase database) {
            super.onConfigure(database);
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            super.onDowngrade(database, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "upgrading DomainDataStore " + oldVersion + " -> " + newVersion);
            }

            // Only the current version is accepted as an upgrade target; any other value throws
            // before the database is touched.
            switch(newVersion) {
                // If you introduce a new version, 1) increment DB_VERSION, 2) add a new case
                // entry here, and 3) write your SQL migration statements.
                case 13:
                    break;

                default:
                    throw new IllegalStateException("newVersion="+newVersion+", expected "+DB_VERSION);
            }

            super.onUpgrade(database, oldVersion, newVersion);

            // Existing rows get an empty features value.
            if (oldVersion < 12) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("features", "");
                // A null where clause updates every DomainEntity row; for example, upgrading from
                // version 11 sets features to an empty string on all rows.
                int updateRows = database.update("DomainEntity", contentValues, null, null);
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "added empty features to rows="+updateRows);
                }
            }

            // Also runs for old versions below 12, so upgrading from 11 applies both blocks in
            // order.
            if (oldVersion < 13) {
                // reduces number of indices
                database.execSQL("DROP INDEX domain_id_version_index");
                database.execSQL("DROP INDEX building_id_version_index");
                database.execSQL("DROP INDEX floor_id_version_index");
                database.execSQL("DROP INDEX room_id_version_index");
            }
        }
    }

}
