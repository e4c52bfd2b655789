package com.ericsson.indoormaps.style;

import java.util.HashMap;

/**
 * The look of the map items whose tag key has the given value: its colours by colour key and
 * its other tags, such as icon_url.
 */
public class Style {

    private final String mKey;
    private final String mValue;
    private final HashMap<String, String> mTags = new HashMap<String, String>();
    private final HashMap<String, Integer> mColors = new HashMap<String, Integer>();

    public Style(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public void addTag(String key, String value) {
        mTags.put(key, value);
    }

    public HashMap<String, String> getTags() {
        return mTags;
    }

    public void addColor(String key, int color) {
        mColors.put(key, color);
    }

    public HashMap<String, Integer> getColors() {
        return mColors;
    }
}
