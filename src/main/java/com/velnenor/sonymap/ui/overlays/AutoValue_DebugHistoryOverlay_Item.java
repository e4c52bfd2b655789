/*
 * Immutable value holder for one history entry: an optional position, an accuracy, a timestamp and
 * a marked flag. DebugHistoryOverlay.Item.create builds it, and the overlay reads it only through
 * the accessors.
 */
package com.velnenor.sonymap.ui.overlays;

import android.support.annotation.Nullable;

import com.velnenor.sonymap.geo.GeoPoint;

final class AutoValue_DebugHistoryOverlay_Item extends DebugHistoryOverlay.Item {

  private final GeoPoint geoPoint;
  private final double accuracy;
  private final long timestamp;
  private final boolean marked;

  AutoValue_DebugHistoryOverlay_Item(
      @Nullable GeoPoint geoPoint,
      double accuracy,
      long timestamp,
      boolean marked) {
    this.geoPoint = geoPoint;
    this.accuracy = accuracy;
    this.timestamp = timestamp;
    this.marked = marked;
  }

  @Nullable
  @Override
  GeoPoint geoPoint() {
    return geoPoint;
  }

  @Override
  double accuracy() {
    return accuracy;
  }

  @Override
  long timestamp() {
    return timestamp;
  }

  @Override
  boolean marked() {
    return marked;
  }

  @Override
  public String toString() {
    return "Item{"
        + "geoPoint=" + geoPoint
        + ", accuracy=" + accuracy
        + ", timestamp=" + timestamp
        + ", marked=" + marked
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DebugHistoryOverlay.Item) {
      DebugHistoryOverlay.Item that = (DebugHistoryOverlay.Item) o;
      // Accuracy is compared through doubleToLongBits, so two NaN values count as equal while 0.0
      // and -0.0 do not, which matches what hashCode mixes in.
      return ((this.geoPoint == null) ? (that.geoPoint() == null) : this.geoPoint.equals(that.geoPoint()))
           && (Double.doubleToLongBits(this.accuracy) == Double.doubleToLongBits(that.accuracy()))
           && (this.timestamp == that.timestamp())
           && (this.marked == that.marked());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XORing the field's hash. Longs
    // fold their high 32 bits onto the low ones, and booleans use 1231 and 1237, the values
    // Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= (geoPoint == null) ? 0 : geoPoint.hashCode();
    h *= 1000003;
    h ^= (Double.doubleToLongBits(accuracy) >>> 32) ^ Double.doubleToLongBits(accuracy);
    h *= 1000003;
    h ^= (timestamp >>> 32) ^ timestamp;
    h *= 1000003;
    h ^= marked ? 1231 : 1237;
    return h;
  }

}
