/*
 * Groups buffers that share one BatchType, so the whole group draws with a single program that is
 * enabled once.
 */
package com.velnenor.sonymap.renderer;

import java.util.List;

class BufferBatch<B extends BaseBuffer> {

    private final BatchType mBatchType;
    private List<B> mBuffers;

    BufferBatch(BatchType batchType, List<B> buffers) {
        mBatchType = batchType;
        mBuffers = buffers;
    }

    void draw(ProgramHolder programHolder, DrawContext drawContext) {
        // The program is enabled once for the whole list, every buffer receives the same program
        // handle, and the program is disabled after the last buffer draws.
        ProgramState state = programHolder.getProgram(mBatchType);
        state.enable();
        for (B buffer : mBuffers) {
            buffer.draw(drawContext, state.getProgram());
        }
        state.disable();
    }

    void applyDynamicData(DynamicData dynamicData) {
        for (B buffer : mBuffers) {
            buffer.applyDynamicData(dynamicData);
        }
    }

}
