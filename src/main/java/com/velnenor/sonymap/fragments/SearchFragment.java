/*
 * Provides the search screen shown below the search bar. Its life cycle drives the host
 * SonyMapActivity: creating the view focuses the search field and hands the view to the activity,
 * destroying it detaches it again, and resume and pause add and remove this fragment as a back
 * listener. While that listener is active, Back publishes a SEARCH_COMPLETE message instead of the
 * default back handling.
 */
package com.velnenor.sonymap.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

public class SearchFragment extends BaseFragment implements SonyMapActivity.OnBackListener {

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.BELOW_SEARCH_BAR;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.search_fragment;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getResources().getColor(R.color.sony_map_fragment_background_color);
    }

    @Override
    public void onViewCreated(View view) {
        SonyMapActivity activity = getSonyMapActivity();
        activity.focusSearchView();
        activity.onAttachSearchFragment(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SonyMapActivity activity = getSonyMapActivity();
        activity.onDetachSearchFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        GATracker.trackScreen(getActivity(), "/SonyMap/Search");
        // Registered on resume and removed on pause, so Back is intercepted only while the
        // fragment is in the foreground.
        getSonyMapActivity().addOnBackListener(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSonyMapActivity().removeOnBackListener(this);
    }

    @Override
    public void refreshTitle() {
        Activity activity = getActivity();
        activity.setTitle("Search");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks Back as handled, and SEARCH_COMPLETE goes out on the shared
        // PubSubMessenger for whoever subscribes to it.
        PubSubMessenger messenger = PubSubMessenger.getInstance();
        messenger.offerMessage(new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
        return true;
    }
}
