/*
 * Accumulates shorts in chunks of 5024, with add3 appending three at a time. When building is
 * done, it copies them into one direct ShortBuffer in native byte order.
 */
package com.velnenor.sonymap.renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class SimpleShortBuffer {

    private List<short[]> mBuffers = new ArrayList<>();
    private short[] mCurrentBuffer;
    private int mNextPos;

    SimpleShortBuffer() {
        allocBuffer();
    }

    private void allocBuffer() {
        mCurrentBuffer = new short[5024];
        mNextPos = 0;
    }

    void add(short s) {
        // Example: the 5025th value retires the full chunk to mBuffers and lands at index 0 of a
        // new one.
        if (mNextPos == 5024) {
            mBuffers.add(mCurrentBuffer);
            allocBuffer();
        }
        mCurrentBuffer[mNextPos++] = s;
    }

    void add3(short s1, short s2, short s3) {
        add(s1);
        add(s2);
        add(s3);
    }

    int count() {
        return mBuffers.size() * 5024 + mNextPos;
    }

    ShortBuffer toShortBuffer() {
        // Two bytes per short; only mNextPos entries of the current chunk are copied, and the
        // position is reset to 0 afterwards.
        ByteBuffer bb = ByteBuffer.allocateDirect(count() * 2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer b = bb.asShortBuffer();

        for (int i = 0; i < mBuffers.size(); i++) {
            b.put(mBuffers.get(i));
        }
        b.put(mCurrentBuffer, 0, mNextPos);
        ((Buffer) b).position(0);

        return b;
    }
}
