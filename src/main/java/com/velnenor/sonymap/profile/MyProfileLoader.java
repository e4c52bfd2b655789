/*
 * Android Loader that fetches a profile snapshot from ProfileStore in the background and hooks the
 * loader's ForceLoadContentObserver onto it, so a content change can trigger a reload.
 */
package com.velnenor.sonymap.profile;

import android.content.Context;
import android.support.v4.content.Loader;

import com.velnenor.sonymap.abstractdata.DataLoader;

public class MyProfileLoader extends DataLoader<ProfileStore.MyProfileData> {

    private final Loader<ProfileStore.MyProfileData>.ForceLoadContentObserver mObserver;

    public MyProfileLoader(Context context) {
        super(context);
        // ForceLoadContentObserver calls onContentChanged, which forces a new load while the
        // loader is started.
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    @Override
    public ProfileStore.MyProfileData loadInBackground() {
        ProfileStore.MyProfileData data
                = ProfileStore.getInstance(getContext()).getProfileData();
        data.registerContentObserver(mObserver);
        return data;
    }

    @Override
    public void close(ProfileStore.MyProfileData data) {
        data.unregisterContentObserver(mObserver);
        data.close();
    }
}
