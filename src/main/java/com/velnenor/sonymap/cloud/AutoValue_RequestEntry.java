/*
 * Immutable record of one request: a description, a tag, request and response times, an HTTP
 * status code and an optional exception. The constructor is private, so instances come only from
 * the nested Builder. Its build() checks that the five non-optional values were set, and its copy
 * constructor derives a changed entry from an existing one. Equality and hashing cover all six
 * fields.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

final class AutoValue_RequestEntry extends RequestEntry {

  private final String description;
  private final String tag;
  private final long requestTime;
  private final long responseTime;
  private final int httpStatusCode;
  private final Exception exception;

  /**
   * Only exception may be null; build() has already rejected a missing description, tag, time or
   * status code before calling here.
   */
  private AutoValue_RequestEntry(
      String description,
      String tag,
      long requestTime,
      long responseTime,
      int httpStatusCode,
      @Nullable Exception exception) {
    this.description = description;
    this.tag = tag;
    this.requestTime = requestTime;
    this.responseTime = responseTime;
    this.httpStatusCode = httpStatusCode;
    this.exception = exception;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getTag() {
    return tag;
  }

  @Override
  public long getRequestTime() {
    return requestTime;
  }

  @Override
  public long getResponseTime() {
    return responseTime;
  }

  @Override
  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  @Nullable
  @Override
  public Exception getException() {
    return exception;
  }

  @Override
  public String toString() {
    return "RequestEntry{"
        + "description=" + description + ", "
        + "tag=" + tag + ", "
        + "requestTime=" + requestTime + ", "
        + "responseTime=" + responseTime + ", "
        + "httpStatusCode=" + httpStatusCode + ", "
        + "exception=" + exception
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RequestEntry) {
      RequestEntry that = (RequestEntry) o;
      // description and tag are dereferenced without guards because build() guarantees them.
      // exception is compared with equals, which Throwable does not override, so unless an
      // exception class overrides it, two entries match only when they hold the same exception
      // instance or both hold none.
      return (this.description.equals(that.getDescription()))
           && (this.tag.equals(that.getTag()))
           && (this.requestTime == that.getRequestTime())
           && (this.responseTime == that.getResponseTime())
           && (this.httpStatusCode == that.getHttpStatusCode())
           && ((this.exception == null) ? (that.getException() == null) : this.exception.equals(that.getException()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.description.hashCode();
    h *= 1000003;
    h ^= this.tag.hashCode();
    h *= 1000003;
    // Each long time is folded to int by XORing its high 32 bits onto its low 32 bits. For
    // requestTime 0x100000002 that gives 1 ^ 2 = 3 in the low half, which the compound assignment
    // then narrows to int.
    h ^= (this.requestTime >>> 32) ^ this.requestTime;
    h *= 1000003;
    h ^= (this.responseTime >>> 32) ^ this.responseTime;
    h *= 1000003;
    h ^= this.httpStatusCode;
    h *= 1000003;
    h ^= (exception == null) ? 0 : this.exception.hashCode();
    return h;
  }

  /**
   * The builder holds Long and Integer boxes so that null means never set, which build() checks
   * for. A status code of 0 set explicitly still counts as set.
   */
  static final class Builder extends RequestEntry.Builder {
    private String description;
    private String tag;
    private Long requestTime;
    private Long responseTime;
    private Integer httpStatusCode;
    private Exception exception;
    Builder() {
    }
    Builder(RequestEntry source) {
      this.description = source.getDescription();
      this.tag = source.getTag();
      this.requestTime = source.getRequestTime();
      this.responseTime = source.getResponseTime();
      this.httpStatusCode = source.getHttpStatusCode();
      this.exception = source.getException();
    }
    @Override
    public RequestEntry.Builder setDescription(String description) {
      this.description = description;
      return this;
    }
    @Override
    public RequestEntry.Builder setTag(String tag) {
      this.tag = tag;
      return this;
    }
    @Override
    public RequestEntry.Builder setRequestTime(long requestTime) {
      this.requestTime = requestTime;
      return this;
    }
    @Override
    public RequestEntry.Builder setResponseTime(long responseTime) {
      this.responseTime = responseTime;
      return this;
    }
    @Override
    public RequestEntry.Builder setHttpStatusCode(int httpStatusCode) {
      this.httpStatusCode = httpStatusCode;
      return this;
    }
    @Override
    public RequestEntry.Builder setException(@Nullable Exception exception) {
      this.exception = exception;
      return this;
    }
    @Override
    public RequestEntry build() {
      // The names of all unset required properties are appended, each after a space, so one
      // exception reports every gap. With only description and tag set, the message is "Missing
      // required properties: requestTime responseTime httpStatusCode". exception is optional and
      // never listed.
      String missing = "";
      if (this.description == null) {
        missing += " description";
      }
      if (this.tag == null) {
        missing += " tag";
      }
      if (this.requestTime == null) {
        missing += " requestTime";
      }
      if (this.responseTime == null) {
        missing += " responseTime";
      }
      if (this.httpStatusCode == null) {
        missing += " httpStatusCode";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing the three boxed values cannot throw NullPointerException here, because the checks
      // above rule out null.
      return new AutoValue_RequestEntry(
          this.description,
          this.tag,
          this.requestTime,
          this.responseTime,
          this.httpStatusCode,
          this.exception);
    }
  }

}
