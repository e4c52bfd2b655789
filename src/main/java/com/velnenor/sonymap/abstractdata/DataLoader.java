package com.velnenor.sonymap.abstractdata;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader base for data that must be released: it keeps the last delivered data, hands it out
 * again on start, reloads on a content change and closes every data it no longer delivers.
 *
 * @param <T> the data type
 */
public abstract class DataLoader<T> extends AsyncTaskLoader<T> {

    private T mData;

    public DataLoader(Context context) {
        super(context);
    }

    /**
     * Releases data that this loader delivered or dropped. Never called with null.
     */
    public abstract void close(T data);

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            closeIfNotNull(data);
            return;
        }
        T oldData = mData;
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldData != null && oldData != data) {
            close(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        closeIfNotNull(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        closeIfNotNull(mData);
        mData = null;
    }

    private void closeIfNotNull(T data) {
        if (data != null) {
            close(data);
        }
    }
}
