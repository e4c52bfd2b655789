/*
 * Immutable profile value whose AutoValue subclass supplies the constructor, equals, hashCode and
 * toString. All four fields may be null; locationVisible is a Boolean, so "unknown" differs from
 * false.
 */
package com.velnenor.sonymap.profile;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class MyProfile {

    public static MyProfile create(String userName, String imageUrl, String deskUrl, Boolean locationVisible) {
        return new AutoValue_MyProfile(userName, imageUrl, deskUrl, locationVisible);
    }

    @Nullable
    public abstract String userName();

    @Nullable
    public abstract String imageUrl();

    @Nullable
    public abstract String deskUrl();

    @Nullable
    public abstract Boolean locationVisible();

}
