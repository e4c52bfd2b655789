/*
 * Holds either a user or a place. Each factory sets type and fills only the matching field,
 * leaving the other null, so type() tells which getter returns a value.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SearchResult {
    public enum Type {
        USER, PLACE
    }

    public abstract Type type();

    @Nullable public abstract User user();

    @Nullable public abstract Place place();

    public static SearchResult ofUser(User user) {
        return new AutoValue_SearchResult(Type.USER, user, null);
    }

    public static SearchResult ofPlace(Place place) {
        return new AutoValue_SearchResult(Type.PLACE, null, place);
    }
}
