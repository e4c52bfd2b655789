package com.velnenor.sonymap.cloudapi.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enumeration of the features supported for a domain.
 *
 */
public enum DomainFeature {
    /**
     * The strings are the stored and transmitted names. Lookups in getFeatureFromName depend on
     * them, not on the constant names.
     */
    PEOPLE("people"),
    POSITIONING("positioning"),
    SMART_MEETING_ROOM("smart_meeting_room");

    private final String mFeatureName;

    DomainFeature(String featureName) {
        mFeatureName = featureName;
    }

    public String getFeatureName() {
        return mFeatureName;
    }

    /**
     * The match is exact and case-sensitive. "PEOPLE", an unknown name or null all give null.
     */
    public static DomainFeature getFeatureFromName(String featureName) {
        for (DomainFeature feature : DomainFeature.values()) {
            if (feature.mFeatureName.equals(featureName)) {
                return feature;
            }
        }
        return null;
    }

    public static List<String> getAllDomainFeaturesAsList() {
        DomainFeature[] featuresEnum = DomainFeature.values();
        // The order follows declaration order: ["people", "positioning", "smart_meeting_room"].
        ArrayList<String> featureList = new ArrayList<String>(featuresEnum.length);
        for (DomainFeature feature : featuresEnum) {
            featureList.add(feature.getFeatureName());
        }
        return featureList;
    }

    /**
     * Converts enum set to set of strings
     * @param set A set of domainFeatures
     * @return Set of domain features in strings
     */
    public static Set<String> getDomainStringSet(Set<DomainFeature> set) {
        // A HashSet has no defined order, so callers must not rely on iteration order.
        Set<String> domainSet = new HashSet<String>();
        for (DomainFeature featureEnum : set) {
            domainSet.add(featureEnum.getFeatureName());
        }
        return domainSet;
    }

    /**
     * Converts enum set to list of strings
     * @param set A set of domainFeatures
     * @return A set of domain features converted to a list of strings
     */
    public static List<String> getDomainList(Set<DomainFeature> set) {
        // The list order is the iteration order of the given set, which is arbitrary for a
        // HashSet.
        List<String> list = new ArrayList<String>();
        for (DomainFeature featureEnum : set) {
            list.add(featureEnum.getFeatureName());
        }
        return list;
    }

    /**
     * Converts list of strings to enum set
     * @param list A list of domain features in strings
     * @return Set with domain features
     */
    public static Set<DomainFeature> getDomainFeatureSet(List<String> list) {
        // A null list gives an empty set. Unknown names are dropped without notice, and duplicates
        // collapse into one entry.
        Set<DomainFeature> set = new HashSet<DomainFeature>();
        if (list != null) {
            for (String featureString : list) {
                DomainFeature feature = DomainFeature.getFeatureFromName(featureString);
                if (feature != null) {
                    set.add(feature);
                }
            }
        }
        return set;
    }
    public static Set<DomainFeature> getDomainFeatureSet(Set<String> setString) {
        Set<DomainFeature> setEnum = new HashSet<DomainFeature>();
        // Unlike the List overload, there is no null check here, so setString must not be null.
        for (String featureString : setString) {
            DomainFeature feature = DomainFeature.getFeatureFromName(featureString);
            if (feature != null) {
                setEnum.add(feature);
            }
        }
        return setEnum;
    }

    /**
     * Compares two enum sets
     * @param set The original set
     * @param comparison Set to be compared with
     * @return True if both input sets are equal otherwise false
     */
    public static boolean equalDomainFeatureSets(Set<DomainFeature> set, Set<DomainFeature> comparison) {
        // Compare two enum sets
        if (set.size() != comparison.size()) {
            // Sets hold no duplicates, so equal size plus every element of set being in comparison
            // means the two sets are equal.
            return false;
        }
        for (DomainFeature domain : set) {
            if (!comparison.contains(domain)) {
                return false;
            }
        }
        return true;
    }
}
