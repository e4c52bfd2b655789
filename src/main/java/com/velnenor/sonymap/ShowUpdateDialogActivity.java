/*
 * Shows a dialog that points the user to the system security settings. One callback opens those
 * settings and closes this activity. The other callback only closes it.
 */
package com.velnenor.sonymap;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.sonymap.utils.FeedbackDialog;

/**
 * Dialog box that asks the user to open the security settings.
 */
public class ShowUpdateDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Runnable runNeutral = new Runnable() {
            @Override
            public void run() {
                Intent secSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                // NEW_TASK opens the settings screen in its own task, so the finish() that follows
                // closes only this activity.
                secSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(secSettings);
                finish();
            }
        };
        Runnable runCancel = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        FeedbackDialog.show(this, R.string.sonymap_update_security_settings_header,
                R.string.sonymap_update_security_settings, null, true, runNeutral, runCancel);
    }
}
