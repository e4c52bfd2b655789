/*
 * Holds, for one notification key, the persisted flags that describe what the user has already
 * seen or done. Instances are immutable and can only be made through Builder; to change a field,
 * callers take buildUpon(), adjust it and build a new instance. The database helper reads rows
 * into a Builder and writes instances back field by field.
 */
package com.velnenor.sonymap.calendar;

import com.velnenor.debug.Debug;

public class NotificationState {

    private final String mKey;
    private final boolean mNotAttending;
    private final boolean mArrived;
    private final boolean mGaReported;
    private final AlertState mStateShown;
    private final AlertState mNotificationDismissedState;

    /**
     * Private so that every instance goes through Builder and gets its defaults.
     */
    private NotificationState(String key, AlertState stateShown, boolean notAttending, boolean arrived, boolean gaReported, AlertState notificationDismissedState) {
        super();
        mKey = key;
        mStateShown = stateShown;
        mNotAttending = notAttending;
        mArrived = arrived;
        mGaReported = gaReported;
        mNotificationDismissedState = notificationDismissedState;
    }

    public String getKey() {
        return mKey;
    }

    public AlertState getStateShown() {
        return mStateShown;
    }

    public boolean isNotAttending() {
        return mNotAttending;
    }

    public boolean isArrived() {
        return mArrived;
    }

    public boolean isGaReported() {
        return mGaReported;
    }
    
    public AlertState getNotificationDismissedState() {
        return mNotificationDismissedState;
    }

    /**
     * Copies every field into a fresh Builder, so one setter plus build() yields a modified copy
     * while this instance stays unchanged.
     */
    public Builder buildUpon() {
        return new Builder()
                .setKey(mKey)
                .setStateShown(mStateShown)
                .setNotAttending(mNotAttending)
                .setArrived(mArrived)
                .setGaReported(mGaReported)
                .setNotificationDismissedState(mNotificationDismissedState);
    }
    
    @Override
    public String toString() {
        return Debug.D.objectToString(this);
    }

    /**
     * Defaults match an id that has never been stored: no key, NO_STATE for both states and every
     * flag false.
     */
    public static class Builder {

        private String mKey = null;
        private AlertState mStateShown = AlertState.NO_STATE;
        private boolean mNotAttending = false;
        private boolean mArrived = false;
        private boolean mGaReported = false;
        private AlertState mNotificationDismissedState = AlertState.NO_STATE;

        public Builder setKey(String key) {
            mKey = key;
            return this;
        }

        public Builder setStateShown(AlertState stateShown) {
            mStateShown = stateShown;
            return this;
        }

        public Builder setNotAttending(boolean notAttending) {
            mNotAttending = notAttending;
            return this;
        }

        public Builder setArrived(boolean arrived) {
            mArrived = arrived;
            return this;
        }

        public Builder setGaReported(boolean gaReported) {
            mGaReported = gaReported;
            return this;
        }
        
        public Builder setNotificationDismissedState(AlertState notificationDismissedState) {
            mNotificationDismissedState = notificationDismissedState;
            return this;
        }

        /**
         * No validation is done here; the key may still be null and any field left unset keeps its
         * default.
         */
        public NotificationState build() {
            return new NotificationState(mKey, mStateShown, mNotAttending, mArrived, mGaReported, mNotificationDismissedState);
        }
    }

}
