/*
 * Accessibility levels read by Gson from lowercase JSON names; UNKNOWN has no serialized name.
 */
package com.velnenor.sonymap.domain;

import com.google.gson.annotations.SerializedName;

public enum Accessibility {
    @SerializedName("full") FULL,
    @SerializedName("restricted") RESTRICTED,
    @SerializedName("none") NONE,
    UNKNOWN
}
