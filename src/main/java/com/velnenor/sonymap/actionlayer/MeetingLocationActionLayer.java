/*
 * Shows an upcoming calendar meeting in an action-level panel with event name, time interval and
 * place text, plus a close button. The meeting's matched room is resolved to a map point through
 * the domain cache's auxiliary index twice: in onStart to pin it when isInitialFloor holds, and on
 * a panel tap to center the map. If the room has no point, neither the pin nor the centering
 * happens.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.res.Resources;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.ui.overlays.PinOverlay;

import io.incubation.smartoffice.R;

public class MeetingLocationActionLayer extends ActionLayer implements View.OnClickListener {

    private final NotificationInfo mInfo;

    public MeetingLocationActionLayer(NotificationInfo info) {
        mInfo = info;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.meeting_location_action_layer,
                container, false);
        ((ImageView) view.findViewById(com.velnenor.nlp.R.id.icon))
                .setImageResource(R.drawable.conference_pin);
        TextView title = (TextView) view.findViewById(com.velnenor.nlp.R.id.title);
        title.setText(mInfo.getEventName());
        final TextView time = (TextView) view.findViewById(R.id.time_text);
        // The interval string is built with the view's own resources.
        time.setText(mInfo.getIntervalString(time.getResources()));
        TextView place = (TextView) view.findViewById(R.id.place_text);
        place.setText(mInfo.getLocation());

        // Add close button
        Button close = (Button) view.findViewById(R.id.close);
        Resources res = getContext().getResources();
        ActionLayerUtil.addTintedDrawable(close,
                res.getDrawable(R.drawable.ic_clear_white_18dp),
                res.getColor(R.color.sony_map_accent));
        // Closing only dismisses the layer; the pin is cleared by onStop.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        if (isInitialFloor()) {
            Room room = mInfo.getMatch().getRoom();
            PointF point = DomainCacheHandler.getCurrent().getAuxIndex().getRoomPoint(room);
            // A room without a point gets no pin, but the panel still shows.
            if (point != null) {
                PinOverlay overlay = new PinOverlay(point, R.drawable.conference_pin);
                getMapView().setExtraViewOverlay(overlay, MapView.OverlayLevel.CURRENT_LOCATION);
            }
        }
    }

    @Override
    public void onStop() {
        if (isInitialFloor()) {
            // Clears the slot even when onStart found no point and set nothing.
            getMapView().setExtraViewOverlay(null, MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }

    @Override
    public void onClick(View v) {
        Room room = mInfo.getMatch().getRoom();
        PointF point = DomainCacheHandler.getCurrent().getAuxIndex().getRoomPoint(room);

        if (point != null) {
            // Centers on the room's own floor, which may differ from the floor shown when the
            // layer started.
            getMapViewFragment().centerOnFloorPoint(room.getFloor(), point);
        }
    }
}
