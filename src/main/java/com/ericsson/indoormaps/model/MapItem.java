package com.ericsson.indoormaps.model;

import com.ericsson.indoormaps.style.Style;

import java.util.HashMap;

/**
 * Something drawn on a map, a way or a point of interest, with its tags and the style picked
 * for them.
 */
public abstract class MapItem {

    protected HashMap<String, String> mTags = new HashMap<String, String>();
    private Style mStyle;

    public abstract Point getCenter();

    public HashMap<String, String> getTags() {
        return mTags;
    }

    public Style getStyle() {
        return mStyle;
    }

    public void setStyle(Style style) {
        mStyle = style;
    }
}
