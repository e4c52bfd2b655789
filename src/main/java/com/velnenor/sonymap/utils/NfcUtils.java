package com.velnenor.sonymap.utils;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.velnenor.sonymap.R;

/**
 * Utility class to perform NFC related actions.
 */
public class NfcUtils {

    /**
     * Used to register an outgoing NFC message to an activity.
     *
     * @param activity The activity to register it on.
     */
    public static void registerSonymapSharingNfcMessage(Activity activity) {
        // getDefaultAdapter returns null on devices without NFC hardware, so registration is
        // skipped there.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) { // device vendors are not required to support NFC
            NdefRecord shareURI = NdefRecord.createUri(activity.getString(R.string.share_url));
            NdefMessage msg = new NdefMessage(new NdefRecord[] {
                    shareURI
            });
            // This message is offered to a peer device while this activity is in the foreground;
            // it holds one URI record built from the share_url string.
            nfcAdapter.setNdefPushMessage(msg, activity);
        }
    }
}
