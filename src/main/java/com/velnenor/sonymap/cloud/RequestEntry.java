/*
 * Immutable record of one network request: request and response times, HTTP status, description,
 * tag and an optional exception, built through a generated AutoValue builder.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class RequestEntry {
    public static Builder builder() {
        return new AutoValue_RequestEntry.Builder();
    }

    /**
     * Derived from the two stored times, in their own unit; for example, a request at 1200 and a
     * response at 1500 give 300.
     */
    public long getElapsedTime() {
        return getResponseTime() - getRequestTime();
    }

    public abstract long getRequestTime();

    public abstract long getResponseTime();

    public abstract int getHttpStatusCode();

    public abstract String getDescription();

    public abstract String getTag();

    @Nullable
    public abstract Exception getException();

    @AutoValue.Builder
    public static abstract class Builder {
        public abstract Builder setRequestTime(long requestTime);

        public abstract Builder setResponseTime(long responseTime);

        public abstract Builder setHttpStatusCode(int httpStatusCode);

        public abstract Builder setDescription(String description);

        public abstract Builder setTag(String tag);

        public abstract Builder setException(Exception exception);

        public abstract RequestEntry build();
    }
}
