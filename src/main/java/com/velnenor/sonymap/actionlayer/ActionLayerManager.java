package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.ui.layout.MapLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An active layer delegates onBackPressed to the currently active layer
 * in order to close the active layer.
 *
 */
public class ActionLayerManager {

    /**
     * Declaration order is display priority: an earlier constant wins over a later one. Reordering
     * changes which layer is shown.
     */
    public enum Level {
        /** The initially displayed data. The user must select map. */
        SETUP,
        /** Active nav to a destination or pick data point. */
        ACTION,
        /** Prompt to enable relevant location settings */
        UPDATE_LOCATION_SETTINGS,
        /** Prompt to grant the calendar permission */
        NEED_CALENDAR_PERMISSION,
        /** Prompt to ask the user to uninstall an old version. */
        UNINSTALL_OLD_APP,
        /** Shows all events */
        EVENTS,
        /** Invites a user who is not signed in to sign in */
        PROMOTION
    }

    /**
     * Iterated in order by getTop(), so SETUP outranks ACTION, and so on.
     */
    private static final Level[] PRIORITY = Level.values();

    /**
     * Only ACTION layers are closed by back. Other levels stay until removed explicitly.
     */
    private static final Set<Level> BACKABLE = new HashSet<>(
            Arrays.asList(Level.ACTION));

    /**
     * At most one layer per level. A new layer at an occupied level replaces the old one.
     */
    private final Map<Level, ActionLayer> mLayers = new HashMap<>();

    private MapViewFragment mMapViewFragment;

    private LayoutInflater mLayoutInflater;
    private ActionLayer mDisplayed;
    private MapLayout mMapLayout;

    public void onAttach(final MapViewFragment mapViewFragment, final MapLayout mapLayout) {
        mMapViewFragment = mapViewFragment;
        mMapLayout = mapLayout;
        mLayoutInflater = LayoutInflater.from(mapLayout.getContext());
        update();
    }

    public void onDetach() {
        // The view is removed before the layout reference is cleared, because removeView() needs
        // mMapLayout. Layers stay stored, so the next onAttach() shows the top one again.
        hide();
        mMapViewFragment = null;
        mMapLayout = null;
        mLayoutInflater = null;
    }

    public void destroy() {
    }

    public MapViewFragment getMapViewFragment() {
        return mMapViewFragment;
    }

    /**
     *
     * @return true if event handled, and should not be further passed up.
     */
    public boolean onBackPressed() {
        final ActionLayer top = getTop();
        boolean handled = false;
        if (top != null) {
            if (BACKABLE.contains(top.getLevel())) {
                remove(top);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * @return true if the the item selection has been handled and no further handling is needed.
     */
    public boolean onMapItemSelected(final MapItem mapItem) {
        final ActionLayer top = getTop();
        return top != null && top.onMapItemSelected(mapItem);
    }

    /**
     * Adds the layer at its level, unless an identical layer is already there.
     */
    public void add(final ActionLayer layer) {
        layer.setManager(this);
        // add() requires onAttach() first, since it reads the floor from the fragment.
        final Floor initalFloor = mMapViewFragment.getCurrentFloor();
        layer.setInitialFloor(initalFloor);
        layer.setCurrentFloor(initalFloor);
        Level level = layer.getLevel();
        if (level == null) {
            throw new IllegalStateException("action layer level must not be null");
        }
        ActionLayer currentLayer = mLayers.get(level);
        boolean isSameLayer = currentLayer!= null && layer.isIdentical(currentLayer);
        if (!isSameLayer) {
            mLayers.put(level, layer);
            update();
        }
    }

    public void onFloorChanged(final Floor floor) {
        if (mDisplayed != null) {
            // The displayed layer is stopped before the floors change and restarted afterwards, so
            // its onStart() sees the new floor.
            mDisplayed.onStop();
        }
        // Every stored layer gets the new floor, not just the displayed one.
        for (Level p : PRIORITY) {
            if (mLayers.containsKey(p)) {
                mLayers.get(p).setCurrentFloor(floor);
                mLayers.get(p).onFloorChanged();
            }
        }
        if (mDisplayed != null) {
            mDisplayed.onStart();
        }
    }

    private void hide() {
        if (mDisplayed != null) {
            removeView(mDisplayed);
        }
        mDisplayed = null;
    }

    private void update() {
        final ActionLayer top = getTop();
        if (top == null) {
            if (mDisplayed != null) {
                removeView(mDisplayed);
            }
        } else if (top != mDisplayed) {
            if (mDisplayed != null) {
                removeView(mDisplayed);
            }
            addView(top);
        }
        // Tracks the top even when it is null, so a later update() does not remove a view twice.
        mDisplayed = top;
    }

    private ActionLayer getTop() {
        for (Level p : PRIORITY) {
            if (mLayers.containsKey(p)) {
                return mLayers.get(p);
            }
        }
        return null;
    }

    private void addView(final ActionLayer layer) {
        final View view = layer.onCreateView(mLayoutInflater, mMapLayout.bottomSheetContainer());
        mMapLayout.swapBottomSheetContent(view);
        layer.onStart();
    }

    private void removeView(final ActionLayer layer) {
        // The view is swapped out of the sheet before onStop(), and the detached view is passed to
        // onDestroyView().
        final View view = mMapLayout.swapBottomSheetContent(null);

        /** Called before onDestroyView()
         * This layout's lifetime is managed by MapLayout*/
        layer.onStop();
        layer.onDestroyView(view);
    }

    /**
     *
     * @param layer the layer to remove
     * @throws IllegalArgumentException if no layer has been added with the same level.
     */
    public void remove(final ActionLayer layer) {
        Level level = layer.getLevel();
        ActionLayer currentLayer = mLayers.get(level);
        // Throws only when the level is empty. If a different layer holds the level, that layer
        // stays, but the given layer is still detached.
        if (currentLayer == null) {
            throw new IllegalArgumentException("layer not added, can't remove: " + layer);
        } else if (currentLayer == layer) {
            mLayers.remove(level);
            update();
        }
        layer.setManager(null);
    }

    /**
     * Unlike remove(), this does nothing when the level is empty.
     */
    public void removeByLevel(final Level level) {
        final ActionLayer layer = mLayers.get(level);
        if (layer != null) {
            remove(layer);
        }
    }

}
