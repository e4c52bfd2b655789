package com.velnenor.sonymap.data;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;

/**
 * Interface used for loading data from {@link FloorPlanLoader}.
 */
public interface LoadOp {

    /**
     * Loads the actual map info needed for the operation. This is done on a background thread.
     *
     * @param appContext application context
     * @param cache domain cache
     * @return loaded data, or null if loading failed and no data could be loaded
     */
    FloorPlanData loadMap(ApplicationContext appContext, DomainCache cache);
}
