/*
 * Immutable wrapper around a room-status map keyed by string, passed to buffers through
 * applyDynamicData. A null map is rejected. The map is stored as given, so later changes made
 * through the caller's reference are visible through roomStatus() and alter equality and hash.
 */
package com.velnenor.sonymap.renderer;

import com.velnenor.sonymap.domain.RoomStatus;

import java.util.Map;

final class AutoValue_DynamicData extends DynamicData {

  private final Map<String, RoomStatus> roomStatus;

  AutoValue_DynamicData(
      Map<String, RoomStatus> roomStatus) {
    if (roomStatus == null) {
      throw new NullPointerException("Null roomStatus");
    }
    this.roomStatus = roomStatus;
  }

  @Override
  public Map<String, RoomStatus> roomStatus() {
    return roomStatus;
  }

  @Override
  public String toString() {
    return "DynamicData{"
        + "roomStatus=" + roomStatus
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DynamicData) {
      DynamicData that = (DynamicData) o;
      return (this.roomStatus.equals(that.roomStatus()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= roomStatus.hashCode();
    return h;
  }

}
