package com.velnenor.nlp.utils;

import android.content.Intent;

/**
 * Listener for alarms.
 */
public interface AlarmListener {
    /**
     * Triggered on alarm completion
     *
     * @param intent the original intent
     */
    void onAlarm(Intent intent);
}
