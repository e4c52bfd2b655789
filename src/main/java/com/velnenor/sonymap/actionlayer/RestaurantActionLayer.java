/*
 * Shows a restaurant card at the MEETING level. Tapping the card or its floating button navigates
 * to the restaurant through the map fragment. Two layers count as identical when their search data
 * points at the same map item object.
 */
package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.sonymap.data.SearchData;

import io.incubation.smartoffice.R;

public class RestaurantActionLayer extends ActionLayer {

    private final SearchData mRestaurant;

    public RestaurantActionLayer(SearchData restaurant) {
        mRestaurant = restaurant;
    }

    @Override
    public boolean isIdentical(ActionLayer currentLayer) {
        if(currentLayer instanceof RestaurantActionLayer) {
            RestaurantActionLayer other = (RestaurantActionLayer)currentLayer;
            // The map items are compared by reference, so two SearchData objects that wrap the
            // same map item instance make the layers identical.
            return mRestaurant.getMapItem() == other.mRestaurant.getMapItem();
        }
        return false;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.MEETING;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.restaurant_action_layer, container, false);
        // One listener is shared by the card and the fab, so both taps lead to the same
        // navigation.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMapViewFragment().gotoRestaurant(mRestaurant);
            }
        };
        view.setOnClickListener(onClickListener);
        view.findViewById(R.id.fab).setOnClickListener(onClickListener);
        return view;
    }
}
