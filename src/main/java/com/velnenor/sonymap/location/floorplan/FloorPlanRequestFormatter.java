/*
 * Produces a short log line for a floor-plan HTTP request from the FloorPlanInfo stored as the
 * request tag, for example "enter R1 2 meeting(s)" or "exit R1".
 */
package com.velnenor.sonymap.location.floorplan;

import com.velnenor.sonymap.connectivity.ConnectivityTracker;

import java.util.List;

import okhttp3.Request;

public class FloorPlanRequestFormatter implements ConnectivityTracker.RequestFormatter {

    @Override
    public String format(Request request) {
        // Any other tag type throws ClassCastException here, and a request with no tag fails with
        // NullPointerException at info.type().
        FloorPlanInfo info = (FloorPlanInfo) request.tag();

        String s;
        switch (info.type()) {
            case ENTER:
                s = "enter " + info.proximityId() + " " + details(info.meetings());
                break;
            case EXIT:
                s = "exit " + info.proximityId();
                break;
            default:
                throw new IllegalArgumentException("unknown type=" + info.type());
        }

        return s;
    }

    private String details(List<FloorPlanInfo.Meeting> meetings) {
        // A null list is shown as "greeting", while an empty list is shown as "0 meeting(s)".
        return meetings == null ? "greeting" : meetings.size() + " meeting(s)";
    }
}
