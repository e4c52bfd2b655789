/*
 * An ACTION-level pick-location layer for WiFi collection: it supplies the pin icon, message and
 * confirm text, and on confirmation asks the fragment to collect WiFi data at the chosen geo
 * point.
 */
package com.velnenor.sonymap.actionlayer;

import android.graphics.PointF;

import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.geo.GeoPoint;

import io.incubation.smartoffice.R;

public class CollectWiFiActionLayer extends PickLocationActionLayer {

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public int getIndicatorResId() {
        return R.drawable.location_pin;
    }

    @Override
    public CharSequence getMessageText() {
        // The strings come from getContext, which needs the layer to be attached.
        return getContext().getString(R.string.sonymap_click_to_collect_wifi_message);
    }

    @Override
    public CharSequence getConfirmText() {
        return getContext().getString(R.string.sonymap_click_to_collect_wifi);
    }

    @Override
    public void onConfirmed(final PointF mCurrentMapPoint, final Floor mCurrentFloor,
            final GeoPoint mCurrentGeoPoint) {
        // Only the geo point is passed on; the map point and floor are ignored, unlike the
        // Bluetooth layer, which also passes the map point.
        getMapViewFragment().collectWifiAt(mCurrentGeoPoint);
    }
}
