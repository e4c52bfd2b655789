/*
 * Immutable success flag plus request time, built through the builder; DEFAULT is a success with
 * time 0.
 */
package com.velnenor.sonymap.connectivity;

public abstract class ConnectivityState {

    public static final ConnectivityState DEFAULT = builder().setSuccess(true).setRequestTime(0).build();

    public abstract boolean getSuccess();

    public abstract long getRequestTime();

    /**
     * Copies both fields into a fresh builder so that a caller can override some of them and build
     * a new state.
     */
    Builder buildUpon() {
        return builder().setSuccess(getSuccess()).setRequestTime(getRequestTime());
    }

    public abstract static class Builder {

        public abstract Builder setSuccess(boolean success);

        public abstract Builder setRequestTime(long requestTime);

        public abstract ConnectivityState build();
    }

    static Builder builder() {
        return new AutoValue_ConnectivityState.Builder();
    }
}
