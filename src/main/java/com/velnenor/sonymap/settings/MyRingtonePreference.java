/*
 * A ringtone preference whose summary always shows the name of the chosen sound, read back through
 * SettingsUtil. An unset value means the default notification sound and an empty one means no
 * sound. The summary is refreshed after the initial value is set and after each save.
 */
package com.velnenor.sonymap.settings;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class MyRingtonePreference extends RingtonePreference {

    public MyRingtonePreference(Context context) {
        super(context);
    }

    public MyRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public CharSequence getSummary() {
        Uri ringtone = onRestoreRingtone();
        return SettingsUtil.getNotificationName(getContext(), ringtone);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValueObj) {
        super.onSetInitialValue(restorePersistedValue, defaultValueObj);
        setSummary(getSummary());
    }

    @Override
    protected Uri onRestoreRingtone() {
        // A null persisted value gives the default notification URI; an empty string gives null,
        // which is shown as no sound.
        return SettingsUtil.getNotificationSound(getPersistedString(null));
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        super.onSaveRingtone(ringtoneUri);
        setSummary(getSummary());
    }
}
