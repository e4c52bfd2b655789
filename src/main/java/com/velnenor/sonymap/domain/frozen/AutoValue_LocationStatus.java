/*
 * Holds an immutable location reading: coordinates, the floor it refers to, two long time values
 * and an optional description. The package-private constructor rejects a null floorId with
 * NullPointerException and allows a null description, so equals and hashCode null-check only
 * description. There is no builder; callers construct instances directly with all six values.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

final class AutoValue_LocationStatus extends LocationStatus {

  private final double latitude;
  private final double longitude;
  private final String floorId;
  private final long timestamp;
  private final long fetched;
  private final String description;

  AutoValue_LocationStatus(
      double latitude,
      double longitude,
      String floorId,
      long timestamp,
      long fetched,
      @Nullable String description) {
    this.latitude = latitude;
    this.longitude = longitude;
    // Only floorId is checked; description may be null, and the primitive fields cannot be.
    if (floorId == null) {
      throw new NullPointerException("Null floorId");
    }
    this.floorId = floorId;
    this.timestamp = timestamp;
    this.fetched = fetched;
    this.description = description;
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
  public String floorId() {
    return floorId;
  }

  @Override
  public long timestamp() {
    return timestamp;
  }

  @Override
  public long fetched() {
    return fetched;
  }

  @Nullable
  @Override
  public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "LocationStatus{"
        + "latitude=" + latitude + ", "
        + "longitude=" + longitude + ", "
        + "floorId=" + floorId + ", "
        + "timestamp=" + timestamp + ", "
        + "fetched=" + fetched + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LocationStatus) {
      LocationStatus that = (LocationStatus) o;
      // Doubles compare by bit pattern, so NaN coordinates equal each other while 0.0 and -0.0 do
      // not. A null description equals only another null.
      return (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(that.latitude()))
           && (Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(that.longitude()))
           && (this.floorId.equals(that.floorId()))
           && (this.timestamp == that.timestamp())
           && (this.fetched == that.fetched())
           && (this.description == null ? that.description() == null : this.description.equals(that.description()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (Double.doubleToLongBits(latitude) >>> 32) ^ Double.doubleToLongBits(latitude);
    h *= 1000003;
    h ^= (Double.doubleToLongBits(longitude) >>> 32) ^ Double.doubleToLongBits(longitude);
    h *= 1000003;
    h ^= floorId.hashCode();
    h *= 1000003;
    // Each long is folded to 32 bits as high word XOR low word, through the narrowing in ^=; a
    // timestamp of 1L contributes 1.
    h ^= (timestamp >>> 32) ^ timestamp;
    h *= 1000003;
    h ^= (fetched >>> 32) ^ fetched;
    h *= 1000003;
    // A null description contributes 0, keeping the hash consistent with equals treating two nulls
    // as equal.
    h ^= (description == null) ? 0 : description.hashCode();
    return h;
  }

}
