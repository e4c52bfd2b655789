package com.velnenor.sonymap.cloud;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Basic ContextWrapper that makes sure only the application context is used.
 */
public class ApplicationContext extends ContextWrapper {
    public ApplicationContext(Context base) {
        // Wrapping only the application context keeps no shorter-lived Activity or Service alive.
        super(base.getApplicationContext());
    }
}
