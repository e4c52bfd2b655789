package com.velnenor.sonymap.cloudapi.tags;

/**
 * <p>
 * Simple POJO class aimed to represent a tag link result, linking a user's email to a tag.
 * </p>
 */
public class TagLinkResult {

    /**
     * The user's email.
     */
    public String mail;

    /**
     * The tag.
     */
    public TagResult tag;

    /**
     * Default constructor.
     */
    public TagLinkResult() {
    }

    /**
     * Constructor.
     */
    public TagLinkResult(final String mail, final TagResult tag) {
        // Both references are stored as given and either may be null.
        super();
        this.mail = mail;
        this.tag = tag;
    }

    /**
     * The user's email.
     */
    public String getMail() {
        return mail;
    }

    public void setMail(final String mail) {
        this.mail = mail;
    }

    /**
     * The tag.
     */
    public TagResult getTag() {
        return tag;
    }

    public void setTag(final TagResult tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Prints null for the tag when no tag is set.
        return "{mail=" + mail + ", tag=" + (tag == null ? null : tag.getTag()) + '}';
    }
}
