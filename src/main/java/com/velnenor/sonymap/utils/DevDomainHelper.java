package com.velnenor.sonymap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DevDomainHelper {

    private DevDomainHelper() {
    }

    /**
     * Returns false when the flag has never been stored under this key.
     */
    public static boolean isDev(Context context, String sharedPreference) {
        SharedPreferences sp = SharedPrefsUtils.getPrefs(context);
        return sp.getBoolean(sharedPreference, false);
    }

    /**
     * The base URL of a local replacement backend from the system property "smartoffice.backend"
     * (for example http://127.0.0.1:8080), or url while the property is unset.
     */
    public static String backendUrl(String url) {
        return System.getProperty("smartoffice.backend", url);
    }

    public static String getChannel(Context context) {
        SharedPreferences sp = SharedPrefsUtils.getPrefs(context);
        // A missing or empty stored channel falls back to "beta".
        String result = sp.getString("DomainChannel", null);
        if (TextUtils.isEmpty(result)) {
            result = "beta";
        }
        return result;
    }

}
