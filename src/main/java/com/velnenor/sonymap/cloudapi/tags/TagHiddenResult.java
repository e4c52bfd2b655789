package com.velnenor.sonymap.cloudapi.tags;

/**
 * <p>
 * Simple POJO class aimed to represent a tag-hidden result.
 * </p>
 */
public class TagHiddenResult {

    /**
     * True if the tag is hidden.
     */
    public boolean tagHidden;

    /**
     * Default constructor.
     */
    public TagHiddenResult() {
    }

    /**
     * Constructor.
     */
    public TagHiddenResult(final boolean tagHidden) {
        super();
        this.tagHidden = tagHidden;
    }

    public boolean getTagHidden() {
        return tagHidden;
    }

    public void setTagHidden(final boolean tagHidden) {
        this.tagHidden = tagHidden;
    }

    /**
     * A null result reads as not hidden, so a missing response yields false instead of throwing.
     */
    public static boolean isTagHidden(final TagHiddenResult tagResult) {
        return tagResult != null ? tagResult.tagHidden : false;
    }
}
