package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.sonymap.fragments.LicenseTextFragment;

import io.incubation.smartoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen's licence list, a licence's text opened from it, and back to the list. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void licenceFromTheListOpensItsText() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.licenses).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String file = activity.getAssets().list("licenses")[0];
        ListView list = (ListView) activity.findViewById(R.id.list);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        String name = row.getText().toString();
        assertEquals(file.replace(".txt", "").replace(".html", ""), name);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof LicenseTextFragment);
        assertEquals(name, activity.getTitle().toString());
        WebView web = (WebView) shown.getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/licenses/" + file, shadowOf(web).getLastLoadedUrl());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.about_licenses), activity.getTitle().toString());
    }
}
