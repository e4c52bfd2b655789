package com.velnenor.sonymap.cloudapi.tags;

import java.util.List;

/**
 * <p>
 * Simple POJO class aimed to represent a paged list of tags.
 * </p>
 */
public class TagListResult {

    /**
     * The tag list.
     */
    public List<TagResult> tagList;

    /**
     * Marker for requesting the following page; null until set.
     */
    public String nextPage;

    /**
     * The tag list.
     */
    public List<TagResult> getTagList() {
        // Null until set rather than an empty list; check before iterating.
        return tagList;
    }

    public void setTagList(final List<TagResult> tags) {
        this.tagList = tags;
    }

    /**
     * The next page for the request. Can return null.
     */
    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(final String nextPage) {
        this.nextPage = nextPage;
    }

}
