/*
 * Immutable key text paired with a hidden flag; Place fills the text with lowercased names.
 */
package com.velnenor.sonymap.domain.frozen;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SearchKey {
    public abstract String value();

    public abstract boolean hidden();

    public static SearchKey create(String value, boolean hidden) {
        return new AutoValue_SearchKey(value, hidden);
    }
}
