package com.velnenor.sonymap.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class PermissionUtil {

    private PermissionUtil() {}

    /**
     * Check if a given permission has been granted.
     * @param activity
     * @param permission the permission we want to check
     * @return true if the given permission has been granted
     */
    public static boolean hasPermission(Activity activity, String permission) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if a rationale should be shown before requesting a permission.
     * @param activity
     * @param permission the permission we want to check
     * @return true if the system suggests a rationale or the permission has never been requested
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        // Also true when the permission was never requested. The key is absent until
        // setHasRequestedPermission runs, so the first request always gets a rationale.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                || !SharedPrefsUtils.getPrefs(activity).contains(hasRequestedKey(permission));
    }

    /**
     * Set that a permission has been requested.
     * @param activity
     * @param permission the permission that has been requested
     */
    public static void setHasRequestedPermission(Activity activity,
            String permission) {
        // Remember that we've asked for permission
        SharedPrefsUtils.getPrefs(activity).edit()
                .putString(hasRequestedKey(permission), "")
                .apply();
    }

    /**
     * One key per permission. Only whether the key exists is checked; the stored value is never
     * read.
     */
    private static String hasRequestedKey(String permission) {
        return "HasRequestedPermission#" + permission;
    }

}
