/*
 * Shows a bar at the UPDATE_LOCATION_SETTINGS level that holds a location-settings action chosen
 * by the caller. Confirm hands that action to the map fragment and dismisses the bar; cancel only
 * dismisses.
 */
package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.sonymap.fragments.MapViewFragment;

import io.incubation.smartoffice.R;

public class UpdateLocationSettingsActionLayer extends ActionLayer {

    private final MapViewFragment.LocationSettingsAction mAction;

    public UpdateLocationSettingsActionLayer(MapViewFragment.LocationSettingsAction action) {
        mAction = action;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.UPDATE_LOCATION_SETTINGS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(
                R.layout.update_location_settings_action_layer,
                parent, false);

        Button btn = (Button)view.findViewById(R.id.confirm);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMapViewFragment().performLocationSettingsAction(mAction);
                dismiss();
            }
        });

        // The btn variable is reused for the cancel button; the confirm listener is already
        // attached, so reassigning the variable does not affect it.
        btn = (Button)view.findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
