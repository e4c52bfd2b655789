package com.ericsson.android.indoormaps;

import com.ericsson.android.indoormaps.data.IconData;
import com.velnenor.debug.Debug;

/**
 * Contains common functionality needed by an {@link IndoorMapActivity}. It
 * releases all map and icon data when destroyed.
 */
public class IndoorMapHelper {

    private MapView mMapView;

    /**
     * Clears all map associated data.
     */
    protected void destroy() {
        // Both calls need setMapView to have run first, or this throws. The icon data is a shared
        // singleton, so its reset affects every user of it.
        mMapView.getMapData().reset();
        IconData.getInstance().reset();
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "IndoorMapActivity.onDestroy()");
        }
    }

    public void setMapView(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * @return the MapView managed by this class, or null if none has been set
     */
    public MapView getMapView() throws NullPointerException {
        return mMapView;
    }
}
