package com.velnenor.sonymap.utils;

import android.net.Uri;

public class UriHelper {
    // Null-safe version of Uri.parse(String), returns null if argument is null
    public static Uri uriSafe(String uri) {
        // A null string yields a null Uri instead of being parsed.
        return uri != null ? Uri.parse(uri) : null;
    }
}
