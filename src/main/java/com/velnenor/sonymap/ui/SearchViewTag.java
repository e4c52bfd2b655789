/*
 * Marks a search row with its ProviderContract.Mixed.Types code.
 */
package com.velnenor.sonymap.ui;

public class SearchViewTag {
    public int mItemType;
    public SearchViewTag(int theType) {
        mItemType = theType;
    }
}
