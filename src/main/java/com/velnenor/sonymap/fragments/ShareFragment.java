/*
 * Shows the share screen: a button that sends the app's share text through an ACTION_SEND intent,
 * and an NFC beam note made visible when the device has an NFC adapter. onCreate records the
 * screen for analytics and sets the title, and onViewCreated wires the button.
 */
package com.velnenor.sonymap.fragments;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

public class ShareFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GATracker.trackScreen(getSonyMapActivity(), "/SonyMap/ShareActivity");
        refreshTitle();
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.NORMAL;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.share;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getResources().getColor(R.color.sony_map_fragment_background_color);
    }

    @Override
    public void refreshTitle() {
        String title = getString(R.string.share_title);
        getSonyMapActivity().setTitle(title);
    }

    @Override
    public void onViewCreated(View view) {
        // getDefaultAdapter returns null on devices without NFC, so there the note keeps whatever
        // visibility the layout gives it.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(getSonyMapActivity());
        TextView nfcTextView = (TextView) view.findViewById(R.id.share_beam_using_nfc);

        view.findViewById(R.id.send_application_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendApplicationURL();
            }
        });

        if (mNfcAdapter != null) {
            nfcTextView.setVisibility(View.VISIBLE);
        }
    }

    public void sendApplicationURL() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The message is the share_info string, a space, then share_url.
        String sendTxt = getString(R.string.share_info) + " " + getString(R.string.share_url);
        intent.putExtra(Intent.EXTRA_TEXT, sendTxt);
        startActivity(intent);
        // Leaves the share screen once the send intent has been started.
        getSonyMapActivity().onBackPressed();
    }

}
