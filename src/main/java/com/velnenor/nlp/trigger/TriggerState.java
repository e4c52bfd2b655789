package com.velnenor.nlp.trigger;

/**
 * The state of a trigger at a point in time.
 */
public class TriggerState {
    /** The wifi or beacon id */
    public String mCurrentProximityId;
    /** The building id */
    public String mCurrentBuildingId;
    /** the floor id */
    public String mCurrentFloorId;
    /** The current status of the trigger */
    public int mCurrentStatus = 2;
    /** The last enter timestamp of the trigger */
    public long mEnterTimestamp;
    /** The last timestamp when a proximity was measured */
    public long mLastMatchTimestamp;
}
