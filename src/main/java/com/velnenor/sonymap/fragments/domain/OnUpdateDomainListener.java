/*
 * Callback contract for a domain update: fractional progress, completion, or error.
 */
package com.velnenor.sonymap.fragments.domain;

public interface OnUpdateDomainListener {

    void onProgress(float progress);

    void onComplete(boolean changed);

    void onError();

}
