/*
 * Drives the real AboutActivity under Robolectric: each test sets the activity up, clicks one of
 * its views and reads the outcome from what Android recorded, such as the fragment in the content
 * container, a WebView's last loaded URL or the next started intent. Clicks that change fragments
 * are followed by idling the main looper, because the fragment transaction only runs when that
 * looper processes it.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.MailTo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.TestApp;

import com.velnenor.sonymap.fragments.LicenseTextFragment;

import io.incubation.smartoffice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The About screen: its terms of use and privacy pages, feedback by mail, the licence list, a
 * licence's text opened from it, and back to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void licenceFromTheListOpensItsText() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.licenses).performClick();
        // Lets the fragment transaction posted by the click run, so the licence list exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0 of the list is expected to match the first asset under licenses, so the list has
        // to keep the asset folder's order.
        String file = activity.getAssets().list("licenses")[0];
        ListView list = (ListView) activity.findViewById(R.id.list);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        String name = row.getText().toString();
        // Row names drop every .txt and .html from the file name, so a file notice.txt is listed
        // as notice; replace removes these anywhere in the name, not only at its end.
        assertEquals(file.replace(".txt", "").replace(".html", ""), name);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof LicenseTextFragment);
        assertEquals(name, activity.getTitle().toString());
        WebView web = (WebView) shown.getView().findViewById(R.id.web_view);
        // The text is loaded straight from the packaged assets, so the URL keeps the file name
        // unchanged, extension included.
        assertEquals("file:///android_asset/licenses/" + file, shadowOf(web).getLastLoadedUrl());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back pops the licence text, and the title returns to the licence list's own string.
        assertEquals(activity.getString(R.string.about_licenses), activity.getTitle().toString());
    }

    @Test
    public void termsOfUseAndPrivacyOpenTheirPages() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        int[] links = {R.id.terms_of_use, R.id.privacy};
        String[] pages = {"terms_of_use.html", "privacy.html"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            // Each page opens as its own SimpleWebActivity, not as a fragment, so the started
            // intent is turned into that activity.
            SimpleWebActivity page = (SimpleWebActivity) TestApp.startNextActivity(activity);
            WebView web = (WebView) page.findViewById(R.id.web_view);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Opening an absent asset throws, so this line also proves that the page file is
            // packaged.
            page.getAssets().open(pages[i]).close();
        }
    }

    @Test
    public void feedbackIsSentByMailToTheTeam() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.feeback_button).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        // The SENDTO data is a mailto URI, and parsing it separates the recipient, the subject and
        // the body.
        MailTo mail = MailTo.parse(send.getData().toString());
        assertEquals(activity.getString(R.string.report_error_sonymap_email_address), mail.getTo());
        assertEquals(activity.getString(R.string.about_sonymap_feedback_mail_header),
                mail.getSubject());
        // The mail starts with no prefilled body.
        assertNull(mail.getBody());
    }
}
