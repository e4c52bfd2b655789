package com.ericsson.indoormaps.model;

import com.ericsson.indoormaps.xml.XMLConstants;

import java.util.Map;

/**
 * A reference point: a node whose tags give its geographic position, used to place the map on
 * the globe.
 */
public class RefPoint extends POI {

    private final double mLatitude;
    private final double mLongitude;

    /**
     * @throws IllegalArgumentException when the tags hold no parseable refLat and refLon
     */
    public RefPoint(Map<String, String> tags, Node node) {
        super(tags, node);
        try {
            mLatitude = Double.parseDouble(tags.get(XMLConstants.KEY_REFLAT));
            mLongitude = Double.parseDouble(tags.get(XMLConstants.KEY_REFLON));
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException("Reference point needs " + XMLConstants.KEY_REFLAT
                    + " and " + XMLConstants.KEY_REFLON + ": " + tags, e);
        }
    }

    public RefPoint(POI poi) {
        this(poi.getTags(), poi.getNode());
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
