/*
 * Presents a confirm-or-cancel prompt for calendar access; confirming asks the map view fragment
 * to request the permission, and both buttons dismiss the layer.
 */
package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.incubation.smartoffice.R;

/**
 * Action layer that asks for permission to read the calendar.
 */
public class NeedCalendarPermissionActionLayer extends ActionLayer {

    @Override
    public ActionLayerManager.Level getLevel() {
        // Returns its own level, unlike the other panels in this package, which return ACTION.
        return ActionLayerManager.Level.NEED_CALENDAR_PERMISSION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.need_calendar_permission_action_layer,
                container, false);
        Button enable = (Button) view.findViewById(R.id.confirm);
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is made before dismiss, so the fragment is still reached through
                // this layer.
                getMapViewFragment().requestCalendarPermission();
                dismiss();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

}
