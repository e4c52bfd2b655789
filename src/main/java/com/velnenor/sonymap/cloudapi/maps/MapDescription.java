package com.velnenor.sonymap.cloudapi.maps;

/**
 * A map (one floor of a building) as listed in a map bundle's b&lt;id&gt;_mapDescriptions.json
 * (read with Gson).
 */
public class MapDescription {

    private int id;
    private String name;
    private long lastUpdated;
    private int buildingId;
    private int floorId;
    private int level;
    private int recommendedStyleId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getFloorId() {
        return floorId;
    }

    public int getLevel() {
        return level;
    }

    public int getRecommendedStyleId() {
        return recommendedStyleId;
    }
}
