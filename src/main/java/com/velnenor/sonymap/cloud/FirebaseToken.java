/*
 * Pairs a Firebase token with its expire time in epoch milliseconds and saves or loads both under
 * two shared preference keys. Both fields are final, so a refresh builds and stores a new
 * instance.
 */
package com.velnenor.sonymap.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.sonymap.utils.SharedPrefsUtils;

public class FirebaseToken {

    private final String mToken;
    private final long mExpireTime;

    public FirebaseToken(String token, long expireTime) {
        this.mToken = token;
        this.mExpireTime = expireTime;
    }

    public String getToken() {
        return mToken;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public static FirebaseToken getFirebaseToken(Context context) {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        String token = prefs.getString("FirebaseToken", null);
        // With nothing stored, the token is null and the expire time is -1, which
        // AccessTokenManager treats as already expired.
        long timeout = prefs.getLong("FirebaseExpireTime", -1 /*default*/);
        return new FirebaseToken(token, timeout);
    }

    public void storeFirebaseToken(Context context) {
        SharedPreferences.Editor prefsEditor = SharedPrefsUtils.getPrefs(context).edit();
        prefsEditor.putString("FirebaseToken", getToken());
        prefsEditor.putLong("FirebaseExpireTime", getExpireTime());
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        prefsEditor.apply();
    }

    public void clearFirebaseToken(Context context) {
        SharedPreferences.Editor prefsEditor = SharedPrefsUtils.getPrefs(context).edit();
        prefsEditor.remove("FirebaseToken");
        prefsEditor.remove("FirebaseExpireTime");
        prefsEditor.apply();
    }
}
