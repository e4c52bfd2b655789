/*
 * Holds a tag string and a hidden flag, both fixed at construction, and prints both in its string
 * form.
 */
package com.velnenor.sonymap.cloud;

public class TagInfo {

    private final String mTag;
    private final boolean mHidden;

    public TagInfo(String tag, boolean hidden) {
        mTag = tag;
        mHidden = hidden;
    }

    public String getTag() {
        return mTag;
    }

    public boolean getHidden() {
        return mHidden;
    }

    @Override
    public String toString() {
        return "TagInfo { mTag: " + mTag + ", mHidden: " + mHidden + " }";
    }

}
