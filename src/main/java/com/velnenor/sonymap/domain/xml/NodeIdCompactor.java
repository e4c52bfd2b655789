/*
 * Maps long ids to ints per instance: ids below 65536 are cast unchanged, larger ones get 65536,
 * 65537 and onward in first-seen order.
 */
package com.velnenor.sonymap.domain.xml;

import android.support.v4.util.LongSparseArray;

/**
 * Helper class used to conveniently compact the OSM ID long into an integer
 */
public class NodeIdCompactor {
    private static final int COMPACT_FIRST = 65536;

    private LongSparseArray<Integer> mCompactMap;
    private int mCompactNext;

    public NodeIdCompactor() {
        mCompactMap = new LongSparseArray<>();
        mCompactNext = COMPACT_FIRST;
    }

    public int get(long id) {
        if (id < COMPACT_FIRST) {
            return (int)id;
        }

        // A repeat lookup returns the int assigned before.
        int index = mCompactMap.indexOfKey(id);
        if (index < 0) {
            int out = mCompactNext++;
            mCompactMap.put(id,out);
            return out;
        }
        return mCompactMap.valueAt(index);
    }
}
