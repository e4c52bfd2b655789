/*
 * Immutable ConnectivityState made of a success flag and a request time, with field-wise equality
 * and hashing. Its builder keeps boxed fields so that a property never set stays distinguishable
 * from false or 0.
 */
package com.velnenor.sonymap.connectivity;

final class AutoValue_ConnectivityState extends ConnectivityState {

  private final boolean success;
  private final long requestTime;

  private AutoValue_ConnectivityState(
      final boolean success, final long requestTime) {
    this.success = success;
    this.requestTime = requestTime;
  }

  @Override
  public boolean getSuccess() {
    return success;
  }

  @Override
  public long getRequestTime() {
    return requestTime;
  }

  @Override
  public String toString() {
    return "ConnectivityState{success=" + success + ", requestTime=" + requestTime + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ConnectivityState, not just this class, and compares through the getters.
    if (o instanceof ConnectivityState) {
      ConnectivityState that = (ConnectivityState) o;
      return this.success == that.getSuccess()
          && this.requestTime == that.getRequestTime();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing its hash: 1231 or 1237
    // for the boolean, as Boolean.hashCode gives, and the long's high half XOR its low half.
    int h = 1;
    h *= 1000003;
    h ^= success ? 1231 : 1237;
    h *= 1000003;
    h ^= (int) ((requestTime >>> 32) ^ requestTime);
    return h;
  }

  static final class Builder extends ConnectivityState.Builder {
    Builder() {
    }

    Builder(final ConnectivityState source) {
      this.success = source.getSuccess();
      this.requestTime = source.getRequestTime();
    }

    @Override
    public ConnectivityState.Builder setSuccess(final boolean success) {
      this.success = success;
      return this;
    }

    @Override
    public ConnectivityState.Builder setRequestTime(final long requestTime) {
      this.requestTime = requestTime;
      return this;
    }

    @Override
    public ConnectivityState build() {
      // Collects every missing name so that a single exception lists them all; for example,
      // calling only setSuccess fails with "Missing required properties: requestTime".
      String missing = "";
      if (this.success == null) {
        missing += " success";
      }
      if (this.requestTime == null) {
        missing += " requestTime";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ConnectivityState(
          this.success,
          this.requestTime);
    }

    private Boolean success;
    private Long requestTime;
  }

}
