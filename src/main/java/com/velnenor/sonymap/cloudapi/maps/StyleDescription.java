package com.velnenor.sonymap.cloudapi.maps;

/**
 * A style as listed in a map bundle's styleDescriptions.json (read with Gson).
 */
public class StyleDescription {

    private int id;

    public int getId() {
        return id;
    }
}
