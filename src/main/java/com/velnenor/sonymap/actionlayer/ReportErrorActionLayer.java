/*
 * Specializes the pick-location flow for reporting a map error. It supplies the location pin, the
 * report texts and the ACTION level, and on confirm passes the picked floor and geo point to the
 * fragment's error report.
 */
package com.velnenor.sonymap.actionlayer;

import android.graphics.PointF;

import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.geo.GeoPoint;

import io.incubation.smartoffice.R;

public class ReportErrorActionLayer extends PickLocationActionLayer {

    @Override
    public int getIndicatorResId() {
        return R.drawable.location_pin;
    }

    @Override
    public CharSequence getMessageText() {
        return getContext().getText(R.string.sonymap_click_to_report_error_message);
    }

    @Override
    public CharSequence getConfirmText() {
        return getContext().getText(R.string.sonymap_click_to_report_error);
    }

    @Override
    public void onConfirmed(PointF worldPoint, Floor floor, GeoPoint indicatorGeoPoint) {
        // The picked world point is not used, and the first argument is passed as null.
        getMapViewFragment().reportErrorAt(null, floor, indicatorGeoPoint);
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

}
