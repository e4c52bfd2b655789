/*
 * Base for SQLite-backed location stores that get filled from text files of key=value lines.
 * Subclasses supply the schema, the per-line parser, the clearing step, the size trimming and the
 * ids of the bundled resources. A bundled resource is loaded on its own thread when the version
 * stored in shared preferences is older than the resource's version. An external file is loaded on
 * a single-thread executor when its MD5 checksum, prefixed by the database version, differs from
 * the stored one. Both paths run through loadGetcells, which passes every line to
 * parseAndInsertGetCellsRow and then calls handleSize.
 */
package com.velnenor.nlp.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.utils.SonyNlpSharedPrefsUtils;
import com.velnenor.nlp.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Database {

    /**
     * One worker thread with an unbounded queue, so queued file loads run one at a time in the
     * order they were submitted. After 1000 ms with no work, the idle thread is allowed to exit.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1,
            1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
        // Let the single worker thread time out when idle
        {
            allowCoreThreadTimeOut(true);
        }
    };

    private final Context mContext;

    protected Database(Context context) {
        mContext = context;
    }

    /**
     * Loads the subclass's bundled resource once per resource version and type, then records that
     * version so later runs skip it.
     */
    private class DatabaseBuilder extends Thread {
        SQLiteDatabase mSQLiteDatabase;
        int mType;

        public DatabaseBuilder(SQLiteDatabase sqLiteDatabase, int type) {
            super();
            setName("DatabaseBuilder-Thread-Type_" + type);
            mSQLiteDatabase = sqLiteDatabase;
            mType = type;
        }

        @Override
        public void run() {
            int txtVersion = mContext.getResources().getInteger(getNwLocVersionRes());
            // Example: type 2 with resource version 7 gives the key "NWLocParsedValue_2_7". A new
            // resource version uses a new key, which starts out missing.
            String NWLocParsedValue = "NWLocParsedValue_" + mType + "_" + txtVersion;
            SharedPreferences prefs = SonyNlpSharedPrefsUtils.getPrefs(mContext);
            int prefVersion = prefs.getInt(NWLocParsedValue, -1);
            // A missing key reads as -1, so any version of 0 or more is loaded the first time.
            if (prefVersion < txtVersion) {
                BufferedReader input = Utils.openResource(mContext, getNwLocRes());
                if (input != null) {
                    // The old rows are cleared only after the resource has opened, so a missing
                    // resource leaves the existing data in place.
                    clearOldCellsFromDb(mSQLiteDatabase);
                    loadGetcells(mSQLiteDatabase, input);

                    // Finally, update the prefs to store current file version
                    SharedPreferences.Editor editor = prefs.edit();
                    // The version is recorded whenever the resource opened, even when the file
                    // began with "status=3" and nothing was parsed.
                    editor.putInt(NWLocParsedValue, txtVersion);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Replaces the table contents with the lines of an external UTF-8 file.
     */
    private class DatabaseBuilderFile implements Runnable {
        SQLiteDatabase mSQLiteDatabase;
        final File mFile;

        public DatabaseBuilderFile(SQLiteDatabase sqLiteDatabase, File file) {
            super();
            mSQLiteDatabase = sqLiteDatabase;
            mFile = file;
        }

        @Override
        public void run() {
            // Clearing and reloading commit together. If the file cannot be opened, the exception
            // skips setTransactionSuccessful and the transaction is rolled back. Read errors are
            // caught inside loadGetcells, so they do not stop the commit.
            mSQLiteDatabase.beginTransaction();
            try {
                BufferedReader inputReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(mFile), "UTF-8"));
                clearOldCellsFromDb(mSQLiteDatabase);
                loadGetcells(mSQLiteDatabase, inputReader);
                mSQLiteDatabase.setTransactionSuccessful();
            } catch (UnsupportedEncodingException | FileNotFoundException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), e);
                }
            } finally {
                mSQLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Starts a new thread on every call instead of using mExecutor, so two calls can run at the
     * same time.
     */
    protected final void loadDefaults(SQLiteDatabase db, int type) {
        new DatabaseBuilder(db, type).start();
    }

    /**
     * Returns true only when the file's checksum is new and a reload has been queued. It returns
     * false when the checksum matches the stored one or when hashing fails.
     */
    public final boolean populateDatabase(SQLiteDatabase db, File newFile) {
        try {
            String fileName = newFile.getName();
            String md5Id = fileName + "_MD5";
            SharedPreferences prefs = SonyNlpSharedPrefsUtils.getPrefs(mContext);
            String oldMd5Des = prefs.getString(md5Id, null);
            MessageDigest md5Digest;
            md5Digest = MessageDigest.getInstance("MD5");
            // The database version is put in front of the hex digest, so a schema version change
            // forces a reload of an unchanged file. For example, version 12 gives "12" followed by
            // 32 hex digits.
            String checksum = String.valueOf(db.getVersion()) + getFileChecksum(md5Digest, newFile);
            if (checksum.equals(oldMd5Des)) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Database update not needed");
                }
                return false;
            }
            // The checksum is saved before the queued load runs, so a later call with the same
            // file returns false whatever that load's outcome was.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(md5Id, checksum);
            editor.apply();
        } catch (NoSuchAlgorithmException | IOException e) {
            if (Debug.DEBUGMODE) {
                e.printStackTrace();
            }
            return false;
        }

        mExecutor.execute(new DatabaseBuilderFile(db, newFile));
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Database updated");
        }
        return true;
    }

    /**
     * Feeds each line, including the first, to the subclass parser, then trims the table size.
     * Returns true only when data was read without an IOException; the reader is closed on every
     * path.
     */
    private boolean loadGetcells(SQLiteDatabase input, BufferedReader inputReader) {
        if (inputReader != null) {
            try {
                String currentLine = inputReader.readLine();
                // A first line equal to "status=3" marks a file with no data: nothing is parsed,
                // nothing is trimmed, and false is returned.
                boolean hasData = !Utils.equal(currentLine, "status=3");

                if (hasData) {
                    while (currentLine != null) {
                        parseAndInsertGetCellsRow(input, currentLine);
                        currentLine = inputReader.readLine();
                    }
                }

                if (hasData) {
                    handleSize(input);
                }

                return hasData;
            } catch (IOException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), e);
                }
            } finally {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Streams the file through the digest in 1024-byte chunks and returns the digest as lowercase
     * hex, two characters per byte.
     */
    private static String getFileChecksum(MessageDigest mdigest, File file)
            throws IOException {
        //Get file input stream for reading the file content
        FileInputStream fis = new FileInputStream(file);

        //Create byte array to read data in chunks
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        //Read file data and update in message digest
        try {
            while ((bytesCount = fis.read(byteArray)) != -1) {
                mdigest.update(byteArray, 0, bytesCount);
            }
        } finally {
            //close the stream; We don't need it now.
            fis.close();
        }

        //Get the hash's bytes
        byte[] bytes = mdigest.digest();

        //Convert the bytes to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so byte
            // 0x0A becomes 266, then "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
                    .substring(1));
        }

        //return complete hash
        return sb.toString();
    }

    protected abstract int getNwLocRes();

    protected abstract int getNwLocVersionRes();

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void deleteTables(SQLiteDatabase db);

    /**
     * Called once for each line of a loaded file, inside the file transaction when the line comes
     * from an external file.
     */
    protected abstract void parseAndInsertGetCellsRow(SQLiteDatabase db, String row);

    protected abstract void clearOldCellsFromDb(SQLiteDatabase db);

    public abstract boolean hasTile(Location loc, int i, int mcc, int mnc);

    public abstract void onLoadedTile(double lat, double lng, double i, int mcc, int mnc);

    /**
     * Called after every load that has data, to limit how many rows the table keeps.
     */
    public abstract void handleSize(SQLiteDatabase sqLiteDatabase);

    public abstract void clear();

    public abstract void loadDefaults(SQLiteDatabase db);
}
