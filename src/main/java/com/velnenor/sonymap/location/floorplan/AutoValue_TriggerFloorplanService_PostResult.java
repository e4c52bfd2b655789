/*
 * Immutable implementation of TriggerFloorplanService.PostResult holding a prioritized-network
 * flag, a success flag and a retry count. Unlike the FloorPlanInfo types it has no builder. Its
 * package-private constructor takes the three values directly, and equality compares them field by
 * field.
 */
package com.velnenor.sonymap.location.floorplan;

final class AutoValue_TriggerFloorplanService_PostResult extends TriggerFloorplanService.PostResult {

  private final boolean prioritizedNetwork;

  private final boolean success;

  private final int retryCount;

  AutoValue_TriggerFloorplanService_PostResult(
      boolean prioritizedNetwork,
      boolean success,
      int retryCount) {
    this.prioritizedNetwork = prioritizedNetwork;
    this.success = success;
    this.retryCount = retryCount;
  }

  @Override
  boolean prioritizedNetwork() {
    return prioritizedNetwork;
  }

  @Override
  boolean success() {
    return success;
  }

  @Override
  int retryCount() {
    return retryCount;
  }

  @Override
  public String toString() {
    return "PostResult{"
        + "prioritizedNetwork=" + prioritizedNetwork + ", "
        + "success=" + success + ", "
        + "retryCount=" + retryCount
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TriggerFloorplanService.PostResult) {
      TriggerFloorplanService.PostResult that = (TriggerFloorplanService.PostResult) o;
      return (this.prioritizedNetwork == that.prioritizedNetwork())
           && (this.success == that.success())
           && (this.retryCount == that.retryCount());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // Booleans are hashed as 1231 for true and 1237 for false, the same values Boolean.hashCode
    // uses.
    h ^= this.prioritizedNetwork ? 1231 : 1237;
    h *= 1000003;
    h ^= this.success ? 1231 : 1237;
    h *= 1000003;
    // The retry count is XORed in directly as its own hash, so a count of 0 leaves h unchanged at
    // this step.
    h ^= this.retryCount;
    return h;
  }

}
