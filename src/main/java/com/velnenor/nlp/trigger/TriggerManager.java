/*
 * Keeps one TriggerRequestManager per trigger request and switches their monitoring on and off as
 * the AtWorkDetector reports the user arriving at or leaving work. start() builds managers from
 * the records stored in TriggerDatabase and subscribes the at-work listener. stop() unsubscribes,
 * stops every manager and empties the list. addTrigger() skips duplicates, can persist the request
 * and then creates its manager, while removeTrigger() deletes matching records and managers. The
 * listener callbacks and the public methods share the synchronized manager list, and every loop
 * over it holds the list's own lock.
 */
package com.velnenor.nlp.trigger;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.NlpService;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.nlp.trigger.TriggerDatabase.TriggerRequestRecord;
import com.velnenor.nlp.utils.atwork.AtWorkDetector;
import com.velnenor.nlp.utils.atwork.AtWorkDetector.AtWorkListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Handler for triggers.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TriggerManager {

    private Context mAppContext;
    private ScheduledExecutorService mExecutor;

    /**
     * The synchronized wrapper guards only single calls such as add() and size(), so each
     * iteration below locks on the list itself. An empty list is what isRunning() reports as not
     * running.
     */
    private final List<TriggerRequestManager> mRequestManagers = Collections
            .synchronizedList(new ArrayList<TriggerRequestManager>());
    private TriggerDatabase mTriggerDatabase;
    private NlpService mService;

    private AtWorkDetector mAtWorkDetector;

    private AtWorkListener mAtWorkListener = new AtWorkListener() {

        @Override
        public void atWork() {
            if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "At work. Start monitoring.");

            // Starts every current manager; managers added later get their first state from
            // isAtWork() in addTrigger().
            synchronized (mRequestManagers) {
                for (TriggerRequestManager rm : mRequestManagers) {
                    rm.startMonitoring();
                }
            }
        }

        @Override
        public void notAtWork() {
            if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "Not at work. Stop monitoring.");

            synchronized (mRequestManagers) {
                for (TriggerRequestManager rm : mRequestManagers) {
                    // Passes true, the same flag that removeTrigger() forwards as callExit.
                    rm.stopMonitoring(true);
                }
            }
        }
    };

    /**
     * Constructor.
     * @param service the service using this class
     * @param executor thread pool
     */
    public TriggerManager(NlpService service, ScheduledExecutorService executor) {
        mService = service;
        mAppContext = service.getApplicationContext();
        mExecutor = executor;

        mTriggerDatabase = TriggerDatabase.getInstance(mAppContext);
        mAtWorkDetector = AtWorkDetector.getInstance(mAppContext);
    }

    /**
     * Check to see if there are any triggers (requests)
     * @return true if there are trigger requests, false otherwise
     */
    public boolean hasTriggers() {
        // Also counts stored records, so this is true before start() has loaded them;
        // non-persisted triggers exist only in the manager list.
        return mTriggerDatabase.getTriggersCount() > 0 || mRequestManagers.size() > 0;
    }

    /**
     * Check to see if there are trigger requests being acted on
     * @return true if there are request managers, false otherwise
     */
    public boolean isRunning() {
        return mRequestManagers.size() > 0;
    }

    /**
     * Start the trigger process
     */
    public void start() {
        // The guard stops stored records from getting a second manager when start() is called
        // again while managers exist.
        if (!isRunning()) {
            List<TriggerRequestRecord> triggers = mTriggerDatabase.getTriggerRequestRecords();
            for (TriggerRequestRecord tr : triggers) {
                TriggerRequestManager requestManager = new TriggerRequestManager(mService,
                        mExecutor, tr);
                mRequestManagers.add(requestManager);
            }

            // Subscribes after the managers are in the list, so the first callback reaches all of
            // them.
            mAtWorkDetector.requestAtWorkUpdates(mAtWorkListener);
        }
    }

    /**
     * Stop the trigger process
     */
    public void stop() {
        // Unsubscribes first, so an at-work callback cannot restart managers while they are being
        // stopped and cleared.
        mAtWorkDetector.removeAtWorkUpdates(mAtWorkListener);
        synchronized (mRequestManagers) {
            for (TriggerRequestManager rm : mRequestManagers) {
                // Passes false, unlike notAtWork(): stopping the whole process sends no exit.
                rm.stopMonitoring(false);
            }
            mRequestManagers.clear();
        }
    }

    /**
     * Add a triggerRequest to the queue and start monitoring it
     * @param request -the trigger callback
     * @param componentName -the component registering the callback
     */
    public void addTrigger(TriggerRequest request, ComponentName componentName) {
        Debug.D.logD(getClass(), "addTrigger: " + request.getRequestId());

        // Below API 18 the whole method does nothing and returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Check for duplicate triggers
            List<TriggerRequestRecord> trs = mTriggerDatabase.getTriggerRequestRecords();
            // A request counts as a duplicate when both the request and the registering component
            // are equal to those of a stored record.
            for (TriggerRequestRecord t : trs) {
                if (request.equals(t.mTriggerRequest) && componentName.equals(t.mComponentName)) {
                    // Same trigger, ignore
                    return;
                }
            }

            synchronized (mRequestManagers) {
                // Also checks the live managers, which covers non-persisted requests that never
                // reach the database.
                for (TriggerRequestManager rm : mRequestManagers) {
                    if (rm.requestRecord.mTriggerRequest.equals(request)
                            && rm.requestRecord.mComponentName.equals(componentName)) {
                        // Same trigger, ignore
                        return;
                    }
                }
            }

            // Runs before the new request is persisted, so start() loads only older records and
            // does not create a second manager for this one.
            if (!isRunning()) {
                start();
            }

            // The id stays -1 for non-persisted requests; otherwise it is the database id narrowed
            // to int.
            long id = -1;
            if (request.getShouldPersist()) {
                id = mTriggerDatabase.addTriggerRequestRecord(componentName, request);
            }

            TriggerRequestRecord requestRecord = new TriggerRequestRecord();
            requestRecord.mId = (int) id;
            requestRecord.mTriggerRequest = request;
            requestRecord.mComponentName = componentName;
            requestRecord.mTriggerState = new TriggerState();

            TriggerRequestManager requestManager = new TriggerRequestManager(mService, mExecutor,
                    requestRecord);
            mRequestManagers.add(requestManager);
            // Sets the new manager's initial state from the detector's current value rather than
            // waiting for the next at-work callback.
            if (mAtWorkDetector.isAtWork()) {
                Debug.D.logD(getClass(), "addTrigger: isAtWork");
                requestManager.startMonitoring();
            } else {
                Debug.D.logD(getClass(), "addTrigger: notAtWork");
                requestManager.stopMonitoring(true);
            }
            Debug.D.logD(getClass(), "addTrigger: startService");
            mAppContext.startService(new Intent(mAppContext, NlpService.class));
        }
    }

    /**
     * Remove a trigger callback
     * @param requestId -the id of the callback to remove
     * @param componentToUnbind -who has registered the callback
     * @param callExit whether the exit event should be called or not
     */
    public void removeTrigger(String requestId, ComponentName componentToUnbind,
            boolean callExit) {
        // Deletes from the database even when no live manager matches.
        mTriggerDatabase.removeTriggerRequestRecord(componentToUnbind, requestId);
        synchronized (mRequestManagers) {
            Iterator<TriggerRequestManager> it = mRequestManagers.iterator();
            while (it.hasNext()) {
                TriggerRequestManager requestManager = it.next();
                // A null requestId matches every trigger registered by that component.
                if (requestManager.requestRecord.mComponentName.equals(componentToUnbind)
                        && (requestId == null || requestManager.requestRecord.mTriggerRequest
                                .getRequestId().equals(requestId))) {
                    requestManager.stopMonitoring(callExit);
                    // Removes through the iterator so the loop can delete entries while it walks
                    // the list.
                    it.remove();
                }
            }

            // After the last manager is removed, sends NlpService the same start intent that
            // addTrigger() sends.
            if (mRequestManagers.size() == 0) {
                mAppContext.startService(new Intent(mAppContext, NlpService.class));
            }
        }
    }
}
