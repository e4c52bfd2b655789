/*
 * Serves the meeting-room data through a ContentProvider that is read-only in practice. query
 * matches the URI to a numeric code, then either reads a local SQLite table directly or first runs
 * a network request task and reads the table only when that task returns 1. One special URI runs
 * initialization and answers with a one-row cursor built here. getType maps the same codes to MIME
 * strings, while insert, delete and update change nothing. The access token travels as a URI query
 * parameter into every task.
 */
package com.velnenor.androidapp.smartmeetingroom.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velnenor.androidapp.smartmeetingroom.database.DatabaseHelper;
import com.velnenor.androidapp.smartmeetingroom.http.BookableRoomsRequest;
import com.velnenor.androidapp.smartmeetingroom.http.FreeRoomsRequest;
import com.velnenor.androidapp.smartmeetingroom.http.NonBookableRoomsRequest;
import com.velnenor.androidapp.smartmeetingroom.service.InitializationTask;
import com.velnenor.common.DbCtx;

public class SMRProvider extends ContentProvider {
    /**
     * Used only as the middle part of the MIME strings built in getType; the URI authority comes
     * from SMRContract.AUTHORITY.
     */
    public static final String VND_AUTHORITY = "vnd.com.sonymobile.smartmeetingroom";
    private static final String DIR_PREFIX = "vnd.android.cursor.dir/";
    private static final String ITEM_PREFIX = "vnd.android.cursor.item/";

    /**
     * Match codes come in pairs: a value ending in 0 is the whole table and the next value is one
     * row by _ID; the codes only need to be distinct within sUriMatcher.
     */
    private static final int ROOMS = 10;
    private static final int ROOM_ID = 11;

    private static final int BEACONS = 20;
    private static final int BEACON_ID = 21;

    private static final int BUILDINGS = 30;
    private static final int BUILDING_ID = 31;

    private static final int FLOORS = 40;
    private static final int FLOOR_ID = 41;

    private static final int EQUIPMENT = 50;
    private static final int EQUIPMENT_ID = 51;

    private static final int FREE_ROOMS = 60;
    private static final int FREE_ROOM_ID = 61;

    private static final int ROOM_SETUP = 70;
    private static final int ROOM_SETUP_ID = 71;

    private static final int INITIALIZATION = 80;

    private static final int FREE_ROOM_OFFLINE = 81;

    private static final int NON_BOOKABLE_ROOMS = 91;

    private static final int BOOKABLE_ROOMS = 101;

    // Creates an object that associates content URIs with numeric codes
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Adds matches to the UriMatcher object, used when a URI is passed to it and
        // the provider parses the URI, it will try to find the best match for the
        // URI
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Rooms.TABLE_NAME, ROOMS);
        // "#" in a UriMatcher pattern matches only a numeric segment, so the ID cases in query can
        // build their selection from the last path segment without parsing it.
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Rooms.TABLE_NAME + "/#", ROOM_ID);

        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Beacons.TABLE_NAME, BEACONS);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Beacons.TABLE_NAME + "/#", BEACON_ID);

        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Buildings.TABLE_NAME, BUILDINGS);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Buildings.TABLE_NAME + "/#", BUILDING_ID);

        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Floors.TABLE_NAME, FLOORS);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Floors.TABLE_NAME + "/#", FLOOR_ID);

        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Equipment.TABLE_NAME, EQUIPMENT);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.Equipment.TABLE_NAME + "/#", EQUIPMENT_ID);

        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.FreeRooms.TABLE_NAME, FREE_ROOMS);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.FreeRooms.TABLE_NAME + "/#", FREE_ROOM_ID);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.RoomSetups.TABLE_NAME, ROOM_SETUP);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.RoomSetups.TABLE_NAME + "/#", ROOM_SETUP_ID);
        // Action and query paths are registered as single segments, so a URI that appends a row ID
        // to them resolves to NO_MATCH and throws.
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.INITIALIZATION_ACTION, INITIALIZATION);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.FreeRooms.TABLE_OFFLINE, FREE_ROOM_OFFLINE);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.NonBookableRooms.NON_BOOKABLE_ROOM_QUERY, NON_BOOKABLE_ROOMS);
        sUriMatcher.addURI(SMRContract.AUTHORITY, SMRContract.BookableRooms.BOOKABLE_ROOM_QUERY, BOOKABLE_ROOMS);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; each query obtains the database through
        // DatabaseHelper.getInstance when it runs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Null when the URI carries no accessToken parameter; only the request and initialization
        // cases use it.
        String query = uri.getQueryParameter(SMRContract.PARAM_ACCESS_TOKEN);
        // One DbCtx per call, built from the DatabaseHelper singleton and passed both to the
        // request tasks and to queryDatabase, which takes its SQLiteDatabase from it.
        DbCtx ctx = DbCtx.createCtx(DatabaseHelper.getInstance(getContext()));
        switch (sUriMatcher.match(uri)) {
            case ROOMS:
                cursor = queryDatabase(ctx, SMRContract.Rooms.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case ROOM_ID:
                // The ID cases replace the caller's selection with an _ID equality on the numeric
                // segment and pass null args and null sort order, so the caller's selection,
                // selectionArgs and sortOrder are all ignored; queryDatabase then falls back to
                // _ID ASC.
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.Rooms.TABLE_NAME, projection, selection, null, null);
                break;
            case BEACONS:
                cursor = queryDatabase(ctx, SMRContract.Beacons.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case BEACON_ID:
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.Beacons.TABLE_NAME, projection, selection, null, null);
                break;
            case BUILDINGS:
                cursor = queryDatabase(ctx, SMRContract.Buildings.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case BUILDING_ID:
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.Buildings.TABLE_NAME, projection, selection, null, null);
                break;
            case FLOORS:
                cursor = queryDatabase(ctx, SMRContract.Floors.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case FLOOR_ID:
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.Floors.TABLE_NAME, projection, selection, null, null);
                break;
            case EQUIPMENT:
                cursor = queryDatabase(ctx, SMRContract.Equipment.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case EQUIPMENT_ID:
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.Equipment.TABLE_NAME, projection, selection, null, null);
                break;
            case FREE_ROOMS:
                // The request receives the caller's selectionArgs and must return 1 before the
                // table is read; any other result leaves cursor null, so callers must handle a
                // null cursor.
                FreeRoomsRequest task = new FreeRoomsRequest(selectionArgs);
                if(task.execute(ctx, getContext(), query) == 1) {
                    // Rewrites the caller's own array element in place, after the request has used
                    // the original value; selectionArgs must be non-null with at least one element
                    // or this line throws.
                    selectionArgs[0] = fixStartDate(selectionArgs[0]);
                    cursor = queryDatabase(ctx, SMRContract.FreeRooms.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                }
                break;
            case FREE_ROOM_ID:
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.FreeRooms.TABLE_NAME, projection, selection, null, null);
                break;
            case ROOM_SETUP:
                cursor = queryDatabase(ctx, SMRContract.RoomSetups.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case ROOM_SETUP_ID:
                selection = BaseColumns._ID + " = " + uri.getLastPathSegment();
                cursor = queryDatabase(ctx, SMRContract.RoomSetups.TABLE_NAME, projection, selection, null, null);
                break;
            case INITIALIZATION:
                boolean initializeSuccess = false;
                InitializationTask init = new InitializationTask(getContext(), query);
                // For initialization 0 means success, the opposite of the request tasks, where 1
                // means success.
                if (init.executeInitialization() == 0) {
                    initializeSuccess = true;
                }
                // Callers read COLUMN_NAME_SUCCESS from the single row instead of getting an
                // exception on failure.
                MatrixCursor matrix = createInitResultCursor(initializeSuccess);
                cursor = matrix;
                break;
            case FREE_ROOM_OFFLINE:
                // Same start-date rounding as the online case, but with no request: whatever the
                // free_room table already holds is returned.
                selectionArgs[0] = fixStartDate(selectionArgs[0]);
                cursor = queryDatabase(ctx, SMRContract.FreeRooms.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;
            case NON_BOOKABLE_ROOMS:
                NonBookableRoomsRequest nonBookable = new NonBookableRoomsRequest(selectionArgs);
                // On success the table read uses the same selection and args that were handed to
                // the request.
                if (nonBookable.execute(ctx, getContext(), query) == 1) {
                    cursor = queryDatabase(ctx, SMRContract.NonBookableRooms.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                }
                break;
            case BOOKABLE_ROOMS:
                BookableRoomsRequest bookable = new BookableRoomsRequest(selectionArgs);
                if (bookable.execute(ctx, getContext(), query) == 1) {
                    cursor = queryDatabase(ctx, SMRContract.BookableRooms.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                }
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.
                throw new IllegalArgumentException("Invalid URI.");
        }
        // Null when a request case's task did not return 1.
        return cursor;
    }

    /**
     * The capacity of 1 matches the single row added below; the Integer array holds one cell, so
     * the row holds 1 or 0.
     */
    private static MatrixCursor createInitResultCursor(boolean success) {
        final MatrixCursor result = new MatrixCursor(new String[]{
                SMRContract.Initialization.COLUMN_NAME_SUCCESS
        }, 1);
        result.addRow(new Integer[]{success ? SMRContract.Initialization.SUCCESS_VALUE
                : SMRContract.Initialization.FAILURE_VALUE });
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Each MIME string is the dir or item prefix, then VND_AUTHORITY, then the table or action
        // name, appended with no separator between the last two.
        String mimeType = null;
        StringBuilder mimeBuilderSb = new StringBuilder();
        String authority = null;
        String table = null;
        switch (sUriMatcher.match(uri)) {
            case ROOMS:
                table = SMRContract.Rooms.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                // Directory codes get the dir prefix and row codes the item prefix; the action and
                // query codes further down all use the item prefix.
                mimeBuilderSb.append(DIR_PREFIX).append(authority).append(table);
                break;
            case ROOM_ID:
                table = SMRContract.Rooms.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case BEACONS:
                table = SMRContract.Beacons.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(DIR_PREFIX).append(authority).append(table);
                break;
            case BEACON_ID:
                table = SMRContract.Beacons.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case BUILDINGS:
                table = SMRContract.Buildings.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(DIR_PREFIX).append(authority).append(table);
                break;
            case BUILDING_ID:
                table = SMRContract.Buildings.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case FLOORS:
                table = SMRContract.Floors.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(DIR_PREFIX).append(authority).append(table);
                break;
            case FLOOR_ID:
                table = SMRContract.Floors.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case EQUIPMENT:
                table = SMRContract.Equipment.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(DIR_PREFIX).append(authority).append(table);
                break;
            case EQUIPMENT_ID:
                table = SMRContract.Equipment.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case FREE_ROOMS:
                table = SMRContract.FreeRooms.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                // Both free-room codes use the item prefix.
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case FREE_ROOM_ID:
                table = SMRContract.FreeRooms.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case ROOM_SETUP:
                table = SMRContract.RoomSetups.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(DIR_PREFIX).append(authority).append(table);
                break;
            case ROOM_SETUP_ID:
                table = SMRContract.RoomSetups.TABLE_NAME;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case INITIALIZATION:
                table = SMRContract.INITIALIZATION_ACTION;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case FREE_ROOM_OFFLINE:
                table = SMRContract.FreeRooms.TABLE_OFFLINE;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case NON_BOOKABLE_ROOMS:
                table = SMRContract.NonBookableRooms.NON_BOOKABLE_ROOM_QUERY;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            case BOOKABLE_ROOMS:
                table = SMRContract.BookableRooms.BOOKABLE_ROOM_QUERY;
                authority = SMRProvider.VND_AUTHORITY;
                mimeBuilderSb.append(ITEM_PREFIX).append(authority).append(table);
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.
                throw new IllegalArgumentException("Invalid URI.");
        }
        mimeType = mimeBuilderSb.toString();
        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No row is stored, and callers get null instead of a URI for a new row.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; 0 is reported as the number of affected rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; 0 is reported as the number of affected rows.
        return 0;
    }

    /**
     * Every table read in query ends here: it reads the database held in ctx and performs a plain
     * query with no groupBy or having, so projection, selection and args pass through unchanged.
     */
    private Cursor queryDatabase(DbCtx ctx, String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        /*
         * Gets the database handle from the context.
         */
        SQLiteDatabase db = ctx.getDb();

        // An empty sort order is replaced, so every cursor from this method has a defined order.
        String finalSortOrder = checkSortOrder(sortOrder);

        /*
         * Does a query against the table and returns a Cursor object
         */

        return db.query(tableName, projection, selection, selectionArgs, null, null, finalSortOrder);
    }

    /**
     * If no sort order is specified, sort in ascending order by _ID.
     */
    private String checkSortOrder(String sortOrder) {
        // Both null and "" count as empty; "_ID" matches the _id column because SQLite column
        // names are case-insensitive.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_ID ASC";
        }
        return sortOrder;
    }

    /**
     * Expects a string of at least three characters, because the last three characters are
     * overwritten by position; for a shorter string the start index goes negative and the
     * StringBuilder replace throws StringIndexOutOfBoundsException.
     */
    private String fixStartDate(String startDate) {
        /* Replaces the last three digits (the milliseconds) with zeros. */
        if ((startDate == null) || startDate.endsWith("000")) {
            /* Do nothing */
        } else {
            // Example: "12345" becomes "12000"; "12000" already ends in 000 and is returned
            // unchanged.
            startDate = new StringBuilder(startDate)
                    .replace(startDate.length() - 3, startDate.length(), "000")
                    .toString();
        }
        // Null passes through as null, so the table read then binds a null argument.
        return startDate;
    }
}
