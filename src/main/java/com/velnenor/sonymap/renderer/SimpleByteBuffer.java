/*
 * Collects bytes into fixed chunks of 5024, so growing never copies earlier data, then packs them
 * into one direct, native-order ByteBuffer. Each full chunk moves to mBuffers and a fresh chunk
 * becomes current.
 */
package com.velnenor.sonymap.renderer;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SimpleByteBuffer {

    private List<byte[]> mBuffers = new ArrayList<>();
    private byte[] mCurrentBuffer;
    private int mNextPos;

    SimpleByteBuffer() {
        allocBuffer();
    }

    private void allocBuffer() {
        mCurrentBuffer = new byte[5024];
        mNextPos = 0;
    }

    void add(byte s) {
        if (mNextPos == 5024) {
            mBuffers.add(mCurrentBuffer);
            allocBuffer();
        }
        mCurrentBuffer[mNextPos++] = s;
    }

    int count() {
        // Example: after 5025 adds, one full chunk is stored and mNextPos is 1, so the count is
        // 5025.
        return mBuffers.size() * 5024 + mNextPos;
    }

    ByteBuffer toByteBuffer() {
        ByteBuffer b = ByteBuffer.allocateDirect(count() * 1);
        b.order(ByteOrder.nativeOrder());

        for (int i = 0; i < mBuffers.size(); i++) {
            b.put(mBuffers.get(i));
        }
        // Only the filled part of the current chunk is copied; the position is then reset to 0 so
        // readers start at the first byte.
        b.put(mCurrentBuffer, 0, mNextPos);
        ((Buffer) b).position(0);

        return b;
    }

    /**
     * Writes red, green, blue, then alpha. The byte cast keeps the low eight bits, so 255 is
     * stored as -1 with the same bit pattern.
     */
    public void addColor(int c) {
        add((byte)Color.red(c));
        add((byte)Color.green(c));
        add((byte)Color.blue(c));
        add((byte)Color.alpha(c));
    }
}
