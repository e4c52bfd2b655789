/*
 * Wraps a long metric so that scores order by ascending metric, with equals and hashCode
 * consistent with compareTo.
 */
package com.velnenor.sonymap.domain;

/**
 * Search score implementing a particular search strategy.
 */
public class SearchScore implements Comparable<SearchScore> {

    private final long mMetric;

    public SearchScore(long metric) {
        mMetric = metric;
    }

    @Override
    public int compareTo(SearchScore o) {
        long lhs = mMetric;
        long rhs = o.mMetric;
        // Comparing instead of subtracting avoids lhs - rhs overflowing a long and flipping the
        // sign.
        return (lhs < rhs) ? -1 : ((lhs == rhs) ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof SearchScore && ((SearchScore) o).mMetric == mMetric;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same mixing Long.hashCode uses.
        return (int) (mMetric ^ (mMetric >>> 32));
    }

    @Override
    public String toString() {
        return "{" + mMetric + '}';
    }
}
