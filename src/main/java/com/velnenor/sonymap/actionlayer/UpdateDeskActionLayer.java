/*
 * Specializes the pick-location flow for moving the user's desk. It shows the home pin, and on
 * confirm stores the picked geo point as the desk location through the map fragment.
 */
package com.velnenor.sonymap.actionlayer;

import android.graphics.PointF;

import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.ui.overlays.MyDeskOverlay;

import io.incubation.smartoffice.R;

/**
 * Action layer for updating the desk location. The desk overlay is disabled while picking.
 */
public class UpdateDeskActionLayer extends PickLocationActionLayer {

    private final MyDeskOverlay mMyDeskOverlay;

    public UpdateDeskActionLayer(MyDeskOverlay myDeskOverlay) {
        mMyDeskOverlay = myDeskOverlay;
    }

    @Override
    public int getIndicatorResId() {
        return R.drawable.home_pin;
    }

    @Override
    public CharSequence getMessageText() {
        return getContext().getText(R.string.sonymap_click_to_update_desk_location_header);
    }

    @Override
    public CharSequence getConfirmText() {
        return getContext().getText(R.string.sonymap_click_to_update_desk_button_text);
    }

    @Override
    public void onConfirmed(PointF worldPoint, Floor floor, GeoPoint indicatorGeoPoint) {
        // Only the geo point is used; the world point and floor are ignored.
        getMapViewFragment().setDeskLocationAt(indicatorGeoPoint);
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public void onStart() {
        // super.onStart installs the pulsing pin first, then the desk overlay is disabled; onStop
        // re-enables it after the pin is removed. A null overlay skips both steps.
        super.onStart();
        if (mMyDeskOverlay != null) {
            mMyDeskOverlay.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMyDeskOverlay != null) {
            mMyDeskOverlay.setEnabled(true);
        }
    }

}
