/*
 * Tracks which experiments are running and persists their names as a string set in shared
 * preferences. The constructor keeps only running results, and getExperiments rebuilds an instance
 * from the stored names, marking each one running. storeExperiments writes only when the set
 * differs from the stored one. isActive matches a Type's identifier against the kept names.
 */
package com.velnenor.sonymap.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloudapi.experiment.ExperimentResult;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import java.util.HashSet;
import java.util.Set;

public final class Experiments {

    /**
     * Experiments known to the app, each with the identifier matched against experiment names and
     * string resources for its title and description.
     */
    public enum Type {
        CALENDAR_MEETING_NOTIFICATION("calendar-meeting-notification",
                R.string.sonymap_experiments_calendar_meeting_notification_title,
                R.string.sonymap_experiments_calendar_meeting_notification_description);

        private final String mIdentifier;
        private final int mTrivialNameRes;
        private final int mDescriptionRes;

        Type(String identifier, int trivialNameRes, int descriptionRes) {
            mIdentifier = identifier;
            mTrivialNameRes = trivialNameRes;
            mDescriptionRes = descriptionRes;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public int getTrivialNameRes() {
            return mTrivialNameRes;
        }

        public int getDescriptionRes() {
            return mDescriptionRes;
        }
    }

    /**
     * Holds only running results; the contains checks in storeExperiments use ExperimentResult's
     * equals and hashCode.
     */
    private final Set<ExperimentResult> mExperiments = new HashSet<>();

    public Experiments(Set<ExperimentResult> experiments) {
        // A null set is treated as empty, giving no active experiments.
        if (experiments == null) {
            experiments = new HashSet<>();
        }
        for(ExperimentResult experimentResult : experiments) {
            if(experimentResult.getRunning()) {
                mExperiments.add(experimentResult);
            }
        }
    }

    public static Experiments getExperiments(Context context) {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        Set<String> storedExperiments = prefs.getStringSet("Experiments",
                new HashSet<String>());
        Set<ExperimentResult> experiments = new HashSet<>();
        // Only names are stored, so each entry is rebuilt with just its name and a running flag
        // set.
        for(String experiment : storedExperiments) {
            ExperimentResult result = new ExperimentResult();
            result.setName(experiment);
            result.setRunning(true);
            experiments.add(result);
        }
        return new Experiments(experiments);
    }

    public void storeExperiments(Context context) {

        Experiments storedExperiments = Experiments.getExperiments(context);
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        boolean updateNeeded = false;

        // A size difference already proves a change; with equal sizes, a single entry missing from
        // the stored set is enough.
        if (mExperiments.size() != storedExperiments.mExperiments.size()) {
            updateNeeded = true;
        } else {
            for (ExperimentResult experiment : mExperiments) {
                if (!storedExperiments.mExperiments.contains(experiment)) {
                    updateNeeded = true;
                    break;
                }
            }
        }

        if (updateNeeded) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            HashSet<String> newExperiments = new HashSet<>();
            // Only names are persisted, matching what getExperiments reads back.
            for(ExperimentResult experiment : mExperiments) {
                newExperiments.add(experiment.getName());
            }
            prefsEditor.putStringSet("Experiments", newExperiments);
            // commit writes synchronously, unlike apply.
            prefsEditor.commit();
        }
    }

    public static void clearExperiments(Context context) {
        if (Debug.DEBUGMODE) Debug.D.logD(Experiments.class, "clearExperiments");
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Writes an empty set rather than removing the key; getExperiments reads both cases as no
        // experiments.
        prefsEditor.putStringSet("Experiments", new HashSet<String>());
        prefsEditor.commit();
    }

    public boolean isActive(Type type) {
        for(ExperimentResult experiment : mExperiments) {
            if(type.getIdentifier().equals(experiment.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: CALENDAR_MEETING_NOTIFICATION gives
     * Experiment_calendar-meeting-notification_notification_shown_key.
     */
    public static String createExperimentNotificationSharedPrefKey(Type type) {
        return "Experiment_" + type.getIdentifier() + "_notification_shown_key";
    }
}
