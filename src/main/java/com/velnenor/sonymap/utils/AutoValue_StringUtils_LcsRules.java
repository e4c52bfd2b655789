/*
 * Immutable value holding two float thresholds, the key and query minimums, fixed at construction.
 * Equality and hashing both work on the raw float bits, so two instances match only when both
 * fields have identical bit patterns. equals also accepts any other LcsRules by reading its
 * accessors.
 */
package com.velnenor.sonymap.utils;

final class AutoValue_StringUtils_LcsRules extends StringUtils.LcsRules {

  private final float minLcsToKey;
  private final float minLcsToQuery;

  AutoValue_StringUtils_LcsRules(
      float minLcsToKey,
      float minLcsToQuery) {
    this.minLcsToKey = minLcsToKey;
    this.minLcsToQuery = minLcsToQuery;
  }

  @Override
  float minLcsToKey() {
    return minLcsToKey;
  }

  @Override
  float minLcsToQuery() {
    return minLcsToQuery;
  }

  @Override
  public String toString() {
    return "LcsRules{"
        + "minLcsToKey=" + minLcsToKey + ", "
        + "minLcsToQuery=" + minLcsToQuery
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StringUtils.LcsRules) {
      StringUtils.LcsRules that = (StringUtils.LcsRules) o;
      // floatToIntBits makes NaN equal to NaN and keeps 0.0 and -0.0 apart, unlike ==.
      return (Float.floatToIntBits(this.minLcsToKey) == Float.floatToIntBits(that.minLcsToKey()))
           && (Float.floatToIntBits(this.minLcsToQuery) == Float.floatToIntBits(that.minLcsToQuery()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field's bits are XORed into the running value after multiplying by 1000003, so swapping
    // the two values changes the hash.
    h *= 1000003;
    h ^= Float.floatToIntBits(minLcsToKey);
    h *= 1000003;
    h ^= Float.floatToIntBits(minLcsToQuery);
    return h;
  }

}
