/*
 * Pairs a place with its search score and orders results by score alone.
 */
package com.velnenor.sonymap.domain;

import com.velnenor.sonymap.domain.frozen.Place;

public abstract class PlaceResult implements Comparable<PlaceResult> {

    static PlaceResult create(Place searchItem, SearchScore searchScore) {
        return new AutoValue_PlaceResult(searchItem, searchScore);
    }

    public abstract Place getSearchItem();
    public abstract SearchScore getSearchScore();

    /**
     * Two different places with equal scores compare as 0 even though equals is false.
     */
    @Override
    public int compareTo(PlaceResult rhs) {
        int compareScore = getSearchScore().compareTo(rhs.getSearchScore());
        return compareScore;
    }

}
