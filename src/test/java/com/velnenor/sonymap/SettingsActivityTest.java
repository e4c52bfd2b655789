package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.sonymap.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import io.incubation.smartoffice.R;

/** The settings screen as the drawer opens it, and its hidden debug category. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsTheSettingsAndNineTapsOnTheBarRevealTheDebugCategory() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        assertEquals("Settings", activity.getTitle().toString());
        List<String> shown = shownTitles(list);
        assertTrue(shown.contains("Meeting notifications"));
        assertTrue(shown.contains("Delete maps"));
        assertFalse(shown.contains("Debug"));
        assertEquals("Default sound", preferenceTitled(list, "Sound").getSummary().toString());

        View actionBar = activity.findViewById(R.id.action_bar);
        for (int i = 0; i < 9; i++) {
            actionBar.performClick();
        }
        ShadowLooper.idleMainLooper();

        shown = shownTitles(list);
        assertTrue(shown.contains("Debug"));
        assertTrue(shown.contains("Beacon setup mode"));
        assertTrue(SharedPrefsUtils.getPrefs(activity).getBoolean("ShowDebugOptions", false));
    }

    private static List<String> shownTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    private static Preference preferenceTitled(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (title.equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
        }
        throw new AssertionError("not shown: " + title);
    }
}
