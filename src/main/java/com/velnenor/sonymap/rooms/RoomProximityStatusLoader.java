/*
 * Loads the proximity status of the rooms in one building from an authenticated HTTP endpoint and
 * turns the returned list into a map keyed by MapItem through MapCacheHandler. The loader keeps
 * itself fresh on a 30 second cycle. Starting it, and finishing each background load, posts a
 * delayed runnable that calls onContentChanged, and that call triggers a new load while the loader
 * is started. Stopping it removes the pending runnable. A failed request yields a null result
 * rather than an exception.
 */
package com.velnenor.sonymap.rooms;

import android.content.Context;
import android.os.Handler;

import com.ericsson.android.indoormaps.data.ProximityInfo;
import com.ericsson.indoormaps.model.MapItem;
import com.google.gson.reflect.TypeToken;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.abstractdata.DataLoader;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.HttpMethod;
import com.velnenor.sonymap.cloud.IonUtils;
import com.velnenor.sonymap.data.MapCacheHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class RoomProximityStatusLoader extends DataLoader<Map<MapItem, ProximityInfo>> {

    private static final long REFRESH_INTERVAL_MS = 30 * 1000L;

    private static final String PROXIMITY_STATUS_URL = "https://proximity.smartoffice.example/roomstatuses?buildingId=%d";

    private final int mBuildingId;

    private final Runnable mContentChangeRunnable = new Runnable() {

        @Override
        public void run() {
            onContentChanged();
        }
    };

    /**
     * new Handler() binds to the looper of the thread that constructs the loader, so the refresh
     * runnable runs on that thread, and the loader must be constructed on a thread that has a
     * looper.
     */
    private final Handler mHandler = new Handler();

    public RoomProximityStatusLoader(final Context context, final int buildingId) {
        super(context);
        mBuildingId = buildingId;
    }

    @Override
    public Map<MapItem, ProximityInfo> loadInBackground() {
        // Locale.US keeps the %d digits ASCII whatever the device locale is; buildingId 12 gives
        // "...buildingId=12".
        final String url = String.format(Locale.US, PROXIMITY_STATUS_URL, mBuildingId);

        final List<ProximityInfo> result = fetchProximity(url);

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "url=" + url + ", result="
                    + (result == null ? null : result.size() + ", "
                            + Arrays.toString(result.toArray())));
        }

        // Removing before posting keeps at most one refresh pending, even though onStartLoading
        // also posts one, and it restarts the 30 s timer from the end of each load.
        mHandler.removeCallbacks(mContentChangeRunnable);
        mHandler.postDelayed(mContentChangeRunnable, REFRESH_INTERVAL_MS);

        // A null list from fetchProximity is passed on as a null result instead of being mapped.
        return result == null ? null : MapCacheHandler.mapProximityResults(result);
    }

    /**
     * Returns null when Ion gives no result, when the status is not OK, or when the request throws
     * ExecutionException or InterruptedException; these failures are logged only in debug mode.
     */
    private List<ProximityInfo> fetchProximity(final String url) {
        List<ProximityInfo> result = null;

        try {
            final IonUtils.Result<List<ProximityInfo>> ionResult = IonUtils.getAuthIon2(
                    IonUtils.IonInstance.PINNED, new ApplicationContext(getContext()),
                    HttpMethod.GET, url, new TypeToken<List<ProximityInfo>>() {
                    });

            if (ionResult != null) {
                if (ionResult.isStatusOk()) {
                    result = ionResult.getResult();
                } else if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "server error: " + ionResult.getStatusCode());
                }
            }
        } catch (final ExecutionException | InterruptedException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "exception " + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void close(final Map<MapItem, ProximityInfo> data) {
        // nothing to close
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        mHandler.postDelayed(mContentChangeRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        mHandler.removeCallbacks(mContentChangeRunnable);
    }
}
