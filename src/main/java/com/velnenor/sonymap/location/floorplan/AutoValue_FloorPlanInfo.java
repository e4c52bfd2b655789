/*
 * Immutable implementation of FloorPlanInfo, built through its nested Builder. build() rejects a
 * missing proximity, user, device or type with one IllegalStateException that names every absent
 * property. meetings may stay null. equals and hashCode cover all five fields, and a null meetings
 * list counts as equal only to another null. toString prints the fields in declaration order.
 */
package com.velnenor.sonymap.location.floorplan;

import android.support.annotation.Nullable;

import java.util.List;

final class AutoValue_FloorPlanInfo extends FloorPlanInfo {

  private final String proximityId;

  private final String userId;

  private final String deviceId;

  private final FloorPlanInfo.Type type;

  private final List<FloorPlanInfo.Meeting> meetings;

  /**
   * Private, so instances come only from Builder.build(). build() has already checked that the
   * four required fields are non-null, which lets equals and hashCode call methods on them without
   * null checks.
   */
  private AutoValue_FloorPlanInfo(
      String proximityId,
      String userId,
      String deviceId,
      FloorPlanInfo.Type type,
      @Nullable List<FloorPlanInfo.Meeting> meetings) {
    this.proximityId = proximityId;
    this.userId = userId;
    this.deviceId = deviceId;
    this.type = type;
    this.meetings = meetings;
  }

  @Override
  String proximityId() {
    return proximityId;
  }

  @Override
  String userId() {
    return userId;
  }

  @Override
  String deviceId() {
    return deviceId;
  }

  @Override
  Type type() {
    return type;
  }

  @Override
  @Nullable List<Meeting> meetings() {
    return meetings;
  }

  @Override
  public String toString() {
    return "FloorPlanInfo{"
        + "proximityId=" + proximityId + ", "
        + "userId=" + userId + ", "
        + "deviceId=" + deviceId + ", "
        + "type=" + type + ", "
        + "meetings=" + meetings
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any FloorPlanInfo implementation and reads the other side through its accessors, not
    // its fields.
    if (o instanceof FloorPlanInfo) {
      FloorPlanInfo that = (FloorPlanInfo) o;
      return (this.proximityId.equals(that.proximityId()))
           && (this.userId.equals(that.userId()))
           && (this.deviceId.equals(that.deviceId()))
           && (this.type.equals(that.type()))
           && ((this.meetings == null) ? (that.meetings() == null) : this.meetings.equals(that.meetings()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field's hash, with int overflow wrapping.
    // The field order therefore changes the result. The first step turns h = 1 into 1000003 before
    // the proximityId hash is XORed in.
    int h = 1;
    h *= 1000003;
    h ^= this.proximityId.hashCode();
    h *= 1000003;
    h ^= this.userId.hashCode();
    h *= 1000003;
    h ^= this.deviceId.hashCode();
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    // A null meetings list contributes 0, which matches equals treating two null lists as equal.
    h ^= (meetings == null) ? 0 : this.meetings.hashCode();
    return h;
  }

  /**
   * A mutable builder whose setters store values unchecked; all validation waits until build().
   */
  static final class Builder extends FloorPlanInfo.Builder {
    private String proximityId;
    private String userId;
    private String deviceId;
    private FloorPlanInfo.Type type;
    private List<FloorPlanInfo.Meeting> meetings;
    Builder() {
    }
    /**
     * Copies every property of an existing value so a changed copy can be built. The meetings list
     * is kept as returned by source.meetings(), without copying it.
     */
    Builder(FloorPlanInfo source) {
      this.proximityId = source.proximityId();
      this.userId = source.userId();
      this.deviceId = source.deviceId();
      this.type = source.type();
      this.meetings = source.meetings();
    }
    @Override
    public FloorPlanInfo.Builder proximityId(String proximityId) {
      this.proximityId = proximityId;
      return this;
    }
    @Override
    public FloorPlanInfo.Builder userId(String userId) {
      this.userId = userId;
      return this;
    }
    @Override
    public FloorPlanInfo.Builder deviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
    }
    @Override
    public FloorPlanInfo.Builder type(FloorPlanInfo.Type type) {
      this.type = type;
      return this;
    }
    @Override
    public FloorPlanInfo.Builder meetings(@Nullable List<FloorPlanInfo.Meeting> meetings) {
      this.meetings = meetings;
      return this;
    }
    @Override
    public FloorPlanInfo build() {
      // Collects every missing name before throwing. For example, with only userId and type unset,
      // the message is "Missing required properties: userId type".
      String missing = "";
      if (proximityId == null) {
        missing += " proximityId";
      }
      if (userId == null) {
        missing += " userId";
      }
      if (deviceId == null) {
        missing += " deviceId";
      }
      if (type == null) {
        missing += " type";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // meetings is passed through even when it is null, because it is the only optional property.
      return new AutoValue_FloorPlanInfo(
          this.proximityId,
          this.userId,
          this.deviceId,
          this.type,
          this.meetings);
    }
  }

}
