/*
 * Links a mail address to an optional TagInfo and forwards tag and hidden lookups to it.
 */
package com.velnenor.sonymap.cloud;

public class TagLinkInfo {

    private final String mSonyMail;
    private final TagInfo mTagInfo;

    public TagLinkInfo(String mail, TagInfo tagInfo) {
        mSonyMail = mail;
        mTagInfo = tagInfo;
    }

    public String getSonyMail() {
        return mSonyMail;
    }

    public String getTag() {
        return mTagInfo != null ? mTagInfo.getTag() : null;
    }

    public boolean getHidden() {
        // Without a TagInfo the link is treated as hidden, and getTag returns null.
        return mTagInfo != null ? mTagInfo.getHidden() : true;
    }

    @Override
    public String toString() {
        return "TagInfo { mSonyMail: " + mSonyMail + ", mTagInfo: " + mTagInfo + " }";
    }

}
