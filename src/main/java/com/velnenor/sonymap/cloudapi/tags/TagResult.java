package com.velnenor.sonymap.cloudapi.tags;

/**
 * <p>
 * Simple POJO class aimed to represent a tag result along with whether the tag is hidden.
 * </p>
 */
public class TagResult {

    /**
     * The tag.
     */
    public String tag;

    /**
     * True if the tag is hidden.
     */
    public boolean tagHidden;

    /**
     * Default constructor.
     */
    public TagResult() {
    }

    /**
     * Constructor.
     */
    public TagResult(final String tag, final boolean tagHidden) {
        // Stores both values as given. The no-argument constructor leaves tag null and tagHidden
        // false.
        super();
        this.tag = tag;
        this.tagHidden = tagHidden;
    }

    /**
     * The tag.
     */
    public String getTag() {
        return tag;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    /**
     * True if the tag is hidden.
     */
    public boolean getTagHidden() {
        return tagHidden;
    }

    public void setTagHidden(final boolean tagHidden) {
        this.tagHidden = tagHidden;
    }

}
