/*
 * Asks the user to turn Bluetooth back on after it has been switched off. The nested receiver
 * listens for adapter state changes. For the off and on states only, it starts this activity with
 * the state as an extra. On off, onCreate shows a feedback dialog whose positive action enables
 * the adapter. On on, the activity closes itself, including a running instance that receives the
 * state through onNewIntent.
 */
package com.velnenor.sonymap;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.sonymap.utils.FeedbackDialog;

public class ShowLeaveBleOnDialogActivity extends AppCompatActivity {

    private static final String EXTRA_STATE = "state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to STATE_ON, so a launch without a state closes at once instead
        // of showing the dialog.
        int state = getIntent().getIntExtra(EXTRA_STATE, BluetoothAdapter.STATE_ON);

        // Dialog is presented when bluetooth has been turned off
        // Ignore any other state

        if (state == BluetoothAdapter.STATE_OFF) {
            Runnable runPositive = new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // enable() only requests the radio on. The activity finishes right away
                    // without waiting for the state change.
                    defaultAdapter.enable();

                    finish();
                }
            };

            Runnable runNegative = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };

            String title = getString(R.string.sonymap_leave_ble_on_header);
            String message = getString(R.string.sonymap_leave_ble_on);
            String positive = getString(R.string.sonymap_leave_ble_on_positive);
            String negative = getString(R.string.sonymap_leave_ble_on_negative);

            // The same runNegative is passed in two callback slots, so both of those routes end by
            // finishing the activity.
            boolean dialogShown = FeedbackDialog.show(this, title, message, positive, null,
                    negative, runPositive, null, runNegative, runNegative, "ShowLeaveBleOnDialog", false);

            // If FeedbackDialog reports that no dialog appeared, the activity finishes so no empty
            // screen is left open.
            if (!dialogShown) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int state = intent.getIntExtra(EXTRA_STATE, BluetoothAdapter.STATE_ON);

        // Only STATE_ON closes a running instance. A repeated off intent is ignored, and any
        // dialog already showing stays up.
        if (state == BluetoothAdapter.STATE_ON) {
            finish();
        }
    }

    /**
     * Static broadcast receiver to handle showing the dialog when bluetooth has turned off
     * and hide it when bluetooth has turned on
     */
    public static class ShowLeaveBleOnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(
                    intent.getAction())) {
                // MIN_VALUE stands in for a missing extra. It matches neither state below, so
                // nothing is launched.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        Integer.MIN_VALUE);

                if (state == BluetoothAdapter.STATE_OFF || state ==
                        BluetoothAdapter.STATE_ON) {
                    Intent leaveBtOnIntent = new Intent(context,
                            ShowLeaveBleOnDialogActivity.class);
                    leaveBtOnIntent.putExtra(EXTRA_STATE, state);
                    // NEW_TASK is needed because a broadcast receiver's context is not an
                    // activity.
                    leaveBtOnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(leaveBtOnIntent);
                }
            }
        }
    }
}
