/*
 * Reads the app's notification and fake-meeting settings from the shared preferences supplied by
 * SharedPrefsUtils, with defaults when a key is absent. It also turns stored sound strings into
 * URIs and display names.
 */
package com.velnenor.sonymap.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

public class SettingsUtil {

    private SettingsUtil() {}

    public static boolean showMeetingNotifications(Context context) {
        return SharedPrefsUtils.getPrefs(context).getBoolean("EnableMeetingNotifications", true);
    }

    public static Uri getNotificationSound(Context context) {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        String sound = prefs.getString("NotificationSound", null);
        return getNotificationSound(sound);
    }

    public static Uri getNotificationSound(String sharedPrefsValue) {
        // There are three cases: null (never set) gives the default notification sound, an empty
        // string means the user chose no sound and gives null, and anything else is parsed as a
        // URI.
        return sharedPrefsValue == null ?
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
                sharedPrefsValue.length() == 0 ? null : Uri.parse(sharedPrefsValue);
    }

    public static String getNotificationName(Context context, Uri uri) {
        Resources res = context.getResources();
        String name;
        if (uri == null) {
            // A null URI is the no-sound case returned by getNotificationSound for an empty
            // string.
            name = res.getString(R.string.settings_notification_sound_none);
        } else {
            Ringtone notification = RingtoneManager.getRingtone(context, uri);
            // If no Ringtone can be made for the URI, the default-sound label is shown instead of
            // a title.
            name = notification == null ?
                    res.getString(R.string.settings_notification_sound_default) : notification
                    .getTitle(context);
        }
        return name;
    }

    public static boolean getVibrate(Context context) {
        return SharedPrefsUtils.getPrefs(context).getBoolean("NotificationVibrate", true);
    }

    public static String getFakeMeetingRoomId(Context context) {
        // Null when no fake meeting room is set, which FakeMeetingPreference shows as "Off".
        return SharedPrefsUtils.getPrefs(context).getString("FakeMeeting", null);
    }

}
