/*
 * Wraps a SearchData match with three scores from matching it: edit distance, relative distance
 * and strip count. Two comparators order results by one of the distances and break ties by strip
 * count. unwrap turns a list of results back into the bare SearchData items in the same order.
 * isDistinctMatch tells whether two results differ enough in edit distance or strip count.
 */
package com.velnenor.sonymap.data;

import com.velnenor.sonymap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps a search data match together with its edit distance, relative distance and strip count.
 */
public class MapCacheSearchResult {

    /**
     * The constructor does not check for null, but toString reads this, so it must be set before
     * toString is called.
     */
    private final SearchData mSearchData;
    private final int mEditDistance;
    private final float mRelDistance;
    private final int mStripCount;

    /**
     * Compare search results by edit distance.
     * Greater distance means worse match.
     */
    public static final Comparator<MapCacheSearchResult> COMPARE_DISTANCE
            = new Comparator<MapCacheSearchResult>() {
        @Override
        public int compare(final MapCacheSearchResult lhs, final MapCacheSearchResult rhs) {
            // For example, lhs 2 and rhs 5 give 5 - 2 = 3, so lhs (the smaller distance) sorts
            // after rhs in ascending order.
            int result = rhs.mEditDistance - lhs.mEditDistance;
            // With equal distances, lhs strip count 1 and rhs 3 give 3 - 1 = 2, so lhs sorts after
            // rhs.
            if (result == 0) {
                // NOTE; greater strip count means better match
                result = rhs.mStripCount - lhs.mStripCount;
            }
            return result;
        }
    };

    /**
     * Compare search results by relative distance.
     * Greater distance means worse match.
     */
    public static final Comparator<MapCacheSearchResult> COMPARE_REL_DISTANCE
            = new Comparator<MapCacheSearchResult>() {
        @Override
        public int compare(final MapCacheSearchResult lhs, final MapCacheSearchResult rhs) {
            // The sign is mapped below instead of casting to int, so a difference such as 0.3 is
            // not truncated to 0; for example, lhs 0.2 and rhs 0.5 give +1, so lhs sorts after
            // rhs.
            final float deltaRel =  rhs.mRelDistance - lhs.mRelDistance;
            int result;
            if (deltaRel < 0) {
                result = -1;
            } else if (deltaRel > 0) {
                result = 1;
            } else {
                // A NaN difference fails both tests and also lands here, so the strip count
                // decides.
                result = 0;
            }
            if (result == 0) {
                // NOTE; greater strip count means better match
                result = rhs.mStripCount - lhs.mStripCount;
            }
            return result;
        }
    };

    public MapCacheSearchResult(final SearchData searchData, final int editDistance,
                                final float relDistance, final int stripCount) {
        mSearchData = searchData;
        mEditDistance = editDistance;
        mRelDistance = relDistance;
        mStripCount = stripCount;
    }

    public SearchData getSearchData() {
        return mSearchData;
    }

    public int getEditDistance() {
        return mEditDistance;
    }

    public float getRelDistance() {
        return mRelDistance;
    }

    public int getStripCount() {
        return mStripCount;
    }

    /**
     * The list must be non-null; the output is sized to it up front and keeps its order.
     */
    public static ArrayList<SearchData> unwrap(final List<MapCacheSearchResult> list) {
        final ArrayList<SearchData> unwrapped = new ArrayList<SearchData>(list.size());
        for (final MapCacheSearchResult result: list) {
            unwrapped.add(result.getSearchData());
        }
        return unwrapped;
    }

    public static boolean isDistinctMatch(final MapCacheSearchResult lhs,
                                          final MapCacheSearchResult rhs) {
        final boolean distinctEditDistance =
                StringUtils.isDistinctMatch(lhs.getEditDistance(), rhs.getEditDistance());
        // Differing strip counts alone are enough to make the match distinct.
        final boolean differentStrips = lhs.getStripCount() != rhs.getStripCount();

        return distinctEditDistance || differentStrips;
    }

    @Override
    public String toString() {
        // The strip count is left out of this text.
        return getClass().getSimpleName() + "{"
                + " searchKey: " + mSearchData.getSearchKey()
                + ", editDistance: " + mEditDistance
                + ", rel=" + mRelDistance
                + " }";
    }
}
