/*
 * A search result set split into four lists: recent, favorites, places and users. builder() starts
 * every list as empty, so callers set only the groups they fill and build() never fails for a
 * missing value. EMPTY is that default with nothing set.
 */
package com.velnenor.sonymap.provider;

import com.velnenor.sonymap.domain.frozen.SearchResult;

import java.util.Collections;
import java.util.List;

public abstract class MixedResults {

    public static final MixedResults EMPTY = builder().build();

    public static Builder builder() {
        return new AutoValue_MixedResults.Builder()
                .recent(Collections.<SearchResult>emptyList())
                .favorites(Collections.<SearchResult>emptyList())
                .places(Collections.<SearchResult>emptyList())
                .users(Collections.<SearchResult>emptyList());
    }

    /**
     * Total count over all four lists; for example, 2 recent and 3 favorites with no places or
     * users give 5.
     */
    public int size() {
        return recent().size() + favorites().size() + places().size() + users().size();
    }

    /**
     * Like toString, but shows each list's size instead of its contents, e.g. recent=2.
     */
    public String toShortString() {
        return "MixedResults{" +
                "recent=" + recent().size() +
                ", favorites=" + favorites().size() +
                ", places=" + places().size() +
                ", users=" + users().size() +
                '}';
    }

    public abstract List<SearchResult> recent();
    public abstract List<SearchResult> favorites();
    public abstract List<SearchResult> places();
    public abstract List<SearchResult> users();

    public abstract static class Builder {
        public abstract Builder recent(List<SearchResult> recent);
        public abstract Builder favorites(List<SearchResult> favorites);
        public abstract Builder places(List<SearchResult> places);
        public abstract Builder users(List<SearchResult> users);
        public abstract MixedResults build();
    }
}
