/*
 * Holds one experiment's name and running flag as a mutable bean with value-based equality, so two
 * instances with the same name and flag compare equal and hash alike.
 */
package com.velnenor.sonymap.cloudapi.experiment;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * <p>
 * Simple POJO class aimed to represent an experiment result.
 * </p>
 */
public class ExperimentResult {

    /**
     * The experiment name.
     */
    public String name;

    /**
     * True if the experiment is running.
     */
    public boolean running;

    /**
     * The experiment name.
     */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * True if the experiment is running.
     */
    public boolean getRunning() {
        return running;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }
    @Override
    @JsonIgnore
    public String toString() {
        return getClass().getName() + " { " + "name: " + name + ", running: " + running + " }";
    }

    @Override
    public boolean equals(final Object o) {
        // Starting at true lets the same-reference case return equal without reading any field.
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                final ExperimentResult that = (ExperimentResult) o;
                // The flag is compared first; names are compared null-safely, so two null names
                // count as equal.
                if (running != that.running) {
                    result = false;
                } else if (name != null ? !name.equals(that.name) : that.name != null) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; for example, name "a" (hash 97) and running true
        // give 97 * 31 + 1 = 3008.
        return (name != null ? name.hashCode() : 0) * 31 + (running ? 1 : 0);
    }
}
