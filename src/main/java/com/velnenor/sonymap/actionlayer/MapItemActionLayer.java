/*
 * Shows a tapped map item in an action-level panel: its name, room status text and a three-dot
 * popup menu offering room status details, sharing and details. The room status entry appears only
 * when the ShowRoomStatusDetails preference is on and status data exists, and details only when
 * the item has a content URL. Menu choices and taps on the panel are forwarded to the map view
 * fragment with the stored geo point. While the layer is started and isInitialFloor holds, a pin
 * marks the item's center.
 */
package com.velnenor.sonymap.actionlayer;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.ui.overlays.PinOverlay;
import com.velnenor.sonymap.ui.widgets.DotMenuDrawable;
import com.velnenor.sonymap.utils.MapItemName;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

public class MapItemActionLayer extends ActionLayer {
    private final MapItem mMapItem;
    /**
     * May be null; showRoomStatus then hides the room status menu entry.
     */
    private final RoomStatus mRoomStatus;
    private final GeoPoint mGeoPoint;

    public MapItemActionLayer(MapItem mapItem, GeoPoint geoPoint, RoomStatus info) {
        mMapItem = mapItem;
        mRoomStatus = info;
        mGeoPoint = geoPoint;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.map_item_action_layer,
                container, false);
        String mapItemName = MapItemName.getMapItemName(getContext(), mMapItem);
        ((ImageView) view.findViewById(com.velnenor.nlp.R.id.icon))
                .setImageResource(R.drawable.location_pin);
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setText(mapItemName);
        TextView text2 = (TextView) view.findViewById(com.velnenor.nlp.R.id.text2);
        text2.setText(RoomStatusText.getText(getContext(), mRoomStatus));
        ImageButton dotMenu = (ImageButton) view.findViewById(R.id.dot_menu);
        // The dots take the title text's current colour so the menu button matches the layout's
        // text.
        setDotDrawable(dotMenu, text1.getCurrentTextColor());
        final PopupMenu p = new PopupMenu(getContext(), dotMenu);
        p.inflate(R.menu.map_item_popup_menu);
        p.setOnMenuItemClickListener(mMenuListener);
        // Visibility is set right after inflating, before the menu can be shown; items not found
        // in the menu are skipped by setMenuItemVisible.
        setMenuItemVisible(p.getMenu().findItem(R.id.room_status), showRoomStatus());
        setMenuItemVisible(p.getMenu().findItem(R.id.details), hasContentUrl());
        setDragToOpenListener(dotMenu, p);
        dotMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p.show();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the panel opens the map at the item's geo point.
                getMapViewFragment().loadMapFromGeoPoint(mGeoPoint);
            }
        });

        return view;
    }

    /**
     * Null-safe, so a menu resource lacking one of the looked-up items does not crash.
     */
    private void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void setDotDrawable(ImageButton dotMenu, int color) {
        Drawable dots = new DotMenuDrawable(getContext().getResources(), color);
        dotMenu.setImageDrawable(dots);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setDragToOpenListener(ImageButton dotMenu, PopupMenu p) {
        // PopupMenu drag-to-open exists only from API 19, so older devices open the menu by tap
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dotMenu.setOnTouchListener(p.getDragToOpenListener());
        }
    }

    private boolean showRoomStatus() {
        final SharedPreferences p = SharedPrefsUtils.getPrefs(getContext());
        // Defaults to off when the preference has never been set.
        boolean enabled = p.getBoolean("ShowRoomStatusDetails", false);
        return enabled && mRoomStatus != null;
    }

    private boolean hasContentUrl() {
        return mMapItem.getContentUrl() != null;
    }

    @Override
    public void onStart() {
        if (isInitialFloor()) {

            // The pin is placed at the item's center on the floor the layer started on.
            PinOverlay overlay = new PinOverlay(mMapItem.getCenter(), R.drawable.location_pin);
            getMapView().setExtraViewOverlay(overlay, MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }

    @Override
    public void onStop() {
        if (isInitialFloor()) {
            getMapView().setExtraViewOverlay(null, MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }

    private PopupMenu.OnMenuItemClickListener mMenuListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Every menu item is reported as handled, whether or not doAction has a case for it.
            doAction(item.getItemId(), getInitialMap(), mGeoPoint);
            return true;
        }
    };

    private void doAction(int viewId, Floor floor, GeoPoint geoPoint) {
        // Ids without a case do nothing.
        switch (viewId) {
            case R.id.room_status: {
                getMapViewFragment().showRoomStatusDetails(mMapItem, mRoomStatus);
            }
                break;

            case R.id.share: {
                getMapViewFragment().shareLocationAt(mMapItem, geoPoint);
            }
                break;

            case R.id.details: {
                getMapViewFragment().showLocationInfoFragment(mMapItem, geoPoint);
            }
                break;
        }
    }

}
