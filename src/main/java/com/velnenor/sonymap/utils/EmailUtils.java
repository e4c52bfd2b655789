package com.velnenor.sonymap.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Email Utility functions.
 */
public class EmailUtils {

    /**
     * Open an app that can send email with the preassigned address, title and body.
     *
     * @param context
     * @param title
     * @param emailAddress
     * @param body
     */
    public static void sendEmail(Context context, String title, String emailAddress, String body) {

        Intent send = new Intent(Intent.ACTION_SENDTO);
        // Each part is encoded so characters like '&', '?' or spaces in it cannot break the mailto
        // query string.
        String uriText = "mailto:" + Uri.encode(emailAddress)
                + "?subject=" + Uri.encode(title);
        // With a null body the body parameter is left out entirely.
        if (body != null) {
            uriText +=  "&body=" + Uri.encode(body);
        }
        Uri uri = Uri.parse(uriText);

        send.setData(uri);

        context.startActivity(Intent.createChooser(send, "Send using"));
    }

}
