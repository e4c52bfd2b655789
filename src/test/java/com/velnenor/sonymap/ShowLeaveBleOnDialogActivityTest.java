/*
 * Simulates Bluetooth being switched off by disabling the default adapter and broadcasting
 * ACTION_STATE_CHANGED with STATE_OFF, then expects the app to start the prompt activity. That
 * activity is built from the started intent, and the positive button of the newest alert dialog is
 * clicked. Afterwards the adapter must be enabled again and the activity finishing.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Switching Bluetooth off prompts to leave it on; the positive answer switches it back on. */
@RunWith(RobolectricTestRunner.class)
public class ShowLeaveBleOnDialogActivityTest {

    @Test
    public void bluetoothSwitchedOffPromptsAndTheAnswerSwitchesItOn() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Idling delivers the broadcast, so the activity started by the receiver is recorded by
        // the application shadow.
        ShadowLooper.idleMainLooper();

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowLeaveBleOnDialogActivity.class.getName(),
                prompt.getComponent().getClassName());
        ShowLeaveBleOnDialogActivity activity = Robolectric
                .buildActivity(ShowLeaveBleOnDialogActivity.class, prompt).setup().get();
        // The newest alert dialog is the one the prompt activity showed during setup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(adapter.isEnabled());
        assertTrue(activity.isFinishing());
    }
}
