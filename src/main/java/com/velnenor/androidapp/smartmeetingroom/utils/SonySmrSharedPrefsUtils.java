/*
 * Gives callers one private SharedPreferences file under a fixed name, so any context of the app
 * reads and writes the same stored values.
 */
package com.velnenor.androidapp.smartmeetingroom.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPrefs
 */
public class SonySmrSharedPrefsUtils {

    private static final String SHAREDPREF_NAME = "com.velnenor.androidapp.smartmeetingroom.SonySmrSharedPrefs";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }
}
