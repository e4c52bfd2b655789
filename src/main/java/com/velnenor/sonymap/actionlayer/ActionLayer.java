package com.velnenor.sonymap.actionlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.mapview.MapView;

/**
 * An action layer; basically, a stripped down and simplified version -
 * of the lifecycle of {@link android.support.v4.app.Fragment}, that is attached to the
 * BottomSheet.
 */
public abstract class ActionLayer {
    private static final Class<?> TAG = ActionLayer.class;

    private Floor mInitialFloor;
    private Floor mCurrentFloor;
    private ActionLayerManager mManager;

    public void setInitialFloor(final Floor floor) {
        mInitialFloor = floor;
    }

    public Floor getInitialMap() {
        return mInitialFloor;
    }

    public void setCurrentFloor(final Floor floor) {
        mCurrentFloor = floor;
    }

    public boolean isInitialFloor() {
        // The manager sets both floors in add(), and updates the current floor in
        // onFloorChanged().
        return Floor.isSameFloor(mInitialFloor, mCurrentFloor);
    }

    public boolean isAttached() {
        // The manager is null before add() and after remove().
        return mManager != null;
    }

    public void setManager(final ActionLayerManager manager) {
        mManager = manager;
    }

    protected ActionLayerManager getManager() {
        return mManager;
    }

    protected MapViewFragment getMapViewFragment() {
        // Valid only while attached. After remove() the manager is null and this throws.
        return mManager.getMapViewFragment();
    }

    protected MapView getMapView() {
        return getMapViewFragment().getMapView();
    }

    protected Context getContext() {
        return mManager.getMapViewFragment().getActivity();
    }

    public abstract ActionLayerManager.Level getLevel();

    public abstract View onCreateView(final LayoutInflater inflater, final ViewGroup container);

    /** Called when this ActionLayer is visible to operate */
    public void onStart() {};

    /** Called when an other ActionLayer will be visible to operate */
    public void onStop() {
    }

    /** Called when the view is destroyed, i.e when another action layer has been started */
    public void onDestroyView(final View view) {};

    public void onFloorChanged() {
    };

    /**
     *
     * @return True if it been handled and no further handling is needed
     */
    public boolean onMapItemSelected(final MapItem mapItem) {
        // Returning false lets the manager fall through to default item handling.
        return false;
    }

    public void dismiss() {
        final ActionLayerManager manager = getManager();
        // Dismissing a detached layer is ignored. In debug mode it is logged with a stack trace.
        if (manager != null) {
            manager.remove(this);
        } else if (Debug.DEBUGMODE) {
            Debug.D.logE(TAG, "dismiss on detached ActionLayer=" + this,
                    new RuntimeException());
        }
    }

    /**
     * @return true if the new ActionLayer is identical to this
     */
    public boolean isIdentical(ActionLayer currentLayer) {
        // The default false means add() always replaces an existing layer of the same level.
        return false;
    }
}
