/*
 * Loads the rooms that are free now, and the walk-in rooms, for one building and floor, and hands
 * them to registered listeners. Callers set the target with setBuildingFloor and then call
 * loadMap. Each step is an AsyncTask wrapped in a LoadItem and queued in mEnqueuedItems. A queued
 * item starts only when mRunningTask is null or complete, and each finished task calls
 * nextLoadTask to start the next one, all on one shared single-thread executor. An initialization
 * task is put ahead of the first load. Loading reads the offline cache first and goes to the
 * server when the cache is empty, then HandleFreeRoomsTask turns the rows into FreeRoom values and
 * notifies the listeners.
 */
package com.velnenor.sonymap;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velnenor.androidapp.smartmeetingroom.provider.SMRContract;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.AccessTokenManager;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.MapCacheSearchResult;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SonyMapRoomBooking {

    /**
     * Five days in milliseconds: 5*24*60*60 is 432000, and the multiplication by 1000L makes it a
     * long, 432,000,000 ms. InitializeSmr uses it to decide when its initialization query must run
     * again.
     */
    private static final long FIVE_DAYS_MS = 5 * 24 * 60 * 60 * 1000L;

    /**
     * The column names that HandleFreeRoomsTask later looks up by name. If a column is removed
     * here, getColumnIndex in that task returns -1 for it.
     */
    private static final String[] FREE_ROOM_PROJECTION = new String[]{
            "room",
            "startDate",
            "endDate",
            "timeStamp"
    };

    /**
     * The floor column is matched against the combined string building + "-" + floor that
     * createFreeRoomSelectionArgs builds. For example, building "B" and floor "3" give "B-3".
     */
    private static final String FREE_ROOM_SELECTION = "startDate>=? AND endDate<=? AND floor=?";

    /**
     * Used against the offline cache. It keeps rows stored at or after the cutoff from
     * createFreeRoomCacheSelectionArgs and matches the floor the same way as FREE_ROOM_SELECTION.
     */
    private static final String FREE_ROOM_CACHE_SELECTION = "timeStamp>=? AND floor=?";

    /**
     * Static, so every instance of this class shares it. It has one core and one maximum thread
     * and an unbounded queue, so every task submitted here runs one after another in submission
     * order.
     */
    public static final ExecutorService SINGLE_THREADED_EXECUTOR
            = new ThreadPoolExecutor(1, 1, 500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        // Gives each new worker thread a rising number in its name, which tells apart the threads
        // created after the idle thread has timed out.
        private final AtomicInteger mCount = new AtomicInteger(1);
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "SonyMapRoomBooking #" + mCount.getAndIncrement());
        }
    }) {
        {
            // Lets the single worker thread end after 500 ms without work. A new thread is created
            // on the next submit, so an idle instance holds no thread.
            allowCoreThreadTimeOut(true);
        }
    };

    /**
     * Called from HandleFreeRoomsTask.postExecute, which AsyncTask runs on the main thread, with
     * the requestId that was passed to loadMap.
     */
    public interface OnFreeRooms {
        public void onFreeRooms(int reqId, List<FreeRoom> rooms);
    }

    /**
     * Receives the walk-in room list for the same request. The list is null when the handler got
     * no cursor.
     */
    public interface OnWalkInRooms {
        public void onWalkInRooms(int reqId, List<FreeRoom> rooms);
    }

    /**
     * Plain ArrayLists that are iterated from onPostExecute on the main thread. Registering the
     * same listener twice makes it receive each result twice, and unregister removes one
     * occurrence.
     */
    private final ArrayList<OnFreeRooms> mFreeRoomListeners = new ArrayList<>();
    private final ArrayList<OnWalkInRooms> mWalkInRoomListeners = new ArrayList<>();

    /**
     * The latest target set by setBuildingFloor. LoadFreeRoomsItem compares queued tasks against
     * these values at the moment it checks them, so a later setBuildingFloor makes items already
     * in the queue stale.
     */
    private String mEnqueuedBuilding;
    private String mEnqueuedFloor;
    private String mEnqueuedFloorLevel;

    /**
     * mInitializeRunning stops a second InitializeSmr from starting while one is in flight.
     * mInitializeSuccess stops any further runs after a success. After a failure, the next enqueue
     * starts initialization again.
     */
    private boolean mInitializeRunning = false;
    private boolean mInitializeSuccess = false;

    private final ArrayList<LoadItem> mEnqueuedItems = new ArrayList<>();

    /**
     * The task that is currently executing, or the last one started. The queue advances only when
     * this is null or reports isComplete.
     */
    private LoadTask<?, ?, ?> mRunningTask = null;

    private final ApplicationContext mContext;

    public SonyMapRoomBooking(Context context) {
        mContext = new ApplicationContext(context);
    }

    /**
     * Cancels only the running task. Tasks hold their parent through a WeakReference, so after
     * this instance is collected, their post-execute steps do nothing.
     */
    public void destroy() {
        cancelRunningTask();
    }

    private void cancelRunningTask() {
        if (mRunningTask != null) {
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "Cancelling running task: " + mRunningTask);
            // cancel(true) may interrupt the worker. AsyncTask then calls onCancelled instead of
            // onPostExecute, so a cancelled task never calls nextLoadTask itself. Clearing
            // mRunningTask lets the next nextLoadTask start a queued item right away.
            mRunningTask.cancel(true);
            mRunningTask = null;
        }
    }

    /**
     * Only stores the target; it starts no work. It is usually followed by loadMap. The floor
     * level is passed on to the handler task, but LoadFreeRoomsItem never checks it.
     */
    public void setBuildingFloor(String building, String floor, String floorLevel) {
        if (Debug.DEBUGMODE)
            Debug.D.logD(getClass(), "Setting: Building->" + building + ", Floor->" + floor);

        mEnqueuedBuilding = building;
        mEnqueuedFloor = floor;
        mEnqueuedFloorLevel = floorLevel;
    }

    public void loadMap(final int requestId) {
        // The whole load path runs only when the boolean preference "DebugRoomBookingActive" is
        // true. Otherwise loadMap does nothing and no listener is called.
        if (SharedPrefsUtils.getPrefs(mContext).getBoolean("DebugRoomBookingActive", false)) {
            // A running free-room task for another building or floor is cancelled, so the new
            // request does not wait behind it. An empty enqueued building or floor does not count
            // as a difference, and a task without a building or floor, such as InitializeSmr, is
            // never cancelled here.
            if (mRunningTask instanceof BuildingAndRoom) {
                final BuildingAndRoom br = (BuildingAndRoom) mRunningTask;
                if ((!TextUtils.isEmpty(mEnqueuedBuilding) && !mEnqueuedBuilding.equals(br.getBuilding()))
                        || (!TextUtils.isEmpty(mEnqueuedFloor) && !mEnqueuedFloor.equals(br.getFloor()))) {
                    cancelRunningTask();
                }
            }
            // Starts the chain with the offline cache. LoadCachedFreeRoomsTask then queues the
            // handler and, when the cache is empty, a server load.
            enqueueLoadItem(new LoadFreeRoomsItem<>(new LoadCachedFreeRoomsTask(this, requestId, mEnqueuedBuilding, mEnqueuedFloor, mEnqueuedFloorLevel)));
        }
    }

    private void initializeSmr() {
        // Runs at most once at a time and stops after the first success. When it does start, any
        // running task is cancelled and replaced, so initialization runs before the queued loads.
        // Those loads wait until InitializeSmr completes and its onPostExecute calls nextLoadTask.
        if (!mInitializeSuccess && !mInitializeRunning) {
            cancelRunningTask();
            mInitializeRunning = true;
            mRunningTask = new InitializeSmr(this);
            mRunningTask.executeOnExecutor(SINGLE_THREADED_EXECUTOR);
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "TESTING Initializing with: " + mRunningTask);
        }
    }

    public void registerOnFreeRoomListener(OnFreeRooms listener) {
        mFreeRoomListeners.add(listener);
    }
    public void unregisterOnFreeRoomListener(OnFreeRooms listener) {
        mFreeRoomListeners.remove(listener);
    }

    public void registerOnWalkInRoomListener(OnWalkInRooms listener) {
        mWalkInRoomListeners.add(listener);
    }
    public void unregisterOnWalkInRoomListener(OnWalkInRooms listener) {
        mWalkInRoomListeners.remove(listener);
    }

    private void loadBuildings() {
        enqueueLoadItem(new LoadOtherItem(new LoadBuildingsTask(this)));
    }

    private void loadFloors() {
        enqueueLoadItem(new LoadOtherItem(new LoadFloorsTask(this)));
    }

    /**
     * Every enqueue first makes sure initialization has started. It then drops queued items whose
     * building or floor no longer matches the target and calls cancelled(null) on each. For
     * HandleFreeRoomsTask that call closes the cursor it owns.
     */
    private void enqueueLoadItem(LoadItem loadItem) {
        if (Debug.DEBUGMODE)
            Debug.D.logD(getClass(), "Enqueueing " + loadItem);

        initializeSmr();

        for (Iterator<LoadItem> itr = mEnqueuedItems.iterator(); itr.hasNext(); ) {
            final LoadItem item = itr.next();
            if (!item.checkCondition()) {
                item.mTask.cancelled(null);
                itr.remove();
            }
        }

        // The new item goes at the tail, so items run in the order they were enqueued.
        mEnqueuedItems.add(loadItem);
        nextLoadTask();
    }

    private void nextLoadTask() {
        // Starts the head item only when nothing is running or the running task has completed.
        // Enqueues made inside a task's postExecute only queue their items, because mComplete is
        // set after postExecute returns. The head starts from the nextLoadTask call that follows.
        if (mEnqueuedItems.size() > 0 && (mRunningTask == null || mRunningTask.isComplete())) {
            final LoadItem loadItem = mEnqueuedItems.remove(0);
            // The condition is checked again on dequeue, because the target may have changed while
            // the item waited. A rejected head is dropped without trying the next item, and the
            // rest stay queued until the next enqueue or completion.
            if (loadItem.checkCondition()) {
                mRunningTask = loadItem.mTask;
                if (mRunningTask != null) {
                    if (Debug.DEBUGMODE)
                        Debug.D.logD(getClass(), "Starting " + mRunningTask);
                    mRunningTask.executeOnExecutor(SINGLE_THREADED_EXECUTOR);
                } else {
                    // An item with no task is skipped by trying the next queued item.
                    nextLoadTask();
                }
            } else {
                loadItem.mTask.cancelled(null);
            }
        }
    }

    /**
     * An immutable result value. The private constructor means only the tasks in this class create
     * it. Walk-in rooms use epoch 0 for both times, and the search result can be null for them.
     */
    public static class FreeRoom {
        private final DateTime mFreeFrom;
        private final DateTime mFreeTo;
        private final MapCacheSearchResult mSearchResult;

        private FreeRoom(DateTime freeFrom, DateTime freeTo, MapCacheSearchResult searchData) {
            mFreeFrom = freeFrom;
            mFreeTo = freeTo;
            mSearchResult = searchData;
        }

        public DateTime getFreeFrom() {
            return mFreeFrom;
        }

        public DateTime getFreeTo() {
            return mFreeTo;
        }

        public MapCacheSearchResult getSearchResult() {
            return mSearchResult;
        }
    }

    /**
     * Builds the server query window from one reading of the clock. Example: with now = 10:00,
     * startDate must be at or after 09:55 and endDate at or before 10:35 (10:05 plus 30 minutes).
     * The third argument matches the floor column, for example "B-3".
     */
    private static String[] createFreeRoomSelectionArgs(String buildingPrefix, String floorPrefix) {
        // Buffer before actual time
        final long startTimeUTC = System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 5L;
        final long endRealTimeUTC = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 5L;

        // Extra half hour past the end of the window
        final long endTimeUTC = endRealTimeUTC + DateUtils.MINUTE_IN_MILLIS * 30L;

        return new String[]{String.valueOf(startTimeUTC), String.valueOf(endTimeUTC), buildingPrefix + "-" + floorPrefix};
    }

    /**
     * With now = 10:00, only cached rows with a timeStamp at or after 09:55 are returned. The
     * floor is matched in the same form as for the server query.
     */
    private static String[] createFreeRoomCacheSelectionArgs(String buildingPrefix, String floorPrefix) {
        // Buffer before actual time
        final long cachedTimeUTC = System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 5L;
        return new String[]{String.valueOf(cachedTimeUTC), buildingPrefix + "-" + floorPrefix};
    }

    /**
     * Lets loadMap and LoadFreeRoomsItem read the target building and floor of a task without
     * knowing its concrete type.
     */
    private interface BuildingAndRoom {
        String getBuilding();
        String getFloor();
    }

    /**
     * The base for every queued step. Its final AsyncTask overrides route work to doBackground,
     * postExecute and cancelled, and they record completion for the queue. Subclasses put no logic
     * in the AsyncTask callbacks themselves.
     */
    private abstract static class LoadTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {

        private boolean mComplete = false;
        /**
         * A weak reference, so a queued or running task does not keep the booking object alive.
         * Every post-execute step checks it for null before touching the parent.
         */
        final WeakReference<SonyMapRoomBooking> mParentRef;
        final ApplicationContext mAppContext;

        public LoadTask(SonyMapRoomBooking parent) {
            mParentRef = new WeakReference<>(parent);
            // Copied at construction, so doBackground can use the context without going through
            // the weak reference.
            mAppContext = parent.mContext;
        }

        /**
         * Private, but the outer class can call it because it is a nested class. It becomes true
         * only after postExecute or cancelled has returned.
         */
        private boolean isComplete() {
            return mComplete;
        }

        @Override
        protected final Result doInBackground(Params... params) {
            return doBackground();
        }

        /**
         * No-op hooks. Tasks that return a Cursor override the one-argument form to close it. The
         * queue also calls it with null for items it drops before they run.
         */
        protected void cancelled(Result result) { }
        protected void cancelled() { }

        @Override
        protected final void onCancelled(Result result) {
            // AsyncTask passes in the result that doInBackground already produced, if any, so a
            // cursor opened by a task that was cancelled mid-run can still be closed here.
            cancelled(result);
            mComplete = true;
        }

        @Override
        protected final void onCancelled() {
            cancelled();
            mComplete = true;
        }

        @Override
        protected final void onPostExecute(Result result) {
            // postExecute runs before mComplete is set. Enqueues made inside it therefore cannot
            // start a task, and the nextLoadTask call below starts the head of the queue.
            postExecute(result);
            mComplete = true;
            final SonyMapRoomBooking parent = mParentRef.get();
            if (parent != null) {
                parent.nextLoadTask();
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }

        protected abstract Result doBackground();
        protected abstract void postExecute(Result result);
    }

    /**
     * Performs the initialization query, at most once per five days. A success is stored in shared
     * preferences, so later instances and later app runs skip the query within that window.
     */
    private static class InitializeSmr extends LoadTask<Void, Void, Boolean> {

        public InitializeSmr(SonyMapRoomBooking parent) {
            super(parent);
        }

        @Override
        protected Boolean doBackground() {
            final SharedPreferences prefs = SharedPrefsUtils.getPrefs(mAppContext);
            // -1 means no stored success. It is always older than now minus five days, so it
            // always takes the query branch.
            final long initLastSuccessfulRun = prefs.getLong("SmrInitLastSuccessfulRunKey", -1);

            boolean result = false;
            final long now = System.currentTimeMillis();
            // Example: a success recorded three days ago is newer than the cutoff, so the query is
            // skipped and the result is true. A success recorded six days ago, or none at all,
            // runs the query again.
            if (initLastSuccessfulRun < now - FIVE_DAYS_MS) {
                // The access token is built into the URI. A null cursor or a cursor with no rows
                // leaves the result false.
                final Cursor c = mAppContext.getContentResolver().query(
                        SMRContract.initializationWithAccessToken(AccessTokenManager.getAccessToken(mAppContext)), null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // Stored only when the success column of the returned row is set.
                            final boolean success = c.getInt(c.getColumnIndex("success")) != 0;
                            if (success) {
                                // commit() writes the value synchronously, which is fine here
                                // because this runs on the executor thread and not on the main
                                // thread.
                                prefs.edit().putLong("SmrInitLastSuccessfulRunKey", now).commit();
                            }
                            return success;
                        }
                    } finally {
                        c.close();
                    }
                }
            } else {
                if (initLastSuccessfulRun != -1) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void postExecute(Boolean success) {
            final SonyMapRoomBooking parent = mParentRef.get();
            if (parent != null) {
                // Clearing the running flag even on failure lets the next enqueueLoadItem start
                // initialization again, because mInitializeSuccess stays false.
                parent.mInitializeRunning = false;

                // success is a Boolean, so it is checked for null before it is unboxed.
                if (success != null && success) {
                    parent.mInitializeSuccess = true;
                    if (Debug.DEBUGMODE)
                        Debug.D.logD(getClass(), "TESTING mInitializeSuccess SMR!");
                } else {
                    if (Debug.DEBUGMODE)
                        Debug.D.logE(getClass(), "TESTING Could not initialize SMR!");
                }
            }
        }
    }

    /**
     * Fetches free rooms for the target floor from the server through the access-token URI. It
     * then queues a handler for the result and a fetch for the other floors of the building.
     */
    private static class LoadFreeRoomsTask extends LoadTask<Void, Void, Cursor>
            implements BuildingAndRoom {

        private final int mRequestId;

        private final String mBuildingPrefix;
        private final String mFloorPrefix;
        private final String mFloorLevel;
        /**
         * Wall-clock start time, read only by the timing log in postExecute.
         */
        long startTime = 0;

        public LoadFreeRoomsTask(SonyMapRoomBooking parent, int requestId, String buildingPrefix, String floorPrefix, String floorLevel) {
            super(parent);
            mRequestId = requestId;
            mBuildingPrefix = buildingPrefix;
            mFloorPrefix = floorPrefix;
            mFloorLevel = floorLevel;
        }

        @Override
        public String getBuilding() {
            return mBuildingPrefix;
        }

        @Override
        public String getFloor() {            return mFloorPrefix;        }

        @Override
        protected Cursor doBackground() {
            Cursor cursor = null;
            startTime = SystemClock.elapsedRealtime();
            String floorPrefix;
            String buildingPrefix;

            buildingPrefix = mBuildingPrefix;
            floorPrefix = mFloorPrefix;

            if(Debug.DEBUGMODE){
                Debug.D.logD(getClass(), "Fetch free rooms for " + buildingPrefix + " / " + floorPrefix);
            }
            final String accessToken = AccessTokenManager.getAccessToken(mAppContext);
            // With no token, the task returns a null cursor. The handler queued after it then
            // reports an empty list and a null walk-in list.
            if (accessToken != null) {
                String[] freeRoomSelectionArgs = createFreeRoomSelectionArgs(buildingPrefix, floorPrefix);
                cursor = mAppContext.getContentResolver().query(
                        SMRContract.FreeRooms.withAccessToken(accessToken), FREE_ROOM_PROJECTION,
                        FREE_ROOM_SELECTION,
                        freeRoomSelectionArgs,
                        null);
            }

            return cursor;
        }

        @Override
        protected void cancelled(Cursor data) {
            if (data != null) {
                data.close();
            }
        }

        @Override
        protected void postExecute(Cursor cursor) {
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "TESTING Getting free rooms from SMR server took "+ (SystemClock.elapsedRealtime()-startTime) + "ms");

            final SonyMapRoomBooking parent = mParentRef.get();
            if (parent != null) {
                // The handler takes ownership of the cursor and closes it either after parsing or
                // in cancelled if it is dropped from the queue. It is queued before the background
                // fetch, so listeners get this floor first.
                parent.enqueueLoadItem(parent.new LoadFreeRoomsItem<>(new LoadFreeRoomsTask.HandleFreeRoomsTask(parent, mRequestId, cursor, mBuildingPrefix, mFloorPrefix, mFloorLevel)));
                parent.enqueueLoadItem(parent.new LoadFreeRoomsItem<>(new FetchFreeRoomBackground(parent, mBuildingPrefix, mFloorPrefix)));
            }
        }

        /**
         * Turns a free-room cursor into FreeRoom values matched against the map cache, collects
         * the walk-in rooms of the floor, and notifies both listener lists. It owns mCursor.
         */
        private static class HandleFreeRoomsTask extends LoadTask<Void, Void, ArrayList<FreeRoom>>
                implements BuildingAndRoom {
            /**
             * Not final: it is assigned only when the cursor is non-null, so it stays null
             * otherwise and is then handed to the walk-in listeners as null.
             */
            private  ArrayList<FreeRoom> mWalkInRooms;
            private final int mRequestId;
            private final MapCacheHandler mMapCacheHandler;
            private final String mBuilding;
            private final String mFloor;
            private final String mFloorLevel;
            private final Cursor mCursor;
            /**
             * crPrefix is matched against building + "-" and name against the floor, the same form
             * used by FetchFreeRoomBackground.
             */
            private static final String LOAD_CORRECT_FLOOR_WALK_IN_ROOMS = "crPrefix=? AND name=?";
            private static final String WALK_IN_ROOM_CACHE_SELECTION = "outlookName=? AND floor_id=?";

            public HandleFreeRoomsTask(final SonyMapRoomBooking parent,final int requestId, final Cursor data, final String building, final String floor, final String floorLevel) {
                super(parent);
                mRequestId = requestId;
                mCursor = data;
                mMapCacheHandler = MapCacheHandler.getInstance(mAppContext);
                mBuilding = building;
                mFloor = floor;
                mFloorLevel = floorLevel;
            }

            @Override
            public String getBuilding() {
                return mBuilding;
            }

            @Override
            public String getFloor() {
                return mFloor;
            }

            @Override
            protected ArrayList<FreeRoom> doBackground() {
                final long startTime = SystemClock.elapsedRealtime();
                final ArrayList<FreeRoom> freeRooms = new ArrayList<>();
                try {
                    final Cursor data = mCursor;
                    if (data != null) {
                        try {
                            // A room counts as free only if it is free from one minute from now
                            // until at least fifteen minutes from now. Example: with now = 10:00,
                            // begin is 10:01 and end is 10:15. A row for 09:58–10:30 passes, and a
                            // row for 10:05–10:30 fails because it starts after begin.
                            final long now = System.currentTimeMillis();
                            final long begin = now + DateUtils.MINUTE_IN_MILLIS * 1L; // 1 min
                            final long end = now + DateUtils.MINUTE_IN_MILLIS * 15L; // 15 min
                            final int freeRoomTimestampIdx = data.getColumnIndex("timeStamp");
                            final int startIdx = data.getColumnIndex("startDate");
                            final int stopIdx = data.getColumnIndex("endDate");
                            final int freeRoomIdx = data.getColumnIndex("room");
                            // Sets the floor level on the cache handler before getWalkInRooms and
                            // findMatchingRoom run their lookups.
                            mMapCacheHandler.setSPlaceListSpecificFloor(mFloorLevel);
                            mWalkInRooms = getWalkInRooms();
                            while (data.moveToNext()) {
                                final long createdTimestamp = data.getLong(freeRoomTimestampIdx);
                                // Rows created more than ten minutes ago are skipped, even when
                                // the query that produced them let them through.
                                if (createdTimestamp >= System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 10L) {
                                    final long start = data.getLong(startIdx);
                                    final long stop = data.getLong(stopIdx);

                                    if (start <= begin && stop >= end) {
                                        final long roomId = data.getInt(freeRoomIdx);
                                        final String[] names = getNames(roomId);
                                        final String name = names[0];
                                        final String roomName = names[1];

                                        // A room with neither a name nor an outlookName cannot be
                                        // matched, so it is skipped.
                                        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(roomName)) {
                                            if (Debug.DEBUGMODE)
                                                Debug.D.logD(getClass(),
                                                        String.format("Could not find a name for %s", roomId));
                                            continue;
                                        }

                                        // The formatted strings are used only for the log line.
                                        // The FreeRoom keeps the DateTime values, converted from
                                        // UTC milliseconds into the device's default time zone.
                                        final DateTimeFormatter dateFormatDateTime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
                                        final DateTime localStartDateTime = new DateTime(start, DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault());
                                        final DateTime localEndDateTime = new DateTime(stop, DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault());
                                        final String dateStrStart = dateFormatDateTime.print(localStartDateTime);
                                        final String dateStrStop = dateFormatDateTime.print(localEndDateTime);
                                        Debug.D.logD(getClass(), String.format("Free room: %s/%s, Start: %s, Stop: %s", name, roomName, dateStrStart, dateStrStop));

                                        // The search uses the "name" column. Rooms with no hit in
                                        // the map cache are left out of the result.
                                        final MapCacheSearchResult mapCacheSearchResult = findMatchingRoom(name);
                                        if (mapCacheSearchResult != null) {
                                            freeRooms.add(new FreeRoom(localStartDateTime, localEndDateTime, mapCacheSearchResult));
                                        }
                                    }
                                }
                            }
                        } finally {
                            // Closes the cursor after parsing, whether or not an exception is
                            // thrown, so the cursor is closed exactly once on this path.
                            data.close();
                        }
                    }
                } finally {
                    if (Debug.DEBUGMODE)
                        Debug.D.logD(getClass(), "TESTING Parsing rooms took " + (SystemClock.elapsedRealtime() - startTime) + "ms");
                }
                return freeRooms;
            }

            /**
             * Looks up one room row by id. It returns {name, outlookName}, and both are empty
             * strings when the row is missing.
             */
            private String[] getNames(long roomId) {
                String roomName = "";
                String name = "";
                final Cursor nameCursor = mAppContext.getContentResolver().query(
                        SMRContract.Rooms.CONTENT_URI.buildUpon().appendPath(Long.toString(roomId)).build(),
                        new String[]{"outlookName", "name"}, null, null, null);
                if (nameCursor != null) {
                    try {
                        if (nameCursor.moveToFirst()) {
                            name = nameCursor.getString(
                                    nameCursor.getColumnIndex("name"));
                            roomName = nameCursor.getString(
                                    nameCursor.getColumnIndex("outlookName"));
                        }
                    } finally {
                        nameCursor.close();
                    }
                }
                return new String[]{name, roomName};
            }

            /**
             * Finds the floor rows that match building and floor, then the rooms on each floor
             * that match WALK_IN_ROOM_CACHE_SELECTION. Each room becomes a FreeRoom with both
             * times at epoch 0 in the local zone, and its search result may be null.
             */
            private ArrayList<FreeRoom> getWalkInRooms() {
                final ArrayList<FreeRoom> listWalkInRoom = new ArrayList<>();
                final Cursor cursorFloor = mAppContext.getContentResolver().query(
                        SMRContract.Floors.CONTENT_URI,
                        new String[]{"_id", "name", "crPrefix"},
                        LOAD_CORRECT_FLOOR_WALK_IN_ROOMS,
                        new String[]{getBuilding() + "-", getFloor()}, "name"
                );
                if (cursorFloor != null) {
                    while (cursorFloor.moveToNext()) {
                        final Cursor cursor = mAppContext.getContentResolver().query(
                                SMRContract.Rooms.CONTENT_URI,
                                new String[]{"_id", "outlookName", "name"},
                                WALK_IN_ROOM_CACHE_SELECTION,
                                new String[]{"", ""+cursorFloor.getString(
                                        cursorFloor.getColumnIndex("_id"))},
                                null
                        );
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                if (Debug.DEBUGMODE)
                                    Debug.D.logD(getClass(), "TESTING getWalkInRooms cursor: "+cursor.getCount()+" name: "
                                            + cursor.getString(cursor.getColumnIndex("name")));
                                final DateTime localStartDateTime = new DateTime(0L, DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault());
                                listWalkInRoom.add(new FreeRoom(localStartDateTime, localStartDateTime,
                                        findMatchingRoom(cursor.getString(cursor
                                                .getColumnIndex("name")))));
                            }
                            cursor.close();
                        }
                    }
                    cursorFloor.close();
                }
                return listWalkInRoom;
            }

            /**
             * Returns the first search hit or null. Any further hits are ignored, so the order of
             * the search results decides the match.
             */
            private MapCacheSearchResult findMatchingRoom(String name) {
                final ArrayList<MapCacheSearchResult> places = MapCacheHandler.searchPlacesBlockingBasicSMR(name);
                MapCacheSearchResult matchingRoom = null;
                if (places.size() > 0) {
                    matchingRoom = places.get(0);
                }
                return matchingRoom;
            }

            @Override
            protected void cancelled(ArrayList<FreeRoom> data) {
                // Closes the cursor this task owns. The queue calls this with null when it drops
                // the item before it runs.
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            @Override
            protected void postExecute(ArrayList<FreeRoom> rooms) {
                final SonyMapRoomBooking parent = mParentRef.get();
                if (parent != null) {
                    // Free rooms and walk-in rooms go out for the same requestId, in that order.
                    for (OnFreeRooms listener : parent.mFreeRoomListeners) {
                        listener.onFreeRooms(mRequestId, rooms);
                    }
                    for (OnWalkInRooms listener : parent.mWalkInRoomListeners) {
                        listener.onWalkInRooms(mRequestId, mWalkInRooms);
                    }
                }
            }
        }
    }


    /**
     * Reads free rooms from the offline cache, which needs no access token. This is the first step
     * started by loadMap.
     */
    private static class LoadCachedFreeRoomsTask extends LoadTask<Void, Void, Cursor>
            implements BuildingAndRoom {

        private final int mRequestId;

        private final String mBuildingPrefix;
        private final String mFloorPrefix;
        private final String mFloorLevel;
        long startTime = 0;

        public LoadCachedFreeRoomsTask(SonyMapRoomBooking parent, int requestId, String buildingPrefix, String floorPrefix, String floorLevel) {
            super(parent);
            mRequestId = requestId;
            mBuildingPrefix = buildingPrefix;
            mFloorPrefix = floorPrefix;
            mFloorLevel = floorLevel;
        }

        @Override
        public String getBuilding() {
            return mBuildingPrefix;
        }

        @Override
        public String getFloor() {            return mFloorPrefix;        }

        @Override
        protected Cursor doBackground() {
            startTime = SystemClock.elapsedRealtime();
            String floorPrefix;
            String buildingPrefix;
            buildingPrefix = mBuildingPrefix;
            floorPrefix = mFloorPrefix;
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "Fetch CACHED free rooms for " + buildingPrefix + " / " + floorPrefix);

            String[] freeRoomCachedSelectionArgs = createFreeRoomCacheSelectionArgs(buildingPrefix, floorPrefix);
            // The cursor is not closed here. It passes to the handler queued in postExecute, or to
            // cancelled if this task is cancelled.
            return mAppContext.getContentResolver().query(SMRContract.FreeRooms.OFFLINE_CONTENT_URI, FREE_ROOM_PROJECTION,
                    FREE_ROOM_CACHE_SELECTION, freeRoomCachedSelectionArgs, null);

        }

        @Override
        protected void cancelled(Cursor data) {
            if (data != null) {
                data.close();
            }
        }

        @Override
        protected void postExecute(Cursor cursor) {
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "TESTING Getting free rooms from SMR LOCAL DATABASE took " + (SystemClock.elapsedRealtime() - startTime) + "ms");

            final SonyMapRoomBooking parent = mParentRef.get();
            if (parent != null) {
                // The handler is queued first, so cached rooms are reported even when a server
                // load follows.
                parent.enqueueLoadItem(parent.new LoadFreeRoomsItem<>(new LoadFreeRoomsTask.HandleFreeRoomsTask(parent, mRequestId, cursor, mBuildingPrefix, mFloorPrefix, mFloorLevel)));

                // getCount runs before the handler reads the cursor, because the handler cannot
                // start until this task completes. A null or empty cache triggers the server load.
                if (cursor == null || cursor.getCount()==0) {
                    parent.enqueueLoadItem(parent.new LoadFreeRoomsItem<>(new LoadFreeRoomsTask(parent, mRequestId, mBuildingPrefix, mFloorPrefix, mFloorLevel)));
                }
            }
        }

    }

    /**
     * Fetches free rooms from the server for each other floor of the same building, one floor
     * after another, and closes each result without reading it. It returns the floor cursor,
     * already read to the end.
     */
    private static class FetchFreeRoomBackground extends LoadTask<Void, Void, Cursor> implements BuildingAndRoom{
        long startTime = 0;

        private final String mBuildingPrefix;
        private final String mFloorPrefix;
        /**
         * Selects floors of the same building whose name is not the current floor. Sorting by name
         * puts equal names next to each other for removeDuplicatedFloor.
         */
        private static final String LOAD_PARALLEL_FREE_ROOM_PER_FLOOR = "crPrefix=? AND name!=?";


        public FetchFreeRoomBackground(final SonyMapRoomBooking parent, final String buildingPrefix, final String floorPrefix) {
            super(parent);
            mBuildingPrefix = buildingPrefix;
            mFloorPrefix = floorPrefix;
        }

        @Override
        public String getBuilding() {
            return mBuildingPrefix;
        }

        @Override
        public String getFloor() {
            return mFloorPrefix;
        }

        @Override
        protected void cancelled(Cursor data) {
            if (data != null) {
                data.close();
            }
        }

        @Override
        protected Cursor doBackground() {
            startTime = SystemClock.elapsedRealtime();
            final Cursor data = mAppContext.getContentResolver().query(
                    SMRContract.Floors.CONTENT_URI,
                    new String[]{"building_id", "name", "crPrefix"},
                    LOAD_PARALLEL_FREE_ROOM_PER_FLOOR,
                    new String[]{getBuilding() + "-", getFloor()}, "name"
            );
            if (data != null) {
                // Reads the floor cursor to the end, so the cursor returned below has no rows left
                // to read.
                final List<String> cursor = removeDuplicatedFloor(data);
                for(String floor : cursor){
                    if (Debug.DEBUGMODE)
                        Debug.D.logD(getClass(), "TESTING PARTIAL FetchFreeRoomBackground " + getBuilding() + " / " + floor);
                    Cursor freeRoomCursor = null;
                    // The token is read again for each floor. A null token skips the server query
                    // for that floor.
                    final String accessToken = AccessTokenManager.getAccessToken(mAppContext);
                    if (accessToken != null) {
                        String[] freeRoomSelectionArgs = createFreeRoomSelectionArgs(getBuilding(), floor);
                        freeRoomCursor = mAppContext.getContentResolver().query(
                                SMRContract.FreeRooms.withAccessToken(accessToken), FREE_ROOM_PROJECTION,
                                FREE_ROOM_SELECTION,
                                freeRoomSelectionArgs,
                                null);
                    }
                    if (Debug.DEBUGMODE){
                        Debug.D.logD(getClass(), "TESTING finished FetchFreeRoomBackground for " +floor+" took: " + (SystemClock.elapsedRealtime()-startTime) + "ms");
                        if (freeRoomCursor != null) {
                            Debug.D.logD(getClass(), "TESTING finished FetchFreeRoomBackground for " +floor+" with: " + freeRoomCursor.getCount() + " free rooms");
                        }
                    }
                    if (freeRoomCursor != null) {
                        freeRoomCursor.close();
                    }
                }
            }
            return data;
        }

        /**
         * Skips only names equal to the one before, so it relies on the "name" ordering of the
         * query. Example: names 1, 1, 2 give the list 1, 2.
         */
        private List<String> removeDuplicatedFloor(Cursor data){
            final List<String> listFloor = new ArrayList<>();
            String lastOne = "";
            while (data.moveToNext()){
                if(!lastOne.equals(data.getString(data.getColumnIndex("name")))){
                    listFloor.add(data.getString(data.getColumnIndex("name")));
                    lastOne = data.getString(data.getColumnIndex("name"));
                }
            }
            return listFloor;
        }


        @Override
        protected void postExecute(Cursor data) {
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "TESTING Getting TOTAL FetchFreeRoomBackground from SMR server took "+(SystemClock.elapsedRealtime()-startTime) + "ms");
            // The floor cursor returned by doBackground is closed here, or in cancelled if the
            // task is cancelled.
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Logs every floor row, whatever the debug flag. It returns nothing and changes no state.
     */
    private static class LoadFloorsTask extends LoadTask<Void, Void, Void> {

        public LoadFloorsTask(SonyMapRoomBooking parent) {
            super(parent);
        }

        @Override
        protected Void doBackground() {
            final Cursor data = mAppContext.getContentResolver().query(
                    SMRContract.Floors.CONTENT_URI,
                    new String[]{"building_id", "name", "crPrefix"},
                    null, null, null);
            if (data != null) {
                try {
                    while (data.moveToNext()) {
                        Debug.D.logD(getClass(),
                                String.format("SMR_EXAMPLE Building id: %2s, Floor: %s, CRprefix: %s",
                                        data.getString(data.getColumnIndex("building_id")),
                                        data.getString(data.getColumnIndex("name")),
                                        data.getString(data.getColumnIndex("crPrefix"))));
                    }
                } finally {
                    data.close();
                }
            }
            return null;
        }

        @Override
        protected void postExecute(Void v) { }
    }

    /**
     * Queries the bookable rooms through the token URI, or returns null without a token.
     * postExecute only logs the time, and cancelled closes the cursor.
     */
    private static class LoadBookableRooms extends LoadTask<Void, Void, Cursor> implements BuildingAndRoom {

        private final String mBuildingPrefix;
        private final String mFloorPrefix;
        long startTime = 0;

        public LoadBookableRooms(final SonyMapRoomBooking parent, final String buildingPrefix, final String floorPrefix) {
            super(parent);
            mBuildingPrefix = buildingPrefix;
            mFloorPrefix = floorPrefix;
        }

        @Override
        public String getBuilding() {
            return mBuildingPrefix;
        }

        @Override
        public String getFloor() {
            return mFloorPrefix;
        }

        @Override
        protected void cancelled(Cursor data) {
            if (data != null) {
                data.close();
            }
        }

        @Override
        protected Cursor doBackground() {

            startTime = SystemClock.elapsedRealtime();
            final String accessToken = AccessTokenManager.getAccessToken(mAppContext);
            return accessToken != null
                    ? mAppContext.getContentResolver().query(
                    SMRContract.BookableRooms.bookableRoomsWithAccessToken(accessToken), null, null,
                    null, null)
                    : null;
        }

        @Override
        protected void postExecute(Cursor data) {
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "TESTING Getting TOTAL LoadBookableRooms from SMR server took "+(SystemClock.elapsedRealtime()-startTime) + "ms");
        }
    }

    /**
     * The same pattern as LoadBookableRooms, for the non-bookable rooms URI.
     */
    private static class LoadNonBookableRooms extends LoadTask<Void, Void, Cursor> implements BuildingAndRoom {
        private final String mBuildingPrefix;
        private final String mFloorPrefix;
        long startTime = 0;

        public LoadNonBookableRooms(final SonyMapRoomBooking parent, final String buildingPrefix, final String floorPrefix) {
            super(parent);
            mBuildingPrefix = buildingPrefix;
            mFloorPrefix = floorPrefix;
        }

        @Override
        public String getBuilding() {
            return mBuildingPrefix;
        }

        @Override
        public String getFloor() {
            return mFloorPrefix;
        }

        @Override
        protected void cancelled(Cursor data) {
            if (data != null) {
                data.close();
            }
        }

        @Override
        protected Cursor doBackground() {
            startTime = SystemClock.elapsedRealtime();
            final String accessToken = AccessTokenManager.getAccessToken(mAppContext);
            return accessToken != null
                    ? mAppContext.getContentResolver().query(
                    SMRContract.NonBookableRooms.nonBookableRoomsWithAccessToken(accessToken), null, null,
                    null, null)
                    : null;
        }

        @Override
        protected void postExecute(Cursor data) {
            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "TESTING Getting TOTAL LoadNonBookableRooms from SMR server took "+(SystemClock.elapsedRealtime()-startTime) + "ms");
        }
    }

    /**
     * Logs every building row and returns nothing, in the same way as LoadFloorsTask.
     */
    private static class LoadBuildingsTask extends LoadTask<Void, Void, Void> {

        public LoadBuildingsTask(SonyMapRoomBooking parent) {
            super(parent);
        }

        @Override
        protected Void doBackground() {
            final Cursor data = mAppContext.getContentResolver().query(
                    SMRContract.Buildings.CONTENT_URI,
                    new String[]{"_id", "name", "crPrefix"}, null, null, null);
            if (data != null) {
                try {
                    while (data.moveToNext()) {
                        Debug.D.logD(getClass(),
                                String.format("SMR_EXAMPLE Building id: %2s, Building name: %s, CRprefix: %s",
                                        data.getString(data.getColumnIndex("_id")),
                                        data.getString(data.getColumnIndex("name")),
                                        data.getString(data.getColumnIndex("crPrefix"))));
                    }
                } finally {
                    data.close();
                }
            }
            return null;
        }

        @Override
        protected void postExecute(Void v) {
        }
    }

    /**
     * Pairs a task with a check, made at enqueue and at dequeue time, of whether the task is still
     * wanted.
     */
    private abstract static class LoadItem {

        private final LoadTask<?, ?, ?> mTask;

        private LoadItem(LoadTask<?, ?, ?> task) {
            mTask = task;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + ": " + mTask;
        }

        /**
         * Returning false makes the queue call cancelled(null) on the task and drop it.
         */
        abstract boolean checkCondition();
    }

    /**
     * Items that do not depend on the target, so they are never dropped.
     */
    private class LoadOtherItem extends LoadItem {
        private LoadOtherItem(LoadTask<?, ?, ?> task) {
            super(task);
        }

        @Override
        boolean checkCondition() {
            return true;
        }
    }

    /**
     * An inner class, so checkCondition can read the outer class's current mEnqueuedBuilding and
     * mEnqueuedFloor. This is why it is created with parent.new.
     */
    private class LoadFreeRoomsItem<T extends LoadTask & BuildingAndRoom> extends LoadItem {
        private LoadFreeRoomsItem(T task) {
            super(task);
        }

        @Override
        boolean checkCondition() {
            // The cast cannot fail, because the constructor accepts only tasks that also implement
            // BuildingAndRoom.
            final BuildingAndRoom task = (BuildingAndRoom) super.mTask;
            final String building = task.getBuilding();
            final String floor = task.getFloor();
            // Requires both the building and floor of the task to be non-empty and equal to the
            // current target. Items created while the target was empty are therefore always
            // dropped.
            return !TextUtils.isEmpty(building)
                    && !TextUtils.isEmpty(floor)
                    && building.equals(mEnqueuedBuilding)
                    && floor.equals(mEnqueuedFloor);
        }
    }
}
