/*
 * Keeps a process-wide, in-memory index of buildings, floors and named rooms loaded through
 * MapManager, and answers fuzzy name searches, default-map choices and recent-selection
 * bookkeeping against it. Each public handle* call wraps its arguments in a MessageContext and
 * passes the Message through AsyncUtil's pool to this Handler. handleMessage then dispatches on
 * the message code to a private worker that runs on the dedicated HandlerThread and posts any
 * listener callback to the main looper. fillCaches builds the static caches under CACHE_MAP_LOCK,
 * then sets sCachesLoaded and calls notifyAll; most readers wait on that lock until the flag is
 * set, while a few return empty or null instead. Recent selections persist in SharedPreferences,
 * which startup assigns, so a startup message needs to have been handled before the save and load
 * paths that read mSharedPreferences.
 */
package com.velnenor.sonymap.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ericsson.android.indoormaps.MapManager;
import com.ericsson.android.indoormaps.data.ProximityInfo;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.GeoPoint;
import com.ericsson.indoormaps.model.MapDescriptionM;
import com.ericsson.indoormaps.model.MapItem;
import com.velnenor.common.AsyncUtil;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.provider.ProviderContract;
import com.velnenor.sonymap.utils.EditCost;
import com.velnenor.sonymap.utils.SharedPrefsUtils;
import com.velnenor.sonymap.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The singleton is bound to its own HandlerThread's looper, so queued messages are processed one
 * at a time off the main thread. Callers get it through getInstance, which also queues a startup
 * run.
 */
public class MapCacheHandler extends Handler {

    /**
     * Receives fuzzy search matches on the main thread, together with the requestId passed in,
     * which lets the caller pair each answer with its query.
     */
    public interface SearchResultListener {
        /**
         * isRoomList is false for every result posted by listPlaces.
         */
        void onSearchResultList(List<MapCacheSearchResult> result, int requestId, boolean isRoomList);
    }

    /**
     * Receives plain cache listings; loadBuildingList delivers the entry floors here with the flag
     * set to true.
     */
    public interface DataListingListener {
        void onDataListingResult(List<SearchData> result, int requestId, boolean isRoomList);
    }

    public interface DefaultMapDataListener {
        /**
         * Called instead of onDefaultMapDataLoaded when the loaded caches hold no entry floor or
         * no floor at all.
         */
        void onCacheEmpty();

        /**
         * searchResult can be null when no floor exists to fall back to; followUpSearch is the
         * request string passed in, unchanged.
         */
        void onDefaultMapDataLoaded(int requestId, SearchData searchResult, String followUpSearch);
    }

    /**
     * Posted to the main thread after a startup message has queued fillCaches; posting it does not
     * wait for the load to finish.
     */
    public interface StartupDataListener {
        void onStartupDataAvailable();
    }

    /**
     * Delivers the building floor list and the floor names cached for a map id; either can be null
     * when the id is unknown.
     */
    public interface MapRelatedDataListener {
        void onMapRelatedDataLoaded(int mapId, List<MapDescriptionM> mapDescriptions,
                Map<Integer, String> floorNames);
    }

    /**
     * Chooses the strip settings and thresholds that searchPlacesBlocking passes to
     * searchBlockingCustom.
     */
    public enum MatchType {
        STRIP,
        PREDICT
    }

    /**
     * Immutable query carried by a LIST_PLACES message.
     */
    public static class RequestData {
        public final String requestString;
        public final int requestId;
        public final MatchType matchType;

        public RequestData(String inRequestString, int inRequestId, MatchType inMatchType) {
            requestString = inRequestString;
            requestId = inRequestId;
            matchType = inMatchType;
        }
    }

    /**
     * Immutable input for loadDefaultMapData: an explicit geoPoint takes precedence over
     * locationUri, and requestString is echoed back as the follow-up search.
     */
    public static class DefaultData {
        public final String requestString;
        public final int requestId;
        public final LocationUri.ParsedLocationUri locationUri;
        public final GeoPoint geoPoint;

        public DefaultData(String inRequestString, int inRequestId,
                LocationUri.ParsedLocationUri inLocationUri, GeoPoint inGeoPoint) {
            requestString = inRequestString;
            requestId = inRequestId;
            locationUri = inLocationUri;
            geoPoint = inGeoPoint;
        }
    }

    /**
     * Payload for HANDLE_SAVE_LAST_SEARCH_ITEM_MAP_ITEM; saveLastClickedItem resolves it to a
     * cached SearchData by map id and name tag.
     */
    private static class SaveMapItem {
        private final int mapId;
        private final MapItem mapItem;

        public SaveMapItem(int inMapId, MapItem inMapItem) {
            mapId = inMapId;
            mapItem = inMapItem;
        }
    }

    /**
     * Message payload. mListener and mObj are typed Object and cast back in handleMessage
     * according to the message code, so each code and its payload types must stay paired.
     */
    static class MessageContext {
        final Context mContext;
        final Object mListener;
        final Object mObj;

        MessageContext(Context context, Object listener) {
            // Holding the application context instead of the caller's keeps a queued message from
            // retaining an Activity or another short-lived context.
            mContext = context.getApplicationContext();
            mListener = listener;
            mObj = null;
        }

        MessageContext(Context context, Object listener, Object obj) {
            mContext = context.getApplicationContext();
            mListener = listener;
            mObj = obj;
        }
    }

    /**
     * Slots of the recently clicked searches, most recent first.
     */
    private enum SavedSearch {
        SEARCH1,
        SEARCH2,
        SEARCH3,
        SEARCH4,
        SEARCH5;

        /**
         * Keys are built from the constant name, so SEARCH1 stores its text under "SEARCH1Search"
         * and its ids under "SEARCH1Building", "SEARCH1Floor" and "SEARCH1Map". Renaming a
         * constant leaves its stored values behind under the old keys.
         */
        public String getSearchKey() {
            return name() + "Search";
        }

        public String getBuildingKey() {
            return name() + "Building";
        }

        public String getFloorKey() {
            return name() + "Floor";
        }

        public String getMapKey() {
            return name() + "Map";
        }
    }

    /**
     * One stored recent-search slot: the lowercase search key plus building, floor and map ids,
     * compared as a whole by isHit.
     */
    private static class SavedSearchData {
        private String mSearchString;
        private int mBuildingId;
        private int mFloorId;
        private int mMapId;

        public SavedSearchData(String searchString, int buildingId, int floorId, int mapId) {
            mSearchString = searchString;
            mBuildingId = buildingId;
            mFloorId = floorId;
            mMapId = mapId;
        }

        /**
         * Missing keys give a null search string and -1 ids; isHit never matches such a slot
         * because it requires a non-null string.
         */
        public static SavedSearchData load(SavedSearch s, SharedPreferences prefs) {
            return new SavedSearchData(prefs.getString(s.getSearchKey(), null),
                    prefs.getInt(s.getBuildingKey(), -1), prefs.getInt(s.getFloorKey(), -1),
                    prefs.getInt(s.getMapKey(), -1));
        }

        /**
         * Copies the four identifying fields, so the slot can be compared and saved without
         * keeping the SearchData.
         */
        public static SavedSearchData from(SearchData searchData) {
            return new SavedSearchData(searchData.getSearchKey(), searchData.getBuildingId(),
                    searchData.getFloorId(), searchData.getMapId());
        }

        public void save(SavedSearch s, SharedPreferences prefs) {
            save(s, prefs, mSearchString, mBuildingId, mFloorId, mMapId);
        }

        /**
         * Writes all four keys of one slot and commits synchronously. saveClickedSearchItem calls
         * this once per slot, so a full rotation performs five commits.
         */
        public void save(SavedSearch s, SharedPreferences prefs, String searchString, int buildingId,
                int floorId, int mapId) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(s.getSearchKey(), searchString);
            editor.putInt(s.getBuildingKey(), buildingId);
            editor.putInt(s.getFloorKey(), floorId);
            editor.putInt(s.getMapKey(), mapId);
            editor.commit();
        }

        /**
         * All four fields must match, so the same room name on another map counts as a different
         * entry.
         */
        public boolean isHit(SearchData searchData) {
            return mSearchString != null && mSearchString.equals(searchData.getSearchKey())
                    && mBuildingId == searchData.getBuildingId()
                    && mFloorId == searchData.getFloorId()
                    && mMapId == searchData.getMapId();
        }
    }

    /**
     * Per-instance guard so the asset-version check runs once per process; fillCaches still runs
     * on every startup message.
     */
    private boolean mStartupDone = false;

    /**
     * Maps each map id to the floor list of that map's building. Every map of a building points at
     * the same sorted list object, and getAllFloors relies on that to avoid duplicates.
     */
    private static final HashMap<Integer, List<MapDescriptionM>> sFloorMap
            = new HashMap<Integer, List<MapDescriptionM>>();

    /**
     * Maps each map id to the floor names of that map's building, shared by all maps of the
     * building as in sFloorMap.
     */
    private static final HashMap<Integer, Map<Integer, String>> sFloorNamesMap
            = new HashMap<Integer, Map<Integer, String>>();

    /**
     * This list contains all available searchable items of the system.
     */
    private static final ArrayList<SearchData> sPlaceList = new ArrayList<SearchData>(300);

    /**
     * This list contains subset of available searchable items of the system.
     */
    private static ArrayList<SearchData> sPlaceListSpecificFloor = new ArrayList<SearchData>();

    /**
     * This map contains all the floors of every building available.
     */
    private static final HashMap<Integer, SearchData> sFloorsMap
            = new HashMap<Integer, SearchData>();

    /**
     * This list contains all the entry floors of buildings.
     */
    private static final ArrayList<SearchData> sBuildingList = new ArrayList<SearchData>();

    /**
     * This list contains restaurants of buildings.
     */
    private static final ArrayList<SearchData> sRestaurantList = new ArrayList<SearchData>();

    /**
     * Maps each id tag to its MapItem, filled for every room item with a non-empty id tag;
     * mapProximityResults uses it to turn proximity room ids back into items.
     */
    private static final Map<String, MapItem> sMapItemsByIdTag = new HashMap<String, MapItem>();

    /**
     * Guards every static cache and sCachesLoaded, and is the monitor that readers wait on until
     * fillCaches calls notifyAll.
     */
    private static final Object CACHE_MAP_LOCK = new Object();

    /**
     * Set only at the end of a successful fillCaches and reset by clearCaches; every read shown
     * here also happens inside CACHE_MAP_LOCK.
     */
    private static volatile boolean sCachesLoaded = false;

    /**
     * Message codes dispatched in handleMessage, each distinct. LIST_PLACES is the one code that
     * handleQueryBuildings removes before queuing a new query.
     */
    private static final int LIST_PLACES = 0;
    private static final int HANDLE_STARTUP = 1;
    private static final int HANDLE_SAVE_LAST_SEARCH_ITEM_SEARCH_DATA = 3;
    private static final int HANDLE_LOAD_DEFAULT_MAP_DATA = 4;
    private static final int HANDLE_LOAD_MAP_RELATED_DATA = 7;
    private static final int HANDLE_SAVE_LAST_SEARCH_ITEM_MAP_ITEM = 8;
    private static final int HANDLE_LOAD_BUILDING_LIST = 9;
    private static final int HANDLE_SAVE_CLICKED_SEARCH_ITEM = 10;

    private static final int STRING_LENGTH_SCALING_PENALTY = 3;

    /**
     * Version of the initial asset files.
     */
    private static final int INITIAL_ASSETS_VERSION = 15;

    /**
     * Null until startup runs; the save and load methods dereference it directly, so they rely on
     * a startup message having been handled first.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Main-looper handler through which every listener callback is posted, so listeners always run
     * on the UI thread.
     */
    private Handler mMainHandler;

    private static final MapCacheHandler INSTANCE;
    static {
        HandlerThread thread = new HandlerThread("SonyMap ServerHandlerThread");
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            INSTANCE = new MapCacheHandler(looper);
        } else {
            throw new RuntimeException("Couldn't create thread");
        }
    }

    private MapCacheHandler(Looper looper) {
        super(looper);
        // Needed because handleMessage runs on the background looper, while listeners expect the
        // main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static MapCacheHandler getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Every call queues another startup message. After the first, that message only queues
     * fillCaches, which does nothing once the caches are loaded, and posts the listener again if
     * one is given.
     */
    public static MapCacheHandler getInstance(Context context, StartupDataListener listener) {
        INSTANCE.handleStartup(context, listener);
        return INSTANCE;
    }

    public void handleStartup(Context context, StartupDataListener listener) {
        queueMessage(Message.obtain(this, HANDLE_STARTUP, new MessageContext(context, listener)));
    }

    public void handleSaveLastSearchItem(Context context, SearchData searchData) {
        queueMessage(Message.obtain(this, HANDLE_SAVE_LAST_SEARCH_ITEM_SEARCH_DATA,
                new MessageContext(context, null, searchData)));
    }

    /**
     * The MapItem is matched to cached data later, on the handler thread, so it is saved only if a
     * cached place with the same map id and lowercased name tag exists.
     */
    public void handleSaveLastSearchItem(Context context, int mapId, MapItem mapItem) {
        queueMessage(Message.obtain(this, HANDLE_SAVE_LAST_SEARCH_ITEM_MAP_ITEM,
                new MessageContext(context, null, new SaveMapItem(mapId, mapItem))));
    }

    /**
     * The four arguments travel together in a DefaultData. The listener receives exactly one
     * callback, onCacheEmpty or onDefaultMapDataLoaded, unless the wait for the caches is
     * interrupted.
     */
    public void handleLoadDefaultMapData(Context context, DefaultMapDataListener listener,
            String queryString, int requestId, LocationUri.ParsedLocationUri incomingLocationUri,
            GeoPoint incomingGeoPoint) {
        DefaultData defaultData = new DefaultData(queryString, requestId, incomingLocationUri,
                incomingGeoPoint);
        queueMessage(Message.obtain(this, HANDLE_LOAD_DEFAULT_MAP_DATA,
                new MessageContext(context, listener, defaultData)));
    }

    /**
     * The callback gets the cached floor data for mapId once the caches are loaded.
     */
    public void handleLoadMapRelatedData(Context context, MapRelatedDataListener listener,
            int mapId) {
        queueMessage(Message.obtain(this, HANDLE_LOAD_MAP_RELATED_DATA,
                new MessageContext(context, listener, Integer.valueOf(mapId))));
    }

    /**
     * requestId is boxed, so loadBuildingList can default a null to 0.
     */
    public void handleLoadBuildingList(Context context, DataListingListener listener, int requestId) {
        queueMessage(Message.obtain(this, HANDLE_LOAD_BUILDING_LIST,
                new MessageContext(context, listener, Integer.valueOf(requestId))));
    }

    public void handleSaveLastClickedSearchItem(Context context, SearchData searchData) {
        queueMessage(Message.obtain(this, HANDLE_SAVE_CLICKED_SEARCH_ITEM,
                new MessageContext(context, null, searchData)));
    }

    public void handleQueryBuildings(Context context, SearchResultListener listener, String queryString,
            MatchType type, int requestId) {
        // Drops queries still waiting in this handler's queue, so only the newest is searched. A
        // query still being passed through queueMessage is not yet in the queue and survives.
        removeMessages(LIST_PLACES);
        RequestData reqData = new RequestData(queryString, requestId, type);
        queueMessage(Message.obtain(this, LIST_PLACES, new MessageContext(context, listener,
                reqData)));
    }

    /**
     * sendMessage runs on AsyncUtil's pool rather than on the calling thread; the handler thread
     * then processes the message in its own queue order.
     */
    private void queueMessage(final Message message) {
        AsyncUtil.runOnMaxPrioSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                sendMessage(message);
            }
        });
    }

    /**
     * Dispatch table: each case casts msg.obj to MessageContext, and its fields to the types
     * stored by the matching handle* method. Unknown codes go to the base Handler.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLE_STARTUP:
                MessageContext ctx = (MessageContext) msg.obj;
                startup(ctx.mContext, (StartupDataListener) ctx.mListener);
                break;
            case LIST_PLACES:
                ctx = (MessageContext) msg.obj;
                listPlaces((SearchResultListener) ctx.mListener, (RequestData) ctx.mObj);
                break;
            case HANDLE_SAVE_LAST_SEARCH_ITEM_SEARCH_DATA:
                ctx = (MessageContext) msg.obj;
                saveLastSearchItem((SearchData) ctx.mObj);
                break;
            case HANDLE_SAVE_CLICKED_SEARCH_ITEM:
                ctx = (MessageContext) msg.obj;
                saveClickedSearchItem((SearchData) ctx.mObj);
                break;
            case HANDLE_SAVE_LAST_SEARCH_ITEM_MAP_ITEM:
                ctx = (MessageContext) msg.obj;
                saveLastClickedItem((SaveMapItem) ctx.mObj);
                break;
            case HANDLE_LOAD_DEFAULT_MAP_DATA:
                ctx = (MessageContext) msg.obj;
                loadDefaultMapData((DefaultMapDataListener) ctx.mListener, (DefaultData) ctx.mObj);
                break;
            case HANDLE_LOAD_MAP_RELATED_DATA:
                ctx = (MessageContext) msg.obj;
                loadMapRelatedData((MapRelatedDataListener) ctx.mListener, (Integer) ctx.mObj);
                break;
            case HANDLE_LOAD_BUILDING_LIST:
                ctx = (MessageContext) msg.obj;
                loadBuildingList((DataListingListener) ctx.mListener, (Integer) ctx.mObj);
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Runs on the handler thread and sets up preferences and the one-time asset step, then queues
     * the cache load and posts the listener.
     */
    private void startup(Context context, final StartupDataListener listener) {
        if (!mStartupDone) {
            if (mSharedPreferences == null) {
                mSharedPreferences = SharedPrefsUtils.getPrefs(context);
            }

            // The stored version defaults to 0 when absent. On a first run 0 < 15, so the asset
            // step runs and 15 is stored with apply. On the next start 15 is not greater than 15,
            // and the step is skipped.
            int initialAssetsVersion = mSharedPreferences.getInt("InitialAssetsVersion", 0);
            if (INITIAL_ASSETS_VERSION > initialAssetsVersion) {
                initPoiFiles(context);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("InitialAssetsVersion", INITIAL_ASSETS_VERSION);
                editor.apply();
            }
            mStartupDone = true;
        }
        // fillCaches only queues the load, so the listener post below can run before the caches
        // are filled; code that needs the data uses the waiting methods.
        fillCaches(context);
        if (listener != null) {
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onStartupDataAvailable();
                }
            });
        }
    }

    /**
     * An empty result list produces no callback at all.
     */
    private void listPlaces(SearchResultListener listener, RequestData reqData) {
        List<MapCacheSearchResult> resultList = createSearchList(reqData);

        if (resultList.size() > 0) {
            postResultToMain(listener, resultList, reqData.requestId, false);
        }
    }

    private List<MapCacheSearchResult> createSearchList(
            RequestData reqData) {
        return searchPlacesBlocking(reqData.requestString, reqData.matchType);
    }

    /**
     * Matches against a copy of the place list, so the string comparisons run without holding
     * CACHE_MAP_LOCK; taking the copy blocks until the caches are loaded.
     */
    public ArrayList<MapCacheSearchResult> searchPlacesBlocking(String query, MatchType type) {
        long startTsMillis = SystemClock.elapsedRealtime();
        try {
            switch (type) {
                case STRIP:
                    // STRIP strips words from the query only and keeps matches with a relative
                    // distance of at most 0.2. Its range of 1.0 does not bind while relative
                    // distances are non-negative, because the best match plus 1.0 already exceeds
                    // 0.2.
                    return searchBlockingCustom(getPlaceListCopy(), query, EditCost.STRIP,
                            StringUtils.WORD_STRIP, null,
                            0.2f, 1.0f);
                case PREDICT:
                    // PREDICT strips characters from the keys instead and keeps matches within 0.3
                    // and within 0.1 of the best match. For example, a best of 0.05 cuts off
                    // everything above 0.15.
                    return searchBlockingCustom(getPlaceListCopy(), query, EditCost.PREDICT, null,
                            StringUtils.CHAR_STRIP, .3f, 0.1f);
            }
            // Reached only for a MatchType value without a case above.
            throw new RuntimeException("No such type: " + type);
        } finally {
            // Runs on return and on throw, so the debug timing is logged either way.
            long endTsMillis = SystemClock.elapsedRealtime();

            if (Debug.DEBUGMODE) {
                Debug.D.logD(MapCacheHandler.class,
                        String.format(Locale.US, "searchPlacesBlocking() for \"%s\" (%s) took %dms",
                                query, type.name(), endTsMillis - startTsMillis));
            }
        }
    }

    /**
     * Convenience form over the full cached place list; it blocks until the caches are loaded.
     */
    public static MapCacheSearchResult searchDistinctPlaceBlocking(String query) {
        return searchDistinctPlaceBlocking(getPlaceListCopy(), query);
    }

    /**
     * Returns a single result only when the search is unambiguous. With one hit, that hit is
     * returned. With two or more, the top two are passed to MapCacheSearchResult.isDistinctMatch.
     * Zero hits, or a pair that isDistinctMatch rejects, give null.
     */
    static MapCacheSearchResult searchDistinctPlaceBlocking(List<SearchData> placeList,
            String query) {
        MapCacheSearchResult distinctMatch = null;

        /* Use a strong strip setting */
        final ArrayList<MapCacheSearchResult> list = searchBlockingCustom(placeList, query,
                EditCost.STRIP,
                StringUtils.WORD_STRIP, null,
                0.2f, 1.0f);

        switch (list.size()) {
            case 0: {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(MapCacheHandler.class, "No relevant match for query=" + query);
                }
                break;
            }
            case 1: {
                distinctMatch = list.get(0);
                break;
            }
            default: {
                // searchBlockingCustom returns the comparator's highest-ranked result first, so
                // these are the two best candidates.
                MapCacheSearchResult match1 = list.get(0);
                MapCacheSearchResult match2 = list.get(1);

                if (MapCacheSearchResult.isDistinctMatch(match1, match2)) {
                    distinctMatch = match1;
                    break;
                }

                if (Debug.DEBUGMODE) {
                    Debug.D.logD(MapCacheHandler.class,
                            "No distinct match for query=" + query + ", first=" + match1 + ", second="
                                    + match2);
                }
                break;
            }
        }
        return distinctMatch;
    }

    /**
     * Rebuilds the floor subset that searchPlacesBlockingBasicSMR searches, after waiting for the
     * caches; if the wait is interrupted, the subset is left unchanged.
     */
    public void setSPlaceListSpecificFloor(String floorLevel) {
        synchronized (CACHE_MAP_LOCK) {
            while (!sCachesLoaded) {
                try {
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(MapCacheHandler.class, e);
                        Debug.D.logD(MapCacheHandler.class, "Bailing out from MapCacheHandler wait");
                    }
                    return;
                }
            }
            // Cleared and refilled while holding the lock, so searchPlacesBlockingBasicSMR, which
            // iterates under the same lock, sees either the old or the new subset.
            sPlaceListSpecificFloor.clear();
            for (SearchData searchData : sPlaceList) {
                // Floor levels are compared as decimal text, so "2" selects level 2 while "02"
                // selects nothing.
                if (floorLevel.equals("" + searchData.getFloorLevel())) {
                    sPlaceListSpecificFloor.add(searchData);
                }
            }
        }
    }

    /**
     * Slack added to the lowest edit distance found; every place within lowest + 5 that has a
     * valid map id is kept.
     */
    private static final int DAMERAU_LEVEN_FAULT_TOLERANCE = 5;

    /**
     * Searches only sPlaceListSpecificFloor, which stays empty until setSPlaceListSpecificFloor
     * has run, and uses plain Levenshtein distance instead of the strip-based matcher.
     */
    public static ArrayList<MapCacheSearchResult> searchPlacesBlockingBasicSMR(String query) {
        /* Empty query won't find anything */
        if (query == null) {
            return new ArrayList<MapCacheSearchResult>(0);
        } else {
            // The cached search keys were lowercased at load time with the default locale, so the
            // query is lowercased the same way.
            query = query.toLowerCase(Locale.getDefault());
        }
        final int searchStrLen = query.length();
        if (searchStrLen == 0) {
            return new ArrayList<MapCacheSearchResult>(0);
        }

        // Starting 5 below Integer.MAX_VALUE keeps lowestLevenDistance +
        // DAMERAU_LEVEN_FAULT_TOLERANCE from overflowing, even when no place was scanned.
        int lowestLevenDistance = Integer.MAX_VALUE - DAMERAU_LEVEN_FAULT_TOLERANCE;

        final Comparator<MapCacheSearchResult> DISTANCE_COMPARATOR =
                MapCacheSearchResult.COMPARE_DISTANCE;
        // Ordered by MapCacheSearchResult.COMPARE_DISTANCE; createResultList later drains it and
        // reverses the order.
        PriorityQueue<MapCacheSearchResult> levenPrio = new PriorityQueue<MapCacheSearchResult>(100,
                DISTANCE_COMPARATOR);
        for (;;) {
            synchronized (CACHE_MAP_LOCK) {
                /*
                 * Usually, the lock is released. But if we are not initialized, wait
                 * for the initialization to complete. Loop in case we are spuriously
                 * woken.
                 */
                while (!sCachesLoaded) {
                    try {
                        CACHE_MAP_LOCK.wait();
                    } catch (InterruptedException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(MapCacheHandler.class, e);
                            Debug.D.logD(MapCacheHandler.class,
                                    "Bailing out from MapCacheHandler wait");
                        }
                        return new ArrayList<MapCacheSearchResult>(0);
                    }
                }

                // Find the lowest distance first, so the tolerance below is measured against it.
                for (SearchData searchData : sPlaceListSpecificFloor) {
                    int distance = StringUtils.getLevenshteinDistance(query,
                            searchData.getSearchKey());
                    if (distance < lowestLevenDistance) {
                        lowestLevenDistance = distance;
                    }
                }

                // Compute Levenshtein distance for the places on the selected floor.
                for (SearchData searchData : sPlaceListSpecificFloor) {
                    String lcName = searchData.getSearchKey();
                    int distance = StringUtils.getLevenshteinDistance(query, lcName);
                    int naive = StringUtils.getNaiveLevenshteinDistance(query, lcName);
                    // Relative distance divides the real distance by the naive one, so 2 over 8
                    // gives 0.25; a naive distance of 0 gives 0 instead of dividing by zero.
                    float relDistance = (naive == 0) ? 0f : (float) distance / (float) naive;

                    // The tolerance check below uses the lowest distance of the whole floor,
                    // found in the pass above.
                    if (distance < lowestLevenDistance) {
                        lowestLevenDistance = distance;
                    }

                    // Place only reasonable distances in the result array.
                    if ((distance <= lowestLevenDistance + DAMERAU_LEVEN_FAULT_TOLERANCE)
                            && (searchData.getMapId() != -1)) {
                        // Example: with a lowest distance of 2, places up to distance 7 are kept,
                        // and places with map id -1 are left out even when close. The strip count
                        // is 0 because this search strips nothing.
                        MapCacheSearchResult result =
                                new MapCacheSearchResult(searchData, distance, relDistance, 0);
                        levenPrio.offer(result);
                    }
                }
            }
            break;
        }

        return createResultList(levenPrio);
    }

    /**
     * Waits for initialization, either {@link #CACHE_MAP_LOCK notified} (good) or
     * InterruptedException (bail out).
     *
     * @return a COPY of the global static place list.
     */
    private static ArrayList<SearchData> getPlaceListCopy() {
        // The copy is taken inside the lock, so callers can iterate it while fillCaches or
        // clearCaches change the original. An interrupted wait yields an empty copy, which the
        // searches treat as no match.
        synchronized (CACHE_MAP_LOCK) {
            /*
             * Usually, the lock is released. But if we are not initialized, wait
             * for the initialization to complete. Loop in case we are spuriously
             * woken.
             */
            while (!sCachesLoaded) {
                try {
                    // wait releases CACHE_MAP_LOCK while blocked; that is what lets fillCaches
                    // enter its synchronized block and finish the load.
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(MapCacheHandler.class, e);
                        Debug.D.logD(MapCacheHandler.class,
                                "Bailing out from MapCacheHandler wait");
                    }
                    return new ArrayList<SearchData>(0);
                }
            }
            return new ArrayList<SearchData>(sPlaceList);
        }
    }

    /**
     * This performs a search in the place list using custom strip settings.
     *
     * @param query the query to search
     * @return A list of matching places
     */
    static ArrayList<MapCacheSearchResult> searchBlockingCustom(List<SearchData> placeList,
            String query, EditCost cost,
            StringUtils.StripSpec queryStrip, StringUtils.StripSpec keyStrip, float maxRelDistance,
            float range) {
        /* Empty query won't find anything */
        if (query == null) {
            return new ArrayList<MapCacheSearchResult>(0);
        } else {
            // Cached keys are lowercase with the default locale, so the query is lowercased to
            // match.
            query = query.toLowerCase(Locale.getDefault());
        }
        final int searchStrLen = query.length();
        if (searchStrLen == 0) {
            return new ArrayList<MapCacheSearchResult>(0);
        }

        final Comparator<MapCacheSearchResult> RELATIVE_DISTANCE_COMPARATOR =
                MapCacheSearchResult.COMPARE_REL_DISTANCE;
        // The queue head is the result the comparator ranks lowest; bestMatch below tracks the one
        // it ranks highest.
        PriorityQueue<MapCacheSearchResult> levenPrio = new PriorityQueue<MapCacheSearchResult>(100,
                RELATIVE_DISTANCE_COMPARATOR);

        MapCacheSearchResult bestMatch = null;

        for (SearchData searchData : placeList) {
            // Do not add anything with an invalid map id
            if (searchData.getMapId() != -1) {
                String lcName = searchData.getSearchKey();
                // Both strip specs are passed through, and either may be null, as the callers
                // show. The match supplies the edit distance, relative distance and strip count
                // stored in the result.
                StringUtils.MatchResult mr = StringUtils.match(query, lcName, cost, queryStrip,
                        keyStrip);
                MapCacheSearchResult result = new MapCacheSearchResult(searchData,
                        mr.editDistance(), mr.relDistance(), mr.stripCount());
                levenPrio.offer(result);
                // A result replaces bestMatch only when the comparator ranks it strictly higher,
                // so among equally ranked results the first in place-list order is kept.
                if (bestMatch == null
                        || RELATIVE_DISTANCE_COMPARATOR.compare(result, bestMatch) > 0) {
                    bestMatch = result;
                }
            }
        }

        // Trims from the head only. The head is removed while its relative distance exceeds
        // maxRelDistance or bestMatch's distance plus range, and trimming stops at the first head
        // within both limits. Example: with limit 0.2, range 1.0 and best 0.05, the cutoff is 0.2;
        // a head at 0.5 is dropped, a head at 0.15 stops the loop, and entries behind it are kept
        // without further checks.
        while (!levenPrio.isEmpty()) {
            if (bestMatch == null) {
                break;
            }
            MapCacheSearchResult first = levenPrio.peek();
            if (first.getRelDistance() > maxRelDistance
                    || first.getRelDistance() > bestMatch.getRelDistance() + range) {
                levenPrio.poll();
            } else {
                break;
            }
        }

        return createResultList(levenPrio);
    }

    /**
     * Drains the queue in the comparator's ascending order and keeps one result per group that is
     * equal by MapCacheSearchResult's equals and hashCode. It returns them reversed, so the
     * comparator's highest-ranked result comes first.
     */
    private static ArrayList<MapCacheSearchResult> createResultList(
            PriorityQueue<MapCacheSearchResult> levenPrio) {
        /* Remove duplicates */
        LinkedHashMap<MapCacheSearchResult, MapCacheSearchResult> matchList =
                new LinkedHashMap<MapCacheSearchResult, MapCacheSearchResult>();
        while (!levenPrio.isEmpty()) {
            MapCacheSearchResult p = levenPrio.poll();
            MapCacheSearchResult match = matchList.get(p);
            // Only the first polled of equal results is kept, which is the one the comparator
            // ranks lowest among them.
            if (match == null) {
                matchList.put(p, p);
            }
        }

        /* The results are in increasing order, so swap */
        LinkedList<MapCacheSearchResult> backwards = new LinkedList<MapCacheSearchResult>();
        for (MapCacheSearchResult res : matchList.values()) {
            // Adding each result to the front reverses the insertion order in one pass.
            backwards.addFirst(res);
        }
        ArrayList<MapCacheSearchResult> resultList = new ArrayList<MapCacheSearchResult>(backwards);
        return resultList;
    }

    /**
     * Both overloads capture their arguments as final, so the Runnable can read them when the main
     * looper runs it; the list itself is handed over, not copied.
     */
    private void postResultToMain(final SearchResultListener listener,
            final List<MapCacheSearchResult> resultList, final int requestId,
            final boolean isBuildingList) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSearchResultList(resultList, requestId, isBuildingList);
            }
        });
    }

    private void postResultToMain(final DataListingListener listener,
            final List<SearchData> resultList, final int requestId, final boolean isBuildingList) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataListingResult(resultList, requestId, isBuildingList);
            }
        });
    }

    /**
     * Stores the name key and map id of the last selection; loadDefaultMapData reads both back
     * when no location is given. A null SearchData, which findSearchDataLinear returns for an
     * unknown room, leaves the stored values unchanged.
     */
    private void saveLastSearchItem(SearchData searchData) {
        if (searchData != null) {
            SharedPreferences prefs = mSharedPreferences;
            SharedPreferences.Editor editor = prefs.edit();
            String saveName = searchData.getSearchKey();
            int mapId = searchData.getMapId();
            editor.putString("LastSelectedPlaceName", saveName);
            editor.putInt("LastSelectedPlaceMapId", mapId);
            // commit writes before returning; this runs on the handler thread, not the main
            // thread.
            editor.commit();
        }
    }

    /**
     * Keeps the five SavedSearch slots as a most-recent-first list. An entry already present moves
     * to slot 0 and the entries before it shift down one. A new entry goes to slot 0, and the
     * entry in the last slot is dropped.
     */
    private void saveClickedSearchItem(SearchData searchData) {
        if (searchData != null) {
            SharedPreferences prefs = mSharedPreferences;
            SavedSearch[] vals = SavedSearch.values();
            int len = vals.length;
            SavedSearchData[] data = new SavedSearchData[len];
            int foundIndex = -1;
            for (int i = 0; i < len; ++i) {
                data[i] = SavedSearchData.load(vals[i], prefs);
                if (data[i].isHit(searchData)) {
                    // If several slots match, the last matching index wins, because the loop keeps
                    // overwriting foundIndex.
                    foundIndex = i;
                }
            }
            if (foundIndex > -1) {
                final SavedSearchData found = data[foundIndex];
                // Example: with slots A,B,C,D,E, a click on C (index 2) copies A and B into
                // indices 1 and 2, giving A,A,B,D,E; then C goes to 0, giving C,A,B,D,E.
                System.arraycopy(data, 0, data, 1, foundIndex);
                data[0] = found;
            } else {
                // Example: a new X shifts A through D into indices 1 to 4, dropping E; then X goes
                // to 0, giving X,A,B,C,D.
                System.arraycopy(data, 0, data, 1, len - 1);
                data[0] = SavedSearchData.from(searchData);
            }
            // Every slot is rewritten, including unchanged ones, so the stored order always
            // matches the array.
            for (int i = 0; i < len; ++i) {
                data[i].save(vals[i], prefs);
            }
        }
    }

    /**
     * Does not wait: it returns an empty list if the caches are not loaded yet. Otherwise it walks
     * the slots most recent first and appends every cached place matching each slot, so the list
     * follows click order.
     */
    public ArrayList<SearchData> loadClickedPlacesBlocking() {
        ArrayList<SearchData> resultList = new ArrayList<SearchData>(SavedSearch.values().length);
        synchronized (CACHE_MAP_LOCK) {
            if (!sCachesLoaded) {
                return resultList;
            }
            for (SavedSearch s : SavedSearch.values()) {
                SavedSearchData loaded = SavedSearchData.load(s, mSharedPreferences);
                for (SearchData searchData : sPlaceList) {
                    if (loaded.isHit(searchData)) {
                        resultList.add(searchData);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Only items with a name tag are saved. The name is looked up case-insensitively among the
     * cached places on mapId, and saveLastSearchItem ignores a miss.
     */
    private void saveLastClickedItem(SaveMapItem saveMapItem) {
        MapItem mapItem = saveMapItem.mapItem;
        int mapId = saveMapItem.mapId;
        String itemName = mapItem.getTags().get("name");
        if (itemName != null) {
            SearchData searchData = findSearchDataLinear(mapId, itemName);
            saveLastSearchItem(searchData);
        }
    }

    /**
     * Picks one floor or room to show first, in this order: the floor at an explicit geoPoint;
     * else the floor at the location URI's geo point, refined to the named room on it; else the
     * last selected place from preferences. After that come the floor with the last selected map
     * id, then the default floor of the first building in building-id order, then any floor.
     */
    private void loadDefaultMapData(final DefaultMapDataListener listener, DefaultData request) {
        final LocationUri.ParsedLocationUri locationUri = request.locationUri;
        GeoPoint geoPoint = request.geoPoint;
        SearchData result = null;
        SearchData found;
        // The whole selection is held under the lock, so the caches cannot be cleared midway.
        // findSearchDataLinear re-enters the same monitor, which Java allows for the thread
        // already holding it.
        synchronized (CACHE_MAP_LOCK) {
            while (!sCachesLoaded) {
                try {
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                        Debug.D.logD(getClass(), "Bailing out from MapCacheHandler wait");
                    }
                    return;
                }
            }
            // Caches that loaded but hold no entry floor or no floor are reported through
            // onCacheEmpty, and no onDefaultMapDataLoaded follows.
            if (sBuildingList.isEmpty() || sFloorsMap.isEmpty()) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCacheEmpty();
                    }
                });
                return; // Cache was empty and initted.
            }
            SharedPreferences prefs = mSharedPreferences;
            // Read once here and used both by the stored-place lookup and by the map-id fallback
            // below.
            int lastSelectedMapId = prefs.getInt("LastSelectedPlaceMapId", -1);
            if (geoPoint != null) {
                // An explicit geoPoint is looked up by building and floor id only; if nothing
                // matches, the fallbacks below still apply.
                result = getSearchDataFromBuildingAndFloor(geoPoint.getBuildingId(),
                        geoPoint.getFloorId());
            } else if (locationUri != null && locationUri.mGeoPoint != null) {
                geoPoint = locationUri.mGeoPoint;
                SearchData mapSearchData = getSearchDataFromBuildingAndFloor(
                        geoPoint.getBuildingId(), geoPoint.getFloorId());
                String loc = locationUri.mRoomString;
                // The room is searched for only on the map of the URI's floor; if it is not there,
                // the floor itself is used.
                if (!TextUtils.isEmpty(loc) && mapSearchData != null) {
                    result = findSearchDataLinear(mapSearchData.getMapId(), loc);
                }
                if (result == null) {
                    result = mapSearchData;
                }
            } else {
                String lastSelectedPlace = prefs.getString("LastSelectedPlaceName", null);
                if (!TextUtils.isEmpty(lastSelectedPlace)) {
                    // The stored name and map id must match together; a stored name paired with
                    // map id -1 finds nothing.
                    result = findSearchDataLinear(lastSelectedMapId, lastSelectedPlace);
                }
            }
            // sFloorsMap is keyed by map id, so at most one floor can match, and the labeled break
            // ends the scan there.
            findFloor: if (result == null && lastSelectedMapId != -1) {
                for (SearchData searchData : sFloorsMap.values()) {
                    if (searchData.getMapId() == lastSelectedMapId) {
                        result = searchData;
                        break findFloor;
                    }
                }
            }
            if (result == null) {
                // find first default floor match
                const_buildings: for (SearchData building : sBuildingList) {
                    // sBuildingList was filled in ascending building-id order, so the lowest-id
                    // building that has a floor at its default level wins.
                    for (SearchData searchData : sFloorsMap.values()) {
                        if (searchData.getBuildingId() == building.getBuildingId()
                                && searchData.getFloorLevel() == building.getDefaultFloor()) {
                            result = searchData;
                            break const_buildings;
                        }
                    }
                }
            }
            if (result == null) {
                // no default floor for any building, use any floor
                for (SearchData searchData : sFloorsMap.values()) {
                    // Takes whichever floor the HashMap iteration yields first.
                    result = searchData;
                    break;
                }
                if (result == null) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Default floor not set for the building. Problem...");
                    }
                }
            }
            // Copied into found so the final variable captured below is assigned exactly once.
            found = result;
        }
        // The callback is posted after the lock is released and runs on the main thread.
        final int postRequestId = request.requestId;
        final SearchData searchData = found;
        final String followUpSearch = request.requestString;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDefaultMapDataLoaded(postRequestId, searchData,
                        followUpSearch);
            }
        });
    }

    /**
     * Posts the building floor list and names for mapId after waiting for the caches; the post
     * happens inside the lock, but the callback runs later on the main thread.
     */
    private void loadMapRelatedData(final MapRelatedDataListener listener,
            final Integer mapId) {
        synchronized (CACHE_MAP_LOCK) {
            while (!sCachesLoaded) {
                try {
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                        Debug.D.logD(getClass(), "Bailing out from MapCacheHandler wait");
                    }
                    return;
                }
            }
            // This is the cached list object itself, shared by every map of the building, so
            // changes a listener makes to it show up in the cache.
            final List<MapDescriptionM> list = sFloorMap.get(mapId);
            final Map<Integer, String> floorNames = sFloorNamesMap.get(mapId);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapRelatedDataLoaded(mapId, list, floorNames);
                }
            });
        }
    }

    private void loadBuildingList(final DataListingListener listener, Integer requestId) {
        if (requestId == null) {
            requestId = 0;
        }
        synchronized (CACHE_MAP_LOCK) {
            while (!sCachesLoaded) {
                try {
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                        Debug.D.logD(getClass(), "Bailing out from MapCacheHandler wait");
                    }
                    return;
                }
            }
            // A new list is handed to the listener, so later changes to sBuildingList do not reach
            // it.
            ArrayList<SearchData> resultList = new ArrayList<SearchData>(sBuildingList.size());
            resultList.addAll(sBuildingList);
            postResultToMain(listener, resultList, requestId.intValue(), true);
        }
    }

    /**
     * Loads on AsyncUtil's pool rather than on the handler thread, so handler messages that wait
     * for the caches cannot block the load they wait for. It does nothing once sCachesLoaded is
     * true; clearCaches must run first to reload.
     */
    public void fillCaches(final Context context) {
        AsyncUtil.runOnMaxPrioSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                final Comparator<MapDescriptionM> mapDescriptionComparator =
                        new Comparator<MapDescriptionM>() {
                            @Override
                            public int compare(MapDescriptionM lhs, MapDescriptionM rhs) {
                                // Subtracting the levels orders higher floors first, for example
                                // 3, 1, -1.
                                return rhs.getFloorLevel() - lhs.getFloorLevel(); // Descend by
                                                                                  // floor
                                                                                  // level
                            }
                        };

                Comparator<BuildingDescriptionM> buildingDescriptionComparator =
                        new Comparator<BuildingDescriptionM>() {
                            @Override
                            public int compare(BuildingDescriptionM lhs, BuildingDescriptionM rhs) {
                                // Subtracting the ids orders lower building ids first.
                                return lhs.getBuildingId() - rhs.getBuildingId(); // Ascend by
                                                                                  // building id
                            }
                        };

                // The whole load holds the lock, so readers see either no data or the complete
                // caches.
                synchronized (CACHE_MAP_LOCK) {
                    if (!sCachesLoaded) {
                        try {
                            List<BuildingDescriptionM> buildingList =
                                    MapManager.getBuildingDescriptions(context);

                            // Sort buildings by building id
                            Collections.sort(buildingList, buildingDescriptionComparator);

                            // The same single-entry tag map, room=yes, is passed to every
                            // getMapItems call.
                            HashMap<String, String> room = new HashMap<String, String>();
                            room.put("room", "yes");

                            for (BuildingDescriptionM bd : buildingList) {
                                int buildingId = bd.getBuildingId();
                                List<MapDescriptionM> floors = MapManager.getMapDescriptions(context,
                                        buildingId);
                                // Sorting a copy leaves the list returned by MapManager in its own
                                // order.
                                List<MapDescriptionM> floorsCopy = new LinkedList<MapDescriptionM>(
                                        floors);

                                // Sort floors by descending floor level
                                Collections.sort(floorsCopy, mapDescriptionComparator);

                                Map<Integer, String> floorNames = MapManager.getFloorNames(context, buildingId);

                                for (MapDescriptionM md : floorsCopy) {
                                    int mapId = md.getMapId();

                                    // Get a list of MapItem (Room) for a mapId.
                                    List<MapItem> mapitems = MapManager.getMapItems(room, mapId,
                                            context);

                                    // Stored once per map id, but always the same list object for
                                    // one building.
                                    sFloorMap.put(mapId, floorsCopy);
                                    sFloorNamesMap.put(mapId, floorNames);

                                    for (MapItem mapitem : mapitems) {
                                        Map<String, String> tags = mapitem.getTags();
                                        String nameTag = tags.get("name");
                                        String idTag = tags.get("id");
                                        // Items without an id tag are not indexed, and a repeated
                                        // id tag replaces the earlier item.
                                        if (!TextUtils.isEmpty(idTag)) {
                                            sMapItemsByIdTag.put(idTag, mapitem);
                                        }
                                        // Only non-empty names are searchable.
                                        // Lowercase everything so para_ses PAra_SES ParA_Ses are all
                                        // found.
                                        if (!TextUtils.isEmpty(nameTag)) {
                                            String lcName = nameTag.toLowerCase(Locale.getDefault());
                                            SearchData searchData = new SearchData(lcName, bd, md,
                                                    mapitem);
                                            // Room entries carry their MapItem and a lowercase
                                            // key; the floor entries added below carry null
                                            // instead of an item.
                                            sPlaceList.add(searchData);
                                            String roomType = tags.get("room:type");
                                            String contentUrl = tags.get("content_url");
                                            // A restaurant needs both room:type "restaurant" and a
                                            // content_url tag; because of the name check above,
                                            // unnamed restaurants are skipped as well.
                                            if ("restaurant".equals(roomType) && contentUrl != null) {
                                                sRestaurantList.add(searchData);
                                            }
                                        }
                                    }

                                    // The floor itself is searchable under its map description's
                                    // name.
                                    String nameTag = md.getName();

                                    // Lowercase everything so para_ses PAra_SES ParA_Ses are all
                                    // found.
                                    String lcName = nameTag.toLowerCase(Locale.getDefault());
                                    SearchData searchData = new SearchData(lcName, bd, md, null);

                                    // Only add placeList if it is a valid one
                                    if (mapId != -1) {
                                        sPlaceList.add(searchData);

                                        // The building's default floor level decides
                                        // which floor to show as entry floor
                                        if (md.getFloorLevel() == bd.getDefaultFloor()) {
                                            // Only floors whose level equals the building's
                                            // default floor become entries in sBuildingList, so a
                                            // building without such a floor has no entry.
                                            sBuildingList.add(searchData);
                                        }
                                    }

                                    // Keyed by the SearchData's map id and added whether or not
                                    // mapId is -1; a later floor with the same key replaces the
                                    // earlier one.
                                    sFloorsMap.put(searchData.getMapId(), searchData);
                                }
                            }
                            // The flag is set, and waiters are woken, only after everything is
                            // filled; notifyAll wakes every waiting thread, not just one.
                            sCachesLoaded = true;
                            CACHE_MAP_LOCK.notifyAll();
                            // Observers registered on ProviderContract.BASE_URI are told the data
                            // changed.
                            context.getContentResolver()
                                    .notifyChange(ProviderContract.BASE_URI, null);
                        } catch (IOException e) {
                            // sCachesLoaded stays false on failure, so waiting readers stay
                            // blocked until a later fillCaches succeeds.
                            e.printStackTrace();
                            // Drop the partial load so a later load starts from empty caches.
                            sPlaceList.clear();
                            sFloorMap.clear();
                            sFloorNamesMap.clear();
                            sFloorsMap.clear();
                            sBuildingList.clear();
                            sRestaurantList.clear();
                            sMapItemsByIdTag.clear();
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes the last-selected preferences, empties all caches and resets the flag, so the next
     * fillCaches reloads. The recent-click slots in preferences are kept.
     */
    public void clearCaches() {
        AsyncUtil.runOnMaxPrioSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = mSharedPreferences;
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("LastSelectedPlaceName");
                editor.remove("LastSelectedPlaceMapId");
                editor.commit();
                synchronized (CACHE_MAP_LOCK) {
                    sPlaceList.clear();
                    sPlaceListSpecificFloor.clear();
                    sFloorMap.clear();
                    sFloorNamesMap.clear();
                    sFloorsMap.clear();
                    sBuildingList.clear();
                    sRestaurantList.clear();
                    sMapItemsByIdTag.clear();
                    sCachesLoaded = false;
                }
            }
        });
    }

    /**
     * Compares loaded cache results against input mapId and roomName
     *
     * @param mapId The map files related
     * @param roomName A name for which a matching SearchData is returned.
     * @return A SearchData that is unique for the combination of mapId and roomName
     */
    private SearchData findSearchDataLinear(int mapId, String roomName) {
        // Map id -1 or a null name returns null at once. The name is lowercased to match the
        // stored keys, and the first match in place-list order is returned.
        if (mapId == -1 || roomName == null) {
            return null;
        }
        SearchData result = null;
        roomName = roomName.toLowerCase(Locale.getDefault());
        // Takes the lock itself, so it works both on its own and from inside loadDefaultMapData's
        // synchronized block.
        synchronized (CACHE_MAP_LOCK) {
            for (SearchData searchData : sPlaceList) {
                if (searchData.getMapId() == mapId
                        && roomName.equals(searchData.getSearchKey())) {
                    result = searchData;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Does not wait: it returns an empty map before the caches are loaded. Each proximity entry is
     * keyed by the MapItem whose id tag equals its roomId; unknown ids are dropped, and if two
     * entries resolve to the same item, the later one is kept.
     */
    public static Map<MapItem, ProximityInfo> mapProximityResults(
            List<ProximityInfo> proximityResults) {
        Map<MapItem, ProximityInfo> result = new HashMap<MapItem, ProximityInfo>();
        synchronized (CACHE_MAP_LOCK) {
            if (!sCachesLoaded) {
                return result;
            }
            for (ProximityInfo proximityInfo : proximityResults) {
                MapItem match = sMapItemsByIdTag.get(proximityInfo.roomId);
                if (match != null) {
                    result.put(match, proximityInfo);
                }
            }
        }
        return result;
    }

    private void initPoiFiles(Context context) {
    }

    /**
     * Copies one asset to toParentPath + fileName. Both paths are joined by plain concatenation,
     * so each parent path must end with a separator.
     */
    private void copyAssetFileToLocation(Context context, String fromParentPath,
            String toParentPath, String fileName) {
        OutputStream out = null;
        InputStream in = null;
        try {
            File file = new File(toParentPath + fileName);
            if (file.exists()
                    && !(fileName.equals("poi_atm.png") || fileName.equals("poi_shop.png"))) {
                return;
            }
            // Bytes are copied only when createNewFile reports that it created the file.
            boolean created = file.createNewFile();
            if (created) {
                in = context.getAssets().open(fromParentPath + fileName);
                out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns no more data.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                    }
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                    }
                }
            }
        }
    }

    /**
     * Blocks until the caches are loaded and returns true, or returns false if the wait is
     * interrupted.
     */
    public boolean waitForCacheReady() {
        synchronized (CACHE_MAP_LOCK) {
            while (true) {
                if (sCachesLoaded) {
                    return true;
                }
                try {
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                        Debug.D.logD(getClass(), "Bailing out from MapCacheHandler wait");
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Non-blocking: returns null before loading and for map ids that have no floor.
     */
    public SearchData getSearchDataFromMapId(int mapId) {
        synchronized (CACHE_MAP_LOCK) {
            if (sCachesLoaded) {
                return sFloorsMap.get(mapId);
            } else {
                return null;
            }
        }
    }

    /**
     * Non-blocking linear scan over the floors; returns null before loading or when no floor has
     * both ids.
     */
    public SearchData getSearchDataFromBuildingAndFloor(int buildingId, int floorId) {
        synchronized (CACHE_MAP_LOCK) {
            if (sCachesLoaded) {
                for (SearchData searchData : sFloorsMap.values()) {
                    if (searchData.getBuildingId() == buildingId &&
                            searchData.getFloorId() == floorId) {
                        return searchData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first restaurant of that building in load order, or null for -1, before loading,
     * or when the building has none.
     */
    public SearchData getRestaurantFromBuildingId(int buildingId) {
        SearchData result = null;
        if (buildingId == -1) {
            return result;
        }
        synchronized (CACHE_MAP_LOCK) {
            if (sCachesLoaded) {
                for (SearchData searchData : sRestaurantList) {
                    if (searchData.getBuildingId() == buildingId) {
                        result = searchData;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Blocks until the caches are loaded. The floor lists are shared per building, and each
     * building's list is added once.
     */
    public List<MapDescriptionM> getAllFloors() {
        synchronized (CACHE_MAP_LOCK) {
            while (true) {
                if (sCachesLoaded) {
                    // The initial capacity is only a sizing hint.
                    ArrayList<MapDescriptionM> out = new ArrayList<MapDescriptionM>(sFloorMap.size() * 10);
                    Map<List<MapDescriptionM>, Boolean> added =
                            new IdentityHashMap<List<MapDescriptionM>, Boolean>();
                    // IdentityHashMap compares list identity, so each building's shared list is
                    // added once, however many map ids point to it. The output groups floors by
                    // building in HashMap iteration order, and each group is sorted by descending
                    // level.
                    for (List<MapDescriptionM> floors : sFloorMap.values()) {
                        if (added.put(floors, Boolean.TRUE) == null) {
                            out.addAll(floors);
                        }
                    }
                    return out;
                }
                try {
                    CACHE_MAP_LOCK.wait();
                } catch (InterruptedException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                        Debug.D.logD(getClass(), "Bailing out from MapCacheHandler wait");
                    }
                    return new ArrayList<MapDescriptionM>();
                }
            }
        }
    }
}
