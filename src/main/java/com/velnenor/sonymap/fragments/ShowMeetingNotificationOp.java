/*
 * Opens the map on the room of a given meeting notification. getFloorId finds the room, stores its
 * map point from the cache's aux index and returns the room's floor id, or null if the room has no
 * floor; onLoaded snaps to the stored point and adds a meeting action layer, and does nothing
 * while no point has been stored.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.PointF;

import com.velnenor.sonymap.actionlayer.MeetingLocationActionLayer;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Room;

public class ShowMeetingNotificationOp extends BaseLoadOp {
    private final NotificationInfo mNotificationInfo;
    private PointF mPoint;

    public ShowMeetingNotificationOp(NotificationInfo notificationInfo) {
        mNotificationInfo = notificationInfo;
    }

    @Override
    protected void onLoaded(MapViewFragment fragment, FloorPlanData floorPlanData) {
        if (mPoint != null) {
            fragment.getMapView().snapTo(mPoint.x, mPoint.y);

            fragment.getActionLayerManager().add(new MeetingLocationActionLayer(mNotificationInfo));
        }
    }

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        Room room = mNotificationInfo.getMatch().getRoom();

        mPoint = cache.getAuxIndex().getRoomPoint(room);

        return room.getFloor() == null ? null : room.getFloor().getFloorId();
    }
}
