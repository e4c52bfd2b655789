/*
 * Immutable search key that pairs a string value with a hidden flag; equals and hashCode use both.
 */
package com.velnenor.sonymap.domain.frozen;


final class AutoValue_SearchKey extends SearchKey {

  private final String value;

  private final boolean hidden;

  AutoValue_SearchKey(
      String value,
      boolean hidden) {
    // The constructor itself rejects a null value, so value() never returns null and equals and
    // hashCode can use it directly.
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
    this.hidden = hidden;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public boolean hidden() {
    return hidden;
  }

  @Override
  public String toString() {
    return "SearchKey{"
        + "value=" + value + ", "
        + "hidden=" + hidden
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equal to any SearchKey with the same value and flag, read through its accessors.
    if (o instanceof SearchKey) {
      SearchKey that = (SearchKey) o;
      return this.value.equals(that.value())
          && this.hidden == that.hidden();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= value.hashCode();
    h$ *= 1000003;
    h$ ^= hidden ? 1231 : 1237;
    return h$;
  }

}
