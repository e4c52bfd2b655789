/*
 * Forwards update progress, completion and errors to an OnUpdateDomainListener by posting each
 * call onto a Handler, so the listener runs on that Handler's thread rather than the caller's.
 */
package com.velnenor.sonymap.fragments.domain;

import android.os.Handler;

class ListenerData {

    private final OnUpdateDomainListener mListener;
    private final Handler mHandler;

    ListenerData(OnUpdateDomainListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    /**
     * The value is captured in the Runnable, so a later progress call cannot change a value that
     * is already queued.
     */
    void postProgress(final float progress) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onProgress(progress);
            }

        });
    }

    void postComplete(final boolean updated) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onComplete(updated);
            }

        });
    }

    void postError() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onError();
            }

        });
    }

}
