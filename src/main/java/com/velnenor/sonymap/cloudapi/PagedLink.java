package com.velnenor.sonymap.cloudapi;

/**
 * Interface which provides the query parameters to use for paging.
 */
public interface PagedLink {
    /** Default size of page (maximum number of elements) when paging a list in the API */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /** The query parameter to use for passing a paging cursor */
    public static final String PARAM_QUERY_CURSOR = "cursor";

    /**
     * The query parameter to use when a request returns multiple paged objects.
     */
    String PARAM_QUERY_MULTI_CURSOR = "multiCursor";
}
