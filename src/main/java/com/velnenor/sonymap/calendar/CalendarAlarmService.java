/*
 * Runs a background service that keeps one meeting notification, arrival triggers and wake-up
 * alarms in step with the user's calendar events. Each start intent is handed, with its start id,
 * to a handler on a private HandlerThread, so intents are processed one at a time in arrival
 * order. For each intent the handler checks for an access token and applies any arrival,
 * not-attending or swipe action to CalendarManager state. It then rebuilds the notification from
 * CalendarManager's notification specs, reports running-late travel times to analytics, and
 * schedules the next alarms, which come back through CalendarReceiver. Stopping is done by posting
 * a stop message carrying the start id to the same handler.
 */
package com.velnenor.sonymap.calendar;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.nlp.api.TriggerRequest;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.TokenManager;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LazyLocation;
import com.velnenor.sonymap.location.LazyLocationImpl;
import com.velnenor.sonymap.location.LocationUtil;
import com.velnenor.sonymap.location.floorplan.TriggerFloorplanService;
import com.velnenor.sonymap.settings.SettingsUtil;
import com.velnenor.sonymap.ui.NotificationHelper;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The service holds only the handler; all calendar work and state access happen on the handler's
 * thread, while the lifecycle callbacks below just create the handler, forward intents to it and
 * quit its looper.
 */
public class CalendarAlarmService extends Service {

    /**
     * Plain refresh action, used by refresh() and by the RTC alarm; handleIntent treats it, like
     * any action other than delete, as a refresh.
     */
    public static final String ACTION_REFRESH_CALENDAR_ALARM =
            "com.velnenor.action.REFRESH_CALENDAR_ALARM";
    /**
     * Action of the RTC_WAKEUP alarm scheduled on API 23 and later; it reaches handleRefresh the
     * same way as the plain refresh action.
     */
    public static final String ACTION_REFRESH_CALENDAR_ALARM_NOISY =
            "com.velnenor.action.REFRESH_CALENDAR_ALARM_NOISY";
    /**
     * Sent by the notification's delete intent when the user swipes it away; routed to
     * handleDeleteIntent instead of a refresh.
     */
    public static final String ACTION_DELETE_CALENDAR_ALARM =
            "com.velnenor.action.DELETE_CALENDAR_ALARM";
    /**
     * Action of the single-meeting notification button, whose intent carries the event key in
     * EXTRA_NOT_ATTENDING; handleRefresh checks for that extra on any refresh intent, not for this
     * action name.
     */
    public static final String ACTION_NOT_ATTENDING = "com.velnenor.action.NOT_ATTENDING";
    public static final String EXTRA_NOT_ATTENDING = "com.velnenor.sonymap.EXTRA_NOT_ATTENDING";

    /**
     * Upper bound on inbox lines in the multi-meeting notification; any further meetings collapse
     * into one "and more" line.
     */
    private static final int NOTIFICATIONS_MAX_NUMBER_OF_SHOWN_MEETINGS = 3;

    /**
     * Carries the keys of every meeting shown in the notification, so a swipe can mark each of
     * them.
     */
    private static final String EXTRA_EVENT_KEYS = "com.velnenor.sonymap.EXTRA_EVENT_KEYS";

    /**
     * Filler for the unused arg2 of handler messages.
     */
    private static final int NO_ARG = -1;

    /**
     * Custom dimension values for analytics: active when meeting notifications are enabled in
     * settings, inactive otherwise.
     */
    private static final String EXPERIMENT_ACTIVE = "active";
    private static final String EXPERIMENT_INACTIVE = "inactive";
    /**
     * Analytics label pattern; the %s takes a bucket from getLabelGroup, e.g.
     * time_to_meeting_35-55s.
     */
    private static final String EXPERIMENT_LABEL_TIME_TO_MEETING_FORMAT = "time_to_meeting_%s";

    private CalendarHandler mCalendarHandler;

    /**
     * Starts the service with the plain refresh action; the intent is queued on the handler like
     * any other start.
     */
    public static void refresh(ApplicationContext context) {
        Intent intent = new Intent(context, CalendarAlarmService.class);
        intent.setAction(ACTION_REFRESH_CALENDAR_ALARM);
        context.startService(intent);
    }

    /**
     * Processes messages on its own HandlerThread, so calendar queries, database writes and the
     * blocking NlpManager calls run off the main thread and never run concurrently with each
     * other.
     */
    private static class CalendarHandler extends Handler {
        /**
         * arg1 carries the service start id for both message kinds; obj carries the intent for
         * HANDLE_INTENT.
         */
        public static final int HANDLE_INTENT = 0;
        public static final int HANDLE_STOP = 1;

        /**
         * Filter set passed to CalendarManager.rawState on every refresh.
         */
        private static final EnumSet<CalendarManager.EventFilter> NOTIFICATION_EVENT_FILTER =
                EnumSet.of(CalendarManager.EventFilter.UNKNOWN_LOCATION,
                        CalendarManager.EventFilter.NOT_ATTENDING,
                        CalendarManager.EventFilter.ONGOING_15MIN,
                        CalendarManager.EventFilter.REMOTE_MEETING,
                        CalendarManager.EventFilter.LEAVE_BY_IN_FUTURE,
                        CalendarManager.EventFilter.ARRIVED,
                        CalendarManager.EventFilter.CANCELED);

        private final ApplicationContext mAppContext;
        private final CalendarManager mCalendarManager;
        private final CalendarAlarmService mService;

        /**
         * Starts a new thread on each call; its looper must be quit by the owner, which onDestroy
         * does.
         */
        public static CalendarHandler newInstance(CalendarAlarmService service) {
            HandlerThread calendarHandlerThread =
                    new HandlerThread("Calendar Handler Thread");
            calendarHandlerThread.start();
            return new CalendarHandler(service, calendarHandlerThread.getLooper());
        }

        /**
         * The ApplicationContext built here is shared by the CalendarManager and by the later
         * settings, database and analytics calls.
         */
        private CalendarHandler(CalendarAlarmService service, Looper looper) {
            super(looper);
            mAppContext = new ApplicationContext(service);
            mCalendarManager = new CalendarManager(mAppContext);
            mService = service;
        }

        /**
         * Stop messages are queued behind the message that posted them, so stopSelf runs only
         * after that work has finished; stopSelf(startId) stops the service only if no newer start
         * has arrived since.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_INTENT:
                    handleIntent((Intent) msg.obj, msg.arg1);
                    break;
                case HANDLE_STOP:
                    mService.stopSelf(msg.arg1);
                    break;
                default:
                    break;
            }
        }

        /**
         * Order matters: the token check runs first, then an arrival trigger is recorded, and only
         * then the refresh, so the refresh already sees the arrived state. The finally block
         * completes the wakeful intent on every path, including the signed-out return and
         * exceptions.
         */
        private void handleIntent(Intent intent, int serviceStartId) {
            if (Debug.DEBUGMODE) {
                Debug.D.beginSection(getClass().getSimpleName() + ":handleIntent");
                Debug.D.logD(getClass(),
                        "handleIntent: " + intent + ", startServiceId: " + serviceStartId);
            }
            try {
                Credentials cred = Credentials.getCredentials(mAppContext);
                if (!cred.hasAccessToken()) {
                    // Without an access token the service just stops
                    sendMessage(obtainMessage(HANDLE_STOP, serviceStartId, NO_ARG, null));
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Not allowed to continue (signed out)");
                    }
                    return;
                }

                String action = intent.getAction();

                // Arrival trigger delivery: the trigger's request id is the event key given in
                // addArrivalTrigger, so the same id removes the trigger and marks that meeting
                // arrived. The intent then falls through to a refresh.
                if ("action_trigger".equals(action)) {
                    TriggerRequest triggerRequest =
                            intent.getParcelableExtra("trigger_request");

                    if (triggerRequest != null) {
                        removeArrivalTrigger(triggerRequest.getRequestId());
                        mCalendarManager.setArrived(triggerRequest.getRequestId());
                    }

                }

                // Every action other than delete, including trigger and noisy-alarm intents, leads
                // to a refresh.
                if (ACTION_DELETE_CALENDAR_ALARM.equals(action)) {
                    handleDeleteIntent(intent, serviceStartId);
                } else {
                    handleRefresh(intent, serviceStartId);
                }
            } finally {
                CalendarReceiver.completeWakefulIntent(intent);
                if (Debug.DEBUGMODE) {
                    Debug.D.endSection();
                }
            }
        }

        /**
         * Rebuilds everything from CalendarManager: reads the current events, syncs arrival and
         * floorplan triggers to them, turns them into notification specs, posts or cancels the
         * notification and schedules the next alarms. It queues a stop only when there is nothing
         * to show; alarms are still set in that case because the stop runs after this method
         * returns.
         */
        public void handleRefresh(Intent intent, int serviceStartId) {
            ApplicationContext context = new ApplicationContext(mService);

            // Handle "not attending" action from the notification
            if (intent.hasExtra(EXTRA_NOT_ATTENDING)) {
                String notAttendingKey = intent.getStringExtra(EXTRA_NOT_ATTENDING);
                mCalendarManager.setNotAttending(notAttendingKey);
                // The notification is cancelled right after marking the meeting, and is posted
                // again below only if specs remain.
                showNotification(null);
            }

            // The same object is passed to rawState and read again below for the analytics report.
            LazyLocation lazyLocation =
                    new LazyLocationImpl(context, 20, TimeUnit.SECONDS);

            List<NotificationInfo> events =
                    mCalendarManager.rawState(
                            System.currentTimeMillis(), lazyLocation, NOTIFICATION_EVENT_FILTER);

            // Captured after rawState and used for notification state, analytics and alarm
            // scheduling alike.
            long currentTime = System.currentTimeMillis();

            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "Number of events: " + events.size());
            }

            // One arrival trigger is added per event with a matched room, keyed by event key; with
            // no events, removeArrivalTrigger is called with a null id and the floorplan trigger
            // is disabled.
            if (events.size() > 0) {
                for (NotificationInfo event : events) {
                    NotificationPlaceMatch placeMatch = event.getMatch();
                    if (placeMatch != null) {
                        Room room = placeMatch.getRoom();
                        if (room != null) {
                            addArrivalTrigger(
                                    event.getKey(),
                                    room.getRoomId());
                        }
                    }
                }
                enableFloorplanTrigger(events);
            } else {
                removeArrivalTrigger(null);
                disableFlooplanTrigger();
            }
            // Specs are computed from the same events; an empty list means nothing should be
            // shown.
            List<NotificationSpec> specs =
                    mCalendarManager.updateNotificationState(currentTime, events);

            if (specs.size() > 0) {
                // Read once and used both to decide whether to post and as the analytics
                // dimension.
                final boolean showNotification = SettingsUtil.showMeetingNotifications(mAppContext);
                updateNotification(currentTime, specs, showNotification);
                Location currentLocation = lazyLocation.get();
                reportGaDataForNotifications(
                        events,
                        currentTime,
                        showNotification,
                        currentLocation);
            } else {
                showNotification(null); // Never show notification if no meetings to show
                // A stop is queued only here; when specs are present no stop is posted for this
                // start id.
                sendMessage(obtainMessage(HANDLE_STOP, serviceStartId, NO_ARG, null));
            }

            // Runs on both branches, so the next refresh is scheduled from these events either
            // way.
            setRefreshAlarms(events, currentTime);
        }

        /**
         * Schedules two alarms to CalendarReceiver: a non-waking RTC refresh on all API levels
         * and, on API 23 and later, an RTC_WAKEUP noisy alarm. Each is skipped when its time is
         * Long.MAX_VALUE or not after currentTime. Both PendingIntents use request code 0 but
         * differ in action, so they stay separate, and each new call replaces the earlier alarm of
         * the same kind.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private void setRefreshAlarms(List<NotificationInfo> events, long currentTime) {
            {
                long nextRefreshTime =
                        calculateNextRefreshTimeFromEvents(events, currentTime);
                if (nextRefreshTime < Long.MAX_VALUE && nextRefreshTime > currentTime) {
                    AlarmManager manager = (AlarmManager) mService
                            .getSystemService(Context.ALARM_SERVICE);

                    // RTC does not wake the device; the refresh is delivered at the next wake-up
                    // after this time.
                    int alarmType = AlarmManager.RTC;
                    Intent wakeupIntent = new Intent(ACTION_REFRESH_CALENDAR_ALARM);
                    wakeupIntent.setClass(mService, CalendarReceiver.class);
                    PendingIntent pi = PendingIntent.getBroadcast(mService, 0, wakeupIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    manager.set(alarmType, nextRefreshTime, pi);
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(),
                                "Scheduling alarm for "
                                        + CalendarTimeUtil.longToHuman(nextRefreshTime));
                    }
                } else {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Not setting any alarm time");
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                long nextNoisyTime =
                        calculateNextNoisyTimeFromEvents(events, currentTime);
                if (nextNoisyTime < Long.MAX_VALUE && nextNoisyTime > currentTime) {
                    AlarmManager manager = (AlarmManager) mService
                            .getSystemService(Context.ALARM_SERVICE);

                    // RTC_WAKEUP with setAndAllowWhileIdle lets the leave-by alert fire even while
                    // the device is idle in Doze.
                    int alarmType = AlarmManager.RTC_WAKEUP;
                    Intent wakeupIntent = new Intent(ACTION_REFRESH_CALENDAR_ALARM_NOISY);
                    wakeupIntent.setClass(mService, CalendarReceiver.class);
                    PendingIntent pi = PendingIntent.getBroadcast(mService, 0, wakeupIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    manager.setAndAllowWhileIdle(alarmType, nextNoisyTime, pi);
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(),
                                "Scheduling noisy alarm for "
                                        + CalendarTimeUtil.longToHuman(nextNoisyTime));
                    }
                } else {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Not setting any noisy alarm time");
                    }
                }
            }
        }

        /**
         * Marks every key the swiped notification carried as swiped, then queues a stop; no
         * refresh or alarm change happens here. A missing or null key list just stops.
         */
        public void handleDeleteIntent(Intent intent, int serviceStartId) {
            if (intent.hasExtra(EXTRA_EVENT_KEYS)) {
                ArrayList<String> deleteEventKeys = intent.getStringArrayListExtra(EXTRA_EVENT_KEYS);
                if (deleteEventKeys != null) {
                    for (String eventKey : deleteEventKeys) {
                        mCalendarManager.setNotificationSwiped(eventKey);
                    }
                }
            }
            sendMessage(obtainMessage(HANDLE_STOP, serviceStartId, NO_ARG, null));
        }

        /**
         * Takes the earliest per-event refresh time. Any candidate at or before now, such as start
         * plus 15.5 minutes of a meeting that started 20 minutes ago, makes the minimum past and
         * resets it to Long.MAX_VALUE; a result more than a day away is replaced by
         * CalendarManager's next-event lookup.
         */
        private long calculateNextRefreshTimeFromEvents(List<NotificationInfo> events, long currentTime) {
            long nextRefreshTime = Long.MAX_VALUE;
            for (NotificationInfo info : events) {
                nextRefreshTime = Math.min(nextRefreshTime, getNextRefreshTime(info, currentTime));
            }

            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(),
                        "nextRefreshTime for meetings: "
                                + CalendarTimeUtil.longToHuman(nextRefreshTime));
            }


            if (nextRefreshTime <= currentTime) {
                nextRefreshTime = Long.MAX_VALUE;
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Refresh time was in the past, reset it.");
                }
            }

            // Example: with an empty event list the minimum stays Long.MAX_VALUE, beyond now plus
            // one day, so the next event's time is asked for instead.
            if (nextRefreshTime > currentTime + DateUtils.DAY_IN_MILLIS) {
                nextRefreshTime =
                        mCalendarManager.nextEventClosestInTime(mService, currentTime, true);
            }
            return nextRefreshTime;
        }

        /**
         * Earliest leave-by time still ahead; there is no past-time reset here because
         * getNextNoisyTime already maps past values to Long.MAX_VALUE. Results more than a day
         * away fall back to the next-event lookup.
         */
        private long calculateNextNoisyTimeFromEvents(List<NotificationInfo> events, long now) {
            long noisyTime = Long.MAX_VALUE;
            for (NotificationInfo info : events) {
                noisyTime = Math.min(noisyTime, getNextNoisyTime(info, now));
            }

            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(),
                        "nextNoisyTime for meetings: "
                                + CalendarTimeUtil.longToHuman(noisyTime));
            }


            if (noisyTime > now + DateUtils.DAY_IN_MILLIS) {
                noisyTime =
                        mCalendarManager.nextEventClosestInTime(mService, now, true);
            }
            return noisyTime;
        }

        /**
         * Builds one notification covering all specs and posts it, or cancels it when the setting
         * is off. Expects at least one spec, since the single-meeting branch reads index 0;
         * handleRefresh only calls it with a non-empty list.
         */
        private void updateNotification(
                long now, List<NotificationSpec> notifications, boolean notificationSettingEnabled) {
            final int numEvents = notifications.size();

            final Intent calendarAlertIntent = new Intent(mService, SonyMapActivity.class);

            NotificationCompat.Builder builder;

            ArrayList<String> eventKeys = new ArrayList<>();
            int ongoing = 0;
            int upcoming = 0;
            int noisyCount = 0;
            for (NotificationSpec spec : notifications) {
                eventKeys.add(spec.getKey());

                // The counts feed the multi-meeting summary text; one noisy spec is enough to make
                // the whole notification sound and vibrate.
                if (spec.meetingStarted()) {
                    ongoing++;
                } else {
                    upcoming++;
                }

                if (spec.noisy()) {
                    noisyCount++;
                }
                if (Debug.DEBUGMODE) {
                    // Example: 125000 ms gives 2 minutes, then 125000 minus 120000 leaves 5
                    // seconds.
                    long travelTime = spec.getInfo().getMatch().getTravelTime();
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(travelTime);
                    long seconds = TimeUnit.MILLISECONDS
                            .toSeconds(travelTime - TimeUnit.MINUTES.toMillis(minutes));

                    Debug.D.logD(getClass(), String.format(Locale.US,
                            "It will take %dm, %ds to get to %s", minutes, seconds,
                            spec.getInfo().getLocation()));
                }
            }

            // Several meetings: an inbox list of at most three summaries under a generic title,
            // plus a count-based summary. Example: 5 specs show 3 lines plus an "and more" line
            // for 2.
            if (numEvents > 1) {
                calendarAlertIntent.setAction("com.velnenor.sonymap.ACTION_SHOW_MEETINGS");

                CharSequence contentText = getSummaryTextMany(mAppContext, upcoming, ongoing);

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                final int numLines =
                        Math.min(numEvents, NOTIFICATIONS_MAX_NUMBER_OF_SHOWN_MEETINGS);

                for (int i = 0; i < numLines; i++) {
                    NotificationSpec spec = notifications.get(i);
                    inboxStyle.addLine(spec.summaryText(mAppContext));
                }

                CharSequence title =
                        mAppContext.getString(R.string.sonymap_calendar_many_title);
                inboxStyle.setBigContentTitle(title);

                if (numEvents > numLines) {
                    int more = numEvents - numLines;
                    inboxStyle.addLine(mAppContext.getString(R.string.sonymap_calendar_many_and_more,
                            more));
                }

                builder = new NotificationCompat.Builder(mService)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setStyle(inboxStyle)
                        .setColor(mAppContext.getResources().getColor(R.color.sony_map_primary));
            } else {
                // One meeting: tapping opens that meeting by key, and the full content text is
                // shown in big-text style.
                NotificationSpec spec = notifications.get(0);
                calendarAlertIntent.setAction("com.velnenor.sonymap.ACTION_SHOW_MEETINGS");
                calendarAlertIntent.putExtra("com.velnenor.sonymap.EXTRA_SHOW_MEETING_KEY",
                        spec.getKey());

                CharSequence title = spec.title(mAppContext);
                CharSequence contentText = spec.contentText(mAppContext);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(contentText);
                builder = new NotificationCompat.Builder(mService)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setStyle(bigTextStyle)
                        .setColor(mAppContext.getResources().getColor(R.color.sony_map_primary));
            }

            // The delete intent carries every shown key, so handleDeleteIntent can mark all of
            // them swiped.
            Intent calendarDeleteIntent = new Intent(mService, CalendarReceiver.class);
            calendarDeleteIntent.setAction(ACTION_DELETE_CALENDAR_ALARM);
            calendarDeleteIntent.putExtra(EXTRA_EVENT_KEYS, eventKeys);
            PendingIntent piDeleteIntent = PendingIntent.getBroadcast(
                    mService,
                    0,
                    calendarDeleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent piCalendarAlertIntent = PendingIntent.getActivity(
                    mService,
                    0,
                    calendarAlertIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Shared settings: neither auto-cancelled nor ongoing, so it stays until swiped or
            // replaced; only lights come from defaults, with sound and vibration set below.
            builder.setSmallIcon(R.drawable.sonymap_statusbar)
                    .setShowWhen(false)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setTicker(mService.getResources().getString(R.string.sonymap_application_name))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(piCalendarAlertIntent)
                    .setDeleteIntent(piDeleteIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS);

            boolean playSound;
            long[] vibrate;
            // Sound uses the user's chosen sound; vibration is applied only when the vibrate
            // setting is on, with the default pattern when noisy and null otherwise.
            if (noisyCount > 0) {
                vibrate = NotificationHelper.DEFAULT_PATTERN;
                playSound = true;
            } else {
                vibrate = null;
                playSound = false;
            }

            if (playSound) {
                builder.setSound(SettingsUtil.getNotificationSound(mAppContext));
            }

            if (SettingsUtil.getVibrate(mAppContext)) {
                builder.setVibrate(vibrate);
            }

            // Actions are added only for a single meeting: a "not attending" broadcast carrying
            // its key, and a map action.
            if (numEvents == 1) {
                String key = notifications.get(0).getKey();
                Intent notAttendingIntent = new Intent(mService, CalendarReceiver.class);
                notAttendingIntent.setAction(ACTION_NOT_ATTENDING);
                notAttendingIntent.putExtra(EXTRA_NOT_ATTENDING, key);
                PendingIntent piNotAttending = PendingIntent.getBroadcast(
                        mService,
                        0,
                        notAttendingIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(
                        R.drawable.sonymap_decline,
                        mService.getString(R.string.sonymap_calendar_pause_alerts),
                        piNotAttending);

                Intent showMapIntent = new Intent(mService, SonyMapActivity.class);
                showMapIntent.setAction("com.velnenor.sonymap.ACTION_SHOW_MEETINGS");

                PendingIntent piShowMapIntent = PendingIntent.getActivity(
                        mService,
                        0,
                        calendarAlertIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                builder.addAction(R.drawable.sonymap_pin_grey,
                        mService.getString(R.string.sonymap_calendar_map),
                        piShowMapIntent);
            }
            // The notification is built even when meeting notifications are disabled; in that case
            // any shown one is cancelled instead.
            showNotification(notificationSettingEnabled ? builder.build() : null);
        }

        /**
         * Chooses among three strings: both counts above zero use the ongoing-and-upcoming string
         * with (ongoing, upcoming), only upcoming uses the about-to-start string, otherwise the
         * ongoing string. Example: ongoing 2, upcoming 1 picks the combined string filled with 2
         * and 1.
         */
        private static CharSequence getSummaryTextMany(Context ctx, int upcoming, int ongoing) {
            int stringXId = R.string.sonymap_calendar_many_x_ongoing_meetings;
            CharSequence summaryText;
            if (upcoming > 0 && ongoing > 0) {
                stringXId = R.string.sonymap_calendar_many_x_ongoing_y_upcoming_meetings;
                summaryText = ctx.getString(stringXId,
                        ongoing, upcoming);
            } else if (upcoming > 0) {
                stringXId = R.string.sonymap_calendar_many_x_meetings_about_to_start;
                summaryText = ctx.getString(stringXId,
                        upcoming);
            } else {
                summaryText = ctx.getString(stringXId,
                        ongoing);
            }
            return summaryText;
        }

        /**
         * Reports travel time once per running-late meeting: the per-key database flag is checked
         * before reporting and set afterwards, so later refreshes skip that meeting.
         */
        private void reportGaDataForNotifications(
                List<NotificationInfo> events,
                long now,
                boolean showNotification,
                Location positionForGa) {
            for (NotificationInfo info : events) {
                AlertState alertState = CalendarManager.alertStateFromNotificationInfo(now, info);
                if(alertState ==  AlertState.RUNNING_LATE) {
                    String key = info.getKey();
                    NotificationStateDatabase db = NotificationStateDatabase.getInstance(mAppContext);
                    NotificationState.Builder stateBuilder =
                            db.getDataBuilder(key);
                    NotificationState dbState =
                            stateBuilder.build();
                    if(!dbState.isGaReported()) {
                        long travelTime = info.getMatch().getTravelTime();
                        if(Debug.DEBUGMODE) {
                            Debug.D.logD(getClass(),
                                    "Reporting travel time to GA: " + travelTime
                                            + " for " + info.getEventName());

                        }
                        gaTrackEventDistanceFromMeeting(
                                showNotification,
                                travelTime,
                                info.getLocation(),
                                positionForGa);
                        stateBuilder.setGaReported(true);
                        db.setData(stateBuilder.build());
                    }
                }
            }
        }

        /**
         * Sends one analytics event with the bucketed travel time in seconds as its value; e.g.
         * 40000 ms gives 40 s and label time_to_meeting_35-55s. When travel time is Long.MAX_VALUE
         * it also sends a failure event whose label joins the room name with a suffix describing
         * position, geo point and floor.
         */
        private void gaTrackEventDistanceFromMeeting(
                boolean showNotification,
                long travelTime,
                String meetingRoomNameForGa,
                Location positionForGa) {
            final String customDimensionValue = showNotification ? EXPERIMENT_ACTIVE : EXPERIMENT_INACTIVE;
            final GATracker.CustomDimension cd =
                    GATracker.CustomDimension.CALENDAR_MEETING_NOTIFICATION;
            // Integer division drops fractions: 1999 ms becomes 1 s.
            long travelTimeSeconds = travelTime / 1000;
            final String labelGroup;
            if (travelTime == Long.MAX_VALUE) {
                // Passes the raw Long.MAX_VALUE so getLabelGroup picks a no-position bucket; the
                // value sent below is then Long.MAX_VALUE divided by 1000.
                labelGroup = getLabelGroup(travelTime, positionForGa);
                String labelSuffix;
                if(positionForGa != null) {
                    labelSuffix = "_has_position";
                    GeoPoint gp = LocationUtil.filterPosition(positionForGa);
                    if(gp != null) {
                        Floor floor = DomainCacheHandler.getCurrent().floorById(gp.getFloorId());
                        if(floor != null) {
                            labelSuffix += floor.getName();
                        } else {
                            labelSuffix += "_no_map_description";
                        }
                    } else {
                        labelSuffix += "_no_geo_point";
                    }
                } else {
                    labelSuffix = "_no_position";
                }
                GATracker.trackEvent(mAppContext,
                        cd,
                        customDimensionValue,
                        GATracker.GACategory.EXPERIMENT,
                        cd.name() + "_failures",
                        "room_" + meetingRoomNameForGa + labelSuffix);
            } else {
                labelGroup = getLabelGroup(travelTimeSeconds, positionForGa);
            }
            String label = String.format(EXPERIMENT_LABEL_TIME_TO_MEETING_FORMAT, labelGroup);
            GATracker.trackEvent(mAppContext,
                    cd,
                    customDimensionValue,
                    GATracker.GACategory.EXPERIMENT,
                    cd.name(),
                    label,
                    travelTimeSeconds);
        }

        /**
         * Maps seconds to a bucket by inclusive upper bounds; zero and negative values land in
         * 0-1s, and Long.MAX_VALUE gives a bucket chosen by whether a location is known. Example:
         * 14 gives 14-21s, 378 gives >=378s.
         */
        private String getLabelGroup(long travelTimeSeconds, Location locationForGa) {
            final String labelGroup;

            if(travelTimeSeconds == Long.MAX_VALUE) {
                labelGroup = locationForGa == null ? "no_pos_no_location" : "no_pos_location";
            } else if(travelTimeSeconds <= 1) {
                labelGroup = "0-1s";
            } else if(travelTimeSeconds <= 3) {
                labelGroup = "2-3s";
            } else if(travelTimeSeconds <= 5) {
                labelGroup = "4-5s";
            } else if(travelTimeSeconds <= 8) {
                labelGroup = "6-8s";
            } else if(travelTimeSeconds <= 13) {
                labelGroup = "9-13s";
            } else if(travelTimeSeconds <= 21) {
                labelGroup = "14-21s";
            } else if(travelTimeSeconds <= 34) {
                labelGroup = "22-34s";
            } else if(travelTimeSeconds <= 55) {
                labelGroup = "35-55s";
            } else if(travelTimeSeconds <= 89) {
                labelGroup = "56-89s";
            } else if(travelTimeSeconds <= 144) {
                labelGroup = "90-144s";
            } else if(travelTimeSeconds <= 233) {
                labelGroup = "145-233s";
            } else if(travelTimeSeconds <= 377) {
                labelGroup = "234-377s";
            } else {
                labelGroup = ">=378s";
            }
            return labelGroup;
        }

        /**
         * Uses one fixed id, so each post replaces the previous meeting notification and null
         * cancels it.
         */
        private void showNotification(Notification notification) {
            NotificationManager notificationManager =
                    (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification != null) {
                notificationManager.notify(99999,
                        notification);
            } else {
                notificationManager.cancel(99999);
            }
        }

        /**
         * Builds entries of room id and start time joined by a semicolon, e.g. room R1 starting at
         * 1000 gives R1;1000; the set drops duplicates of the same room and start. A fresh token
         * is requested before the trigger is enabled.
         */
        private void enableFloorplanTrigger(List<NotificationInfo> meetingInfoList) {
            Set<String> triggerInfoSet = new HashSet<>();

            for(NotificationInfo meetingInfo: meetingInfoList) {
                long startMillis = meetingInfo.getStartMillis();

                NotificationPlaceMatch placeMatch = meetingInfo.getMatch();
                if(placeMatch != null) {
                    Room room = placeMatch.getRoom();
                    if (room != null) {
                        triggerInfoSet.add(room.getRoomId() + ";" + startMillis);
                    }
                }
            }
            prefetchFloorplanToken();
            TriggerFloorplanService.enableMeetingTrigger(mAppContext, triggerInfoSet);
        }

        private void disableFlooplanTrigger() {
            TriggerFloorplanService.disableMeetingTrigger(mAppContext);
        }

        private void prefetchFloorplanToken() {
            TokenManager.getInstance(mAppContext).getFreshToken(TimeUnit.MINUTES.toMillis(30));
        }


        /**
         * For a meeting still ahead, tries in turn 15 minutes before start, the showLeaveByTimeAt
         * time, the leave-by time (or 5 minutes before start when leave-by is unknown) and finally
         * the start, keeping the first that is not past. The result is capped at start plus 15.5
         * minutes. Example: start 10:00, now 9:30 gives 9:45; a meeting already started gives
         * start plus 15.5 minutes, which may be past.
         */
        private long getNextRefreshTime(NotificationInfo info, long currentTime) {
            long nextRefreshTime = Long.MAX_VALUE;
            if (currentTime < info.getStartMillis()) {
                // 15 minutes before the meeting starts
                long calculatedAlarm =
                        info.getStartMillis() - 15 * DateUtils.MINUTE_IN_MILLIS;
                long leaveByTime = info.leaveByTime();
                boolean leaveByTimeError = false;

                // Long.MAX_VALUE from leaveByTime marks it unknown; 15 minutes before start stands
                // in, and the flag switches the later fallback.
                if (leaveByTime == Long.MAX_VALUE) {
                    leaveByTimeError = true;
                    leaveByTime = info.getStartMillis()
                            - 15 * DateUtils.MINUTE_IN_MILLIS;
                }

                if (calculatedAlarm < currentTime) {
                    calculatedAlarm = CalendarManager.showLeaveByTimeAt(
                            leaveByTime);
                }

                if (calculatedAlarm < currentTime) {
                    if (leaveByTimeError) {
                        calculatedAlarm = info.getStartMillis() - 5 * DateUtils.MINUTE_IN_MILLIS;
                    } else {
                        calculatedAlarm = leaveByTime;
                    }
                }

                // Because now is before start in this branch, this last fallback always yields a
                // future time.
                if (calculatedAlarm < currentTime) {
                    calculatedAlarm = info.getStartMillis();
                }

                nextRefreshTime = Math.min(nextRefreshTime, calculatedAlarm);
            }

            // Refresh again 15 minutes and 30 seconds after the meeting started
            return Math.min(nextRefreshTime,
                    info.getStartMillis() + 15 * DateUtils.MINUTE_IN_MILLIS
                            + 30 * DateUtils.SECOND_IN_MILLIS);
        }

        /**
         * Leave-by time if it has not passed, else Long.MAX_VALUE; an unknown leave-by is already
         * Long.MAX_VALUE.
         */
        private long getNextNoisyTime(NotificationInfo info, long currentTime) {
            long noisyTime = info.leaveByTime();

            if (noisyTime < currentTime) {
                noisyTime = Long.MAX_VALUE;
            }

            return noisyTime;
        }

        /**
         * Registers a non-persistent proximity trigger whose request id is the event key and whose
         * proximity id is the room id, delivered to CalendarReceiver. Each call connects a new
         * NlpManager and blocks in disconnectAndWait on this handler's thread.
         */
        private void addArrivalTrigger(String reqId, String centerId) {
            TriggerRequest request =
                    new TriggerRequest(reqId)
                            .setPowerHint(0)
                            .setProximityId(centerId)
                            .setShouldPersist(false);
            NlpManager nlpManager = new NlpManager(mAppContext);
            nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
            nlpManager.addTrigger(
                    request,
                    new ComponentName(mAppContext, CalendarReceiver.class));

            nlpManager.disconnectAndWait();
        }

        /**
         * Same connect and disconnect pattern as addArrivalTrigger; handleRefresh passes null here
         * when there are no events.
         */
        private void removeArrivalTrigger(String reqId) {
            NlpManager nlpManager = new NlpManager(mAppContext);
            nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());

            nlpManager.removeTrigger(
                    reqId,
                    new ComponentName(mAppContext, CalendarReceiver.class),
                    true);

            nlpManager.disconnectAndWait();
        }
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mCalendarHandler = CalendarHandler.newInstance(this);
    }

    @Override
    public void onDestroy() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Destroying CalendarAlarmService (Handler looper quit)");
        }
        // Quitting the looper ends the thread and drops any queued messages, including pending
        // stop messages.
        mCalendarHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "Received intent: " + intent);
        }

        // A null intent is ignored; START_NOT_STICKY keeps the system from restarting the service
        // with a null intent after killing it.
        if (intent != null) {
            Message msg = mCalendarHandler.obtainMessage(CalendarHandler.HANDLE_INTENT, startId,
                    NO_ARG, intent);
            mCalendarHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }
}
