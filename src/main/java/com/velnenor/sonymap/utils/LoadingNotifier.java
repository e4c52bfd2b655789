/*
 * Tracks a loading flag for each of five content URIs and broadcasts changes through the
 * ContentResolver. setLoading stores the flag before calling notifyChange, so an observer made by
 * registerContentObserver reads the new value through isLoading when its onChange runs on the main
 * thread. The Loading helper caches the last reported flag and calls onLoadingChanged after each
 * update.
 */
package com.velnenor.sonymap.utils;

import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LoadingNotifier {

    public interface Notifiers {
        String AUTHORITY = "com.velnenor.sonymap.loadingnotifier";

        String CONTACTS = "contacts";
        String USERINFO = "userinfo";
        String USERINFOSEARCH = "userinfosearch";
        String TAGS = "tags";
        String TAGLINKS = "taglinks";

        Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
        Uri CONTACTS_URI = BASE_URI.buildUpon().appendPath(CONTACTS).build();
        Uri USERINFO_URI = BASE_URI.buildUpon().appendPath(USERINFO).build();
        Uri USERINFOSEARCH_URI = BASE_URI.buildUpon().appendPath(USERINFOSEARCH).build();
        Uri TAGS_URI = BASE_URI.buildUpon().appendPath(TAGS).build();
        Uri TAGLINKS_URI = BASE_URI.buildUpon().appendPath(TAGLINKS).build();
    }

    private static final int MATCH_CONTACTS = 0;
    private static final int MATCH_USERINFO = 1;
    private static final int MATCH_USERINFOSEARCH = 2;
    private static final int MATCH_TAGS = 3;
    private static final int MATCH_TAGLINKS = 4;

    public interface OnLoadingNotifier {
        void onLoadingNotifier(boolean loading);
    }

    /**
     * Match codes 0 to 4 double as indices into sLoading; the matcher returns -1 for any URI not
     * registered here.
     */
    private static UriMatcher sMatcher = new UriMatcher(-1);
    static {
        sMatcher.addURI(Notifiers.AUTHORITY, Notifiers.CONTACTS, MATCH_CONTACTS);
        sMatcher.addURI(Notifiers.AUTHORITY, Notifiers.USERINFO, MATCH_USERINFO);
        sMatcher.addURI(Notifiers.AUTHORITY, Notifiers.USERINFOSEARCH, MATCH_USERINFOSEARCH);
        sMatcher.addURI(Notifiers.AUTHORITY, Notifiers.TAGS, MATCH_TAGS);
        sMatcher.addURI(Notifiers.AUTHORITY, Notifiers.TAGLINKS, MATCH_TAGLINKS);
    }

    /**
     * Shared by the whole process; only the five Notifiers URIs are valid arguments to setLoading
     * and isLoading.
     */
    private static final boolean[] sLoading = new boolean[5];

    public static void setLoading(Context ctx, Uri uri, boolean loading) {
        int match = sMatcher.match(uri);
        sLoading[match] = loading;
        ctx.getContentResolver().notifyChange(uri, null);
    }

    public static boolean isLoading(Uri uri) {
        int match = sMatcher.match(uri);
        return sLoading[match];
    }

    public static ContentObserver registerContentObserver(Context ctx, Uri uri, final OnLoadingNotifier onLoading) {
        // The handler bound to the main looper makes onChange, and so the listener, run on the
        // main thread.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onLoading.onLoadingNotifier(isLoading(uri));
            }
        };
        // With notifyForDescendants false only the exact URI is observed; the returned observer is
        // what unregisterContentObserver needs later.
        ctx.getContentResolver().registerContentObserver(uri, false, observer);
        return observer;
    }

    public static abstract class Loading implements OnLoadingNotifier {
        private boolean mLoading = false;

        @Override
        public void onLoadingNotifier(boolean loading) {
            // The flag is stored before the callback so onLoadingChanged can read it through
            // isLoading.
            mLoading = loading;
            onLoadingChanged();
        }

        public boolean isLoading() {
            return mLoading;
        }

        public abstract void onLoadingChanged();
    }

}
