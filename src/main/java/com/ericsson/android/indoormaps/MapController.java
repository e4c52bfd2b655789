package com.ericsson.android.indoormaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ericsson.android.indoormaps.LoadingListener.LoadingState;
import com.ericsson.android.indoormaps.data.IconData;
import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.android.indoormaps.data.ProximityInfo;
import com.ericsson.android.indoormaps.data.StyleData;
import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.indoormaps.model.Bounds;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapItem;
import com.ericsson.indoormaps.model.MapLink;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.POI;
import com.ericsson.indoormaps.model.Point;
import com.ericsson.indoormaps.model.RefPoint;
import com.ericsson.indoormaps.model.Way;
import com.velnenor.common.AsyncUtil;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * MapController acts as the controller for a {@link MapView}.
 * 
 * The MapController takes care of (asynchronously) loading the map information
 * from the database.
 * 
 * It also takes care of loading styles asynchronously.
 * 
 */
public class MapController {

    /**
     * One queued load request. requestId is never read here, only passed back in callbacks.
     */
    private static class MapLoadItem {
        final int mMapId;
        final int mRequestId;

        public MapLoadItem(int mapId, int requestId) {
            mMapId = mapId;
            mRequestId = requestId;
        }
    }

    private static class MapDataResult {
        final MapData mMapData;
        final StyleData mStyleData;

        public MapDataResult(MapData mapData, StyleData styleData) {
            mMapData = mapData;
            mStyleData = styleData;
        }
    }

    /**
     * Runs on a single-threaded executor, so loads finish one at a time and in queue order. The
     * background work uses the database and the style controller, and all callbacks run on the UI
     * thread.
     */
    private class MapDataUpdateTask extends AsyncTask<Void, LoadingState, MapDataResult> {
        private final MapLoadItem mItem;

        public MapDataUpdateTask(MapLoadItem mapLoadItem) {
            mItem = mapLoadItem;
        }

        @Override
        protected MapDataResult doInBackground(Void... voidData) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "MapController.loadNextInQueue() mapId: " + mItem.mMapId);
            }

            final MapData mapData;
            // Asking again for the last loaded map id reuses its MapData and skips the database.
            if (mapIsLoaded(mItem.mMapId)) {
                // Don't need to load since we already have the map data
                mapData = mLastMapData;
            } else {
                mapData = new MapData();
                // Recorded before it is filled, so a later request for the same map can reuse this
                // instance.
                mLastMapData = mapData;

                final boolean mapExist = mDatabaseProxy.mapExist(mDatabaseProxy.createCtx(),
                        mItem.mMapId);
                if (mapExist) {
                    // Sent before the data is read, so the listener hears FROM_CACHE while the
                    // load is still running.
                    publishProgress(LoadingState.FROM_CACHE);
                    populateMapData(mItem.mMapId, mapData);
                } else {
                    Debug.D.logE(getClass(), "Could not load map!");
                    publishProgress(LoadingState.ERROR);
                    return null;
                }
            }

            // A debug style id overrides the recommended style of the map
            final int styleId = mDebugStyleId == -1 ? mapData.getRecommendedStyleId()
                    : mDebugStyleId;

            // The style is loaded synchronously here, so the result always carries both map and
            // style together.
            final StyleData styleData = mStyleController.loadStyleDataSync(styleId);
            return new MapDataResult(mapData, styleData);
        }

        @Override
        protected void onProgressUpdate(LoadingState... values) {
            // Every publishProgress call passes exactly one state, so only the first value is
            // read.
            final LoadingState state = values[0];
            switch (state) {
                case FROM_CACHE:
                    sendMapLoadingCallback(state, mItem.mMapId, mItem.mRequestId,
                            "Loading map from cache.");
                    break;
                case ERROR:
                    sendMapLoadingCallback(state, mItem.mMapId, mItem.mRequestId,
                            "Error loading map");
                    break;
                default:
                    break;
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(MapDataResult result) {
            if (result == null) {
                // The map could not be loaded; keep the current map and go on with the queue.
                loadNextInQueue();
                return;
            }

            // Sets the map on the view and starts the next queued load before the style is handled
            // below.
            updateMapData(result, mItem.mRequestId);
            // If no style is available, just draw the map
            if (result.mStyleData != null && result.mStyleData.getStyleId() != -1) {
                updateStyles(result.mStyleData);
                sendStyleLoadingCallback(LoadingListener.LoadingState.FINISHED, result.mStyleData
                        .getStyleId(), "Style successfully loaded");
            } else {
                // Makes the map draw even though no style was loaded.
                updateStylesForced();
            }
        }
    }

    private LoadingListener mLoadingListener;

    private final Context mContext;

    private final DatabaseProxy mDatabaseProxy;
    private final MapView mMapView;
    private final StyleController mStyleController;

    /**
     * Requests made while a load is running wait here and are picked up after it finishes.
     */
    private final Queue<MapLoadItem> mMapLoadQueue;
    /**
     * True from the start of a task until the queue is found empty. It is read and written on the
     * UI thread.
     */
    private boolean mMapIsLoading;

    protected MapController(Context context, MapView mapView) {
        mContext = context;
        mMapView = mapView;
        mDatabaseProxy = DatabaseProxy.getInstance(context);
        mMapLoadQueue = new ConcurrentLinkedQueue<MapLoadItem>();
        mLastMapData = null;
        mStyleController = new StyleController(mDatabaseProxy);
    }

    /**
     * Force reload of map and style.
     */
    public void forceReload() {
        // With no cached map, the next request for any map id reads the database again.
        mLastMapData = null;
        mStyleController.forceReload();
    }

    /**
     * Sets the map that should be shown
     * 
     * @param mapId The ID for the map
     * @param requestId The value in callbacks for tracking the this load
     */
    public void setMap(int mapId, int requestId) {
        loadMap(mapId, requestId);
    }

    /**
     * Volatile because the background task reads it. -1 means use the map's recommended style.
     */
    private volatile int mDebugStyleId = -1;

    public void setDebugStyleId(int id) {
        mDebugStyleId = id;
    }

    public void setCenter(Point point) {
        mMapView.snapTo(point.getX(), point.getY());
    }

    public void animateTo(Point point) {
        mMapView.animateTo(point);
    }

    public void setSelectedMapItem(MapItem item) {
        mMapView.setSelectedMapItem(item);
    }

    public void setProximityData(Map<MapItem, ProximityInfo> items) {
        mMapView.setProximityData(items);
    }

    /**
     * Puts a MapLoadItem in the queue and starts the load if no other is in
     * progress.
     * 
     * @param mapId The ID for the map
     * @param requestId The value in callbacks for tracking the this load
     */
    private void loadMap(int mapId, int requestId) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "MapController.loadMap() mapId: " + mapId + " previous mapId: "
                    + mMapView.getMapData().getMapId());
        }
        mMapLoadQueue.add(new MapLoadItem(mapId, requestId));
        // If a load is already running, updateMapData starts this item once that load ends.
        if (!mMapIsLoading) {
            loadNextInQueue();
        }
    }

    /**
     * Loads the next item in the queue, this shall be called from the UI thread
     * since it is also called from updateMapData which is done on the UI
     * thread.
     */
    protected void loadNextInQueue() {
        final MapLoadItem nextItem = mMapLoadQueue.poll();
        if (nextItem != null) {
            mMapIsLoading = true;
            new MapDataUpdateTask(nextItem).executeOnExecutor(
                    AsyncUtil.MAX_PRIO_SINGLE_THREADED_EXECUTOR);
        } else {
            // Cleared only when nothing is left, so the next loadMap call starts a load at once.
            mMapIsLoading = false;
        }
    }

    /**
     * Method used to send progress info when loading a map. Shall be called on
     * the UI thread to ensure that everything is state is set correctly
     * 
     * @param state The state of the current loading progress
     * @param mapId The ID for the map
     * @param requestId The value in callbacks for tracking the this load
     * @param message The message describing the progress
     */
    private void sendMapLoadingCallback(LoadingState state, int mapId, int requestId,
            String message) {
        // ERROR ends the current load, so the next loadMap call can start a new one.
        if (state == LoadingState.ERROR) {
            // There was an error during loading, reset mMapIsLoading so we can
            // fetch the next item in the queue
            mMapIsLoading = false;
        }
        if (mLoadingListener != null) {
            mLoadingListener.onMapLoading(state, mapId, requestId, message);
        }
    }

    /**
     * Method used to send progress info when loading a style. Shall be called
     * on the UI thread to ensure that everything is state is set correctly
     * 
     * @param state The state of the current loading progress
     * @param styleId The ID for the style
     * @param message The message describing the progress
     */
    protected void sendStyleLoadingCallback(LoadingState state, int styleId, String message) {
        if (mLoadingListener != null) {
            mLoadingListener.onStyleLoading(state, styleId, message);
        }
    }

    /**
     * Set by the background task, and cleared by forceReload to stop reuse.
     */
    private MapData mLastMapData;

    private boolean mapIsLoaded(int mapId) {
        return mLastMapData != null && mLastMapData.getMapId() == mapId;
    }

    private void populateMapData(int mapId, MapData mapData) {

        long startTime = 0;
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "MapController.populateMapData()");
            startTime = System.currentTimeMillis();
        }
        mapData.reset();
        final DbCtx dbCtx = mDatabaseProxy.createCtx();

        // All reads share one transaction. setTransactionSuccessful runs only after every read,
        // and endTransaction in the finally block closes the transaction even when a read throws.
        dbCtx.beginTransaction();
        try {
            final int floorId = mDatabaseProxy.getFloorId(dbCtx, mapId);
            final int buildingId = mDatabaseProxy.getBuildingId(dbCtx, mapId);
            final BuildingDescriptionM buildingDescription = mDatabaseProxy
                    .getBuilding(dbCtx, buildingId);
            mapData.setFloorId(floorId);
            mapData.setMapId(mapId);

            // The way tags which are used in the ways specifically saved in
            // specific collections and are excluded from the otherways
            // collections
            final HashMap<String, String> knownWayTags = new HashMap<String, String>();
            // Keep these pairs in step with the getWays calls below. A pair fetched but not listed
            // appears twice, and a pair listed but not fetched is never loaded.
            knownWayTags.put("room", "yes");
            knownWayTags.put("area", "yes");
            knownWayTags.put("building", "yes");
            knownWayTags.put("highway", "indoor");
            knownWayTags.put("door", "yes");
            knownWayTags.put("wall", "yes");

            // Get the ways and nodes
            final Map<Integer, Way> rooms = mDatabaseProxy.getWays(dbCtx, mapId, "room", "yes");
            final Map<Integer, Way> areas = mDatabaseProxy.getWays(dbCtx, mapId, "area", "yes");
            final Bounds bounds = mDatabaseProxy.getBounds(dbCtx, mapId);
            final Map<Integer, Way> buildings = mDatabaseProxy.getWays(dbCtx, mapId, "building",
                    "yes");
            final Map<Integer, Way> routes = mDatabaseProxy.getWays(dbCtx, mapId, "highway",
                    "indoor");

            final Map<Integer, Way> doors = mDatabaseProxy.getWays(dbCtx, mapId, "door", "yes");
            final Map<Integer, Way> walls = mDatabaseProxy.getWays(dbCtx, mapId, "wall", "yes");

            // Ways not matching any of the known way tags
            final HashMap<Integer, Way> otherways = mDatabaseProxy.getWaysExcept(dbCtx, mapId,
                    knownWayTags);

            final Map<Integer, Node> nodes = mDatabaseProxy.getNodes(dbCtx, mapId);

            final Map<Integer, POI> pois = mDatabaseProxy.getPOIs(dbCtx, mapId);
            final String floorName = mDatabaseProxy.getFloorName(dbCtx, floorId, buildingId);
            final String floorPrefix = mDatabaseProxy.getFloorPrefix(dbCtx, floorId, buildingId);
            final Map<Integer, RefPoint> refPoints = mDatabaseProxy.getRefPoints(dbCtx, mapId);
            // Get the mapLinks
            final Map<Integer, MapLink> mapLinks = mDatabaseProxy.getMapLinks(dbCtx, mapId);
            // Get the NodeTag map
            final Map<Integer, HashMap<String, String>> nodeTags = mDatabaseProxy.getNodeTags(dbCtx,
                    mapId);
            // Get the recommended style id
            final int recommendedStyleId = mDatabaseProxy.getRecommendedStyleId(dbCtx, mapId);

            mapData.mergeBuildingDescription(buildingDescription);

            mapData.setFloorName(floorName);
            mapData.setFloorPrefix(floorPrefix);
            mapData.setBounds(bounds);
            mapData.setBuildings(buildings.values());
            mapData.setRoutes(routes.values());
            mapData.setPOIs(pois.values());
            mapData.setReferencePoints(refPoints.values());

            mapData.addRooms(rooms);
            mapData.addAreas(areas);
            mapData.addNodes(nodes);
            mapData.setMapLinks(mapLinks);
            mapData.setOtherways(otherways);
            mapData.setDoors(doors);
            mapData.setWalls(walls);
            mapData.setNodeTags(nodeTags);
            mapData.setRecommendedStyleId(recommendedStyleId);

            if (Debug.DEBUGMODE) {
                final long endTime = System.currentTimeMillis();
                // Elapsed milliseconds to seconds, for example 1500 ms gives 1.5.
                final float seconds = (endTime - startTime) / 1000.0f;
                Debug.D.logD(getClass(), "Populating map data took: " + seconds + " seconds");
            }
            dbCtx.setTransactionSuccessful();
        } finally {
            dbCtx.endTransaction();
        }
    }

    public void setExtraOverlay(Overlay poiOverlay, MapView.OverlayLevel overlayLevel) {
        mMapView.setExtraOverlay(poiOverlay, overlayLevel);
    }

    public void setExtraViewOverlay(ViewOverlay viewOverlay, MapView.OverlayLevel overlayLevel) {
        mMapView.setExtraViewOverlay(viewOverlay, overlayLevel);
    }

    protected Context getContext() {
        return mContext;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        mLoadingListener = loadingListener;
    }

    public Bitmap getBitmap(POI poi) {
        return IconData.getInstance().getBitmap(poi.getStyle(), mContext);
    }

    /**
     * Called on the UI thread from onPostExecute. It always ends by starting the next queued load,
     * which keeps the queue draining.
     */
    private void updateMapData(MapDataResult dataResult, int requestId) {
        final MapData mapData = dataResult.mMapData;
        final StyleData styleData = dataResult.mStyleData;
        if (dataResult.mMapData != null) {
            // If loading was ok
            if (styleData != null) {
                // Styles are applied before the data reaches the view, so the first draw is
                // already styled.
                mapData.updateStyles(styleData);
            }
            mMapView.setData(mapData);
            sendMapLoadingCallback(LoadingState.FINISHED, mapData.getMapId(), requestId,
                    "Map successfully loaded");
        } else {
            sendMapLoadingCallback(LoadingState.FINISHED, mMapView.getMapData().getMapId(),
                    requestId, "Map already loaded");
        }

        // Next
        loadNextInQueue();
    }

    public void updateStyles(StyleData styleData) {
        final MapData mapData = mMapView.getMapData();
        // Locks the view's current MapData so this change does not interleave with other code
        // holding the same lock.
        synchronized (mapData) {
            mapData.updateStyles(styleData);
        }
        // The view is told about the change only after the lock is released.
        mMapView.onStyleChanged();
    }

    protected void updateStylesForced() {
        final MapData mapData = mMapView.getMapData();
        synchronized (mapData) {
            mapData.forceStyleDataSet();
        }
    }
}
