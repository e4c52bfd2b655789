package com.velnenor.sonymap.fragments;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.sonymap.AboutActivity;

import io.incubation.smartoffice.R;

import java.io.IOException;

/**
 * {@link Fragment} implementation for the Licenses screen.
 * The hosting {@link AboutActivity} receives the license clicks.
 */
public class AboutLicensesFragment extends Fragment {

    /**
     * Implemented by the host activity; it receives the License whose row was tapped, including
     * its asset URL.
     */
    public static interface OnLicenseClickListener {
        void onLicenseClicked(License license);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.about_licenses, container, false);

        // Read on every view creation, so license files in the assets show up without any stored
        // index.
        License[] licenses = readLicenses();
        // Requires the host to be an AboutActivity that implements OnLicenseClickListener,
        // otherwise the cast throws.
        OnLicenseClickListener listener = (AboutActivity) getActivity();
        ListView listView = (ListView) fragmentView.findViewById(R.id.list);
        listView.setAdapter(new LicensesAdapter(licenses, listener));

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.about_licenses);
    }

    /**
     * Row order follows the order in which AssetManager.list returns the names, since no sorting
     * is done.
     */
    private License[] readLicenses() {
        AssetManager assets = getActivity().getAssets();
        License[] licenses;

        try {
            // Lists the entries directly under the licenses asset folder; names come back without
            // the folder prefix, hence the prefix added below.
            String[] files = assets.list("licenses");
            licenses = new License[files.length];

            for (int i = 0; i < licenses.length; i++) {
                String file = files[i];
                licenses[i] = new License(filenameToTitle(file), "file:///android_asset/licenses/" + file);
            }
        } catch (IOException e) {
            // A failed listing yields an empty array, so the list shows no rows instead of
            // crashing.
            licenses = new License[0];
        }

        return licenses;
    }

    /**
     * Removes every occurrence of ".txt" and ".html", not only a trailing one. For example,
     * "a.txt.html" becomes "a", and "readme" stays unchanged.
     */
    private String filenameToTitle(String filename) {
        String title = filename;
        title = title.replace(".txt", "");
        title = title.replace(".html", "");
        return title;
    }

    /**
     * Static so it holds no reference to the fragment; clicks go only through the listener it is
     * given.
     */
    private static class LicensesAdapter extends BaseAdapter {

        private final License[] mLicenses;
        private final OnLicenseClickListener mListener;

        public LicensesAdapter(License[] licenses, OnLicenseClickListener listener) {
            mLicenses = licenses;
            mListener = listener;
        }

        @Override
        public int getCount() {
            return mLicenses.length;
        }

        @Override
        public Object getItem(int position) {
            return mLicenses[position];
        }

        @Override
        public long getItemId(int position) {
            // The array index serves as the id; the array is fixed once the adapter is built.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Reuses the recycled row when one exists. The layout's root must be a TextView for
            // this cast to work.
            TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.license_item, parent, false));

            final License license = mLicenses[position];
            view.setText(license.getName());
            // A listener is set on every bind, so a recycled row always reports its current
            // license rather than the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onLicenseClicked(license);
                }
            });

            return view;
        }

    }

    /**
     * Immutable pair of display name and asset URL; the getters are package-private, so only
     * classes in this package read them.
     */
    public static class License {

        final String mName;
        final String mUrl;

        License(String name, String url) {
            mName = name;
            mUrl = url;
        }

        String getName() {
            return mName;
        }

        String getUrl() {
            return mUrl;
        }

    }

}
