/*
 * Immutable search result holding a required type and an optional user and place; equals, hashCode
 * and toString use all three.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

final class AutoValue_SearchResult extends SearchResult {

  private final SearchResult.Type type;

  @Nullable
  private final User user;

  @Nullable
  private final Place place;

  AutoValue_SearchResult(
      SearchResult.Type type,
      @Nullable User user,
      @Nullable Place place) {
    // Only type is checked; user and place may both be null.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.user = user;
    this.place = place;
  }

  @Override
  public SearchResult.Type type() {
    return type;
  }

  @Nullable
  @Override
  public User user() {
    return user;
  }

  @Nullable
  @Override
  public Place place() {
    return place;
  }

  @Override
  public String toString() {
    return "SearchResult{"
        + "type=" + type + ", "
        + "user=" + user + ", "
        + "place=" + place
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SearchResult) {
      SearchResult that = (SearchResult) o;
      // A nullable part counts as equal when both sides are null.
      return this.type.equals(that.type())
          && (this.user == null ? that.user() == null : this.user.equals(that.user()))
          && (this.place == null ? that.place() == null : this.place.equals(that.place()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    // A null user or place adds 0 to the hash, which matches equals treating two nulls as equal.
    h$ ^= (user == null) ? 0 : user.hashCode();
    h$ *= 1000003;
    h$ ^= (place == null) ? 0 : place.hashCode();
    return h$;
  }

}
