/*
 * Immutable value implementation of LocationUri. A Builder collects the five properties, and build
 * checks that type and date were set. The resulting instance answers the accessors, prints them in
 * toString and compares them field by field. Equality and hashing cover all five properties, so
 * two instances built from the same values are interchangeable as map keys.
 */
package com.velnenor.sonymap.location;

import android.support.annotation.Nullable;

import com.velnenor.sonymap.geo.GeoPoint;

final class AutoValue_LocationUri extends LocationUri {

  private final LocationUri.Type type;
  private final String locationName;
  private final GeoPoint geoPoint;
  /**
   * The date is a primitive here, while the builder holds it boxed so it can tell unset from set.
   */
  private final long date;
  private final String message;

  private AutoValue_LocationUri(
      LocationUri.Type type,
      @Nullable String locationName,
      @Nullable GeoPoint geoPoint,
      long date,
      @Nullable String message) {
    this.type = type;
    this.locationName = locationName;
    this.geoPoint = geoPoint;
    this.date = date;
    this.message = message;
  }

  @Override
  public LocationUri.Type type() {
    return type;
  }

  @Nullable
  @Override
  public String locationName() {
    return locationName;
  }

  @Nullable
  @Override
  public GeoPoint geoPoint() {
    return geoPoint;
  }

  @Override
  public long date() {
    return date;
  }

  @Nullable
  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "LocationUri{"
         + "type=" + type + ", "
         + "locationName=" + locationName + ", "
         + "geoPoint=" + geoPoint + ", "
         + "date=" + date + ", "
         + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LocationUri, not only this class, and compares through the other side's
    // accessors; a null optional property matches only null.
    if (o instanceof LocationUri) {
      LocationUri that = (LocationUri) o;
      return (this.type.equals(that.type()))
           && (this.locationName == null ? that.locationName() == null : this.locationName.equals(that.locationName()))
           && (this.geoPoint == null ? that.geoPoint() == null : this.geoPoint.equals(that.geoPoint()))
           && (this.date == that.date())
           && (this.message == null ? that.message() == null : this.message.equals(that.message()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before each field is xored in, so the field order affects the result.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= (locationName == null) ? 0 : this.locationName.hashCode();
    h *= 1000003;
    h ^= (geoPoint == null) ? 0 : this.geoPoint.hashCode();
    h *= 1000003;
    // Folds the 64-bit date by xoring its high half into it; the compound assignment narrows to
    // int and keeps the low 32 bits, so a date of 5 contributes 5.
    h ^= (this.date >>> 32) ^ this.date;
    h *= 1000003;
    h ^= (message == null) ? 0 : this.message.hashCode();
    return h;
  }

  static final class Builder extends LocationUri.Builder {
    private LocationUri.Type type;
    private String locationName;
    private GeoPoint geoPoint;
    /**
     * Boxed so that null means the date was never set; LocationUri.builder always sets -1 first.
     */
    private Long date;
    private String message;
    Builder() {
    }
    /**
     * Copies every property of an existing value so it can be changed and rebuilt.
     */
    Builder(LocationUri source) {
      this.type = source.type();
      this.locationName = source.locationName();
      this.geoPoint = source.geoPoint();
      this.date = source.date();
      this.message = source.message();
    }
    @Override
    public LocationUri.Builder setType(LocationUri.Type type) {
      this.type = type;
      return this;
    }
    @Override
    public LocationUri.Builder setLocationName(@Nullable String locationName) {
      this.locationName = locationName;
      return this;
    }
    @Override
    public LocationUri.Builder setGeoPoint(@Nullable GeoPoint geoPoint) {
      this.geoPoint = geoPoint;
      return this;
    }
    @Override
    public LocationUri.Builder setDate(long date) {
      this.date = date;
      return this;
    }
    @Override
    public LocationUri.Builder setMessage(@Nullable String message) {
      this.message = message;
      return this;
    }
    @Override
    public LocationUri build() {
      // Collects the names of unset required properties. For example, neither type nor date set
      // gives "Missing required properties: type date"; optional properties may stay null.
      String missing = "";
      if (type == null) {
        missing += " type";
      }
      if (date == null) {
        missing += " date";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LocationUri(
          this.type,
          this.locationName,
          this.geoPoint,
          this.date,
          this.message);
    }
  }

}
