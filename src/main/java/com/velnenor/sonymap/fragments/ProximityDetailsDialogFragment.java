package com.velnenor.sonymap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ericsson.android.indoormaps.data.ProximityInfo;

import io.incubation.smartoffice.R;

/**
 * This class is used to show the user a dialog containing proximity details used for debugging
 */
public class ProximityDetailsDialogFragment extends DialogFragment {

    /**
     * @param info The proximity info to show, may be null
     * @return an instance of this class
     */
    public static ProximityDetailsDialogFragment newInstance(final ProximityInfo info) {
        // The text is built once and kept in the arguments bundle, which the framework restores
        // when the dialog is recreated.
        Bundle b = new Bundle();
        b.putString("info-string", toInfoString(info));

        ProximityDetailsDialogFragment f = new ProximityDetailsDialogFragment();
        f.setArguments(b);
        return f;
    }

    private static String toInfoString(final ProximityInfo info) {
        // Each ", " separator becomes a line break, e.g. "a=1, b=2" shows as two lines.
        return info == null ? "no info" : info.toString().replaceAll(", ", "\n");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Proximity Details");
        builder.setMessage(getArguments().getString("info-string", "no value"));
        // A null listener still dismisses the dialog when OK is pressed.
        builder.setPositiveButton(R.string.sonymap_ok, /* on click */ null);
        return builder.create();
    }
}
