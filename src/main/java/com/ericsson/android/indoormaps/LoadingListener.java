package com.ericsson.android.indoormaps;

/**
 * This callback will always be called on the UI thread.
 */
public interface LoadingListener {

    public enum LoadingState {
        ERROR, FROM_CACHE, FINISHED
    }

    /**
     * requestId is the value passed to MapController.setMap, returned unchanged so callers can
     * match callbacks to their requests.
     */
    public void onMapLoading(LoadingState state, int mapId, int requestId, String message);

    public void onStyleLoading(LoadingState state, int styleId, String message);
}
