/*
 * Turns update stages into a progress fraction from 0 to 1, and passes it on, along with
 * completion and errors, through ListenerData when one is present.
 */
package com.velnenor.sonymap.fragments.domain;

class Progress {

    private final ListenerData mData;
    // The download covers the first 10% of progress, the floors share the remaining 90%
    private int mFloorSteps;
    private int mCurrentFloorStep;

    Progress(ListenerData data) {
        mData = data;
    }

    private void dispatchProgress(float progress) {
        if (mData != null) {
            mData.postProgress(progress);
        }
    }

    private void dispatchComplete(boolean updated) {
        if (mData != null) {
            mData.postComplete(updated);
        }
    }

    private void dispatchError() {
        if (mData != null) {
            mData.postError();
        }
    }

    /**
     * Call this before onFloorStep; it resets the step count so a new run of floors starts again
     * from 10%.
     */
    void setFloorSteps(int floorCount) {
        mFloorSteps = floorCount;
        mCurrentFloorStep = 0;
    }

    void onDownload() {
        dispatchProgress(0.10f);
    }

    void onFloorStep() {
        // Example: with 4 floors, the second step gives 0.10 + 0.90 * 2/4 = 0.55, and the fourth
        // step reaches 1.0.
        mCurrentFloorStep++;
        dispatchProgress(0.10f + 0.90f * ((float) mCurrentFloorStep / (float) mFloorSteps));
    }

    void onLast() {
        dispatchProgress(1f);
    }

    void onComplete(boolean updated) {
        dispatchComplete(updated);
    }

    void onError() {
        dispatchError();
    }

}
