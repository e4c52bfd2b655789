package com.velnenor.sonymap.cloudapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helper class for composing URLs. The address is represented as a string, avoiding the
 * toString call in the URI.
 *
 */
public class UrlBuilder {
    private final StringBuilder mPath;
    private StringBuilder mParams;

    /**
     * basePath must not be null, because removeTrailingSlash calls length() on it.
     */
    public UrlBuilder(String basePath) {
        mPath = new StringBuilder(removeTrailingSlash(basePath));
    }

    /**
     * Only one trailing slash is removed: "a//" becomes "a/". An empty string is returned as is.
     */
    private String removeTrailingSlash(String path) {
        int length = path.length() - 1;
        if (length >= 0 && path.charAt(length) == '/') {
            return path.substring(0, length);
        }
        return path;
    }

    public UrlBuilder addPath(String path) {
        // The segment is neither trimmed nor encoded. Passing "/x" yields a double slash, and
        // "a/b" adds two segments.
        mPath.append("/").append(path);
        return this;
    }

    /**
     * The name and value are appended raw. Encode them with urlEncode first if they may contain
     * '&', '=' or spaces.
     */
    public UrlBuilder addParam(String name, String value) {
        if (mParams == null) {
            // First parameter
            mParams = new StringBuilder("?");
        } else {
            // Adding another parameter
            mParams.append("&");
        }
        mParams.append(name);
        // A null value appends the bare name, e.g. "?flag&x=1".
        if (value != null ) {
            mParams.append("=").append(value);
        }
        return this;
    }

    public UrlBuilder addParam(String name, int value) {
        return addParam(name, Integer.toString(value));
    }

    public UrlBuilder addParam(String name, long value) {
        return addParam(name, Long.toString(value));
    }

    public String build() {
        return mPath.toString() + (mParams != null ? mParams.toString() : "");
    }

    /**
     * URL-encodes the text as UTF-8.
     * @param text Text for encoding
     * @return Encoded text
     * @throws java.io.UnsupportedEncodingException
     */
    public static String urlEncode(String text) throws UnsupportedEncodingException{
        return URLEncoder.encode(text, "UTF-8");
    }
}
