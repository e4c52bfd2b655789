/*
 * Reports the user as at work Monday to Friday from 06:00 up to 18:00 local time. The constructor
 * evaluates the current hour, and each alarm evaluates it again. Each evaluation schedules the
 * next alarm at the boundary where the state will flip, which forms a self-renewing chain.
 * Listener callbacks are posted to the main thread and are skipped if the listener was removed
 * before they run. Registration posts the current state at once, and a state change posts the new
 * state to every listener.
 */
package com.velnenor.nlp.utils.atwork;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.utils.AlarmListener;
import com.velnenor.nlp.utils.NlpAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * AtWorkDetector that reports at work between 6 and 18 from Monday to Friday.
 */
public class TimedAtWorkDetector extends AtWorkDetector implements AlarmListener {

    /**
     * Working hours are half-open: hour 6 counts, hour 18 does not.
     */
    private static final int WORK_START_HOUR = 6;

    private static final int WORK_STOP_HOUR = 18;

    private boolean mAtWork;

    private Context mContext;

    private final ArrayList<AtWorkListener> mListeners = new ArrayList<AtWorkListener>();

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Evaluating here sets mAtWork and schedules the first alarm before any listener exists, so no
     * callbacks result from it.
     */
    protected TimedAtWorkDetector(Context context) {
        mContext = context.getApplicationContext();
        reEvaluateWorkingStatus();
    }

    @Override
    public synchronized void requestAtWorkUpdates(final AtWorkListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            // Every call posts the current state, even for an already registered listener; the
            // check inside the runnable drops it if the listener was removed in between.
            mMainHandler.post(new Runnable() {
                public void run() {
                    if (!mListeners.contains(listener)) {
                        return;
                    }
                    if (mAtWork) {
                        listener.atWork();
                    } else {
                        listener.notAtWork();
                    }
                }
            });

        }
    }

    @Override
    public synchronized void removeAtWorkUpdates(AtWorkListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public boolean isAtWork() {
        return mAtWork;
    }

    private void reEvaluateWorkingStatus() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 3);// Evaluate and schedule the next alarm at minute 3 of the hour
        if (isWorkingTime(cal)) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), cal.getTime() + " is working time");
            }
            // Listeners are notified only on a change of state, not on every alarm.
            if (!mAtWork) {
                for (final AtWorkListener l : mListeners) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            if (mListeners.contains(l)) {
                                l.atWork();
                            }
                        }
                    });

                }
            }
            mAtWork = true;
            // Example: evaluated Wednesday 10:20, the next alarm is Wednesday 18:03, when this
            // branch no longer applies.
            cal.set(Calendar.HOUR_OF_DAY, WORK_STOP_HOUR);
            scheduleAlarmAt(cal);
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), cal.getTime() + " is not working time");
            }
            if (mAtWork) {
                for (final AtWorkListener l : mListeners) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            if (mListeners.contains(l)) {
                                l.notAtWork();
                            }
                        }
                    });

                }
            }
            mAtWork = false;
            findNextStartWorkingHour(cal);
            scheduleAlarmAt(cal);
        }
    }

    /**
     * Calendar numbers the weekdays Sunday 1 through Saturday 7, so MONDAY..FRIDAY is a contiguous
     * range that excludes the weekend.
     */
    private boolean isWorkingTime(Calendar cal) {
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        return (weekDay >= Calendar.MONDAY && weekDay <= Calendar.FRIDAY
                && hourOfDay >= WORK_START_HOUR && hourOfDay < WORK_STOP_HOUR) ? true : false;
    }

    /**
     * Moves cal to the next weekday 06:03 that is still ahead. Example: Friday 19:03 becomes
     * Saturday, then Sunday, then Monday 06:03. Tuesday 02:03 stays on Tuesday because the hour is
     * before 6. Adding to DAY_OF_WEEK advances the date by one day.
     */
    private void findNextStartWorkingHour(Calendar cal) {
        if (cal.get(Calendar.HOUR_OF_DAY) >= WORK_START_HOUR)
            cal.add(Calendar.DAY_OF_WEEK, 1);
        cal.set(Calendar.HOUR_OF_DAY, WORK_START_HOUR);
        while (!isWorkingTime(cal))
            cal.add(Calendar.DAY_OF_WEEK, 1);
    }

    private void scheduleAlarmAt(Calendar cal) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Scheduling alarm at " + cal.getTime());
        }
        // The delay is the target minus now, e.g. 10:20 to 18:03 gives about 7 h 43 min. The
        // target is always a later hour, so the delay is positive.
        long millisToWait = cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        NlpAlarmManager.scheduleAlarm(mContext, "evaluate", millisToWait, this);
    }

    /**
     * Evaluating again reschedules the next alarm, which keeps the alarm chain going.
     */
    @Override
    public void onAlarm(Intent intent) {
        reEvaluateWorkingStatus();
    }
}
