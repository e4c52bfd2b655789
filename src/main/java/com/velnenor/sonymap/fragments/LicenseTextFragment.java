/*
 * Shows one license's text in a web view. newInstance stores the license name and URL in the
 * fragment arguments, onCreateView loads the URL into the WebView, and onStart puts the name in
 * the activity title. Both getters read the arguments without a null check, so the fragment has to
 * be created through newInstance.
 */
package com.velnenor.sonymap.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.incubation.smartoffice.R;

public class LicenseTextFragment extends Fragment {

    private static final String KEY_NAME = "name";
    private static final String KEY_URL = "url";

    public static LicenseTextFragment newInstance(AboutLicensesFragment.License license) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, license.getName());
        bundle.putString(KEY_URL, license.getUrl());
        LicenseTextFragment frag = new LicenseTextFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.license_text, container, false);
        WebView webView = (WebView)view.findViewById(R.id.web_view);
        webView.loadUrl(getUrl());

        return view;
    }

    /**
     * Runs on every start, so the title is set again whenever the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getName());
    }

    private String getName() {
        return getArguments().getString(KEY_NAME);
    }

    private String getUrl() {
        return getArguments().getString(KEY_URL);
    }
}
