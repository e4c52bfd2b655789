/*
 * Keeps a local SQLite cache of tags, tag links, users and location requests, shared through one
 * helper built from the application context. The tag and tag-link sync methods stamp each server
 * result with the current time, updating a matching row or inserting a new one, and then delete
 * matching rows whose stamp is older than this run. The read methods return cursors; an empty
 * search falls back to recent tags, or to favorite and recently used contacts. Each open deletes
 * non-favorite users and location requests older than two weeks. Each sync method holds its own
 * lock, so two syncs of the same table run one after the other.
 */
package com.velnenor.sonymap.provider;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.sonymap.calendar.CalendarTimeUtil;
import com.velnenor.sonymap.cloud.DomainUser;
import com.velnenor.sonymap.cloudapi.CloudApi.Share;
import com.velnenor.sonymap.cloudapi.StringUtil;
import com.velnenor.sonymap.cloudapi.tags.TagLinkResult;
import com.velnenor.sonymap.cloudapi.tags.TagResult;
import com.velnenor.sonymap.cloudapi.user.UserResult;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.utils.InstanceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.velnenor.debug.Debug.D;
import static com.velnenor.debug.Debug.DEBUGMODE;
import static com.velnenor.sonymap.utils.StringUtils.niceifyName;

public class DbOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = DbOpenHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "cache.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade
     * only acts on the oldv < 6 and oldv < 7 steps, so a new version needs its own step there.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Favorite holds 1 or 0, so DESC puts favorites first and FULL_NAME ASC orders the names
     * within each group; getMatchingUsers uses it.
     */
    private static final String sDefaultSortOrder
            = Users.Cols.FAVORITE + " DESC" + ", " + Users.Cols.FULL_NAME + " ASC";
    /**
     * Built from the application context so that the shared helper does not keep the caller's
     * Activity or Service alive.
     */
    private static final InstanceHelper<DbOpenHelper> sInstanceHelper = new InstanceHelper<DbOpenHelper>() {
        @Override
        protected DbOpenHelper newInstance(Context context) {
            return new DbOpenHelper(context.getApplicationContext());
        }
    };
    /**
     * Both tag reads return these two columns, in this order.
     */
    private static final String[] sTagsProjection = new String[]{
            Tags.Cols.TAG,
            Tags.Cols.LAST_CLICKED_TIMESTAMP,
    };
    /**
     * Shared by getMatchingUsers and getFaveAndLastContacts so both return the same columns;
     * copyRows relies on the query columns matching the MatrixCursor columns by position.
     */
    private static final String[] sSearchContactsProjection = new String[]{
            Users.Cols._ID,
            Users.Cols.USER_ID,
            Users.Cols.FULL_NAME,
            Users.Cols.AVATAR_URL,
            Users.Cols.EMAIL_ADDRESS,
            Users.Cols.DESK_URI,
            Users.Cols.LAST_USED_TIME_STAMP,
            Users.Cols.FAVORITE,
            Users.Cols.SIGN_IN_DATE,
    };

    /**
     * One lock per table lets a user sync run alongside a tag sync. The locks guard only the three
     * sync methods, not reads, addDomainUser or the location-request writes.
     */
    private final Object CONTACT_SYNC_LOCK = new Object();
    private final Object TAG_SYNC_LOCK = new Object();
    private final Object TAG_LINK_SYNC_LOCK = new Object();

    /**
     * Tag rows are keyed by the tag text, and ON CONFLICT REPLACE makes an insert of an existing
     * tag replace the old row. The sync column holds the millisecond time of the last sync run
     * that returned the tag.
     */
    public interface Tags {
        String TABLE = "tags";
        String CREATE = "CREATE TABLE "+TABLE+" ("
                +Cols.TAG +    " TEXT NOT NULL, "
                +Cols.HIDDEN + " INTEGER NOT NULL, "
                +Cols.SYNC +   " INTEGER DEFAULT 0, "
                +Cols.LAST_CLICKED_TIMESTAMP + " INTEGER NOT NULL, "
                +"PRIMARY KEY ("+Cols.TAG+") ON CONFLICT REPLACE)";
        String DROP = "DROP TABLE IF EXISTS "+TABLE;
        interface Cols {
            String TAG =    "tag";
            String HIDDEN = "hidden";
            String SYNC =   "sync";
            String LAST_CLICKED_TIMESTAMP = "last_clicked_timestamp";
        }
    }

    /**
     * One row per tag and email pair; the composite key with REPLACE keeps pairs unique.
     */
    public interface TagLinks {
        String TABLE = "taglinks";
        String CREATE = "CREATE TABLE "+TABLE+" ("
                +Cols.TAG +    " TEXT NOT NULL, "
                +Cols.EMAIL +  " TEXT NOT NULL, "
                +Cols.SYNC +   " INTEGER DEFAULT 0, "
                +"PRIMARY KEY ("+Cols.TAG+","+Cols.EMAIL+") ON CONFLICT REPLACE)";
        String DROP = "DROP TABLE IF EXISTS "+TABLE;
        interface Cols {
            String TAG =    "tag";
            String EMAIL =  "email";
            String SYNC =   "sync";
        }
    }

    /**
     * Has no CREATE; onUpgrade only uses its DROP, to remove the old table.
     */
    public interface SearchContacts {
        String TABLE = "search_cache"; // REMOVED in v7
        String DROP = "DROP TABLE IF EXISTS "+TABLE;
    }

    /**
     * user_id is UNIQUE, so any update by user_id changes at most one row. Favorite is NOT NULL,
     * so every insert path has to supply it, as syncMatchingUsers and addDomainUser do.
     */
    public interface Users {
        String TABLE = "users";
        String CREATE = "CREATE TABLE "+TABLE+" ("
                +Cols._ID                  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +Cols.SYNC +                 " INTEGER DEFAULT 0, "
                +Cols.USER_ID +              " TEXT UNIQUE NOT NULL, "
                +Cols.FULL_NAME +            " TEXT, "
                +Cols.AVATAR_URL +           " TEXT, "
                +Cols.EMAIL_ADDRESS +        " TEXT, "
                +Cols.DESK_URI +             " TEXT, "
                +Cols.LAST_USED_TIME_STAMP + " INTEGER, "
                +Cols.SIGN_IN_DATE +         " INTEGER, "
                +Cols.GAE_SEARCH_KEY +       " TEXT,"
                +Cols.FAVORITE +             " INTEGER NOT NULL)";
        String DROP = "DROP TABLE IF EXISTS "+TABLE;
        /**
         * Favorites are kept whatever their age. A row whose sync was never written keeps the
         * column default 0, which is below any cutoff.
         */
        String CLEAN_UP = "DELETE FROM "+TABLE
                +" WHERE "+Cols.FAVORITE+" <> 1"
                +" AND "+Cols.SYNC +" < ?";
        interface Cols {
            String _ID = "_id";
            String SYNC =                 "sync";
            String USER_ID =              "user_id";
            String FULL_NAME =            "full_name";
            String AVATAR_URL =           "avatar_url";
            /**
             * The email is stored under the column name data1, so raw SQL must use that name.
             */
            String EMAIL_ADDRESS =        "data1";
            String DESK_URI =             "desk_uri";
            String LAST_USED_TIME_STAMP = "last_used_time_stamp";
            String SIGN_IN_DATE =         "sign_in_date";
            String GAE_SEARCH_KEY =       "gae_search_key";
            String FAVORITE =           "favorite";
        }
    }

    /**
     * Has no CREATE; onUpgrade only drops it when upgrading from a version below 6.
     */
    public interface CloudLocationRequests {
        String TABLE = "cloudlocationrequests";
        String DROP = "DROP TABLE IF EXISTS "+TABLE;
    }

    /**
     * No constraint makes rows unique. The incoming and dismiss methods treat type, gcm_time,
     * from_id and to_id together as the identity of a request, and update before they insert.
     */
    public interface LocationRequests {
        String TABLE = "locationrequests";
        String CREATE = "CREATE TABLE "+TABLE+" ( "
                +Cols._ID +          " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +Cols.TYPE +         " TEXT NOT NULL, " // Enum name of type of request.
                +Cols.GCM_TIME +     " INTEGER NOT NULL, "
                +Cols.LOCATION_URI + " TEXT, " // URI of location, or null if dismissed incoming.
                +Cols.FROM_ID +      " TEXT NOT NULL, "
                +Cols.FROM_EMAIL +   " TEXT, "
                +Cols.TO_ID +        " TEXT NOT NULL, "
                +Cols.UNREAD +       " INTEGER NOT NULL"
                +" )";
        String DROP = "DROP TABLE IF EXISTS "+TABLE;
        /**
         * onOpen binds a millisecond cutoff here, so the two-week window only holds if gcm_time is
         * stored in milliseconds.
         */
        String CLEAN_UP = "DELETE FROM "+TABLE
                +" WHERE "+Cols.GCM_TIME +" < ?";

        interface Cols {
            String _ID = "_id";
            String TYPE = "type";
            String GCM_TIME = "gcm_time";
            String LOCATION_URI = "location_uri";
            String FROM_ID = "from_id";
            String FROM_EMAIL = "from_email";
            String TO_ID = "to_id";
            String UNREAD = "unread";
        }
    }


    /**
     * Private; callers obtain the shared helper through getInstance.
     */
    private DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DbOpenHelper getInstance(Context context) {
        // sInstanceHelper decides when newInstance above runs; that method always wraps the
        // application context.
        return sInstanceHelper.getHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database runs every upgrade step from version 0, so fresh installs and upgrades
        // build the schema through one path.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        // Below 6, the tag, tag-link and location-request tables are dropped and rebuilt, so their
        // cached rows are lost, and the cloud request table is removed.
        if (oldv < 6) {
            db.execSQL(Tags.DROP);
            db.execSQL(Tags.CREATE);
            db.execSQL(TagLinks.DROP);
            db.execSQL(TagLinks.CREATE);
            db.execSQL(CloudLocationRequests.DROP);
            db.execSQL(LocationRequests.DROP);
            db.execSQL(LocationRequests.CREATE);
        }
        // Below 7, the old search cache is removed and users is rebuilt. For example, an upgrade
        // from 6 runs only this block, so tags and requests survive. A fresh create (oldv 0) runs
        // both blocks.
        if (oldv < 7) {
            db.execSQL(SearchContacts.DROP);
            db.execSQL(Users.DROP);
            db.execSQL(Users.CREATE);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldv, int newv) {
        // Any downgrade rebuilds every table from version 0 and drops all cached rows.
        onUpgrade(db, 0, newv);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The pruning below runs on every open, not only once at creation.
        super.onOpen(db);
        // Clean up
        long now = System.currentTimeMillis();
        // 14 days is 1,209,600,000 ms, so the cutoff is the current time minus that.
        long twoWeeksAgo = now
                - TimeUnit.MILLISECONDS.convert(14, TimeUnit.DAYS);
        // The cutoff is bound as text. Since sync has INTEGER affinity, SQLite converts it to a
        // number for the < comparison.
        db.execSQL(Users.CLEAN_UP, new String[] {
                Long.toString(twoWeeksAgo)
        });
        // Location requests have no favorite exemption and go purely on gcm_time.
        db.execSQL(LocationRequests.CLEAN_UP, new String[] {
                Long.toString(twoWeeksAgo)
        });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // setForeignKeyConstraintsEnabled exists only from API 16, and this guard keeps older
        // devices from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * A null or empty search returns the recently clicked tags (up to maxNumberLastTags).
     * Otherwise it returns a prefix match: for example, "pro" becomes LIKE 'pro%', sorted by
     * newest click, then by tag name, and capped at maxNumber.
     */
    Cursor getMatchingTags(String search, int maxNumber, int maxNumberLastTags) {
        Cursor result;
        if (TextUtils.isEmpty(search)) {
            result = getLastTags(maxNumberLastTags);
        } else {
            // This query overload has no limit parameter, so LIMIT is appended to the ORDER BY
            // text.
            String sortOrder = Tags.Cols.LAST_CLICKED_TIMESTAMP
                    + " DESC, "
                    + Tags.Cols.TAG
                    + " ASC LIMIT "
                    + maxNumber;
            String where = Tags.Cols.TAG+" LIKE ?";
            // Any % or _ inside search also acts as a LIKE wildcard.
            String[] args = new String[]{search+"%"};
            result = getReadableDatabase().query(Tags.TABLE, sTagsProjection,
                    where, args, null, null, sortOrder);
        }
        return result;
    }

    /**
     * Each result first tries an update by tag and inserts only when no row changed, so existing
     * rows keep their click time. The sweep then removes tags that match the search but were not
     * stamped in this run.
     */
    public void syncMatchingTags(String search, List<TagResult> tags) {
        synchronized (TAG_SYNC_LOCK) {
            SQLiteDatabase db = getWritableDatabase();

            // insert new and update existing tags
            long now = System.currentTimeMillis();
            for (TagResult tag : tags) {
                ContentValues contactValues = new ContentValues();
                contactValues.put(Tags.Cols.HIDDEN, tag.getTagHidden());
                // Stamping with this run's now is what lets the delete below tell rows seen now
                // from stale ones.
                contactValues.put(Tags.Cols.SYNC, now);
                String where = Tags.Cols.TAG+" = ?";
                String[] args = new String[]{tag.getTag()};
                int updated = db.update(Tags.TABLE, contactValues, where, args);
                if (updated == 0) {
                    // We set LAST_CLICKED_TIMESTAMP only when tag is inserted
                    contactValues.put(Tags.Cols.TAG, tag.getTag());
                    // A new tag starts with click time 0, which is below getLastTags' two-week
                    // cutoff, so it is not listed as recent until its click time is set.
                    contactValues.put(Tags.Cols.LAST_CLICKED_TIMESTAMP, 0);
                    db.insert(Tags.TABLE, null, contactValues);
                    if (DEBUGMODE) {
                        D.logD(getClass(), "sync tags: insert "+tag.getTag());
                    }
                } else {
                    if (DEBUGMODE) {
                        D.logD(getClass(), "sync tags: update "+tag.getTag());
                    }
                }
            }

            // delete tags that belong to the term
            // but were not present in the last sync result
            String where = Tags.Cols.TAG+" LIKE ? AND "+Tags.Cols.SYNC +" < ?";
            // The LIKE pattern is the search text as passed, with no % added. sync < now leaves
            // every row stamped above untouched.
            String[] args = new String[] {search, String.valueOf(now)};
            if (DEBUGMODE) {
                // Runs the same selection before the delete, so the log lists exactly the rows
                // about to go.
                String tagsinfo = debugMatching(db, Tags.TABLE, Tags.Cols.TAG, where, args);
                D.logD(getClass(), "sync tags: removing ["+tagsinfo+"]");
            }
            int deleted = db.delete(Tags.TABLE, where, args);
            if (DEBUGMODE) {
                D.logD(getClass(), "sync tags: removed "+deleted);
            }
        }
    }

    /**
     * Exactly one of tag or email must be given; the sweep at the end removes the stored links for
     * that tag or that email that this run did not stamp.
     */
    public void syncMatchingTagLinks(String tag, String email, List<TagLinkResult> tagLinks) {
        synchronized (TAG_LINK_SYNC_LOCK) {
            SQLiteDatabase db = getWritableDatabase();

            // insert new and update existing tag links
            long now = System.currentTimeMillis();
            // Both null or both set throws before any row is written. For example, tag="x" and
            // email=null passes.
            if ((tag == null) == (email == null)) {
                throw new IllegalArgumentException("tag="+tag+", email="+email);
            }
            for (TagLinkResult tagLink : tagLinks) {
                ContentValues contactValues = new ContentValues();
                contactValues.put(TagLinks.Cols.SYNC, now);
                String where = TagLinks.Cols.TAG+" = ?"
                        +" AND "+TagLinks.Cols.EMAIL+" = ?";
                // The pair from the server result is the row's key for both the update and the
                // insert.
                String[] args = new String[]{tagLink.getTag().getTag(), tagLink.getMail()};
                int updated = db.update(TagLinks.TABLE, contactValues, where, args);
                if (updated == 0) {
                    contactValues.put(TagLinks.Cols.TAG, tagLink.getTag().getTag());
                    contactValues.put(TagLinks.Cols.EMAIL, tagLink.getMail());
                    db.insert(TagLinks.TABLE, null, contactValues);
                    if (DEBUGMODE) {
                        D.logD(getClass(), "sync taglinks: insert "+tagLink.getTag().getTag());
                    }
                } else {
                    if (DEBUGMODE) {
                        D.logD(getClass(), "sync taglinks: update "+tagLink.getTag().getTag());
                    }
                }
            }

            // delete tag links that belong to the term
            // but were not present in the last sync result
            String where;
            String[] args;
            String matchingCol;
            String matchingVal;
            // The sweep filters on whichever of tag or email was given.
            if (tag != null) {
                matchingCol = TagLinks.Cols.TAG;
                matchingVal = tag;
            } else {
                matchingCol = TagLinks.Cols.EMAIL;
                matchingVal = email;
            }
            where = matchingCol+" LIKE ? AND "+TagLinks.Cols.SYNC +" < ?";
            args = new String[] {matchingVal, String.valueOf(now)};
            if (DEBUGMODE) {
                // The log always lists the tag column, even when the sweep matches by email.
                String info = debugMatching(db, TagLinks.TABLE, TagLinks.Cols.TAG, where, args);
                D.logD(getClass(), "sync taglinks: removing ["+info+"]");
            }
            int deleted = db.delete(TagLinks.TABLE, where, args);
            if (DEBUGMODE) {
                D.logD(getClass(), "sync taglinks: removed "+deleted);
            }
        }
    }

    /**
     * Tags clicked in the last 14 days, newest first. The cutoff is written into the SQL as a
     * literal, and rows inserted by sync with click time 0 never qualify.
     */
    private Cursor getLastTags(int maxNumber) {
        long twoweeksago = System.currentTimeMillis()
                - TimeUnit.MILLISECONDS.convert(14, TimeUnit.DAYS);
        String where = Tags.Cols.LAST_CLICKED_TIMESTAMP + " > "
                + twoweeksago;
        String sortOrder = Tags.Cols.LAST_CLICKED_TIMESTAMP + " DESC LIMIT " + maxNumber;
        return getReadableDatabase().query(Tags.TABLE, sTagsProjection,
                where, null, null, null, sortOrder);
    }

    /**
     * A non-empty search turns into one LIKE per word on the search key and is capped at limit
     * rows, favorites first and then by name.
     */
    Cursor getMatchingUsers(final String searchString, int limit) {
        if (TextUtils.isEmpty(searchString)) {
            return getFaveAndLastContacts();
        }
        ContactsSelection selection = ContactsSelection.match(searchString);
        final Cursor contacts = getReadableDatabase().query(Users.TABLE,
                sSearchContactsProjection, selection.where, selection.args,
                null, null, sDefaultSortOrder,
                String.valueOf(limit));

        return contacts;
    }

    /**
     * Returns a new array with one's items followed by other's. For example, ["%#ann%"] plus the
     * cutoff gives ["%#ann%", cutoff], which matches the placeholder order of the sweep's where.
     */
    private static String[] concat(String[] one, String... other) {
        String[] result = new String[one.length+other.length];
        System.arraycopy(one, 0, result, 0, one.length);
        System.arraycopy(other, 0, result, one.length, other.length);
        return result;
    }

    /**
     * Merges two queries into one in-memory cursor: every favorite by name, then up to 20
     * non-favorites used in the last 14 days, newest first. The favorite tests exclude each other,
     * so no user appears twice. A user whose last-used time is NULL fails the > test and is left
     * out.
     */
    private Cursor getFaveAndLastContacts() {
        String where = Users.Cols.FAVORITE + " = 1";
        String sortOrder = Users.Cols.FULL_NAME + " ASC";
        final MatrixCursor result = new MatrixCursor(sSearchContactsProjection);
        final Cursor contacts = getReadableDatabase().query(Users.TABLE,
                sSearchContactsProjection, where, null,
                null, null, sortOrder);
        // The rows are copied before close, so the returned MatrixCursor does not depend on the
        // closed database cursor.
        copyRows(result, contacts);
        contacts.close();

        long twoweeksago = System.currentTimeMillis()
                - TimeUnit.MILLISECONDS.convert(14, TimeUnit.DAYS);
        where = Users.Cols.FAVORITE + " <> 1" + " AND "
                + Users.Cols.LAST_USED_TIME_STAMP + " > " + twoweeksago;
        sortOrder = Users.Cols.LAST_USED_TIME_STAMP + " DESC";
        // Get Top 20 recently used contacts.
        final String maxNumber = "20";
        final Cursor last = getReadableDatabase().query(Users.TABLE,
                sSearchContactsProjection, where, null, null, null, sortOrder, maxNumber);
        copyRows(result, last);
        last.close();
        return result;
    }

    /**
     * Copies from fromCursor's current position to its end, so a fresh cursor (positioned before
     * the first row) gives every row. Each value goes through getString, so numbers come back as
     * text, and NULL stays null. A null cursor on either side copies nothing.
     */
    private void copyRows(MatrixCursor toCursor, Cursor fromCursor) {
        if (fromCursor != null && toCursor != null) {
            int cols = fromCursor.getColumnCount();
            while (fromCursor.moveToNext()) {
                MatrixCursor.RowBuilder rb = toCursor.newRow();
                for (int i = 0; i<cols; ++i) {
                    rb.add(fromCursor.getString(i));
                }
            }
        }
    }

    /**
     * Rows are updated by user_id, or inserted when missing. The update writes only the sync stamp
     * and the email-derived fields, so the name, avatar, favorite flag and last-used time set
     * elsewhere survive a sync.
     */
    public void syncMatchingUsers(String search, List<UserResult> matches) {
        synchronized (CONTACT_SYNC_LOCK) {
            if (DEBUGMODE) {
                D.logD(getClass(),
                        "syncMatchingContact search="+search+", n="+matches.size());
            }
            SQLiteDatabase db = getWritableDatabase();

            long now = System.currentTimeMillis();
            // A user id repeated in matches is handled only at its first occurrence.
            Set<String> seen = new HashSet<>();
            List<String> inserted = new ArrayList<>();
            List<String> updated = new ArrayList<>();
            // insert new and update existing users
            for (UserResult user : matches) {
                if (!seen.contains(user.getThingId())) {
                    seen.add(user.getThingId());

                    ContentValues contactValues = new ContentValues();
                    contactValues.put(Users.Cols.SYNC, now);
                    contactValues.put(Users.Cols.EMAIL_ADDRESS, user.getEmail());
                    contactValues.put(Users.Cols.DESK_URI,
                            LocationUri.getDeskUriAndDate(user));
                    contactValues.put(Users.Cols.SIGN_IN_DATE,
                            user.getSignInDate());
                    // Stores the email-derived key that ContactsSelection.match later searches
                    // with LIKE.
                    contactValues.put(Users.Cols.GAE_SEARCH_KEY,
                            ContactsSelection.gaeKey(user));

                    String where;
                    String[] args;
                    where = Users.Cols.USER_ID +"=?";
                    args = new String[]{user.getThingId()};
                    int nupdated = db.update(Users.TABLE, contactValues, where, args);
                    if (nupdated == 0) {
                        contactValues.put(Users.Cols.USER_ID, user.getThingId());
                        // A new user has no use time, so getFaveAndLastContacts leaves it out of
                        // the recent list.
                        contactValues.putNull(Users.Cols.LAST_USED_TIME_STAMP);
                        contactValues.put(Users.Cols.FAVORITE, 0);
                        db.insert(Users.TABLE, null, contactValues);
                        if (DEBUGMODE) {
                            inserted.add(user.getEmail());
                        }
                    } else {
                        if (DEBUGMODE) {
                            updated.add(user.getEmail());
                        }
                    }
                }
            }
            if (DEBUGMODE) {
                D.logD(getClass(), "sync contacts: insert ["+Arrays.toString(inserted.toArray())+"]");
                D.logD(getClass(), "sync contacts: update ["+Arrays.toString(updated.toArray())+"]");
                D.logD(getClass(), "sync contacts: seen "+seen.size());
            }
            if (DEBUGMODE) {
                // Rows matching the same search words but not stamped in this run are logged and
                // deleted. concat puts the cutoff after the word patterns so it lands on the last
                // placeholder.
                ContactsSelection selection = ContactsSelection.match(search);
                String where = "("+selection.where+") AND "+Users.Cols.SYNC +" < ?";
                String[] args = concat(selection.args, String.valueOf(now));
                String contactsinfo = debugMatching(db, Users.TABLE, Users.Cols.EMAIL_ADDRESS, where, args);
                D.logD(getClass(), "sync contacts: removing ["+contactsinfo+"]");
                int deleted = db.delete(Users.TABLE, where, args);
                D.logD(getClass(), "sync contacts: removed "+deleted);
            }
        }
    }

    /**
     * Pairs a where clause with its bound arguments, one argument per placeholder.
     */
    private static class ContactsSelection {
        final String where;
        final String[] args;

        ContactsSelection(String where, String[] args) {
            this.where = where;
            this.args = args;
        }

        /**
         * Lowercases and strips accents, then makes each word a prefix test on some part of the
         * key. For example, "Ann Lee" gives the args "%#ann%" and "%#lee%" joined by AND, which
         * matches "#anna#leeds". Splitting on a single whitespace character leaves "" between
         * double spaces, giving "%#%", which matches any key with a '#'. A search of only
         * whitespace splits into no words, giving an empty where and no args.
         */
        static ContactsSelection match(String search) {
            search = search.toLowerCase(Locale.getDefault());
            search = StringUtil.deAccent(search);
            String[] words = search.split("\\s");
            String w;
            String where = "";
            final int n = words.length;
            String[] args = new String[n];
            if (n > 0) {
                where = "(";
                for (int i = 0; i < n; ++i) {
                    w = words[i];
                    if (i > 0) {
                        where += " AND";
                    }
                    where += " (" + Users.Cols.GAE_SEARCH_KEY + " LIKE ?)";
                    args[i] = "%#" + w + "%";
                }
                where += ")";
            }
            return new ContactsSelection(where, args);
        }

        // Builds "#part1#part2#part3" from the dot-separated local part of the email
        private static String gaeKey(UserResult user) {
            // Splits the part before the first @ on dots and keeps at most three pieces. For
            // example, "a.b.c.d@host" gives "#a#b#c". The pieces are not lowercased, and match
            // relies on LIKE being case-insensitive for ASCII letters.
            String parts[] = user.getEmail().split("@", 2)[0].split("\\.", 0);
            StringBuffer buffer = new StringBuffer();
            final int nparts = parts.length;
            final int limit = Math.min(3, nparts);
            for (int i = 0; i < limit; ++i) {
                buffer.append("#");
                buffer.append(parts[i]);
            }
            return buffer.toString();
        }
    }

    /**
     * Runs the selection and joins the col values of all matching rows with single spaces; the
     * sync methods use it only for log text.
     */
    private String debugMatching(SQLiteDatabase db, String table, String col, String selection, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        String[] proj = new String[] {
                col
        };
        Cursor cursor = db.query(table,
                proj,
                selection, selectionArgs,
                null, null, null);
        if (cursor != null) {
            try {
                int idx = cursor.getColumnIndexOrThrow(col);
                boolean first = true;
                while (cursor.moveToNext()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(" ");
                    }
                    sb.append(cursor.getString(idx));
                }
            } finally {
                cursor.close();
            }
        }
        return sb.toString();
    }

    /**
     * Writes the name and avatar onto the row with this user id, or inserts a new row when none
     * exists. It runs outside CONTACT_SYNC_LOCK and does not write sync.
     */
    public void addDomainUser(DomainUser user) {
        SQLiteDatabase db = getWritableDatabase();
        String where = Users.Cols.USER_ID +"=?";
        String[] args = new String[]{user.id};
        ContentValues cv;
        cv = new ContentValues();
        cv.put(Users.Cols.FULL_NAME, user.fullname);
        cv.put(Users.Cols.AVATAR_URL, user.avatarUrl);
        int nupdated = db.update(Users.TABLE, cv, where, args);
        // user_id is UNIQUE, so the update returns either 0 or 1.
        if (nupdated == 1) {
            if (DEBUGMODE) {
                D.logD(getClass(), "updated domain user id="+user.id+", email="+user.email);
            }
        } else {
            cv.put(Users.Cols.EMAIL_ADDRESS, user.email);
            cv.put(Users.Cols.USER_ID, user.id);
            cv.putNull(Users.Cols.LAST_USED_TIME_STAMP);
            cv.put(Users.Cols.FAVORITE, 0);
            // insert returns -1 on failure, for example when a NOT NULL column gets a null; this
            // path only logs that case.
            long created = db.insert(Users.TABLE, null, cv);
            if (created == -1) {
                if (DEBUGMODE) {
                    D.logD(getClass(), "failed to create user " + user.id + ", email=" + user.email);
                }
            } else {
                if (DEBUGMODE) {
                    D.logD(getClass(), "user created " + user.id + ", email=" + user.email);
                }
            }
        }
    }


    // LocationRequests

    public void addOutgoingLocationRequest(String type, long gcmTime, String locationUri, String fromId, String fromMail, String toId) {
        // Always inserts, as read (unread 0), with no update-first check, so calling it twice with
        // the same values stores two rows.
        ContentValues cv = new ContentValues();
        cv.put(LocationRequests.Cols.TYPE, type);
        cv.put(LocationRequests.Cols.GCM_TIME, gcmTime);
        cv.put(LocationRequests.Cols.LOCATION_URI, locationUri);
        cv.put(LocationRequests.Cols.FROM_ID, fromId);
        cv.put(LocationRequests.Cols.FROM_EMAIL, fromMail);
        cv.put(LocationRequests.Cols.TO_ID, toId);
        cv.put(LocationRequests.Cols.UNREAD, 0);
        getWritableDatabase().insert(LocationRequests.TABLE, null, cv);
    }

    /**
     * When a row with the same type, time, sender id and recipient id already exists (such as one
     * written earlier by the dismiss path), only the URI and sender email are filled in and its
     * unread flag is kept. The method then returns -1, as it does on a failed insert. A new row
     * returns its row id.
     */
    public long addIncomingLocationRequest(String type, long gcmTime, String locationUri, String fromId, String fromMail, String toId, boolean unread) {
        SQLiteDatabase db = getWritableDatabase();
        long id = -1;
        ContentValues contactValues;
        contactValues = new ContentValues();
        contactValues.put(LocationRequests.Cols.LOCATION_URI, locationUri);
        contactValues.put(LocationRequests.Cols.FROM_EMAIL, fromMail);
        String where = LocationRequests.Cols.TYPE + "=?"
                + " AND " + LocationRequests.Cols.GCM_TIME + "=?"
                + " AND " + LocationRequests.Cols.FROM_ID + "=?"
                + " AND " + LocationRequests.Cols.TO_ID + "=?";
        // gcmTime is bound as text; the INTEGER affinity of gcm_time makes the = comparison
        // numeric.
        String[] args = new String[]{type, String.valueOf(gcmTime), fromId, toId};
        int updated = db.update(LocationRequests.TABLE, contactValues, where, args);
        if (updated == 0) {
            contactValues.put(LocationRequests.Cols.TYPE, type);
            contactValues.put(LocationRequests.Cols.GCM_TIME, gcmTime);
            contactValues.put(LocationRequests.Cols.FROM_ID, fromId);
            contactValues.put(LocationRequests.Cols.TO_ID, toId);
            contactValues.put(LocationRequests.Cols.UNREAD, unread ? 1 : 0);
            id = db.insert(LocationRequests.TABLE, null, contactValues);
            if (id == -1) {
                if (DEBUGMODE) {
                    D.logD(getClass(), "insert failed gcmTime=" + gcmTime);
                }
            }
        } else {
            if (DEBUGMODE) {
                D.logD(getClass(), "updated unread="+unread+", gcmTime=" + gcmTime);
            }
        }
        return id;
    }

    // Returned value is non-negative if a request was dismissed
    public long dismissIncomingLocationRequest(
            String type, long gcmTime,
            String fromId, String toId
    ) {
        // Marks the matching request read and returns its _id. If no single row matched, it stores
        // a read placeholder with no URI or email and returns -1. A later
        // addIncomingLocationRequest for the same key then updates that placeholder instead of
        // adding an unread row.
        long dismissed = -1;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contactValues;
        int updated;
        contactValues = new ContentValues();
        contactValues.put(LocationRequests.Cols.UNREAD, 0);
        String where = LocationRequests.Cols.TYPE + "=?"
                + " AND " + LocationRequests.Cols.GCM_TIME + "=?"
                + " AND " + LocationRequests.Cols.FROM_ID + "=?"
                + " AND " + LocationRequests.Cols.TO_ID + "=?";
        String[] args = new String[]{type, String.valueOf(gcmTime), fromId, toId};
        updated = db.update(LocationRequests.TABLE, contactValues, where, args);
        if (updated == 1) {
            String[] proj = new String[]{ LocationRequests.Cols._ID };
            // update does not report row ids, so the same where and args are queried again to
            // fetch the _id.
            Cursor cursor = db.query(LocationRequests.TABLE,
                    proj,
                    where, args,
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols._ID);
                        dismissed = cursor.getLong(colIdx);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (DEBUGMODE) {
                D.logD(getClass(), "dismissed gcmTime=" + gcmTime
                        + ", dismissedId=" + dismissed);
            }
        } else {
            contactValues = new ContentValues();
            contactValues.put(LocationRequests.Cols.TYPE, type);
            contactValues.put(LocationRequests.Cols.GCM_TIME, gcmTime);
            contactValues.put(LocationRequests.Cols.FROM_ID, fromId);
            contactValues.putNull(LocationRequests.Cols.FROM_EMAIL);
            contactValues.put(LocationRequests.Cols.TO_ID, toId);
            contactValues.put(LocationRequests.Cols.UNREAD, 0);
            long created = db.insert(LocationRequests.TABLE, null, contactValues);
            if (created == -1) {
                if (DEBUGMODE) {
                    D.logD(getClass(), "insert failed gcmTime=" + gcmTime);
                }
            } else {
                if (DEBUGMODE) {
                    D.logD(getClass(), "dismiss inserted gcmTime=" + gcmTime);
                }
            }
        }
        return dismissed;
    }

    /**
     * Plain holder with public, mutable fields; its time, type and two ids line up with the values
     * the location-request methods use to match a row.
     */
    public static class DismissLocationRequestData {
        public long gcmTime;
        public Share.ShareLocation.LocationType type;
        public String from;
        public String to;

        public DismissLocationRequestData(
                long inGcmTime,
                Share.ShareLocation.LocationType inType,
                String inFrom, String inTo
        ) {
            gcmTime = inGcmTime;
            type = inType;
            from = inFrom;
            to = inTo;
        }
    }

    /**
     * Writes every location request to the debug log in _id order, one dumpLocationRequest call
     * per row.
     */
    public void dumpLocationRequests() {
        SQLiteDatabase db = getReadableDatabase();
        String[] proj = new String[] {
                LocationRequests.Cols._ID,
                LocationRequests.Cols.TYPE,
                LocationRequests.Cols.GCM_TIME,
                LocationRequests.Cols.LOCATION_URI,
                LocationRequests.Cols.FROM_ID,
                LocationRequests.Cols.FROM_EMAIL,
                LocationRequests.Cols.TO_ID,
                LocationRequests.Cols.UNREAD
        };
        Cursor cursor = db.query(LocationRequests.TABLE,
                proj,
                null,
                null, null, null,
                LocationRequests.Cols._ID);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    dumpLocationRequest(cursor);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Reads each column by name, so the query's column order does not matter.
     */
    private void dumpLocationRequest(Cursor cursor) {
        int colIdx;
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols._ID);
        long id = cursor.getLong(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.TYPE);
        String type = cursor.getString(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.GCM_TIME);
        long gcmTime = cursor.getLong(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.LOCATION_URI);
        String locationUri = cursor.getString(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.FROM_ID);
        String fromId = cursor.getString(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.FROM_EMAIL);
        String fromMail = cursor.getString(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.TO_ID);
        String toId = cursor.getString(colIdx);
        colIdx = cursor.getColumnIndexOrThrow(LocationRequests.Cols.UNREAD);
        long unread = cursor.getLong(colIdx);
        String gcmDate = CalendarTimeUtil.longToHuman(gcmTime);
        String fromName = niceifyName(fromMail);
        StringBuffer sb = new StringBuffer();
        // Locale.US keeps the number format the same on every device. %.6s cuts each id to its
        // first six characters before the "..".
        sb.append(String.format(Locale.US, "%s %s %s %.6s.. %.6s.. %d %s",
                id, type, gcmDate, fromId, toId, unread, fromName));
        if (locationUri != null) {
            // Only rows that have a URI get the extra lines; the dismiss placeholders store NULL
            // here and are skipped.
            Uri uri = Uri.parse(locationUri);
            LocationUri.ParsedLocationUri shareUri = LocationUri.ParsedLocationUri.parse(uri);
            if (shareUri.mGeoPoint != null) {
                sb.append("\n  "+shareUri.mGeoPoint.toString());
            }
            if (shareUri.mMessage != null) {
                sb.append("\n  message="+shareUri.mMessage);
            }
        }
        Log.d(TAG, sb.toString());
    }

}
