/*
 * Opens the map on the room of the meeting notification whose key matches. getFloorId looks the
 * notification up in the calendar's current state and stores the match and the room's map point;
 * onLoaded then snaps to that point and adds a meeting action layer. onLoaded acts only if
 * getFloorId has already found a point.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.PointF;
import android.text.TextUtils;

import com.velnenor.sonymap.actionlayer.MeetingLocationActionLayer;
import com.velnenor.sonymap.calendar.CalendarManager;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.location.LazyLocation;
import com.velnenor.sonymap.location.LazyLocationStatic;
import com.velnenor.sonymap.utils.GATracker;

import java.util.EnumSet;
import java.util.List;

public class ShowMeetingNotificationByKeyOp extends BaseLoadOp {
    private final String mKey;
    private PointF mPoint;
    /**
     * Both set by getFloorId and read by onLoaded.
     */
    private NotificationInfo mMatchingNotification;

    public ShowMeetingNotificationByKeyOp(String key) {
        mKey = key;
    }

    @Override
    protected void onLoaded(MapViewFragment fragment, FloorPlanData floorPlanData) {
        if (mPoint != null) {
            fragment.getMapView().snapTo(mPoint.x, mPoint.y);

            fragment.getActionLayerManager().add(new MeetingLocationActionLayer(mMatchingNotification));
        }

        // Logged whether or not a matching notification was found.
        GATracker.trackEvent(fragment.getActivity(), GATracker.GACategory.APP, GATracker.GAAction.NOTIFICATION, "opened");
    }

    /**
     * Overridden with an empty body, so a failed load does nothing here.
     */
    @Override
    protected void onLoadFailed(MapViewFragment fragment) {
    }

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        CalendarManager calMan = new CalendarManager(appContext);
        long now = System.currentTimeMillis();
        LazyLocation loc = new LazyLocationStatic(null);
        // Asks for the state at the current time, with a static location built from null and the
        // NOT_ATTENDING event filter.
        List<NotificationInfo> infos = calMan.rawState(now, loc, EnumSet.of(CalendarManager.EventFilter.NOT_ATTENDING));

        // The last notification with a matching key wins
        Floor floor = null;
        for (NotificationInfo info : infos) {
            if (TextUtils.equals(info.getKey(), mKey)) {
                mMatchingNotification = info;

                Room room = info.getMatch().getRoom();
                mPoint = cache.getAuxIndex().getRoomPoint(room);

                floor = room.getFloor();
            }
        }

        // Null when no notification has the key, which also leaves mPoint unset.
        return floor != null ? floor.getFloorId() : null;
    }
}
