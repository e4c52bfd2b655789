/*
 * Immutable implementation of FloorPlanInfo.Meeting holding a start time and a room id, both
 * required. Its Builder checks both before constructing and names each absent one in an
 * IllegalStateException. equals and hashCode compare both strings, which are non-null for any
 * instance made by build().
 */
package com.velnenor.sonymap.location.floorplan;

final class AutoValue_FloorPlanInfo_Meeting extends FloorPlanInfo.Meeting {

  private final String startTime;

  private final String roomId;

  private AutoValue_FloorPlanInfo_Meeting(
      String startTime,
      String roomId) {
    this.startTime = startTime;
    this.roomId = roomId;
  }

  @Override
  String startTime() {
    return startTime;
  }

  @Override
  String roomId() {
    return roomId;
  }

  @Override
  public String toString() {
    return "Meeting{"
        + "startTime=" + startTime + ", "
        + "roomId=" + roomId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Meeting implementation counts as equal when both of its accessors return equal strings.
    if (o instanceof FloorPlanInfo.Meeting) {
      FloorPlanInfo.Meeting that = (FloorPlanInfo.Meeting) o;
      return (this.startTime.equals(that.startTime()))
           && (this.roomId.equals(that.roomId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR fold as FloorPlanInfo, over startTime and then
    // roomId.
    int h = 1;
    h *= 1000003;
    h ^= this.startTime.hashCode();
    h *= 1000003;
    h ^= this.roomId.hashCode();
    return h;
  }

  static final class Builder extends FloorPlanInfo.Meeting.Builder {
    private String startTime;
    private String roomId;
    Builder() {
    }
    Builder(FloorPlanInfo.Meeting source) {
      this.startTime = source.startTime();
      this.roomId = source.roomId();
    }
    @Override
    public FloorPlanInfo.Meeting.Builder startTime(String startTime) {
      this.startTime = startTime;
      return this;
    }
    @Override
    public FloorPlanInfo.Meeting.Builder roomId(String roomId) {
      this.roomId = roomId;
      return this;
    }
    @Override
    public FloorPlanInfo.Meeting build() {
      // With neither property set, the message is "Missing required properties: startTime roomId".
      String missing = "";
      if (startTime == null) {
        missing += " startTime";
      }
      if (roomId == null) {
        missing += " roomId";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FloorPlanInfo_Meeting(
          this.startTime,
          this.roomId);
    }
  }

}
