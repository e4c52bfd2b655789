/*
 * Keeps the user's profile fields in private SharedPreferences, with an in-memory Bundle of
 * pending edits layered on top. Reads prefer a pending entry for a key over the stored value. Each
 * put chooses through PutMode whether to stage, commit, roll back, apply a server value or clear.
 * Some modes notify the registered ContentObservers and some do not. MyProfileData hands out a
 * snapshot that stays registered with the store until it is closed.
 */
package com.velnenor.sonymap.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.os.Bundle;

import com.velnenor.sonymap.abstractdata.AbstractData;

public class ProfileStore {

    private static final String PROFILE_SHARED_PREFS = "profile";
    private static final String KEY_PROFILE_USER_NAME = "user-name";
    private static final String KEY_PROFILE_DESK_URL = "desk-url";
    private static final String KEY_PROFILE_IMAGE_URL = "image-url";
    private static final String KEY_PROFILE_LOCATION_VISIBLE = "location-visible";

    /**
     * Process-wide singleton; the first context passed to getInstance decides which
     * SharedPreferences are used.
     */
    private static ProfileStore sInstance;

    private SharedPreferences mPrefs;
    private final ContentObservable mObservable = new ContentObservable();
    /**
     * Staged values by preference key. A key that is present, even with a null value, hides the
     * stored value.
     */
    private Bundle mPendingUpdates = new Bundle();

    public static synchronized ProfileStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileStore(context);
        }
        return sInstance;
    }


    private void onContentChanged() {
        // Tells every registered observer that the profile changed; no URI is passed.
        mObservable.dispatchChange(false, null);
    }

    private ProfileStore(Context context) {
        mPrefs = context.getSharedPreferences(PROFILE_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public MyProfileData getProfileData() {
        return new MyProfileData(this, getProfile());
    }

    public MyProfile getProfile() {
        // Each field comes through getString, so a staged value wins over the stored one.
        String userName = getString(KEY_PROFILE_USER_NAME, null);
        String image = getString(KEY_PROFILE_IMAGE_URL, null);
        String deskUrl = getString(KEY_PROFILE_DESK_URL, null);
        // Stored as the text "true" or "false"; a missing key gives null, and any other text
        // parses as false.
        Boolean visible = stringToNullableBoolean(getString(KEY_PROFILE_LOCATION_VISIBLE, null));
        return MyProfile.create(userName, image, deskUrl,visible);
    }

    public void putUserName(String userName, PutMode mode) {
        putString(KEY_PROFILE_USER_NAME, userName, mode);
    }

    public void putImageUrl(String image, PutMode mode) {
        putString(KEY_PROFILE_IMAGE_URL, image, mode);
    }

    public void putDeskUrl(String deskUrl, PutMode mode) {
        putString(KEY_PROFILE_DESK_URL, deskUrl, mode);
    }
    
    public void putLocationVisible(Boolean locationVisible, PutMode mode) {
        putString(KEY_PROFILE_LOCATION_VISIBLE, nullableBooleanToString(locationVisible), mode);
    }

    private static String nullableBooleanToString(Boolean b) {
        return b == null ? null : Boolean.toString(b);
    }

    private static Boolean stringToNullableBoolean(String s) {
        return s == null ? null : Boolean.parseBoolean(s);
    }

    private String getString(String key, String defaultValue) {
        String value;
        // containsKey rather than a null check, so staging null makes the field read as null until
        // the stage is committed or rolled back.
        if (mPendingUpdates.containsKey(key)) {
            value = mPendingUpdates.getString(key);
        } else {
            value = mPrefs.getString(key, defaultValue);
        }
        return value;
    }

    /**
     * Notification per mode: PENDING, ROLLBACK and REMOTE notify, while COMMIT and CLEAR do not.
     * REMOTE writes the stored value but leaves any staged entry in place, so a staged edit still
     * shadows it.
     */
    private void putString(String key, String userName, PutMode mode) {
        switch (mode) {
            case PENDING:
                mPendingUpdates.putString(key, userName);
                onContentChanged();
                break;
            case COMMIT:
                // commit writes synchronously and returns only after the preference file is
                // updated.
                mPrefs.edit().putString(key, userName).commit();
                mPendingUpdates.remove(key);
                break;
            case ROLLBACK:
                mPendingUpdates.remove(key);
                onContentChanged();
                break;
            case REMOTE:
                mPrefs.edit().putString(key, userName).commit();
                onContentChanged();
                break;
            case CLEAR:
                mPendingUpdates.remove(key);
                // Removes both the staged and the stored value, so the field reads as null
                // afterwards.
                mPrefs.edit().remove(key).commit();
                break;
        }
    }


    public enum PutMode {
        PENDING,
        COMMIT,
        ROLLBACK,
        REMOTE,
        CLEAR
    }


    void registerContentObserver(ContentObserver observer) {
        mObservable.registerObserver(observer);
    }

    void unregisterContentObserver(ContentObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Holds the profile as read when it was created; later store changes do not alter mMyProfile,
     * so a new instance is needed to see them.
     */
    public static class MyProfileData extends AbstractData<MyProfile> {

        private final MyProfile mMyProfile;
        private final ProfileStore mStore;

        MyProfileData(ProfileStore store, MyProfile myProfile) {
            mMyProfile = myProfile;
            mStore = store;
            // The observer stays registered with the store until onClosed, so an instance that is
            // never closed stays reachable from the singleton.
            mStore.registerContentObserver(mSelfObserver);
        }

        public MyProfile getMyProfile() {
            return mMyProfile;
        }

        @Override
        protected void onClosed() {
            mStore.unregisterContentObserver(mSelfObserver);
        }
    }
}
