/*
 * Sets a dismiss listener on an AlertDialog.Builder only on API 17 and up. On older versions the
 * listener is not set, and the same builder is returned either way so calls can be chained.
 */
package com.velnenor.sonymap.ui.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

public class DialogUtil {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static AlertDialog.Builder setOnDismissListenerV17Api(AlertDialog.Builder b, DialogInterface.OnDismissListener listener) {
        // Below API 17 the listener is dropped, so callers must not rely on it for cleanup there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            b.setOnDismissListener(listener);
        }
        return b;
    }
}
