/*
 * Opens the app's one preferences file under a fixed name; MODE_PRIVATE keeps the file readable
 * only by this app.
 */
package com.velnenor.sonymap.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {

    private static final String SONYMAP_SHAREDPREF_NAME = "com.velnenor.sonymap.SonyMapActivity";

    public static SharedPreferences getPrefs(Context context) {
        // All helpers share this one preferences file.
        return context.getSharedPreferences(SONYMAP_SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }
}
