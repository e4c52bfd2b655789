package com.velnenor.sonymap.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class GcmUtils {

    /**
     * Never returns null, so callers test for an empty string.
     */
    public static String getRegistrationId(SharedPreferences prefs) {
        String registrationId = prefs.getString("GcmRegistrationId", null);
        if (TextUtils.isEmpty(registrationId)) {
            // No registration ID stored. Return empty string
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * @return true if we need to get a new token from the GCM server. This will happen if the
     * app was updated to a new version.
     */
    public static boolean needsNewRegistration(Context context, SharedPreferences prefs) {
        // A missing entry reads as Integer.MIN_VALUE, which no real version code matches, so a
        // first run needs registration.
        int registeredVersion = prefs.getInt("GcmSonyMapAppVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        return registeredVersion != currentVersion;
    }

    /**
     * Stores a new GCM token.
     */
    public static void storeRegistrationId(Context context, SharedPreferences prefs, String regId) {
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GcmRegistrationId", regId);
        // Storing the version with the ID keeps needsNewRegistration false until the app version
        // changes.
        editor.putInt("GcmSonyMapAppVersion", appVersion);
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package, so failure is not expected; it is rethrown
            // unchecked.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
