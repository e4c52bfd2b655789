/*
 * Shows a received location on the map: the parent op resolves the geo point to a map point, and
 * onLoadedPoint places a pulsing pin there inside an action layer that also carries the incoming
 * location URI.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.PointF;

import com.velnenor.sonymap.actionlayer.ShowLocationActionLayer;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.mapview.ViewOverlay;
import com.velnenor.sonymap.ui.overlays.PulsePinOverlay;

import io.incubation.smartoffice.R;

public class ShowIncomingLocationOp extends CenterOnGeoPointOp{
    private final LocationUri mUri;

    public ShowIncomingLocationOp(GeoPoint geoPoint, LocationUri uri) {
        super(geoPoint);
        mUri = uri;
    }

    @Override
    protected void onLoadedPoint(MapViewFragment fragment, PointF point) {
        ViewOverlay viewOverlay = new PulsePinOverlay(point, R.drawable.location_pin);
        fragment.getActionLayerManager().add(new ShowLocationActionLayer(viewOverlay, mUri));
    }
}
