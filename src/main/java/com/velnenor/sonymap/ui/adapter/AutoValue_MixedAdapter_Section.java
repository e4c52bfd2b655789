/*
 * Immutable value pairing an integer resource id with a list of search results, compared by value.
 * The list is kept as passed, not copied, so changing its contents later also changes equals and
 * hashCode.
 */
package com.velnenor.sonymap.ui.adapter;

import com.velnenor.sonymap.domain.frozen.SearchResult;

import java.util.List;

@SuppressWarnings("ALL")
final class AutoValue_MixedAdapter_Section extends MixedAdapter.Section {

  private final int resId;
  private final List<SearchResult> items;

  AutoValue_MixedAdapter_Section(
      int resId,
      List<SearchResult> items) {
    this.resId = resId;
    // Only the list is null-checked; resId accepts any int, including zero.
    if (items == null) {
      throw new NullPointerException("Null items");
    }
    this.items = items;
  }

  @Override
  int resId() {
    return resId;
  }

  @Override
  List<SearchResult> items() {
    return items;
  }

  @Override
  public String toString() {
    return "Section{"
         + "resId=" + resId + ", "
         + "items=" + items
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MixedAdapter.Section) {
      MixedAdapter.Section that = (MixedAdapter.Section) o;
      // Two sections are equal only when both the id and the full list contents match.
      return (this.resId == that.resId())
           && (this.items.equals(that.items()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.resId;
    h *= 1000003;
    h ^= this.items.hashCode();
    return h;
  }

}
