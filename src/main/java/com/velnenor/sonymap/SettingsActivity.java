/*
 * Hosts SettingsFragment and turns the action bar into a hidden tap counter that shows or hides
 * debug settings. The fragment is created only on the first onCreate. After recreation, the
 * fragment manager restores it, and it is found by tag, so the callback always toggles the live
 * instance. CrazyTap counts taps on the target view, and any gap of RESET_TIMEOUT_MS sets the
 * count back to zero.
 */
package com.velnenor.sonymap;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velnenor.sonymap.fragments.SettingsFragment;

import io.incubation.smartoffice.R;

public class SettingsActivity extends AppCompatActivity {

    private CrazyTap mCrazyTap;
    private SettingsFragment mSettingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.sonymap_settings_title));

        FragmentManager fm = getFragmentManager();

        String fragmentTag = SettingsFragment.class.getName();
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mSettingsFragment = new SettingsFragment();
            ft.replace(android.R.id.content, mSettingsFragment, fragmentTag);
            ft.commit();
        } else {
            // Same tag as in the first branch, so this finds the restored fragment.
            mSettingsFragment = (SettingsFragment) fm.findFragmentByTag(fragmentTag);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar view is looked up by id from another R class, and CrazyTap replaces its
        // click listener.
        mCrazyTap = setupCrazyTap(findViewById(com.velnenor.nlp.R.id.action_bar));
    }

    private CrazyTap setupCrazyTap(View target) {
        return new CrazyTap(target, new CrazyTap.Callback() {

            @Override
            public int getClicksRemainingResId() {
                return R.plurals.settings_debug_toggle_n_clicks;
            }

            @Override
            public int onActivated() {
                mSettingsFragment.toggleShowDebugSettings();
                return R.string.settings_debug_toggled;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any pending reset so it does not run after the activity is gone.
        mCrazyTap.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Taps 1 to 3 are silent. Taps 4 to 8 toast the remaining count: 5, 4, 3, 2 and then 1. Tap 9
     * calls onActivated, toasts its string and starts counting again from zero.
     */
    private static class CrazyTap implements View.OnClickListener {
        private static final int RESET_TIMEOUT_MS = 3000;
        private static final int CLICKS_SHOW = 4;
        private static final int CLICKS_ACTIVATE = 9;

        private Toast mToast;
        private int mClicks = 0;

        private final View mTarget;
        private final Callback mCallback;

        /**
         * Posted on the target view, so it runs on the main thread after the timeout unless a
         * newer tap removes it first.
         */
        private final Runnable mReset = new Runnable() {
            @Override
            public void run() {
                reset();
            }
        };

        public CrazyTap(View target, Callback callback) {
            mTarget = target;
            mTarget.setOnClickListener(this);
            mCallback = callback;
        }

        public void destroy() {
            reset();
        }

        @Override
        public void onClick(View v) {
            mClicks++;
            // Reaching the threshold resets at once, so the tenth tap starts a new count.
            if (mClicks >= CLICKS_ACTIVATE) {
                showActivated();
                reset();
            } else if (mClicks >= CLICKS_SHOW) {
                showClicksRemaining(CLICKS_ACTIVATE - mClicks);
                scheduleReset();
            } else {
                scheduleReset();
            }
        }

        private void showActivated() {
            String toastText = mTarget.getContext().getString(mCallback.onActivated());
            showToast(toastText);
        }

        private void showClicksRemaining(int clicksRemaining) {
            int resId = mCallback.getClicksRemainingResId();
            String quantityString = mTarget.getContext().getResources().getQuantityString(resId,
                    clicksRemaining, clicksRemaining);
            showToast(quantityString);
        }

        /**
         * Cancels the previous toast so that fast taps replace the message instead of queueing it.
         */
        private void showToast(String text) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(mTarget.getContext(), text, Toast.LENGTH_SHORT);
            mToast.show();
        }

        private void scheduleReset() {
            // Removing first restarts the timeout on every tap, so only a full pause resets the
            // count.
            mTarget.removeCallbacks(mReset);
            mTarget.postDelayed(mReset, RESET_TIMEOUT_MS);
        }

        private void reset() {
            mClicks = 0;
            mTarget.removeCallbacks(mReset);
        }

        /**
         * onActivated performs the action and returns a string resource for the toast.
         * getClicksRemainingResId returns a plurals resource that is formatted with the remaining
         * count.
         */
        interface Callback {
            int onActivated();

            int getClicksRemainingResId();
        }
    }

}
