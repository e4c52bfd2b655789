/*
 * Displays details of one location. onCreate copies the building, floor, location name and URL
 * from the arguments; onViewCreated fills the header texts, loads the URL into a
 * JavaScript-enabled WebView with a progress bar, and wires the toolbar. The floor name takes
 * precedence over the building name, and missing values show as empty text. The toolbar's back
 * navigation and refreshTitle both go through the hosting SonyMap activity.
 */
package com.velnenor.sonymap.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.incubation.smartoffice.R;

public class LocationInfoFragment extends BaseFragment {

    /**
     * Keys for the argument bundle passed to newInstance; the building, floor, location and URL
     * entries are what this fragment displays.
     */
    public static final String LOCATION_INFO_BUILDING = "BUILDING";
    public static final String LOCATION_INFO_BUILDING_ID = "BUILDING_ID";
    public static final String LOCATION_INFO_FLOOR = "FLOOR";
    public static final String LOCATION_INFO_FLOOR_ID = "FLOOR_ID";
    public static final String LOCATION_INFO_LOCATION = "LOCATION";
    public static final String LOCATION_INFO_URL = "URL";
    public static final String LOCATION_INFO_LATITUDE = "LATITUDE";
    public static final String LOCATION_INFO_LONGITUDE = "LONGITUDE";

    private String mBuilding = null;
    private String mFloor = null;
    private String mLocation = null;
    private String mURL = null;

    /**
     * The caller builds the bundle with the LOCATION_INFO keys; it must not be null because
     * onCreate reads it without a check.
     */
    public static LocationInfoFragment newInstance(Bundle bundle) {
        LocationInfoFragment frag = new LocationInfoFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.NORMAL;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Keys missing from the bundle leave the fields null, which onViewCreated and refreshTitle
        // handle.
        Bundle args = getArguments();
        mBuilding = args.getString(LOCATION_INFO_BUILDING);
        mFloor = args.getString(LOCATION_INFO_FLOOR);
        mLocation = args.getString(LOCATION_INFO_LOCATION);
        mURL = args.getString(LOCATION_INFO_URL);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.location_info;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getResources().getColor(R.color.sony_map_fragment_background_color);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View v) {
        TextView buildingFloorField = (TextView) v.findViewById(R.id.building_floor);
        final TextView locationField = (TextView) v.findViewById(R.id.location);
        final WebView moreInfoField = (WebView) v.findViewById(R.id.more_info);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.page_loading);
        // The progress bar is visible from each page start until that page finishes, including
        // links followed inside the view.
        moreInfoField.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false; // Load inside WebView.
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        moreInfoField.getSettings().setJavaScriptEnabled(true);
        String buildingFloor = "";
        String location = "";

        // The floor wins over the building: floor "3" with building "A" shows just "3", and with
        // neither the field stays empty.
        if (mFloor != null) {
            buildingFloor = mFloor;
        } else {
            if (mBuilding != null) {
                buildingFloor = mBuilding;
            }
        }
        buildingFloorField.setText(buildingFloor);

        if (mLocation != null) {
            location = mLocation;
        }
        locationField.setText(location);

        // Without a URL the web view is hidden entirely rather than left blank.
        if (mURL != null) {
            moreInfoField.setVisibility(View.VISIBLE);
            moreInfoField.loadUrl(mURL);
        } else {
            moreInfoField.setVisibility(View.GONE);
        }

        // Setup the toolbar at the top.
        setupToolbar((Toolbar)v.findViewById(R.id.toolbar));
    }

    /**
     * Sets up the toolbar, updating the title and adding listeners.
     * @param toolbar A toolbar widget that should now be initialized.
     */
    private void setupToolbar(Toolbar toolbar) {
        // The title is the raw location name, which may be null.
        toolbar.setTitle(mLocation);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationButtonClicked();
            }
        });
    }

    /**
     * Called when the toolbar's navigation button is clicked. Causes the fragment to close.
     */
    private void onNavigationButtonClicked() {
        getSonyMapActivity().onBackPressed();
    }

    @Override
    public void refreshTitle() {
        // Falls back to a fixed title when no location name was passed in the arguments.
        String location = mLocation;
        if (location == null) {
            location = "ShareLocation";
        }
        getSonyMapActivity().setTitle(location);
    }
}
