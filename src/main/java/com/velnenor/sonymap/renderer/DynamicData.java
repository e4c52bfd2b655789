/*
 * Immutable per-frame input mapping string keys to RoomStatus, which dynamic ColorRef instances
 * read when applyDynamicData picks their colors.
 */
package com.velnenor.sonymap.renderer;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.RoomStatus;

import java.util.Map;

@AutoValue
public abstract class DynamicData {
    public abstract Map<String, RoomStatus> roomStatus();
    public static DynamicData create(Map<String, RoomStatus> roomStatus) {
        return new AutoValue_DynamicData(roomStatus);
    }
}
