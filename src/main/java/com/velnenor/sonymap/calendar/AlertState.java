/*
 * Ranks the alert stages of an event by state value and gives each a noise level. Stages compare
 * only by state value. A change of stage counts as noisy only when the noise level rises.
 */
package com.velnenor.sonymap.calendar;

public enum AlertState {
  // @formatter:off
  NO_STATE(-1, 0),
  LEAVE_BY(0, 0),
  TIME_TO_GO(1, 1),
  RUNNING_LATE(2, 1);
  // @formatter:on

  private final int mStateValue;
  private final int mNoiseLevel;

  private AlertState(int stateValue, int noiseLevel) {
    mStateValue = stateValue;
    mNoiseLevel = noiseLevel;
  }

  public int getStateValue() {
    return mStateValue;
  }

  /**
   * Any value that matches no constant maps to NO_STATE.
   */
  public static AlertState fromStateValue(int stateValue) {
    for (AlertState a : AlertState.values()) {
      if (a.getStateValue() == stateValue) {
        return a;
      }
    }
    return NO_STATE;
  }

  /**
   * LEAVE_BY to TIME_TO_GO goes from noise 0 to 1 and is noisy. TIME_TO_GO to RUNNING_LATE stays
   * at 1 and is silent.
   */
  public static boolean transitionNoisy(AlertState from, AlertState to) {
    return (to.mNoiseLevel > from.mNoiseLevel);
  }

  public boolean moreAdvancedThan(AlertState o) {
    return mStateValue > o.mStateValue;
  }

  public AlertState mostAdvanced(AlertState other) {
    // On equal state values this instance is returned.
    return other.mStateValue > mStateValue ? other : this;
  }
}
