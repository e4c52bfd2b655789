/*
 * Keeps only the style id of a cloud API style description; fromStyleDescription copies that id,
 * and the final field keeps it fixed afterwards.
 */
package com.ericsson.indoormaps.model;

import com.velnenor.sonymap.cloudapi.maps.StyleDescription;

/**
 * Immutable description of a map style.
 */
public class StyleDescriptionM {

    private final int mStyleId;

    public StyleDescriptionM(int styleId) {
        mStyleId = styleId;
    }

    public static StyleDescriptionM fromStyleDescription(StyleDescription other) {
        return new StyleDescriptionM(other.getId());
    }

    public int getStyleId() {
        return mStyleId;
    }
}
