/*
 * Drives the settings screen under Robolectric to reach the recent-requests list and check what it
 * shows. A test user is signed in against the test backend and the debug-options flag is written
 * to shared preferences. The "Recent requests" entry is then clicked in the settings list, and the
 * activity is built from the intent that the click started. The first two rows are rendered, so
 * the row at index 0 must hold the later call and index 1 the earlier one.
 */
package com.velnenor.sonymap.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.TestBackend;

import com.velnenor.sonymap.SettingsActivity;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.incubation.smartoffice.R;

/** Settings' "Recent requests" lists the calls ConnectivityTracker saw, newest first. */
@RunWith(RobolectricTestRunner.class)
public class RecentRequestsActivityTest {

    @Test
    public void listsTheRecentCallsNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "anna@office.example");
        // commit() writes synchronously, so the flag is stored before the next line builds
        // SettingsActivity; setup() runs its lifecycle straight away.
        SharedPrefsUtils.getPrefs(app).edit().putBoolean("ShowDebugOptions", true).commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView preferences = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter adapter = preferences.getAdapter();
        // Rows are matched by title, not by a fixed index, so a reordered settings list still
        // works; if no row matches, nothing is clicked and no activity intent is recorded.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("Recent requests".equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                // There is no row view to pass, so null is given, and the position doubles as the
                // item id.
                preferences.performItemClick(null, i, i);
            }
        }
        // Robolectric records the intent instead of starting the activity, so the activity is
        // built here from that intent.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        RecentRequestsActivity recent = Robolectric.buildActivity(RecentRequestsActivity.class,
                intent).setup().get();

        ListView list = (ListView) recent.findViewById(R.id.list);
        // A null convertView makes the adapter inflate a fresh row; "/token" at index 0 and
        // "/auth" at index 1 mean the later call is listed first.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("/token", ((TextView) newest.findViewById(R.id.url)).getText().toString());
        assertEquals("auth", ((TextView) newest.findViewById(R.id.tag)).getText().toString());
        // The exception view is expected to show the status text "200" for this call.
        assertEquals("200", ((TextView) newest.findViewById(R.id.exception)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("/auth", ((TextView) older.findViewById(R.id.url)).getText().toString());
    }
}
