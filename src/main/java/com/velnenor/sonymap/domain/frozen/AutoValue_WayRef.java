/*
 * Holds an immutable WayRef value made of a floor id, a numeric way id and a name, with
 * value-based equals, hashCode and toString.
 */
package com.velnenor.sonymap.domain.frozen;


final class AutoValue_WayRef extends WayRef {

  private final String floorId;

  private final int wayId;

  private final String name;

  /**
   * Throws NullPointerException for a null floorId or name, so the accessors never return null and
   * equals and hashCode can dereference both fields without checks.
   */
  AutoValue_WayRef(
      String floorId,
      int wayId,
      String name) {
    if (floorId == null) {
      throw new NullPointerException("Null floorId");
    }
    this.floorId = floorId;
    this.wayId = wayId;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
  }

  @Override
  public String floorId() {
    return floorId;
  }

  @Override
  public int wayId() {
    return wayId;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return "WayRef{"
        + "floorId=" + floorId + ", "
        + "wayId=" + wayId + ", "
        + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WayRef) {
      WayRef that = (WayRef) o;
      return this.floorId.equals(that.floorId())
          && this.wayId == that.wayId()
          && this.name.equals(that.name());
    }
    return false;
  }

  /**
   * Mixes the int wayId in directly by xor, between the two string hashes, using the same
   * multiply-by-1000003 steps.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= floorId.hashCode();
    h$ *= 1000003;
    h$ ^= wayId;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    return h$;
  }

}
