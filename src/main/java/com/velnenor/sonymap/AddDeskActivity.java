/*
 * Shows a screen with two choices about registering the user's desk. The set button starts
 * SonyMapActivity with a set-desk action and a wizard flag. The not-now button stores a true
 * preference flag so the set-desk notification can appear later, then closes the screen. The
 * action bar's up arrow only closes the screen.
 */
package com.velnenor.sonymap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.velnenor.sonymap.utils.SharedPrefsUtils;

/**
 * Activity that prompts the user to register the desk the user is currently occupying in the
 * cloud, or dismiss to register the desk later.
 */
public class AddDeskActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_desk);
        setTitle(R.string.sonymap_sonymap_cloud);

        Button addDeskSetButton = (Button) findViewById(R.id.sonymap_add_desk_set_button);
        addDeskSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // launch sonymap to set desk
                Intent launchIntent = new Intent(AddDeskActivity.this, SonyMapActivity.class);
                launchIntent.setAction("com.velnenor.sonymap.ACTION_SET_DESK");
                // CLEAR_TOP removes activities stacked above an existing SonyMapActivity so the
                // map comes to the front rather than opening above this screen. NEW_TASK sets the
                // task for the launch.
                launchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The boolean extra tells the map screen that the request came from this wizard.
                // The key string has to match whatever the receiving side reads.
                launchIntent.putExtra("set_desk_from_wizard", true);
                startActivity(launchIntent);
            }
        });

        Button notNowButton = (Button) findViewById(R.id.sonymap_add_desk_not_now_button);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // store shared pref that the set desk notification should be shown later
                SharedPreferences.Editor editor =
                        SharedPrefsUtils.getPrefs(getApplicationContext()).edit();
                // Only true is ever written here. apply() saves asynchronously, so finish() right
                // after it does not wait for the disk write.
                editor.putBoolean("ShowSonyMapCloudSetDeskNotification",
                                                                                         true);
                editor.apply();
                // close this activity
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow closes the screen like not-now does, but it does not store the notification
        // flag.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
