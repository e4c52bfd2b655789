package com.velnenor.sonymap.cloudapi;

/**
 * Base class of GSON objects to deserialize a single page out of a multi-page response.
 */
public class PagedResult {
    /**
     * GSON fills this field by name, so renaming it changes the JSON key it reads.
     */
    public String nextPage;

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }
}
