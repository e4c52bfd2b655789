/*
 * Holds an immutable XNode: an int id, latitude and longitude as doubles, x and y as floats, and a
 * string tag map. Instances are made only through the Builder, which tracks the primitive fields
 * in a bit mask. build() refuses to construct until all five primitives and the tags are present.
 * equals, hashCode and toString then work over all six fields.
 */
package com.velnenor.sonymap.domain.xml;

import java.util.Map;

final class AutoValue_XNode extends XNode {

  private final int id;

  private final double latitude;

  private final double longitude;

  private final float x;

  private final float y;

  private final Map<String, String> tags;

  /**
   * Private; Builder.build() is the only caller and has already checked everything, so no checks
   * are repeated here.
   */
  private AutoValue_XNode(
      int id,
      double latitude,
      double longitude,
      float x,
      float y,
      Map<String, String> tags) {
    this.id = id;
    this.latitude = latitude;
    this.longitude = longitude;
    this.x = x;
    this.y = y;
    this.tags = tags;
  }

  @Override
  public int id() {
    return id;
  }

  @Override
  public double latitude() {
    return latitude;
  }

  @Override
  public double longitude() {
    return longitude;
  }

  @Override
  public float x() {
    return x;
  }

  @Override
  public float y() {
    return y;
  }

  @Override
  public Map<String, String> tags() {
    return tags;
  }

  @Override
  public String toString() {
    return "XNode{"
        + "id=" + id + ", "
        + "latitude=" + latitude + ", "
        + "longitude=" + longitude + ", "
        + "x=" + x + ", "
        + "y=" + y + ", "
        + "tags=" + tags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XNode) {
      XNode that = (XNode) o;
      // Doubles and floats are compared by bit pattern, so NaN coordinates equal each other and
      // 0.0 differs from -0.0, matching the bit-based hashCode below.
      return this.id == that.id()
          && Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(that.latitude())
          && Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(that.longitude())
          && Float.floatToIntBits(this.x) == Float.floatToIntBits(that.x())
          && Float.floatToIntBits(this.y) == Float.floatToIntBits(that.y())
          && this.tags.equals(that.tags());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id;
    h$ *= 1000003;
    // Each double's 64 bits fold to an int by xoring the high and low halves; the floats below use
    // their 32-bit pattern directly.
    h$ ^= (int) ((Double.doubleToLongBits(latitude) >>> 32) ^ Double.doubleToLongBits(latitude));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(longitude) >>> 32) ^ Double.doubleToLongBits(longitude));
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(x);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(y);
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    return h$;
  }

  static final class Builder extends XNode.Builder {
    private int id;
    private double latitude;
    private double longitude;
    private float x;
    private float y;
    private Map<String, String> tags;
    /**
     * One bit per primitive field: 1 for id, 2 for latitude, 4 for longitude, 8 for x and 0x10 for
     * y. A complete set is 0x1f, which is 31.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    XNode.Builder setId(int id) {
      this.id = id;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    XNode.Builder setLatitude(double latitude) {
      this.latitude = latitude;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    XNode.Builder setLongitude(double longitude) {
      this.longitude = longitude;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    XNode.Builder setX(float x) {
      this.x = x;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    XNode.Builder setY(float y) {
      this.y = y;
      set$0 |= (byte) 0x10;
      return this;
    }
    @Override
    XNode.Builder setTags(Map<String, String> tags) {
      // tags has no bit because null itself marks it as unset, which is why the setter must reject
      // null.
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }
    @Override
    XNode build() {
      // Any missing bit makes the mask differ from 0x1f. For example, calling every setter but
      // setY leaves 0x0f, and the message is "Missing required properties: y".
      if (set$0 != 0x1f
          || this.tags == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" id");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" latitude");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" longitude");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" x");
        }
        if ((set$0 & 0x10) == 0) {
          missing.append(" y");
        }
        if (this.tags == null) {
          missing.append(" tags");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_XNode(
          this.id,
          this.latitude,
          this.longitude,
          this.x,
          this.y,
          this.tags);
    }
  }

}
