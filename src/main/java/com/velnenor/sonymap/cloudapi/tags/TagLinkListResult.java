package com.velnenor.sonymap.cloudapi.tags;

import java.util.List;

/**
 * <p>
 * Simple POJO class aimed to represent a paged list of tag links.
 * </p>
 */
public class TagLinkListResult {

    /**
     * The tag link list.
     */
    public List<TagLinkResult> tagLinkList;

    /**
     * Marker for requesting the following page; null until set.
     */
    public String nextPage;

    /**
     * The tag link list. Can return null.
     */
    public List<TagLinkResult> getTagLinkList() {
        // Null until set; no empty-list default is provided, so check before iterating.
        return tagLinkList;
    }

    public void setTagLinkList(final List<TagLinkResult> tags) {
        this.tagLinkList = tags;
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
