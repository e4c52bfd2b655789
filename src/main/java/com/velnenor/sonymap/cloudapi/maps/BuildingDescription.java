/*
 * Read-only holder that Gson fills by reflection from the JSON keys of the same names, as there
 * are no setters. The getters only return the fields and nothing is checked, so a key missing from
 * the JSON leaves its field at 0 or null.
 */
package com.velnenor.sonymap.cloudapi.maps;

/**
 * A building as listed in a map bundle's buildingDescriptions.json (read with Gson).
 */
public class BuildingDescription {

    private int id;
    private String name;
    private String description;
    private double lat;
    private double lon;
    private String prefix;
    private int defaultFloor;
    private String errorEmail;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getDefaultFloor() {
        return defaultFloor;
    }

    public String getErrorEmail() {
        return errorEmail;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
