package com.velnenor.sonymap.cloudapi.experiment;

/**
 * <p>
 * Hard coded experiment types used to make it easier to check if a given experiment is enabled or
 * not.
 * </p>
 */
public enum ExperimentType {
    /**
     * Experiment for the meeting reminder.
     */
    MEETING_REMINDER("meeting_reminder");

    /**
     * The experiment name.
     */
    private final String mName;

    /**
     * Constructor
     *
     * @param name The experiment name.
     */
    ExperimentType(final String name) {
        mName = name;
    }

    /**
     * Return the name of this experiment.
     *
     * @return The name. Guaranteed not null.
     */
    public String getName() {
        // Non-null only because every constant passes a literal; a new constant must do the same
        // to keep that promise.
        return mName;
    }
}
