package com.velnenor.sonymap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.velnenor.sonymap.fragments.EditProfileFragment;

/**
 * Hosts {@link EditProfileFragment}. The caller gets
 * {@link EditProfileFragment#RESULT_SET_DESK_POSITION} when the user chose to place the desk on
 * the map.
 */
public class EditProfileActivity extends AppCompatActivity {

    private EditProfileFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            mFragment = new EditProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment)
                    .commit();
        } else {
            mFragment = (EditProfileFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void finish() {
        // Stops the profile loader, so no result is bound while the screen closes.
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.onActivityFinish();
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
