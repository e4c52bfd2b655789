/*
 * Immutable holder that pairs a place with its search score. It rejects nulls at construction and
 * gives value-based equality, hashing and text output.
 */
package com.velnenor.sonymap.domain;

import com.velnenor.sonymap.domain.frozen.Place;

final class AutoValue_PlaceResult extends PlaceResult {

  private final Place searchItem;
  private final SearchScore searchScore;

  AutoValue_PlaceResult(
      Place searchItem,
      SearchScore searchScore) {
    // Both fields are checked here, so equals and hashCode below can use them without null checks.
    if (searchItem == null) {
      throw new NullPointerException("Null searchItem");
    }
    this.searchItem = searchItem;
    if (searchScore == null) {
      throw new NullPointerException("Null searchScore");
    }
    this.searchScore = searchScore;
  }

  @Override
  public Place getSearchItem() {
    return searchItem;
  }

  @Override
  public SearchScore getSearchScore() {
    return searchScore;
  }

  @Override
  public String toString() {
    return "PlaceResult{"
         + "searchItem=" + searchItem + ", "
         + "searchScore=" + searchScore
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any PlaceResult, not only this class, because it reads the other side through its
    // getters.
    if (o instanceof PlaceResult) {
      PlaceResult that = (PlaceResult) o;
      return (this.searchItem.equals(that.getSearchItem()))
           && (this.searchScore.equals(that.getSearchScore()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the two field hashes in a fixed order, so equal pairs always hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.searchItem.hashCode();
    h *= 1000003;
    h ^= this.searchScore.hashCode();
    return h;
  }

}
