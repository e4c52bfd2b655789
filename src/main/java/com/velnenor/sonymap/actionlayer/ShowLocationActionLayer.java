/*
 * Displays a received location as a message bar whose text is the location name, or a generic
 * fallback when the name is empty. On the initial floor, onStart places the supplied indicator
 * overlay in the current-location slot, and onStop clears it. The close button dismisses the
 * layer. When the parsed URI carries a geo point, tapping the bar loads the map at that point.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.ViewOverlay;

import io.incubation.smartoffice.R;

/**
 * ShowLocationActionLayer is used to show a received location to the user. An indicator overlay
 * will be shown on the initial floor pointing to the selected location.
 */
public class ShowLocationActionLayer extends ActionLayer {

    private final ViewOverlay mOverlay;
    private final LocationUri mParsedUri;

    public ShowLocationActionLayer(ViewOverlay overlay, LocationUri parsedUri) {
        mOverlay = overlay;
        mParsedUri = parsedUri;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.show_location_action_layer, parent, false);

        TextView text1Message = (TextView)view.findViewById(R.id.text1);
        text1Message.setText(getMessage(view.getContext()));

        Button closeButton = (Button)view.findViewById(R.id.close);
        Resources res = getContext().getResources();
        // Tints the clear icon with the map accent color before attaching it to the close button.
        ActionLayerUtil.addTintedDrawable(closeButton, res.getDrawable(R.drawable.ic_clear_white_18dp),
                res.getColor(R.color.sony_map_accent));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Without a geo point the bar itself gets no click listener, so only the close button
        // reacts.
        if (mParsedUri.geoPoint() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMapViewFragment().loadMapFromGeoPoint(mParsedUri.geoPoint());
                }
            });
        }
        return view;
    }

    private String getMessage(Context context) {
        String roomString = mParsedUri.locationName();
        if (TextUtils.isEmpty(roomString)) {
            roomString = context.getResources().getString(R.string.sonymap_showing_received_location);
        }
        return roomString;
    }

    @Override
    public void onStart() {
        // The indicator overlay is tied to the initial floor; on any other floor the
        // current-location slot is left untouched.
        if (isInitialFloor()) {
            getMapView().setExtraViewOverlay(mOverlay,
                    MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }

    @Override
    public void onStop() {
        // Applies the same floor check as onStart before clearing the current-location slot.
        if (isInitialFloor()) {
            getMapView().setExtraViewOverlay(null,
                    MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }
}
