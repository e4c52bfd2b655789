/*
 * Holds one user's email, desk URI, desk-set time, sign-in time and a registration value. It
 * rebuilds the desk URI with the set time and email added as query parameters. Instances sort with
 * the most recently set desk first.
 */
package com.velnenor.sonymap.cloud;

import android.net.Uri;

public class UserInfo implements Comparable<UserInfo> {

    public final String mEmail;
    public final String mDeskUri;
    private final long mDeskSetDate;
    public final int mRegistered;
    private final long mSignInDate;

    public UserInfo(String email, String deskUri, long date, long signInDate) {
        // The short constructor always stores 2 as the registered value.
        this(email, deskUri, date, 2, signInDate);
    }

    public UserInfo(String email, String deskUri, long date, int registered, long signInDate) {
        mEmail = email;
        mDeskUri = deskUri;
        mDeskSetDate = date;
        mRegistered = registered;
        mSignInDate = signInDate;

    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getDeskUri() {
        if (mDeskUri == null || mDeskUri.length() == 0) {
            return null;
        }
        return Uri.parse(mDeskUri).buildUpon()
                .appendQueryParameter("d", Long.toString(mDeskSetDate))
                .appendQueryParameter("source", mEmail).build();
    }

    public int getRegistered() {
        return mRegistered;
    }

    public long getDeskSetDate() {
        return mDeskSetDate;
    }

    public long getSignInDate() {
        return mSignInDate;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("email: ").append(mEmail).append(", deskUri: ")
                .append(mDeskUri).append(", deskSetDate: ").append(getDeskSetDate()).toString();
    }

    /**
     * sort by desk set date descending
     */
    @Override
    public int compareTo(UserInfo another) {
        // Explicit comparisons are used instead of subtracting the longs, which avoids overflow. A
        // later date returns -1, so it sorts first, and equal dates return 0.
        return mDeskSetDate > another.mDeskSetDate ? -1 :
                (mDeskSetDate < another.mDeskSetDate ? 1 : 0);
    }
}
