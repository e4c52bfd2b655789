/*
 * Opens one fixed, private SharedPreferences file, so every component reads and writes the same
 * stored preferences.
 */
package com.velnenor.nlp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility methods shared between the application components.
 */
public class SonyNlpSharedPrefsUtils {

    private static final String SHAREDPREF_NAME = "com.velnenor.sonymap.SonyNlpSharedPrefs";

    public static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }
}
