/*
 * Holds an immutable XBounds value: minimum and maximum latitude and longitude as four doubles,
 * with value-based equals, hashCode and toString.
 */
package com.velnenor.sonymap.domain.xml;


final class AutoValue_XBounds extends XBounds {

  private final double minLat;

  private final double minLon;

  private final double maxLat;

  private final double maxLon;

  /**
   * Stores the four values as given, with no ordering check between the minimum and maximum
   * values.
   */
  AutoValue_XBounds(
      double minLat,
      double minLon,
      double maxLat,
      double maxLon) {
    this.minLat = minLat;
    this.minLon = minLon;
    this.maxLat = maxLat;
    this.maxLon = maxLon;
  }

  @Override
  public double minLat() {
    return minLat;
  }

  @Override
  public double minLon() {
    return minLon;
  }

  @Override
  public double maxLat() {
    return maxLat;
  }

  @Override
  public double maxLon() {
    return maxLon;
  }

  @Override
  public String toString() {
    return "XBounds{"
        + "minLat=" + minLat + ", "
        + "minLon=" + minLon + ", "
        + "maxLat=" + maxLat + ", "
        + "maxLon=" + maxLon
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XBounds) {
      XBounds that = (XBounds) o;
      // Compares bit patterns rather than using ==, so NaN equals NaN and 0.0 differs from -0.0.
      // This keeps equals consistent with the bit-based hashCode.
      return Double.doubleToLongBits(this.minLat) == Double.doubleToLongBits(that.minLat())
          && Double.doubleToLongBits(this.minLon) == Double.doubleToLongBits(that.minLon())
          && Double.doubleToLongBits(this.maxLat) == Double.doubleToLongBits(that.maxLat())
          && Double.doubleToLongBits(this.maxLon) == Double.doubleToLongBits(that.maxLon());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds each 64-bit pattern into 32 bits by xoring its high and low halves, the same way
    // Double.hashCode does.
    h$ ^= (int) ((Double.doubleToLongBits(minLat) >>> 32) ^ Double.doubleToLongBits(minLat));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(minLon) >>> 32) ^ Double.doubleToLongBits(minLon));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(maxLat) >>> 32) ^ Double.doubleToLongBits(maxLat));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(maxLon) >>> 32) ^ Double.doubleToLongBits(maxLon));
    return h$;
  }

}
