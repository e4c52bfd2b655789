package com.crashlytics.android.core;

/**
 * Stand-in for the core of the crash reporting kit (not served): a plain stand-in whose builder
 * takes the settings the app gives and reports nothing.
 */
public class CrashlyticsCore {

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
