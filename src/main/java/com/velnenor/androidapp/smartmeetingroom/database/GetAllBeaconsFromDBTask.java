/*
 * Loads all beacons from the local database on a background thread and hands the list to a
 * listener on the main thread. The listener is held weakly so the task does not keep it alive; if
 * it has been collected by the time the load finishes, the result is dropped.
 */
package com.velnenor.androidapp.smartmeetingroom.database;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.androidapp.smartmeetingroom.model.Beacon;
import com.velnenor.common.DbCtx;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Task to get list of beacons from local database.
 */
public class GetAllBeaconsFromDBTask extends
        AsyncTask<Context, Void, List<Beacon>> {

    private final WeakReference<GetAllBeaconsFromDBListener> mListenerWr;

    public GetAllBeaconsFromDBTask(GetAllBeaconsFromDBListener listener) {
        mListenerWr = new WeakReference<>(listener);
    }

    @Override
    protected List<Beacon> doInBackground(Context... params) {
        // execute must be given at least one Context; only the first is used, both for the
        // database helper and for BeaconModel.
        DbCtx dbCtx = DbCtx.createCtx(DatabaseHelper.getInstance(params[0]));
        return BeaconModel.getInstance(params[0]).findAllBeacons(dbCtx);
    }

    @Override
    protected void onPostExecute(List<Beacon> result) {
        GetAllBeaconsFromDBListener listener = mListenerWr.get();
        if (listener != null) {
            listener.onBeaconsFromDatabaseResult(result);
        }
    }
}
