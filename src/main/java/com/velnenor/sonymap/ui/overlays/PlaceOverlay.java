/*
 * Shows a room name as a clickable bubble view pinned above a map item's centre. The overlay
 * framework uses getPoint, getAnchorY and isScaled to place the view that getView inflates. A
 * click turns the centre into a GeoPoint on the map's current building and floor and passes it to
 * PlaceListener. The bubble background is wrapped so that its alpha follows the pressed state.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Projection;
import com.ericsson.android.indoormaps.ViewOverlay;
import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.indoormaps.model.GeoPoint;
import com.ericsson.indoormaps.model.Location;
import com.ericsson.indoormaps.model.MapItem;
import com.ericsson.indoormaps.model.Point;
import com.velnenor.sonymap.R;

/**
 * Overlay used to display information about a place.
 */
public class PlaceOverlay extends ViewOverlay {

    public interface PlaceListener {

        void onPlaceClicked(PlaceOverlay placeOverlay, GeoPoint geoPoint);
    }

    private final Point mPoint;
    private final String mRoomName;
    private final PlaceListener mPlaceListener;
    private final MapItem mMapItem;

    public PlaceOverlay(final Context context, PlaceListener placeListener, MapItem mapItem,
                        String roomName) {
        super();
        mMapItem = mapItem;
        mPoint = mapItem.getCenter();
        // A null room name becomes empty, so the TextView and getRoomName never receive null.
        mRoomName = roomName != null ? roomName : "";
        mPlaceListener = placeListener;
    }

    @Override
    public boolean isScaled() {
        return false;
    }

    @Override
    public Point getPoint() {
        return mPoint;
    }

    @Override
    public float getAnchorY() {
        return 1f; // Anchored at bottom, textbox floats above the location.
    }

    @Override
    public View getView(final Context context, final MapView mapView) {

        final ViewGroup view = (ViewGroup) View.inflate(context, R.layout.place_overlay, null);

        TextView tv = (TextView) view.findViewById(R.id.text1);
        tv.setText(mRoomName);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The building and floor are read at click time, so the GeoPoint reflects the
                // floor the map shows then, not the one shown when the view was made.
                final Projection proj = mapView.getProjection();
                MapData mapData = mapView.getMapData();
                GeoPoint geopoint = proj.getGeoPoint(new Location(mPoint, mapData.getBuilding()
                        .getBuildingId(), mapData.getFloorId()));
                mPlaceListener.onPlaceClicked(PlaceOverlay.this, geopoint);
            }
        });

        // Make the bubble semi-transparent until the user presses it.
        Drawable wrapped = context.getResources().getDrawable(R.drawable.sonymap_bubble);
        view.setBackground(new ToggleTransparencyDrawable(wrapped));

        return view;
    }

    public MapItem getMapItem() {
        return mMapItem;
    }

    public String getRoomName() {
        return mRoomName;
    }

    /** Drawable that distinguishes PRESSED from UNPRESSED states by setting alpha accordingly */
    private static class ToggleTransparencyDrawable extends Drawable implements Drawable.Callback {
        private static final int[] PRESSED = {android.R.attr.state_pressed};

        private final Drawable mWrapped;
        private boolean mPressed;
        /**
         * mPressed starts false, the same as unpressed, so mInitialState forces the first
         * onStateChange to apply an alpha; without it, an unpressed first state would match and
         * the bubble would keep full alpha.
         */
        private boolean mInitialState;

        public ToggleTransparencyDrawable(Drawable wrapped) {
            mWrapped = wrapped;
            // Registering as callback lets the wrapped drawable's invalidate and schedule requests
            // reach this drawable, which passes them on to its own host view through the methods
            // at the end of the class.
            mWrapped.setCallback(this);
            mInitialState = true;
        }

        @Override
        public void draw(Canvas c) { mWrapped.draw(c); }

        @Override
        protected void onBoundsChange(Rect bounds) { mWrapped.setBounds(bounds); }

        @Override
        public int getIntrinsicWidth() { return mWrapped.getIntrinsicWidth(); }

        @Override
        public int getIntrinsicHeight() { return mWrapped.getIntrinsicHeight(); }

        /**
         * Passing the wrapped padding through lets the view pad its content as the bubble image
         * requires.
         */
        @Override
        public boolean getPadding(Rect padding) { return mWrapped.getPadding(padding); }

        /**
         * Returning true makes the view hand its state changes to onStateChange.
         */
        @Override
        public boolean isStateful() { return true; }

        @Override
        protected boolean onStateChange(int[] state) {
            // Pressing sets alpha 255 and returns true so the view redraws. A later state that is
            // still pressed returns false and changes nothing. Releasing goes back to 200.
            boolean buttonPressed = StateSet.stateSetMatches(PRESSED, state);
            if (mInitialState || buttonPressed != mPressed) {
                mInitialState = false;
                mPressed = buttonPressed;
                mWrapped.setAlpha(mPressed ? 255 : 200);
                invalidateSelf();
                return true;
            }
            return false;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is owned by the pressed state, so outside callers cannot set it.
            throw new UnsupportedOperationException("reserved for pressed state");
        }

        @Override
        public void setColorFilter(ColorFilter cf) { mWrapped.setColorFilter(cf); }

        @Override
        public int getOpacity() { return mWrapped.getOpacity(); }

        @Override
        public void invalidateDrawable(Drawable who) { invalidateSelf(); }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
