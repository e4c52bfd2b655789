package com.velnenor.sonymap.cloudapi.experiment;

import com.velnenor.sonymap.cloudapi.PagedResult;

import java.util.List;

/**
 * <p>
 * Simple POJO class aimed to represent a paged list of experiments.
 * </p>
 */
public class ExperimentListResult extends PagedResult {

    /**
     * List of experiment entries.
     */
    public List<ExperimentResult> experiments;

    /**
     * Null until set, because the field has no initializer; check before iterating.
     */
    public List<ExperimentResult> getExperiments() {
        return experiments;
    }

    public void setExperiments(final List<ExperimentResult> experiments) {
        this.experiments = experiments;
    }
}
