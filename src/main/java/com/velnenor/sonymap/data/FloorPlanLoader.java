package com.velnenor.sonymap.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;

/**
 * <p>
 * Loads floor plan data based on floor ID, Building
 * ID/Floor number pair or custom loading as described by {@link LoadOp}.
 * <p>
 * Calling {@link #load(LoadOp)} loads delivers a callback to {@link Listener#onPreLoad(Object)}
 * immediately, and then one of
 * {@link Listener#onLoaded(Object, FloorPlanData)},
 * {@link Listener#onLoadFailed(Object)} or
 * {@link Listener#onCancelled(Object)}
 * at a later stage depending on the input.
 */
public class FloorPlanLoader<O extends LoadOp> {

    /**
     * Tag for logging.
     */
    public static final String TAG = "FloorPlanLoader";

    /**
     * Listener for floor plan loader events.
     *
     * @param <O> the operation that was pending.
     */
    public interface Listener<O> {

        /**
         * Called as soon as data reloading is about to start.
         *
         * @param op operation starting to load plan for
         */
        void onPreLoad(O op);

        /**
         * The floor plan has been loaded.
         *
         * @param op operation that is now done
         * @param newData loaded plan data
         */
        void onLoaded(O op, FloorPlanData newData);

        /**
         * Loading the floor plan failed
         *
         * @param op operation that failed
         */
        void onLoadFailed(O op);

        /**
         * Loading the floor plan was cancelled.
         *
         * @param op operation that was cancelled
         */
        void onCancelled(O op);
    }

    private FloorPlanData mCurrentData;
    private LoadTask mTask;
    private Listener<O> mListener;
    private Context mActivity;

    /**
     * Runs one operation on a pool thread; afterwards exactly one of onPostExecute or onCancelled
     * runs, on the main thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, FloorPlanData> {

        private final ApplicationContext mAppContext;
        private final DomainCache mCache;
        private final O mOp;

        public LoadTask(ApplicationContext appContext, DomainCache cache, O op) {
            mAppContext = appContext;
            mCache = cache;
            mOp = op;
        }

        @Override
        protected FloorPlanData doInBackground(Void... params) {
            // Runs off the main thread, so the operation must not touch views.
            return dispatchLoad(mAppContext, mCache, mOp);
        }

        @Override
        protected void onPostExecute(FloorPlanData plan) {
            // completed successfully or failed, but not cancelled
            dispatchLoaded(mOp, plan);
        }

        @Override
        protected void onCancelled() {
            dispatchCancelled(mOp);
        }
    }

    /**
     * Loads the actual map info needed for the operation for positioning.
     *
     * @param appContext application context
     * @param cache data cache
     * @param op operation.
     *
     * @return floor plan data
     */
    private FloorPlanData dispatchLoad(ApplicationContext appContext, DomainCache cache,
            O op) {
        return op.loadMap(appContext, cache);
    }

    private void dispatchLoaded(O op, FloorPlanData floorPlanData) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "dispatchLoaded op=" + op + ", data=" + floorPlanData);
        }
        // A failed load (null) also replaces the current data, so getData() returns null after a
        // failure.
        mCurrentData = floorPlanData;
        // Clearing the task keeps the next load() from cancelling a task that has already
        // finished.
        mTask = null;
        if (mListener != null) {
            if (floorPlanData != null) {
                mListener.onLoaded(op, floorPlanData);
            } else {
                mListener.onLoadFailed(op);
            }
        }
    }

    /**
     * mTask is left alone here because load() has already replaced it by the time the old task's
     * cancellation arrives.
     */
    private void dispatchCancelled(O op) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "dispatchCancelled op=" + op);
        }
        if (mListener != null) {
            mListener.onCancelled(op);
        }
    }

    /**
     * @return the current floor plan data, or null if none is loaded.
     */
    public FloorPlanData getData() {
        return mCurrentData;
    }

    /**
     * Loads floor plan data based on data in the operation.
     * <p>
     * Any current pending operation is cancelled first.
     *
     * @param op operation.
     */
    public void load(O op) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "load op=" + op);
        }
        if (mTask != null) {
            // cancel(false) does not interrupt: the old loadMap runs to the end, its result is
            // dropped, and onCancelled reports the old op, usually after onPreLoad of the new one.
            mTask.cancel(/* interrupt */ false);
            mTask = null;
        }
        if (mListener != null) {
            mListener.onPreLoad(op);
        }
        // getActivity() throws if setActivity was never called; by then the previous task is
        // already cancelled and onPreLoad already delivered.
        ApplicationContext appContext = new ApplicationContext(getActivity());
        DomainCache cache = DomainCacheHandler.getCurrent();
        mTask = new LoadTask(appContext, cache, op);
        // The pool executor lets loads run alongside other AsyncTasks instead of queuing behind
        // them on the serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    private Context getActivity() {
        if (mActivity == null) {
            throw new IllegalStateException("Must be attached to an activity");
        }
        return mActivity;
    }

    /**
     * Registers the listener. Only one listener can be registered at a time.
     *
     * @param listener listener to register
     */
    public void registerListener(Listener listener) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "register listener=" + listener);
        }
        // Registering while any listener is set throws, even for the same listener again.
        if (mListener != null) {
            throw new IllegalStateException("Cannot register " + listener + ", have " + mListener);
        }
        mListener = listener;
    }

    /**
     * @param listener listener to unregister
     */
    public void unregisterListener(Listener listener) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "unregister listener=" + listener);
        }
        // Compared by reference; only the registered instance can unregister.
        if (mListener != listener) {
            throw new IllegalStateException(
                    "Not registered " + listener);
        }
        mListener = null;
    }

    /**
     * Call when need to be done with the map loader.
     */
    public void destroy() {
        // A task still running is cancelled so its result is dropped when it finishes.
        if (mTask != null) {
            mTask.cancel(/* interrupt */ false);
            mTask = null;
        }
        mCurrentData = null;
        mActivity = null;
    }
}
