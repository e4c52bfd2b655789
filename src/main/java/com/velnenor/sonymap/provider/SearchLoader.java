/*
 * Background loader that turns the current query into a MixedResultsData. setQuery stores the
 * query and mode under a lock and triggers a reload when either one changes. loadInBackground
 * takes a snapshot of that state, picks a recent, single-place or mixed search, and registers the
 * loader's force-load observer on the result so that a change there reloads. close() removes that
 * registration and closes the data.
 */
package com.velnenor.sonymap.provider;

import android.content.Context;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.velnenor.sonymap.abstractdata.DataLoader;
import com.velnenor.sonymap.cloud.ApplicationContext;

public class SearchLoader extends DataLoader<MixedResultsData> {

    private final Loader<MixedResultsData>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    private final ApplicationContext mAppContext;
    private final SharedState mSharedState;

    public SearchLoader(Context context) {
        super(context);
        mAppContext = new ApplicationContext(context);
        mSharedState = new SharedState();
    }

    /**
     * Passing the same query and mode does nothing; TextUtils.equals treats two nulls as equal.
     */
    public void setQuery(String query, boolean singlePlace) {
        synchronized (mSharedState) {
            if (!TextUtils.equals(mSharedState.query, query) ||
                    mSharedState.singlePlace != singlePlace) {
                mSharedState.query = query;
                mSharedState.singlePlace = singlePlace;
                // Set before onContentChanged so the next load asks searchMixed for a remote user
                // search. The flag is cleared once read, so later reloads for the same query skip
                // it.
                mSharedState.refreshOnNextLoad = true;
                onContentChanged();
            }
        }
    }

    @Override
    public MixedResultsData loadInBackground() {
        final String query;
        final boolean singlePlace;
        final boolean refresh;
        // Reads and resets in one locked block, so a concurrent setQuery is either fully seen by
        // this load or left for the next one.
        synchronized (mSharedState) {
            query = mSharedState.query;
            singlePlace = mSharedState.singlePlace;
            refresh = mSharedState.refreshOnNextLoad;
            mSharedState.refreshOnNextLoad = false;
        }
        SearchProvider searchProvider = SearchProvider.getInstance(mAppContext);
        MixedResults data;
        // A null or empty query shows recent entries and favorites; the refresh flag matters only
        // in the mixed branch.
        if (TextUtils.isEmpty(query)) {
            data = searchProvider.searchRecent();
        } else if (singlePlace) {
            data = searchProvider.searchSinglePlace(query);
        } else {
            data = searchProvider.searchMixed(query, refresh);
        }
        MixedResultsData dataToReturn = new MixedResultsData(data);
        dataToReturn.registerContentObserver(mObserver);
        return dataToReturn;
    }

    @Override
    public void close(MixedResultsData data) {
        data.unregisterContentObserver(mObserver);
        data.close();
    }

    private static class SharedState {
        String query;
        boolean singlePlace;
        boolean refreshOnNextLoad;
    }
}
