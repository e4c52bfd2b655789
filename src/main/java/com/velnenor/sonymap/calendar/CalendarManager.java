/*
 * Turns calendar instances of the near future into sorted NotificationInfo entries and decides
 * which alert each should show. rawState reads instances from the calendar provider, matches each
 * location text to a room in the current domain cache, estimates walking time from the device
 * position, drops events by the requested EventFilter set and sorts the rest by leave-by time.
 * updateNotificationState compares each event's current AlertState with the states kept in
 * NotificationStateDatabase, returns the notifications to post and records the state shown. The
 * setters store user actions in that database, and filtering and state updates read them back
 * later.
 */
package com.velnenor.sonymap.calendar;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LazyLocation;
import com.velnenor.sonymap.location.LocationUtil;
import com.velnenor.sonymap.provider.EventsResolver;
import com.velnenor.sonymap.settings.SettingsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class CalendarManager {

  public CalendarManager(ApplicationContext applicationContext) {
    mAppContext = applicationContext;
  }

  /**
   * Throws NoSuchDistanceException when either point is null, so callers can keep their
   * unknown-distance defaults. Otherwise the result is the first element that
   * Location.distanceBetween fills, in meters.
   */
  private static float distanceBetweenGeoPoints(GeoPoint a, GeoPoint b) throws NoSuchDistanceException {
    if (Debug.DEBUGMODE)
      Debug.D.beginSection(CalendarManager.class.getSimpleName() + ":distance");
    try {
      if (a == null || b == null) {
        throw new NoSuchDistanceException();
      }
      float[] result = new float[1];
      Location.distanceBetween(a.getLatitude(), a.getLongitude(),
          b.getLatitude(), b.getLongitude(), result
          );
      return result[0];
    } finally {
      if (Debug.DEBUGMODE)
        Debug.D.endSection();
    }
  }

  private final ApplicationContext mAppContext;

  // Comparator used for sorting notifications based on leave by time
  private static Comparator<NotificationInfo> mLeaveByComparator = new Comparator<NotificationInfo>() {
    public int compare(NotificationInfo lhs, NotificationInfo rhs) {
      long leaveByLeft = lhs.leaveByTime();
      if (leaveByLeft == CalendarTimeUtil.NO_LEAVE_BY_TIME) {
        leaveByLeft = lhs.getStartMillis();
      }
      long leaveByRight = rhs.leaveByTime();
      if (leaveByRight == CalendarTimeUtil.NO_LEAVE_BY_TIME) {
        leaveByRight = rhs.getStartMillis();
      }
      return leaveByLeft > leaveByRight ? 1 : leaveByLeft < leaveByRight ? -1 : 0;
    }
  };

  /**
   * Each constant in the set passed to rawState drops the events that meet its condition in
   * applyFilter. Constants left out of the set let those events through.
   */
  public static enum EventFilter {
    NOT_ATTENDING,
    UNKNOWN_LOCATION,
    ONGOING_15MIN,
    REMOTE_MEETING,
    LEAVE_BY_IN_FUTURE,
    ARRIVED,
    CANCELED,
  }

  public List<NotificationInfo> rawState(long now, LazyLocation lazyLocation, EnumSet<EventFilter> filter) {
    if (Debug.DEBUGMODE)
      Debug.D.beginSection(getClass().getSimpleName() + ":rawState");
    try {
      // Returns an empty list when the calendar cannot be read, so the fake meeting may be the
      // only entry.
      ArrayList<NotificationInfo> currentEvents = getCurrentEvents(mAppContext, now, lazyLocation, filter);
      String fakeMeetingRoomId = SettingsUtil.getFakeMeetingRoomId(mAppContext);
      // The fake meeting is added only when the setting names a room that the domain cache knows
      // and the meeting passes the same filter as real events.
      if (fakeMeetingRoomId != null) {
        NotificationInfo fakeMeeting = createFakeMeeting(now, fakeMeetingRoomId);
        if (fakeMeeting != null) {
          NotificationStateDatabase db = NotificationStateDatabase.getInstance(mAppContext);
          if (applyFilter(filter, fakeMeeting, db, now)) {
            currentEvents.add(fakeMeeting);
          }
        }
      }
      // Sorting runs after the fake meeting is added, so it lands in leave-by order with the rest.
      Collections.sort(currentEvents, mLeaveByComparator);
      if (Debug.DEBUGMODE) {
        for (NotificationInfo key : currentEvents) {
          Debug.D.logD(getClass(), "RawState Calendar key: " + key.getKey());
        }
      }
      return Collections.unmodifiableList(currentEvents);
    } finally {
      if (Debug.DEBUGMODE)
        Debug.D.endSection();
    }
  }

  /**
   * Returns null when the room id is not in the current domain cache. The fixed 100 m on the same
   * floor gives 100 * 1200 ms = 120000 ms, so the leave-by time is two minutes before a start at
   * the next quarter hour.
   */
  private NotificationInfo createFakeMeeting(long now, String roomId) {
    NotificationInfo fakeMeeting = null;
    DomainCache cache = DomainCacheHandler.getCurrent();
    Room room = cache.roomById(roomId);
    if (room != null) {
      String eventName = "Daily project update (F)";
      long startMillis = nextWholeQuarter(now);
      long endMillis = startMillis + TimeUnit.MINUTES.toMillis(30);
      float distanceToMeeting = 100;
      boolean isInSameBuilding = true;
      int floorDifference = 0;
      long travelTime = CalendarTimeUtil.calculateTravelTime(distanceToMeeting, floorDifference);
      NotificationPlaceMatch match =
          new NotificationPlaceMatch(room, distanceToMeeting, isInSameBuilding, floorDifference, travelTime);
      fakeMeeting = new NotificationInfo(eventName, room.getName(), startMillis, endMillis, false, match);
    } else {
      if (Debug.DEBUGMODE)
        Debug.D.logD(getClass(), "Fake Meeting not found roomId=" + roomId);
    }
    return fakeMeeting;
  }

  /**
   * At 10:07:42 the floor is 10:07:00, and 15 - 7 % 15 = 8 minutes gives 10:15. At exactly 10:15
   * it adds 15 and gives 10:30, so the result is always strictly after now.
   */
  private long nextWholeQuarter(long now) {
    DateTime dt = new DateTime(now);
    DateTime.Property minute = dt.minuteOfHour();
    DateTime roundFloorCopy = minute.roundFloorCopy();
    int plusMinutes = 15 - minute.get() % 15;
    DateTime startTime = roundFloorCopy.plusMinutes(plusMinutes);
    return startTime.getMillis();
  }

  /**
   * Returns when to check the calendar next: thirty minutes before the
   * earliest event starting within a day, moved forward in five minute steps
   * until it is no longer in the past.
   */
  public long nextEventClosestInTime(Context context, long msNow, boolean easOnlyHack) {
    // With no instances within a day, the next check defaults to one day ahead, less thirty
    // minutes.
    long msNextAlarm = msNow + CalendarTimeUtil.ONE_DAY_MS;
    String[] INSTANCE_QUERY_COLUMNS = { CalendarContract.Instances.BEGIN };
    Cursor cursor = null;
    try {
      cursor = CalendarContract.Instances
          .query(context.getContentResolver(), INSTANCE_QUERY_COLUMNS,
              msNow, msNextAlarm
              );
    } catch (SecurityException exp) {
      if (Debug.DEBUGMODE)
        Debug.D.logD(getClass(), "No permission to query calendar. No next event.");
    }
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          int idxBegin = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
          do {
            // Skip events that started more than fifteen minutes ago
            long eventBegin = cursor.getLong(idxBegin);
            // An event that began up to fifteen minutes ago still counts. Its time minus thirty
            // minutes is in the past, so the loop below moves it forward.
            if (eventBegin + CalendarTimeUtil.FIFTEEN_MINUTES_MS > msNow) {
              msNextAlarm = Math.min(msNextAlarm, eventBegin);
            }
          } while (cursor.moveToNext());
        }
      } finally {
        cursor.close();
      }
    }
    // For example, at 10:00 an event at 10:20 gives 9:50, which steps forward by five minutes to
    // 10:00. An event at 11:00 gives 10:30 unchanged.
    msNextAlarm -= CalendarTimeUtil.THIRTY_MINUTES_MS;
    while (msNextAlarm < msNow)
      msNextAlarm += CalendarTimeUtil.FIVE_MINUTES_MS;// put it in the future
    return msNextAlarm;
  }

  /**
   * Goes through all NotificationInfos and updates information in notification
   * database. Generates the list of NotificationSpecs.
   */
  List<NotificationSpec> updateNotificationState(long now, List<NotificationInfo> events) {
    // A spec is made only when the current state goes past the state the user dismissed. Its noise
    // depends on the state last shown, not the dismissed one.
    List<NotificationSpec> specList = new ArrayList<NotificationSpec>();
    NotificationStateDatabase notificationStateDatabase = NotificationStateDatabase.getInstance(mAppContext);
    for (NotificationInfo event : events) {
      NotificationState dbData = notificationStateDatabase.getData(event.getKey());
      AlertState currState = alertStateFromNotificationInfo(now, event);
      AlertState alreadyShown = dbData.getNotificationDismissedState();
      // For example, with LEAVE_BY shown and swiped, reaching TIME_TO_GO posts a noisy spec and
      // stores TIME_TO_GO as shown. A later RUNNING_LATE posts a silent one.
      if (currState.moreAdvancedThan(alreadyShown)) {
        boolean noisy = AlertState.transitionNoisy(dbData.getStateShown(), currState);
        NotificationSpec spec = new NotificationSpec(now, event, noisy);
        specList.add(spec);

        // The stored shown state only moves forward, so reposting the same stage never lowers it.
        if (currState.moreAdvancedThan(dbData.getStateShown())) {
          dbData = dbData.buildUpon().setStateShown(currState).build();
          notificationStateDatabase.setData(dbData);
        }
      }
    }
    return specList;
  }

  /**
   * Marks user as arrived for an event
   */
  public void setArrived(String eventId) {
    // The ARRIVED filter drops the event only once its start time has passed.
    NotificationStateDatabase notificationStateDatabase = NotificationStateDatabase.getInstance(mAppContext);
    NotificationState.Builder stateBuilder = notificationStateDatabase.getDataBuilder(eventId);
    stateBuilder.setArrived(true);
    NotificationState dbData = stateBuilder.build();
    notificationStateDatabase.setData(dbData);
  }

  public void setNotAttending(String eventId) {
    NotificationStateDatabase notificationStateDatabase = NotificationStateDatabase.getInstance(mAppContext);
    NotificationState.Builder stateBuilder = notificationStateDatabase.getDataBuilder(eventId);
    stateBuilder.setNotAttending(true);
    NotificationState dbData = stateBuilder.build();
    notificationStateDatabase.setData(dbData);
    // Unlike the other setters, this one also notifies the events resolver so that observers
    // reload the list.
    EventsResolver.getInstance().notifyChange();
  }

  public void setNotificationSwiped(String eventId) {
    NotificationStateDatabase notificationStateDatabase = NotificationStateDatabase.getInstance(mAppContext);
    NotificationState.Builder stateBuilder = notificationStateDatabase.getDataBuilder(eventId);
    // The first build reads the stored shown state. That state is then written back as the
    // dismissed state, which silences the event until it reaches a more advanced stage.
    NotificationState dbData = stateBuilder.build();
    stateBuilder.setNotificationDismissedState(dbData.getStateShown());
    dbData = stateBuilder.build();
    notificationStateDatabase.setData(dbData);
  }

  /**
   * Never returns NO_STATE. With no leave-by time, now can never exceed Long.MAX_VALUE, so the
   * event stays LEAVE_BY until its start and then becomes RUNNING_LATE.
   */
  public static AlertState alertStateFromNotificationInfo(long now, NotificationInfo eventInfo) {
    long leaveByTime = eventInfo.leaveByTime();
    AlertState mostAdvanced = null;
    // Do in order. (RUNNING_LATE; TIME_TO_GO; LEAVE_BY;)
    if (meetingStarted(now, eventInfo)) {
      mostAdvanced = AlertState.RUNNING_LATE;
    } else
      if (now > leaveByTime) {
        mostAdvanced = AlertState.TIME_TO_GO;
      } else {
        mostAdvanced = AlertState.LEAVE_BY;
      }
    return mostAdvanced;
  }

  /**
   * Strictly after the start, so at the exact start millisecond the meeting counts as not started.
   */
  private static boolean meetingStarted(long msNow, NotificationInfo eventInfo) {
    return msNow > eventInfo.getStartMillis();
  }

  /**
   * Returns false only for a LEAVE_BY event with a known leave-by time when now is still before
   * fifteen minutes ahead of it. For example, a leave-by of 10:20 is hidden at 10:00 and allowed
   * from 10:05.
   */
  private static boolean leaveByInRange(long now, NotificationInfo eventInfo) {
    boolean result = true;
    AlertState alertState = alertStateFromNotificationInfo(now, eventInfo);

    if (alertState == AlertState.LEAVE_BY) {
      long leaveByTime = eventInfo.leaveByTime();
      if (leaveByTime != CalendarTimeUtil.NO_LEAVE_BY_TIME) {
        boolean isInRange = now < showLeaveByTimeAt(leaveByTime);

        if (isInRange) {
          result = false;
        }

        if (Debug.DEBUGMODE) {
          Debug.D.logD(CalendarManager.class, String.format("Now: %s, Leave by: %s, Show leave by time at: %s, inRange: %s",
              CalendarTimeUtil.longToHuman(now),
              CalendarTimeUtil.longToHuman(leaveByTime),
              CalendarTimeUtil.longToHuman(showLeaveByTimeAt(leaveByTime)),
              Boolean.toString(isInRange)));
        }
      }
    }
    // Leave by time is in the future for all states except LEAVE_BY which is
    // calculated like the above.
    return result;
  }

  public static long showLeaveByTimeAt(long leaveByTime) {
    return leaveByTime - CalendarTimeUtil.FIFTEEN_MINUTES_MS;
  }

  /**
   * Matched case-sensitively at the start of the title only.
   */
  private static final String[] CANCELED_TITLE_PREFIX = { "Canceled:", "Cancelled:", "Inställt:" };

  /**
   * @return the filtered events of the near future, an empty list if there
   *         are none or the calendar can not be read
   */
  private ArrayList<NotificationInfo> getCurrentEvents(Context context, long msNow, LazyLocation lazyLocation,
      EnumSet<EventFilter> filter) {

    // Wait for the domain cache refresh before matching rooms.
    DomainCacheHandler.awaitRefresh(mAppContext);

    if (Debug.DEBUGMODE)
      Debug.D.beginSection(getClass().getSimpleName() + ":getCurrentEvents");
    try {
      ArrayList<NotificationInfo> events = new ArrayList<NotificationInfo>();
      String eventTitles = CalendarContract.Instances.TITLE;
      String[] INSTANCE_QUERY_COLUMNS = { eventTitles,
          CalendarContract.Instances.EVENT_LOCATION,
          CalendarContract.Instances.BEGIN,
          CalendarContract.Instances.END,
          CalendarContract.Instances.ALL_DAY };
      NotificationStateDatabase notificationStateDatabase = NotificationStateDatabase.getInstance(mAppContext);
      // The query covers thirty seconds before now to thirty minutes ahead.
      final long msFuture = msNow + CalendarTimeUtil.THIRTY_MINUTES_MS;
      final long msSlightPast = msNow - CalendarTimeUtil.THIRTY_SECONDS_MS;
      int idxTitle;
      int idxBegin;
      int idxEnd;
      int idxAllDay;
      Cursor cursor = null;
      try {
        cursor = CalendarContract.Instances.query(context.getContentResolver(),
            INSTANCE_QUERY_COLUMNS, msSlightPast, msFuture
            );
      } catch (SecurityException exp) {
        if (Debug.DEBUGMODE)
          Debug.D.logD(getClass(), "No permission to query calendar. No current events.");
      }

      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            // Column indexes are resolved once, before the row loop.
            int idxEventLocation = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
            idxTitle = cursor.getColumnIndex(eventTitles);
            idxBegin = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
            idxEnd = cursor.getColumnIndex(CalendarContract.Instances.END);
            idxAllDay = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
            do {
              String location = cursor.getString(idxEventLocation);
              String title = cursor.getString(idxTitle);
              long startMillis = cursor.getLong(idxBegin);
              long endMillis = cursor.getLong(idxEnd);
              boolean allDay = cursor.getInt(idxAllDay) != 0;
              // A missing location becomes an empty string, so the room search and the event key
              // get a string rather than null.
              if (location == null)
                location = "";
              NotificationInfo eventInfo = createNotificationInfo(lazyLocation, location, title,
                  startMillis, endMillis, allDay);

              if (applyFilter(filter, eventInfo, notificationStateDatabase, msNow)) {
                events.add(eventInfo);
              }
            } while (cursor.moveToNext());
          }
        } finally {
          cursor.close();
        }
      }
      return events;
    } finally {
      if (Debug.DEBUGMODE)
        Debug.D.endSection();
    }
  }

  private boolean applyFilter(EnumSet<EventFilter> filter, NotificationInfo eventInfo,
      NotificationStateDatabase notificationStateDatabase, long msNow) {
    // Each clause holds when its filter is absent. REMOTE_MEETING also drops events whose distance
    // is unknown or whose walk exceeds thirty minutes, since both leave the travel time at
    // NO_LEAVE_BY_TIME.
    return (!filter.contains(EventFilter.ONGOING_15MIN) || (msNow <= eventInfo.getStartMillis() + CalendarTimeUtil.FIFTEEN_MINUTES_MS))
        && (!filter.contains(EventFilter.NOT_ATTENDING) || !notificationStateDatabase.getData(eventInfo.getKey()).isNotAttending())
        && (!filter.contains(EventFilter.ARRIVED) || !(notificationStateDatabase.getData(eventInfo.getKey()).isArrived() && meetingStarted(msNow, eventInfo)))
        && (!filter.contains(EventFilter.UNKNOWN_LOCATION) || eventInfo.getMatch().getRoom() != null)
        && (!filter.contains(EventFilter.REMOTE_MEETING) || eventInfo.getMatch().getTravelTime() != CalendarTimeUtil.NO_LEAVE_BY_TIME)
        && (!filter.contains(EventFilter.LEAVE_BY_IN_FUTURE) || leaveByInRange(msNow, eventInfo))
        && (!filter.contains(EventFilter.CANCELED) || !isCancelled(eventInfo.getEventName()));
  }

  private static boolean isCancelled(String title) {
    // A null or empty title counts as not canceled.
    if (!TextUtils.isEmpty(title)) {
      for (String prefix : CANCELED_TITLE_PREFIX) {
        if (title.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }

  private NotificationInfo createNotificationInfo(LazyLocation lazyLocation, String location,
      String title, long startMillis, long endMillis, boolean allDay) {
    DomainCache cache = DomainCacheHandler.getCurrent();
    NotificationPlaceMatch bestNotificationMatch = null;
    Room room = lookupRoom(cache, location);
    bestNotificationMatch = findBestNotificationMatch(cache, room, lazyLocation);
    return new NotificationInfo(title, location, startMillis, endMillis, allDay, bestNotificationMatch);
  }

  /**
   * Returns null when the search finds nothing or finds a place that is not a room.
   */
  private Room lookupRoom(DomainCache cache, String location) {
    Room room = null;
    Place place = cache.simpleDistinctSearch(location);
    if (place != null) {
      if (place.getType() == Place.Type.ROOM) {
        room = place.getRoom();
      }
    }
    return room;
  }

  /**
   * Without a room, the default match is returned. With one, the position is refined to a floor
   * when possible, and the distance and floor change are turned into a walking time.
   */
  private NotificationPlaceMatch findBestNotificationMatch(DomainCache cache, Room room, LazyLocation lazyLocation) {
    NotificationPlaceMatch nd = NotificationPlaceMatch.DEFAULT;
    if (room != null) {
      boolean isInSameBuilding = false;
      // These defaults stay in place when the distance cannot be computed, and they leave the
      // travel time at NO_LEAVE_BY_TIME.
      int floorDifference = Integer.MAX_VALUE;
      float distanceToMeeting = Float.MAX_VALUE;
      long movementTime = CalendarTimeUtil.NO_LEAVE_BY_TIME;
      GeoPoint roomLocation = cache.getAuxIndex().getRoomLocation(room);
      GeoPoint myLocation = null;
      Location androidLocation = lazyLocation.get();
      if (androidLocation != null) {
        myLocation = LocationUtil.filterPosition(androidLocation);
      }
      if (myLocation != null) {
        // If the filtered position's floor is unknown, floorDifference stays Integer.MAX_VALUE.
        // The resulting stair time is far over thirty minutes, which gives no leave-by time.
        Floor myfloor = cache.floorById(myLocation.getFloorId());
        if (myfloor != null) {
          isInSameBuilding = Building.isSameBuilding(room.getBuilding(), myfloor.getBuilding());
          if (isInSameBuilding) {
            floorDifference = Math.abs(myfloor.getLevel() - room.getFloor().getLevel());
          } else {
            // Across buildings the two levels are added. For example, level 3 to level 2 counts as
            // 5 floors.
            floorDifference = myfloor.getLevel() + room.getFloor().getLevel();
          }
        }
      } else if (androidLocation != null) {
        // Fall back on the raw location, which has no floor
        myLocation = new GeoPoint(androidLocation.getLatitude(), androidLocation.getLongitude());
        // The raw position has no floor, so the room's level counts as the floor difference and
        // the buildings are treated as different. For example, level 4 adds 120 s of stairs.
        floorDifference = room.getFloor().getLevel();
      }
      try {
        // Both values are computed inside the try, so a missing room or device position leaves
        // both at their defaults.
        distanceToMeeting = distanceBetweenGeoPoints(roomLocation, myLocation);
        movementTime = CalendarTimeUtil.calculateTravelTime(distanceToMeeting, floorDifference);
      } catch (NoSuchDistanceException exp) {
        // ok, assume we have unknown distance then
      }
      nd = new NotificationPlaceMatch(room, distanceToMeeting, isInSameBuilding, floorDifference, movementTime);
    }
    return nd;
  }
}
