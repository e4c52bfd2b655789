package com.velnenor.nlp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.NlpService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles alarms set in the Nlp service.
 */
public class NlpAlarmManager {

    /** Scanning action. */
    public final static String EVALUATE_ACTION = "evaluate";

    /** Ranging timer timeout action. */
    public final static String RANGING_TIMEOUT_ACTION = "ranging_timeout";

    /** Ble on/off delay action. */
    public final static String BLE_ON_OFF_DELAY_ACTION = "ble_on_off_delay";

    /** Ranging start delay action. */
    public final static String START_RANGING_ACTION = "start_ranging";

    /** The scheme added to the alarm intent data. */
    private final static String ALARM_ID_SCHEME = "alarm_id";

    /**
     * Listeners are held weakly, so an alarm whose listener was collected fires without a
     * callback.
     */
    private final static HashMap<String, WeakReference<AlarmListener>> sAlarmMap =
            new HashMap<String, WeakReference<AlarmListener>>();

    private NlpAlarmManager() {
    }

    /**
     * Schedules an alarm where the {@link NlpService} is called when the alarm is triggered.
     *
     * @param context the application context
     * @param action the alarm action
     * @param alarmInMillis the number of millis from now for when the alarm should be set
     * @param listener the alarm listener
     */
    public synchronized static void scheduleAlarm(Context context, String action,
            long alarmInMillis, AlarmListener listener) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The id is the listener hash followed by the action: hash 12345 and "evaluate" give
        // "12345evaluate". Scheduling again for the same pair replaces the entry.
        String alarmId = getAlarmId(action, listener);
        sAlarmMap.put(alarmId, new WeakReference<AlarmListener>((listener)));
        PendingIntent pendingIntent = getPending(context, action, alarmId);

        // A zero or negative delay sends the intent now, bypassing AlarmManager.
        if (alarmInMillis <= 0) {
            // Alarm should run immediately. Don't use the alarm manager
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                if (Debug.DEBUGMODE) Debug.D.logE(NlpAlarmManager.class, e);
            }
        } else {
            long alarmAt = SystemClock.elapsedRealtime() + alarmInMillis;

            // From SDK 19 set() may be deferred, so setExact() keeps the requested time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmAt, pendingIntent);
            }
        }
    }

    /**
     * Cancels an already scheduled alarm.
     *
     * @param context the application context
     * @param action the action of the alarm that should be canceled (one of the alarm actions of
     *            this class)
     * @param listener the alarm listener
     */
    public synchronized static void cancelAlarm(Context context, String action,
            AlarmListener listener) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String alarmId = getAlarmId(action, listener);
        PendingIntent pendingIntent = getPending(context, action, alarmId);
        alarmManager.cancel(pendingIntent);

        sAlarmMap.remove(alarmId);
    }

    private static PendingIntent getPending(Context context, String action, String alarmId) {
        Intent intent = new Intent(action);
        // Use explicit intent
        intent.setClass(context, NlpService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The alarm id in the data makes intents for different listeners distinct even with
        // request code 0. handleIntent reads it back as the scheme-specific part.
        Uri dataUri = new Uri.Builder().scheme(ALARM_ID_SCHEME).opaquePart(alarmId).build();
        intent.setData(dataUri);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

    private static String getAlarmId(String action, AlarmListener listener) {
        return String.valueOf(listener.hashCode()) + action;
    }

    /**
     * Called by {@link NlpService} when an alarm is triggered.
     *
     * @param context Application context
     * @param intent the triggered alarm's intent
     */
    public synchronized static void handleIntent(Context context, Intent intent) {
        if (intent != null && intent.getData() != null
                && ALARM_ID_SCHEME.equals(intent.getData().getScheme())) {

            if (Debug.DEBUGMODE) {
                Debug.D.logD(NlpAlarmManager.class, "Alarm: " + intent.getAction());
            }

            String alarmId = intent.getData().getSchemeSpecificPart();

            // A known START_RANGING_ACTION id fires every listener whose key contains that action,
            // not just the one that matched.
            if (intent.getAction().equals(START_RANGING_ACTION)
                    && sAlarmMap.keySet().contains(alarmId)) {

                List<String> alarmsToRemove = new ArrayList<String>();
                List<AlarmListener> alarmListeners = new ArrayList<AlarmListener>();

                for (Map.Entry<String, WeakReference<AlarmListener>> entry : sAlarmMap.entrySet()) {
                    if (entry.getKey().contains(intent.getAction())) {
                        alarmsToRemove.add(entry.getKey());
                        AlarmListener listener = entry.getValue().get();
                        if (listener != null) {
                            alarmListeners.add(listener);
                        }
                    }
                }

                // Entries are removed before any callback. Each alarm is cancelled before its
                // onAlarm, so a listener that reschedules keeps its new alarm.
                for (String aId : alarmsToRemove) {
                    sAlarmMap.remove(aId);
                }

                for (AlarmListener alarmListener : alarmListeners) {
                    cancelAlarm(context, intent.getAction(), alarmListener);
                    alarmListener.onAlarm(intent);
                }
            } else {
                // All other actions are one-shot: the entry is removed, and an unknown id is
                // ignored.
                WeakReference<AlarmListener> wr = sAlarmMap.remove(alarmId);
                if (wr != null) {
                    AlarmListener alarmListener = wr.get();
                    if (alarmListener != null) {
                        alarmListener.onAlarm(intent);
                    }
                }
            }
        }
    }

    /**
     * Clears the provided map of previously scheduled alarms.
     */
    public synchronized static void cleanUp() {
        sAlarmMap.clear();
    }

}
