/*
 * Shows a prompt with a confirm button and an optional cancel button while a pulsing pin, drawn
 * with the subclass's indicator, sits at the screen center. onStart installs the pin overlay and
 * onStop clears the same pulse slot. Both buttons go through one shared listener that runs the
 * matching action and then dismisses the layer. Confirming converts the map's center world point
 * into a geo point and passes the point, the current floor and the geo point to the subclass's
 * onConfirmed.
 */
package com.velnenor.sonymap.actionlayer;

import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.ViewOverlay;
import com.velnenor.sonymap.ui.overlays.PulsePinOverlay;

import io.incubation.smartoffice.R;

/**
 * Action layer for asking the user to pick a location on the map. The picked location is the
 * current map view center point, marked with a pulsing pin using the subclass' indicator.
 */
public abstract class PickLocationActionLayer extends ActionLayer {

    /**
     * Clicks are ignored once the layer is detached; otherwise either button ends in dismiss, so
     * the subclass's onConfirmed or onCancelled runs before the layer goes away.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAttached()) {
                switch (v.getId()) {
                    case R.id.cancel:
                        onCancelled();
                        break;
                    case R.id.confirm:
                        doConfirmed();
                        break;
                }
                dismiss();
            }
        }
    };

    /**
     * The same drawable is used for the prompt icon and for the pulsing center pin installed in
     * onStart.
     */
    public abstract int getIndicatorResId();

    public abstract void onConfirmed(
            PointF worldPoint,
            Floor floor,
            GeoPoint indicatorGeoPoint);

    public void onCancelled() {
        // Override in sub-classes to handle cancelled event
    }

    public abstract CharSequence getMessageText();

    public CharSequence getCancelText() {
        return getContext().getText(R.string.sonymap_cancel);
    }

    public abstract CharSequence getConfirmText();

    @Override
    public boolean onMapItemSelected(MapItem item) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.pick_location_action_layer, parent, false);

        ImageView pinImageView = (ImageView)view.findViewById(R.id.icon);
        pinImageView.setImageResource(getIndicatorResId());

        TextView text1Message = (TextView)view.findViewById(R.id.text1);
        text1Message.setText(getMessageText());

        Button confirmButton = (Button)view.findViewById(R.id.confirm);
        confirmButton.setText(getConfirmText());
        confirmButton.setOnClickListener(mClickListener);

        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        CharSequence text = getCancelText();
        // When getCancelText returns null the cancel button is removed from the layout, so
        // onCancelled can no longer be triggered from this view.
        if (text != null) {
            cancelButton.setText(text);
            cancelButton.setOnClickListener(mClickListener);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        return view;
    }

    private void doConfirmed() {
        MapView mapView = getMapViewFragment().getMapView();
        // The center world point is used because the pulsing pin is drawn at the screen center, so
        // it is the spot the user sees marked.
        PointF point = mapView.getCenterWorldPoint();
        Floor floor = getMapViewFragment().getCurrentFloor();

        GeoPoint p = getMapViewFragment().geoPointFromCurrentMapPoint(point);
        // When no geo point can be derived, onConfirmed is skipped, but the click listener still
        // dismisses the layer afterwards.
        if (p != null) {
            onConfirmed(point, floor, p);
        }
    }

    @Override
    public void onStart() {
        ViewOverlay pulseOverlay = new PulsePinOverlay(
                MapView.SCREEN_CENTER, getIndicatorResId());
        // Registering at PULSE_OVERLAY lets onStop remove exactly this overlay by passing null for
        // the same level.
        getMapView().setExtraViewOverlay(pulseOverlay, MapView.OverlayLevel.PULSE_OVERLAY);
    }

    @Override
    public void onStop() {
        getMapView().setExtraViewOverlay(null, MapView.OverlayLevel.PULSE_OVERLAY);
    }

}
