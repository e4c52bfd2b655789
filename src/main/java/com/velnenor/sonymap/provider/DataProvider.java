/*
 * Answers queries from a local SQLite cache of users, tags and tag links, and may ask
 * NetworkExecutor to refresh that cache in the background during the same call. query routes each
 * URI through sMatcher and returns the cached rows at once. For the same key it starts a network
 * fetch at most once per minute, as decided by shouldPopulate. The fetch callbacks write results
 * through DbOpenHelper and fire change notifications so observers can requery. The mixed URIs
 * instead build an in-memory BundleCursor that combines tags, places from MapCacheHandler and
 * users under section headers. The throttle map is static, shared by all instances, and is cleared
 * when the sign-in state changes or through call.
 */
package com.velnenor.sonymap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.DomainUser;
import com.velnenor.sonymap.cloud.GaeCommunication;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloud.SignInData;
import com.velnenor.sonymap.cloudapi.domain.DomainFeature;
import com.velnenor.sonymap.cloudapi.tags.TagLinkResult;
import com.velnenor.sonymap.cloudapi.tags.TagResult;
import com.velnenor.sonymap.cloudapi.user.UserResult;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.MapCacheSearchResult;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.utils.NotificationUtil;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataProvider extends ContentProvider {
    /**
     * Codes returned by sMatcher; query, update and getDefaultProjection switch on them, and each
     * one is paired with one pattern in the static block below.
     */
    private static final int MATCH_USERS = 2;
    private static final int MATCH_USER = 3;
    private static final int TAG_USER_JOIN = 4;
    private static final int MATCH_TAGS = 5;
    private static final int MATCH_TAG = 6;
    private static final int MATCH_TAG_LINKS = 7;
    private static final int MATCH_TAG_LINK = 8;
    private static final int MATCH_PERSON_LINKS = 9;
    private static final int MATCH_PERSON_LINK = 10;
    private static final int MATCH_MIXED_FAVES = 11;
    private static final int MATCH_MIXED = 12;

    /**
     * The "*" matches exactly one path segment of any text, so "contacts" gives MATCH_USERS and
     * "contacts/x" gives MATCH_USER. Any other path or authority gives NO_MATCH, which no case in
     * query handles, so such a query returns null.
     */
    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("io.incubation.smartoffice.provider", "contacts", MATCH_USERS);
        sMatcher.addURI("io.incubation.smartoffice.provider", "contacts/*", MATCH_USER);

        // The last segment is the tag whose linked users query joins from the users and taglinks
        // tables.
        sMatcher.addURI("io.incubation.smartoffice.provider", "taguserjoin/*", TAG_USER_JOIN);

        sMatcher.addURI("io.incubation.smartoffice.provider", "tags", MATCH_TAGS);
        sMatcher.addURI("io.incubation.smartoffice.provider", "tags/*", MATCH_TAG);

        sMatcher.addURI("io.incubation.smartoffice.provider", "tagslinks", MATCH_TAG_LINKS);
        sMatcher.addURI("io.incubation.smartoffice.provider", "tagslinks/*", MATCH_TAG_LINK);

        sMatcher.addURI("io.incubation.smartoffice.provider", "personlinks", MATCH_PERSON_LINKS);
        sMatcher.addURI("io.incubation.smartoffice.provider", "personlinks/*", MATCH_PERSON_LINK);

        // "mixed" alone searches with an empty term, which yields the recent view; "mixed/term"
        // searches that term.
        sMatcher.addURI("io.incubation.smartoffice.provider", "mixed", MATCH_MIXED_FAVES);
        sMatcher.addURI("io.incubation.smartoffice.provider", "mixed/*", MATCH_MIXED);
    }

    /**
     * Minimum gap between two network refreshes for the same category and key, compared against
     * SystemClock.elapsedRealtime in shouldPopulate.
     */
    private static final long MIN_REQ_WAIT_TIME = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Divide all query results in different categories.
     * {@link #shouldPopulate(Populate, String)} will use this
     * to check if a query should update the cache.
     *
     * Implementation:
     * Online updates are kept with timestamps in {@link #mLastPopulated}.
     */
    private enum Populate {
        TAG_USER_JOIN,
        TAG,
        TAGLINK,
        PERSONLINK,
        /**
         * Throttle category for single-user lookups by user_id in the MATCH_USER case.
         */
        USERINFO_FROM_DOMAIN,
        MIXED
    }

    /**
     * The returned callback stores the users found for a search through syncMatchingUsers and then
     * notifies notifyUri so that observing cursors can requery. A null list skips both the write
     * and the notification.
     */
    private NetworkExecutor.OnGetUsers usersCallback(final Uri notifyUri) {
        return new NetworkExecutor.OnGetUsers() {
            @Override
            public void onUsers(String search, List<UserResult> users) {
                if (users != null) {
                    DbOpenHelper helper = DbOpenHelper.getInstance(getContext());
                    helper.syncMatchingUsers(search, users);
                    NotificationUtil.notifyChange(getContext(), notifyUri);
                }
            }
        };
    }

    /**
     * Same pattern for tags: the prefix the request was made with is passed to syncMatchingTags
     * along with the results, and only a non-null list is stored and announced.
     */
    private NetworkExecutor.OnGetTags tagsCallback(final Uri notifyUri) {
        return new NetworkExecutor.OnGetTags() {
            @Override
            public void onTags(String prefetch, List<TagResult> tags) {
                if (tags != null) {
                    DbOpenHelper helper = DbOpenHelper.getInstance(getContext());
                    helper.syncMatchingTags(prefetch, tags);
                    NotificationUtil.notifyChange(getContext(), notifyUri);
                }
            }
        };
    }

    /**
     * Takes no notify URI because tag links feed three views: the tag-user join, the tag-link list
     * and the person-link list. All three are notified no matter which query started the fetch.
     */
    private NetworkExecutor.OnGetTagLinks tagLinksCallBack() {
        return new NetworkExecutor.OnGetTagLinks() {
            @Override
            public void onTagLinks(String tag, String email, List<TagLinkResult> links) {
                if (links != null) {
                    DbOpenHelper.getInstance(getContext()).syncMatchingTagLinks(tag, email, links);
                    NotificationUtil.notifyChange(getContext(),
                            ProviderContract.TagUserJoin.URI,
                            ProviderContract.TagLinks.TAG_LINKS_URI,
                            ProviderContract.TagLinks.PERSON_LINKS_URI);
                }
            }
        };
    }

    /**
     * A single domain user is added to the cache. As with the other callbacks, null means no write
     * and no notification.
     */
    private NetworkExecutor.OnGetDomainUser domainUserCallback(final Uri notifyUri) {
        return new NetworkExecutor.OnGetDomainUser() {

            @Override
            public void onDomainUser(DomainUser user) {
                if (user != null) {
                    DbOpenHelper.getInstance(getContext()).addDomainUser(user);
                    NotificationUtil.notifyChange(getContext(), notifyUri);
                }
            }
        };
    }

    /**
     * Only registers a sign-in listener; the database itself is reached lazily through
     * DbOpenHelper.getInstance in each call.
     */
    @Override
    public boolean onCreate() {
        NetworkExecutor.getInstance().registerSignInListener(new NetworkExecutor.SignInListener() {
            // Last sign-in state this listener has seen; starts as signed out.
            private boolean mIsSignedIn = false;

            @Override
            public void onSignInData(SignInData data) {
                // True only when the state flips. Signed out with non-null data is a sign-in;
                // signed in with null data is a sign-out. Repeated data in the same state is
                // ignored, so the throttle map is cleared only on real transitions, and the new
                // account's first queries fetch at once.
                if (mIsSignedIn == (data == null)) {
                    mIsSignedIn = data != null;
                    clearLastPopulated();
                }
            }

            @Override
            public void onSigningIn(SignInType signInType) {

            }
        });

        return true;
    }

    /**
     * Logged time of last update.
     * IMPORTANT: Use synchronized() if more than reads: get(), put(), * or remove()
     */
    private static final HashMap<String, Long> mLastPopulated = new HashMap<String, Long>();

    /**
     * Checks if it is okay to populate given requirements.
     *
     * @param category Update type, from {@link com.velnenor.sonymap.provider.DataProvider.Populate}
     * @param data     Category specific data
     * @return true if last requirement time is more than {@link #MIN_REQ_WAIT_TIME}
     */
    private static boolean shouldPopulate(Populate category, String data) {
        // Locks the map itself, as clearLastPopulated does, so the read-compare-write runs as one
        // step. Two queries racing on the same key therefore start only one fetch.
        synchronized (mLastPopulated) {

            // The key is the enum name followed by the data, for example TAG plus "java" gives
            // "TAGjava". This lets the same data be throttled separately per category.
            String requirement = category.name() + data;
            Long last = mLastPopulated.get(requirement);

            // elapsedRealtime counts from boot and does not follow wall-clock changes, so setting
            // the device clock cannot stall or release the throttle.
            long now = SystemClock.elapsedRealtime();
            // Example: stamp 100000 ms and now 150000 gives 100000 < 90000, which is false, so
            // there is no fetch. At now 170000, 100000 < 110000 holds, so the fetch runs and the
            // stamp becomes 170000. The stamp moves only on true, so the minute counts from the
            // last fetch, not from the last query.
            boolean shouldPopulate = last == null || last < now - MIN_REQ_WAIT_TIME;
            // Add/overwrite current time.
            if (shouldPopulate) {
                mLastPopulated.put(requirement, now);
            }
            return shouldPopulate;
        }
    }

    /**
     * Returns cached data synchronously; fetched data arrives later through change notifications
     * on the cursor's URI. Returns null for an unmatched URI, or for any people case while the
     * PEOPLE feature is off.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Query: " + uri);
        }

        DbOpenHelper helper = DbOpenHelper.getInstance(getContext());

        int match = sMatcher.match(uri);
        // A default exists only for the tag and mixed matches. Elsewhere projection stays null,
        // which SQLiteDatabase.query treats as all columns.
        if (projection == null) {
            projection = getDefaultProjection(match);
        }

        Cursor result = null;

        // Credentials are read on every query, so a change to the domain features applies to the
        // next query without restarting the provider.
        Credentials credentials = Credentials.getCredentials(getContext());
        ApplicationContext appContext = new ApplicationContext(getContext());

        switch (match) {
            case MATCH_USERS:
                // Each people case checks the PEOPLE feature first and returns null before
                // touching the database or the network.
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                SQLiteDatabase db = helper.getReadableDatabase();
                result = db.query("users", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case MATCH_USER:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                String requestedUser = uri.getLastPathSegment();
                db = helper.getReadableDatabase();
                result = db.query(
                        "users",
                        projection,
                        "user_id = ?",
                        new String[]{requestedUser},
                        null,
                        null,
                        sortOrder);

                // The cached row is returned even if the fetch is skipped. The domain lookup runs
                // at most once a minute per user id, whether or not the row exists, and its
                // callback notifies this exact uri.
                if (shouldPopulate(Populate.USERINFO_FROM_DOMAIN, requestedUser)) {
                    NetworkExecutor.getInstance().getDomainUser(appContext, requestedUser, domainUserCallback(uri));
                }

                break;
            case TAG_USER_JOIN:
                //join of taglinks and users, the taglinks table must exist for this
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }

                db = helper.getReadableDatabase();

                String queriedTag = uri.getLastPathSegment();

                // Fetching the links keeps the join below populated. It shares the TAGLINK key
                // with MATCH_TAG_LINK, so a fetch from either suppresses the other for a minute.
                if (shouldPopulate(Populate.TAGLINK, queriedTag)) {
                    NetworkExecutor.getInstance().getTagLinksFromTag(appContext, queriedTag, tagLinksCallBack());    //So that there will always be TagLink info to join
                }

                // Finds link emails that have no user row; data1 holds the user's email, as in the
                // join below. This scans all taglinks, not only the queried tag. Each non-empty
                // email gets its own throttled user fetch, whose callback notifies TagUserJoin.URI
                // so the join can be rerun once the user is cached.
                Cursor c = db.rawQuery("SELECT email FROM taglinks WHERE email NOT IN (SELECT data1 FROM users)", null);
                if (c != null) {
                    try {
                        int email_col = c.getColumnIndex("email");
                        while (c.moveToNext()) {
                            String email = c.getString(email_col);

                            if (Debug.DEBUGMODE) {
                                Debug.D.logD(getClass(), "Email not in users: " + email);
                            }

                            if (!TextUtils.isEmpty(email) && shouldPopulate(Populate.TAG_USER_JOIN, email)) {
                                if (Debug.DEBUGMODE) {
                                    Debug.D.logD(getClass(), "Not in users: " + email);
                                }
                                NetworkExecutor.getInstance().getUserInfoAsync(appContext, email, usersCallback(ProviderContract.TagUserJoin.URI));
                            }
                        }
                    } finally {
                        c.close();
                    }
                }

                // With WHERE tag=?, rows without a link have a NULL tag and drop out, so only
                // users linked to queriedTag remain. The caller's projection, selection and
                // sortOrder are not applied to this raw query.
                String sql = "SELECT *, tag FROM users LEFT OUTER JOIN taglinks ON data1=email WHERE tag=?";
                result = db.rawQuery(sql, new String[]{queriedTag});
                break;
            case MATCH_TAGS:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                db = helper.getReadableDatabase();
                // Up to 15 visible tags, most recently clicked first. The LIMIT rides in the
                // orderBy string, which SQLite places after ORDER BY.
                result = db.query(
                        "tags",
                        projection,
                        "hidden=?",
                        new String[]{"0"},
                        null,
                        null,
                        "last_clicked_timestamp DESC LIMIT 15");
                break;
            case MATCH_TAG:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                db = helper.getReadableDatabase();
                String prefetch = uri.getLastPathSegment();

                //only prefetch on simple characters, no mails
                if (!TextUtils.isEmpty(prefetch)
                        && prefetch.matches("^[a-z0-9]+$")
                        && shouldPopulate(Populate.TAG, prefetch)) {
                    NetworkExecutor.getInstance().getTags(appContext, prefetch, tagsCallback(ProviderContract.Tags.TAGS_URI));
                }

                // Boolean.parseBoolean accepts "true" in any case and returns false for null. So
                // only inexact=true gives a prefix match, where "ja" finds "java"; anything else
                // requires the exact tag.
                String similar = uri.getQueryParameter("inexact");

                if (Boolean.parseBoolean(similar)) {
                    result = db.query(
                            "tags",
                            projection,
                            "tag LIKE ? AND hidden=?",
                            new String[]{prefetch + "%", "0"},
                            null,
                            null,
                            "last_clicked_timestamp DESC LIMIT 15");
                } else {
                    result = db.query(
                            "tags",
                            projection,
                            "tag=? AND hidden=?",
                            new String[]{prefetch, "0"},
                            null,
                            null,
                            "last_clicked_timestamp DESC LIMIT 15");
                }
                break;
            case MATCH_TAG_LINKS:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                db = helper.getReadableDatabase();

                // Returns the whole taglinks table, unfiltered and unordered, and starts no fetch.
                result = db.query("taglinks", projection, null, null, null, null, null);
                break;
            case MATCH_TAG_LINK:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                db = helper.getReadableDatabase();
                String tag = uri.getLastPathSegment();
                // Cached links for one tag, returned before the throttled refresh below is
                // considered.
                result = db.query("taglinks", projection, "tag=?", new String[]{tag}, null, null, "tag ASC");

                if (shouldPopulate(Populate.TAGLINK, tag)) {
                    NetworkExecutor.getInstance().getTagLinksFromTag(appContext, tag, tagLinksCallBack());

                }
                break;
            case MATCH_PERSON_LINKS:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                throw new RuntimeException("Not impl");
            case MATCH_PERSON_LINK:
                if (!credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE)) {
                    return null;
                }
                db = helper.getReadableDatabase();
                String email = uri.getLastPathSegment();
                // Links for one person, keyed by the email in the last path segment and sorted by
                // tag.
                result = db.query("taglinks", projection, "email=?", new String[]{email}, null, null, "tag ASC");

                // Uses its own PERSONLINK category keyed by email, separate from the per-tag
                // TAGLINK throttle, though both share tagLinksCallBack.
                if (shouldPopulate(Populate.PERSONLINK, email)) {
                    NetworkExecutor.getInstance().getTagLinksFromEmail(appContext, email, tagLinksCallBack());
                }
                break;
            case MATCH_MIXED:
            case MATCH_MIXED_FAVES:
                // The mixed cases are not gated as a whole: places are searched regardless, and
                // only tags, users and network fetches depend on the PEOPLE feature.
                boolean peopleSearchEnabled = credentials.isDomainFeatureEnabled(DomainFeature.PEOPLE);

                String search;
                if (match == MATCH_MIXED) {
                    search = uri.getLastPathSegment();
                } else {
                    search = "";
                }
                boolean strip_mode = uri.getBooleanQueryParameter("stripmode", false);

                // An empty term from MATCH_MIXED_FAVES, or an empty last segment, switches to
                // recent mode.
                final boolean isRecentAndClickedPlaces = TextUtils.isEmpty(search);

                final List<Object[]> recentResults = new ArrayList<Object[]>();
                final List<Object[]> tagResults = new ArrayList<Object[]>();
                final List<Object[]> peopleResults = new ArrayList<Object[]>();
                final List<Object[]> placeResults = new ArrayList<Object[]>();

                // In recent mode all three aliases point at recentResults, so tags, places and
                // users fill one section in that order under the recent header. Otherwise each
                // goes to its own list and section.
                List<Object[]> tagList = isRecentAndClickedPlaces ? recentResults : tagResults;
                List<Object[]> userList = isRecentAndClickedPlaces ? recentResults : peopleResults;
                List<Object[]> placeList = isRecentAndClickedPlaces ? recentResults : placeResults;

                if (peopleSearchEnabled && !TextUtils.isEmpty(search) && shouldPopulate(Populate.MIXED, search)) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Populating for " + search);
                    }

                    // the searched for user will be stored in the GaeCommunication sign in data, give it a kick here in case of an empty cache
                    GaeCommunication.getInstance(appContext).getSignInData();


                    // Tag fetches follow the same lowercase-and-digits rule as MATCH_TAG, while
                    // the user search runs for any non-empty term. Both callbacks notify
                    // MIXED_URI.
                    if (search.matches("^[a-z0-9]+$")) {
                        NetworkExecutor.getInstance().getTags(appContext, search, tagsCallback(ProviderContract.Mixed.MIXED_URI));
                    }
                    NetworkExecutor.getInstance().getUserInfoSearchAsync(appContext, search, usersCallback(ProviderContract.Mixed.MIXED_URI));
                }

                // Stays 20 when "limit" is missing or not a number, because Integer.parseInt
                // throws on null or bad text. It caps only the user rows.
                int limit = 20;
                try {
                    limit = Integer.parseInt(uri.getQueryParameter("limit"));
                } catch (Exception e) {
                    //nothing to do here
                }

                // Synthetic _id ranges: tag rows from 2^42 + 1 (4398046511105), places from 2^40
                // (1099511627776), headers from 2^50 (1125899906842624). They lie far above usual
                // user _id values, which are used as-is, so ids do not clash across sections.
                long count = 1L << 42;
                long header_count = 1L << 50;

                //
                // Tags
                //
                if (peopleSearchEnabled) {
                    Cursor c_tag = helper.getMatchingTags(search, 7, 5);
                    if (c_tag != null) {
                        try {
                            int tag_id = c_tag.getColumnIndex("tag");
                            while (c_tag.moveToNext()) {
                                // Incremented before use, so the first tag row gets 2^42 + 1.
                                count++;
                                String tagName = c_tag.getString(tag_id);
                                //pre population
                                if (!TextUtils.isEmpty(tagName) && shouldPopulate(Populate.TAG, tagName)) {
                                    NetworkExecutor.getInstance().getTags(appContext, tagName, tagsCallback(ProviderContract.Mixed.MIXED_URI));
                                }

                                tagList.add(createMixedRow(count, 1, null, null, tagName, -1, null, null, null, -1, -1, -1));
                            }
                        } finally {
                            c_tag.close();
                        }
                    }
                }

                //
                // Places
                //
                int placesShowNumber = 0; //the number of places to present in mixed result
                int placesMoreCount = 0;
                ArrayList<SearchData> places;

                // Search mode shows up to 4 place rows and recent mode up to 5 clicked places. All
                // place lookups block the calling thread.
                if (!TextUtils.isEmpty(search)) {
                    if (strip_mode) {
                        // When in strip mode, a search term cannot have more than one result.
                        MapCacheHandler.getInstance(getContext());
                        MapCacheSearchResult tmp =
                                MapCacheHandler.searchDistinctPlaceBlocking(search);
                        places = new ArrayList<>();
                        if (tmp != null) {
                            places.add(tmp.getSearchData());
                        }
                    } else {
                        places = MapCacheSearchResult.unwrap(
                                MapCacheHandler.getInstance(getContext())
                                        .searchPlacesBlocking(search, MapCacheHandler.MatchType.PREDICT));
                    }
                    placesShowNumber = 4;
                } else {
                    //if search string is empty, we want a recent result
                    places = MapCacheHandler.getInstance(
                            getContext()).loadClickedPlacesBlocking();
                    placesShowNumber = 5;
                }

                // Place rows carry only place_index, an index into places; the full list is
                // attached below as "placeExtra". Example: 7 places with a cap of 4 gives rows
                // with ids 2^40 through 2^40 + 3 and indexes 0 to 3, plus a type 4 row with id
                // 2^40 + 4 holding the term in the person column.
                if (places.size() > 0) {
                    // Place rows and the more-places row take ids upward from this base.
                    count = 1L << 40;
                    int itemSize = Math.min(places.size(), placesShowNumber);
                    // Negative when there are fewer places than the cap; the check below then adds
                    // no more-places row.
                    int moreCount = places.size() - placesShowNumber;
                    for (int i = 0; i < itemSize; i++) {
                        placeList.add(createMixedRow(count + i, 3, null, null, null, i, null, null, null, -1, -1, -1));
                    }
                    if (moreCount > 0) {
                        placesMoreCount = moreCount;
                        placeList.add(createMixedRow(count + itemSize, 4, null, search, null, -1, null, null, null, -1, -1, -1));
                    }
                }

                //
                // Users
                //
                if (peopleSearchEnabled) {
                    Cursor cUser = helper.getMatchingUsers(search, limit);
                    if (cUser != null) {
                        try {
                            int id_id = cUser.getColumnIndex("_id");
                            int user_id_id = cUser.getColumnIndex("user_id");
                            int name_id = cUser.getColumnIndex("full_name");
                            int email_id = cUser.getColumnIndex("data1");
                            int desk_uri_id = cUser.getColumnIndex("desk_uri");
                            int lastused_id = cUser.getColumnIndex("last_used_time_stamp");
                            int favorite_id = cUser.getColumnIndex("favorite");
                            int sign_in_date_id = cUser.getColumnIndex("sign_in_date");

                            while (cUser.moveToNext()) {
                                // Holds the user row's _id, which becomes the mixed row id
                                // unchanged.
                                long now = cUser.getLong(id_id);

                                String user_id = cUser.getString(user_id_id);
                                String name = cUser.getString(name_id);
                                String userEmail = cUser.getString(email_id);
                                String deskUri = cUser.getString(desk_uri_id);

                                long lastUsedTimeStamp = cUser.getLong(lastused_id);
                                int favorite = cUser.getInt(favorite_id);
                                long signInDate = cUser.getLong(sign_in_date_id);

                                if (TextUtils.isEmpty(name)) {
                                    // A user without a full name is shown under a name derived
                                    // from the email.
                                    name = StringUtils.niceifyName(userEmail);
                                }
                                userList.add(createMixedRow(now, 0, user_id, name, null, -1, null, userEmail, deskUri, lastUsedTimeStamp, favorite, signInDate));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            cUser.close();
                        }
                    }
                }
                //
                // Pack the results to be returned in sections,
                // each one under its own header.
                //
                Resources resources = getContext().getResources();
                String recentHeader = resources.getString(R.string.search_header_recent);
                String searchTagHeader = resources.getString(R.string.search_header_tags);
                String placesHeader = resources.getString(R.string.search_header_places);
                String searchPeopleHeader = resources.getString(R.string.search_header_people);
                // Rows are positional arrays built by createMixedRow in the order of the default
                // mixed projection, so each array's values follow that column order.
                BundleCursor bc = new BundleCursor(projection);
                result = bc;
                // Sections always appear as recent, tags, places, people. An empty list adds no
                // rows, not even its header, though header_count still advances by one per call.
                addMixedResultSection(bc, header_count++, recentHeader, recentResults);
                addMixedResultSection(bc, header_count++, searchTagHeader, tagResults);
                addMixedResultSection(bc, header_count++, placesHeader, placeResults);
                addMixedResultSection(bc, header_count++, searchPeopleHeader, peopleResults);
                if (placesMoreCount > 0) {
                    // Holds the number of places left out of the rows, which is set only when some
                    // were left out.
                    bc.getExtras().putInt("placesShowNumberExtra", placesMoreCount);
                }
                // Lets readers resolve each place row's place_index into its SearchData.
                if (places.size() > 0) {
                    bc.getExtras().putSerializable("placeExtra", places);
                }
                // Tells readers whether all rows sit in the single recent section.
                bc.getExtras().putBoolean(
                        "isRecent",
                        isRecentAndClickedPlaces);

                break;
        }
        // Null results, from a disabled feature or an unmatched uri, skip registration and are
        // returned as null.
        setNotificationUri(uri, result);
        return result;
    }

    /**
     * Adds one header row of type 2 followed by the section's rows; an empty section adds nothing.
     */
    private void addMixedResultSection(BundleCursor bc, long header_count,
            String header, List<Object[]> results) {

        if (results.size() > 0) {
            bc.addRow(createMixedRow(header_count, 2, null, null, null, -1, header, null, null, -1, -1, -1));
            for (Object[] data : results) {
                bc.addRow(data);
            }
        }
    }

    private void setNotificationUri(Uri uri, Cursor result) {
        if (result != null) {
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("no support for insert");
    }

    /**
     * Only two targets can be updated: one user by the user_id in the path, or tags using the
     * caller's selection. Any other URI throws. No change notification is sent from here.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DbOpenHelper.getInstance(getContext()).getWritableDatabase();
        int ret = -1;
        switch (sMatcher.match(uri)) {
            case MATCH_USER:
                String requestedUser = uri.getLastPathSegment();
                ret = db.update("users",
                        values,
                        "user_id = ?",
                        new String[]{requestedUser});

                break;
            case MATCH_TAGS:
                // A null selection makes SQLite update every tag row.
                ret = db.update(
                        "tags",
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("no match for uri: " + uri);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Recognizes two method names, ignores any other, and always returns null.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("CLEAR_SHOULD_POPULATE".equals(method)) {
            // Lets a caller force the next queries to fetch again without waiting out the minute.
            clearLastPopulated();
        } else if ("DEBUG_DUMP_SHARE_LOG".equals(method)) {
            // Asks DbOpenHelper to dump its stored location requests.
            DbOpenHelper.getInstance(getContext()).dumpLocationRequests();
        }
        return null;
    }

    private void clearLastPopulated() {
        // Clearing removes every timestamp, so every category and key may fetch on its next query.
        synchronized (mLastPopulated) {
            mLastPopulated.clear();
        }
    }

    private Object[] createMixedRow(long row_count, int type, String user_id, String person, String tag, int place_index, String header, String email, String desk_uri, long last_used_time_stamp, int favorite, long sign_in_date) {
        // Type codes as used here: 0 user, 1 tag, 2 header, 3 place, 4 more places. Columns a row
        // type does not use hold null or -1.
        return new Object[]{row_count, type, user_id, person, tag, place_index, header, email, desk_uri, last_used_time_stamp, favorite, sign_in_date};
    }

    /**
     * @return The default projection to use for the uri. Can return null if no
     * default projection can be found for the uri.
     */
    private String[] getDefaultProjection(int match) {
        // Only tag and mixed matches get defaults. The mixed list names the twelve positions
        // createMixedRow fills; every other match returns null.
        switch (match) {
            case MATCH_TAG:
                return new String[]{"tag", "hidden"};
            case MATCH_MIXED_FAVES:
            case MATCH_MIXED:
                return new String[]{"_id",
                        "type",
                        "user_id",
                        "person",
                        "tag",
                        "place_index",
                        "header",
                        "email",
                        "desk_uri",
                        "last_used_time_stamp",
                        "favorite",
                        "sign_in_date"
                };
        }
        return null;
    }
}
