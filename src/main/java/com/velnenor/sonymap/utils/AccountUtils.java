package com.velnenor.sonymap.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.Credentials;

/**
 * A set of utils used to work with account.
 */
public class AccountUtils {

    /**
     * Check if the correct version of Google Play Services is installed. If it isn't the user
     * will be asked to download and install it.
     *
     * @param act               the current Activity
     * @param requestCode       a request code (will be passed to the dialog if shown)
     * @param onDismissListener a dismiss listener for the dialog
     * @return {@code true} if the correct version of Google Play Services was installed
     */
    public static boolean checkPlayServices(Activity act,
                                            int requestCode,
                                            DialogInterface.OnDismissListener onDismissListener) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);

        // Any result other than SUCCESS returns false, even when a dialog is shown. The outcome of
        // that dialog arrives later under requestCode.
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only user-recoverable errors get a dialog. Other errors show nothing to the user and
            // are logged only when Debug.DEBUGMODE is set.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, act, requestCode);
                // The listener is optional. With null, the dialog is shown without a dismiss
                // listener.
                if (onDismissListener != null) {
                    dialog.setOnDismissListener(onDismissListener);
                }
                dialog.show();
            } else {
                if (Debug.DEBUGMODE) Debug.D.logD(AccountUtils.class, "This device is not supported.");
            }
            return false;
        }

        return true;
    }

    /**
     * Verifies that a valid account can be found using the stored credentials.
     *
     * @param context the context
     * @return {@code true} if a valid account is found, {@code false} otherwise
     */
    public static boolean verifyAccount(Context context) {
        Credentials cred = Credentials.getCredentials(context);
        return verifyAccount(context, cred);
    }

    /**
     * Verifies that a valid account can be found using the given credentials.
     *
     * @param context the context
     * @param cred    the stored credentials or some new one we got from web-flow
     * @return {@code true} if a valid account is found, {@code false} otherwise
     */
    public static boolean verifyAccount(Context context, Credentials cred) {
        // An account counts as valid as soon as the credentials hold an access token. Nothing here
        // checks expiry or contacts a server.
        return (cred.hasAccessToken());
    }

}
