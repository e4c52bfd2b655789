/*
 * Wraps one MixedResults and ties it to SearchResolver: the constructor registers the inherited
 * mSelfObserver there, so SearchResolver changes reach this data, and onClosed removes it again.
 */
package com.velnenor.sonymap.provider;

import com.velnenor.sonymap.abstractdata.AbstractData;

public class MixedResultsData extends AbstractData<MixedResults> {

    private final MixedResults mMixedResults;

    public MixedResultsData(MixedResults mixedResults) {
        mMixedResults = mixedResults;
        SearchResolver.getInstance().registerContentObserver(mSelfObserver);
    }

    public MixedResults getMixedResults() {
        return mMixedResults;
    }

    @Override
    protected void onClosed() {
        SearchResolver.getInstance().unregisterContentObserver(mSelfObserver);
    }
}
