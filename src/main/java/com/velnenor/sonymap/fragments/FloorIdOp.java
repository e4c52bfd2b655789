/*
 * Load operation that always targets one fixed floor: the Floor given to the constructor supplies
 * the id, and the context and domain cache are ignored.
 */
package com.velnenor.sonymap.fragments;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Floor;

public class FloorIdOp extends BaseLoadOp {
    private final Floor mFloor;

    public FloorIdOp(Floor f) {
        super();
        mFloor = f;
    }

    @Override
    public String getFloorId(ApplicationContext applicationContext, DomainCache domain) {
        return mFloor.getFloorId();
    }
}
