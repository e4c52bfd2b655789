/*
 * Builds the About screen and wires its buttons: one opens a feedback email, and three forward
 * clicks on terms of use, privacy and licenses to the hosting AboutActivity. onCreateView inflates
 * the layout and attaches every listener. onStart then puts the app's version name into the
 * activity title and reports the screen to the tracker. Because the click handlers cast
 * getActivity() to AboutActivity, this fragment must only be hosted by that activity.
 */
package com.velnenor.sonymap.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.AboutActivity;
import com.velnenor.sonymap.utils.EmailUtils;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

/**
 * {@link Fragment} implementation for the About screen.
 */
public class AboutFragment extends Fragment {

    /**
     * Takes no arguments, so a plain constructor is enough and no Bundle is attached.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.about, container, false);
        Button sendFeedback = (Button) fragmentView.findViewById(R.id.feeback_button);
        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipient comes from a string resource, and the subject from the feedback
                // header resource.
                String mailTo = getString(R.string.report_error_sonymap_email_address);
                EmailUtils.sendEmail(getActivity(),
                        getString(R.string.about_sonymap_feedback_mail_header),
                        mailTo,
                        null);
            }
        });
        // Runs after the feedback listener is set, so every clickable view is wired before the
        // view is returned.
        setupClickHandlers(fragmentView);
        return fragmentView;
    }

    /**
     * Each listener casts the host at click time, not when it is attached. A host that is not an
     * AboutActivity therefore fails only when a row is tapped, with a ClassCastException.
     */
    private void setupClickHandlers(View fragmentView) {
        fragmentView.findViewById(R.id.terms_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AboutActivity) getActivity()).onTermsOfUse(v);
            }
        });
        fragmentView.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AboutActivity) getActivity()).onPrivacy(v);
            }
        });
        fragmentView.findViewById(R.id.licenses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AboutActivity) getActivity()).onLicenses(v);
            }
        });
    }

    /**
     * Calculate the version code.
     *
     * @return The version code
     */
    private String getVersionCode() {
        // Starts empty so the title still formats if the package lookup fails.
        String versionCode = "";
        Activity activity = getActivity();
        try {
            // Flag 0 asks for no extra package details. Only versionName is read, so the method
            // returns the version name, not the numeric version code.
            versionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and the empty string is returned, so the title shows no
            // version.
            Debug.D.logE(getClass(), e);
        }
        return versionCode;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart rather than onCreateView so the title is applied again each time the
        // fragment becomes visible, for example on returning from a sub-screen.
        getActivity().setTitle(getString(R.string.about_title_version, getVersionCode()));
        GATracker.trackScreen(getActivity(), "/SonyMap/About");
    }

}
