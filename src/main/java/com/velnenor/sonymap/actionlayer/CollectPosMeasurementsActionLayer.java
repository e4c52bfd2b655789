/*
 * Bottom-sheet layer at ACTION level for taking position measurements at the map's screen centre.
 * Between onStart and onStop a pulsing pin marks that centre. Three buttons share one listener
 * that starts a single scan, starts a non-single scan, or sends the results, and taps on map items
 * are swallowed.
 */
package com.velnenor.sonymap.actionlayer;

import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.ViewOverlay;
import com.velnenor.sonymap.ui.overlays.PulsePinOverlay;

import io.incubation.smartoffice.R;

public class CollectPosMeasurementsActionLayer extends ActionLayer {

    private void doConfirmed(boolean singleScan) {
        MapView mapView = getMapViewFragment().getMapView();
        // Takes the world point under the screen centre, the same spot the pulsing pin marks in
        // onStart.
        final PointF mapPoint = mapView.getCenterWorldPoint();
        final GeoPoint geoPoint = getMapViewFragment().geoPointFromCurrentMapPoint(mapPoint);
        // When no geo point is found for this map point, nothing is collected and the user gets no
        // message.
        if (geoPoint != null) {
            getMapViewFragment().collectPosMeasurementsAt(mapPoint, geoPoint, singleScan);
        }
    }

    private void doSend() {
        getMapViewFragment().sendPositionMeasurementResult();
    }

    public CharSequence getCancelText() {
        return getContext().getText(R.string.sonymap_cancel);
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    /**
     * The manager returns this value from its own onMapItemSelected, so true stops any further
     * handling of the tap.
     */
    @Override
    public boolean onMapItemSelected(final MapItem mapItem) {
        //Items are non-interactive while collecting position measurements
        return true;
    }

    public int getIndicatorResId() {
        return R.drawable.location_pin;
    }

    public CharSequence getMessageText() {
        return getContext().getString(R.string.sonymap_click_to_collect_pos_message);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
        final View view = inflater.inflate(R.layout.collect_pos_action_layer, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageResource(getIndicatorResId());
        final TextView message = (TextView) view.findViewById(R.id.text1);
        message.setText(getMessageText());

        final Button buttonSingle = (Button) view.findViewById(R.id.single);
        buttonSingle.setText(getContext().getString(R.string.sonymap_click_to_collect_single));
        // All three buttons share mClickListener, which tells them apart by view id.
        buttonSingle.setOnClickListener(mClickListener);

        final Button buttonSubscribe = (Button) view.findViewById(R.id.subscribe);
        buttonSubscribe.setText(getContext().getString(R.string.sonymap_click_to_collect_subscribe));
        buttonSubscribe.setOnClickListener(mClickListener);

        final Button buttonSend = (Button) view.findViewById(R.id.send);
        buttonSend.setText(getContext().getString(R.string.sonymap_click_to_collect_send));
        buttonSend.setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public void onStart() {
        // Placing the pin at SCREEN_CENTER matches getCenterWorldPoint in doConfirmed, so the pin
        // shows where a measurement will be taken.
        ViewOverlay pin = new PulsePinOverlay(MapView.SCREEN_CENTER, getIndicatorResId());
        getMapView().setExtraViewOverlay(pin, MapView.OverlayLevel.CURRENT_LOCATION);
    }

    @Override
    public void onStop() {
        // Passing null clears the pin; the manager calls onStop when another layer takes the sheet
        // or this one is removed.
        getMapView().setExtraViewOverlay(null, MapView.OverlayLevel.CURRENT_LOCATION);
    }

    /**
     * Initialized when the layer is built, so it is ready before onCreateView hands it to the
     * buttons.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After removal the manager is null and getMapViewFragment would throw, so a click
            // arriving late is ignored.
            if (isAttached()) {
                // single calls doConfirmed(true), subscribe calls doConfirmed(false) and send
                // calls doSend; any other id does nothing.
                switch (v.getId()) {
                    case R.id.single:
                        doConfirmed(true);
                        break;
                    case R.id.send:
                        doSend();
                        break;
                    case R.id.subscribe:
                        doConfirmed(false);
                        break;
                }
            }
        }
    };
}
