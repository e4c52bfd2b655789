package com.velnenor.sonymap.profile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.velnenor.sonymap.abstractdata.AbstractData;
import com.velnenor.sonymap.abstractdata.DataLoader;
import com.velnenor.sonymap.provider.ProviderContract;

/**
 * This loader deals with fetching the contact data of a user.
 */
public class ProfileLoader extends DataLoader<ProfileLoader.ProfileData> {

    /**
     * Columns are looked up by name, so order does not matter, but readProfile's names must appear
     * here.
     */
    private static final String[] PROJECTION = {
            "full_name",
            "desk_uri",
            "avatar_url"
    };

    private final Uri mUrl;
    private final Loader<ProfileData>.ForceLoadContentObserver mObserver;

    /**
     * Creates a loader for the contact data of a user.
     * @param context the context used to query the data.
     * @param uid user that we are retrieving the data for.
     */
    public ProfileLoader(Context context, String uid) {
        super(context);
        mUrl = ProviderContract.Users.Contact.getUri(uid);
        // Forces a reload of this loader when the watched data reports a change.
        mObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public ProfileData loadInBackground() {
        // The query may return null. The result then holds a null cursor and a null profile, and
        // is still returned.
        Cursor c = getContext().getContentResolver()
                .query(mUrl, PROJECTION, null, null, null);
        Profile profile = readProfile(c);
        ProfileData data = new ProfileData(c, profile);
        // Unregistered again in close, so every delivered result must pass through close.
        data.registerContentObserver(mObserver);
        return data;
    }

    private Profile readProfile(Cursor c) {
        Profile profile = null;
        if (c != null) {
            // Only the first row is read. An empty cursor gives a null profile.
            if (c.moveToFirst()) {
                // If a name is missing from PROJECTION, getColumnIndex returns -1.
                String fullName = c.getString(c.getColumnIndex("full_name"));
                String deskUrl = c.getString(c.getColumnIndex("desk_uri"));
                String avatarUrl = c.getString(c.getColumnIndex("avatar_url"));

                profile = new Profile(fullName, avatarUrl, deskUrl);
            }
        }
        return profile;
    }

    @Override
    public void close(ProfileData data) {
        data.unregisterContentObserver(mObserver);
        data.close();
    }

    /**
     * Wraps the profile and its cursor to release it when it is no longer needed.
     */
    public static class ProfileData extends AbstractData<Profile> {


        private final Profile mProfile;
        private final Cursor mCursor;

        /**
         * The cursor stays open until onClosed, so its change notifications keep reaching this
         * object.
         */
        ProfileData(Cursor cursor, Profile profile) {
            mProfile = profile;
            mCursor = cursor;
            if (mCursor != null) {
                mCursor.registerContentObserver(mSelfObserver);
            }
        }

        public Profile getProfile() {
            return mProfile;
        }

        @Override
        protected void onClosed() {
            if (mCursor != null) {
                mCursor.unregisterContentObserver(mSelfObserver);
                mCursor.close();
            }
        }
    }
}
