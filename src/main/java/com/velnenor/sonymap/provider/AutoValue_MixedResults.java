/*
 * Immutable value holder for the four SearchResult lists of a MixedResults, plus the Builder that
 * MixedResults.builder() returns. The Builder collects the lists, and build() refuses to create an
 * instance while any list is null. The resulting object compares and hashes by the contents of all
 * four lists. The fields keep the List references that were passed in, so a caller who changes
 * such a list afterwards also changes this object.
 */
package com.velnenor.sonymap.provider;

import com.velnenor.sonymap.domain.frozen.SearchResult;

import java.util.List;

final class AutoValue_MixedResults extends MixedResults {

  private final List<SearchResult> recent;

  private final List<SearchResult> favorites;

  private final List<SearchResult> places;

  private final List<SearchResult> users;

  /**
   * Private, so only Builder.build() creates instances, and it does so only after checking that no
   * argument is null; the accessors, equals and hashCode can therefore dereference the fields
   * without null checks.
   */
  private AutoValue_MixedResults(
      List<SearchResult> recent,
      List<SearchResult> favorites,
      List<SearchResult> places,
      List<SearchResult> users) {
    this.recent = recent;
    this.favorites = favorites;
    this.places = places;
    this.users = users;
  }

  @Override
  public List<SearchResult> recent() {
    return recent;
  }

  @Override
  public List<SearchResult> favorites() {
    return favorites;
  }

  @Override
  public List<SearchResult> places() {
    return places;
  }

  @Override
  public List<SearchResult> users() {
    return users;
  }

  @Override
  public String toString() {
    return "MixedResults{"
        + "recent=" + recent
        + ", favorites=" + favorites
        + ", places=" + places
        + ", users=" + users
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MixedResults, not only this class, and compares through its accessors, so
    // equality is by list contents in the order recent, favorites, places, users.
    if (o instanceof MixedResults) {
      MixedResults that = (MixedResults) o;
      return (this.recent.equals(that.recent()))
           && (this.favorites.equals(that.favorites()))
           && (this.places.equals(that.places()))
           && (this.users.equals(that.users()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the four list hashes in the same order that equals uses: each step multiplies the
    // running value by the constant and XORs in the next hash, with int overflow wrapping. Equal
    // objects therefore hash equally.
    int h = 1;
    h *= 1000003;
    h ^= this.recent.hashCode();
    h *= 1000003;
    h ^= this.favorites.hashCode();
    h *= 1000003;
    h ^= this.places.hashCode();
    h *= 1000003;
    h ^= this.users.hashCode();
    return h;
  }

  static final class Builder extends MixedResults.Builder {
    private List<SearchResult> recent;
    private List<SearchResult> favorites;
    private List<SearchResult> places;
    private List<SearchResult> users;
    Builder() {
    }
    /**
     * Copies the four list references from an existing instance, so single values can be replaced
     * before rebuilding.
     */
    Builder(MixedResults source) {
      this.recent = source.recent();
      this.favorites = source.favorites();
      this.places = source.places();
      this.users = source.users();
    }
    @Override
    public MixedResults.Builder recent(List<SearchResult> recent) {
      this.recent = recent;
      return this;
    }
    @Override
    public MixedResults.Builder favorites(List<SearchResult> favorites) {
      this.favorites = favorites;
      return this;
    }
    @Override
    public MixedResults.Builder places(List<SearchResult> places) {
      this.places = places;
      return this;
    }
    @Override
    public MixedResults.Builder users(List<SearchResult> users) {
      this.users = users;
      return this;
    }
    @Override
    public MixedResults build() {
      // Collects the name of every unset property so that one exception reports all of them, e.g.
      // " places users" when only those two were never set.
      String missing = "";
      if (this.recent == null) {
        missing += " recent";
      }
      if (this.favorites == null) {
        missing += " favorites";
      }
      if (this.places == null) {
        missing += " places";
      }
      if (this.users == null) {
        missing += " users";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MixedResults(
          this.recent,
          this.favorites,
          this.places,
          this.users);
    }
  }

}
