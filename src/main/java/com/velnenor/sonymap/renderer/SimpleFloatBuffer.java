/*
 * Accumulates floats in chunks of 5024, with add3 appending three values at once. When building is
 * done, it copies them into one direct FloatBuffer in native byte order.
 */
package com.velnenor.sonymap.renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class SimpleFloatBuffer {

    private List<float[]> mBuffers = new ArrayList<>();
    private float[] mCurrentBuffer;
    private int mNextPos;

    SimpleFloatBuffer() {
        allocBuffer();
    }

    private void allocBuffer() {
        mCurrentBuffer = new float[5024];
        mNextPos = 0;
    }

    void add(float s) {
        // A chunk is retired only when the next value arrives, so a buffer holding exactly 5024
        // floats still has them all in the current chunk.
        if (mNextPos == 5024) {
            mBuffers.add(mCurrentBuffer);
            allocBuffer();
        }
        mCurrentBuffer[mNextPos++] = s;
    }

    void add3(float x, float y, float z) {
        add(x);
        add(y);
        add(z);
    }

    int count() {
        return mBuffers.size() * 5024 + mNextPos;
    }

    FloatBuffer toFloatBuffer() {
        // Four bytes per float; after the copy the view's position is reset to 0 so it can be read
        // from the start.
        ByteBuffer bb = ByteBuffer.allocateDirect(count() * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer b = bb.asFloatBuffer();

        for (int i = 0; i < mBuffers.size(); i++) {
            b.put(mBuffers.get(i));
        }
        b.put(mCurrentBuffer, 0, mNextPos);
        ((Buffer) b).position(0);

        return b;
    }
}
