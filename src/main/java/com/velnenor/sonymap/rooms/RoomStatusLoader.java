/*
 * Loads the live status of each room in one building and keeps it fresh by asking for a reload 30
 * seconds after each load or start. loadInBackground fetches the building's floors through
 * DomainService, flattens their rooms with merge, maps each one to a RoomStatus with convert, and
 * indexes the results by room id. A null result means there is no building, the account is not
 * verified, or the response failed. The Handler and its runnable are shared state that ties the
 * refresh timer to the loader's start and stop calls.
 */
package com.velnenor.sonymap.rooms;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.sonymap.abstractdata.DataLoader;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.domain.Availability;
import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.domain.graphql.FloorNode;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.domain.graphql.RoomNode;
import com.velnenor.sonymap.utils.AccountUtils;
import com.velnenor.sonymap.utils.DevDomainHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomStatusLoader extends DataLoader<Map<String,RoomStatus>> {

    private static final long REFRESH_INTERVAL_MS = 30000;

    private String mBuildingId;
    /**
     * Posted on mHandler as the refresh timer; when it runs it reports changed content, which asks
     * the loader to reload.
     */
    private final Runnable mContentChangeRunnable = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };

    private final Handler mHandler;
    public RoomStatusLoader(Context context, String buildingId) {
        super(context);
        // A Handler built with no Looper argument binds to the looper of the thread that
        // constructs the loader, so the refresh runnable runs there and not on the background load
        // thread.
        mHandler = new Handler();
        mBuildingId = buildingId;
    }

    public String getBuildingId() {
        return mBuildingId;
    }

    public void setBuildingId(String buildingId) {
        // The comparison is null-safe, and a reload is only requested when the id really changes,
        // so setting the same building twice causes no extra fetch.
        if (!TextUtils.equals(mBuildingId, buildingId)) {
            mBuildingId = buildingId;
            onContentChanged();
        }
    }

    @Override
    public Map<String, RoomStatus> loadInBackground() {
        Context context = getContext();
        Map<String,RoomStatus> ret = null;
        // With no building or no verified account nothing is fetched and no refresh is scheduled
        // from this path.
        if (mBuildingId != null && AccountUtils.verifyAccount(context)) {
            String channel = DevDomainHelper.getChannel(context);

            DomainService service = DomainService.getInstance(new ApplicationContext(context));
            ResponseNode response = service.getRoomStatus(mBuildingId, channel);

            List<RoomStatus> list;
            if (ResponseNode.isSuccessful(response)) {
                // Example: two floors with 3 and 2 rooms merge into 5 RoomNodes, which become 5
                // RoomStatus objects in floor order.
                list = convert(merge(response.data.building.floors));
            } else {
                list = null;
            }
            // Removing before posting leaves only one pending refresh from this path. The refresh
            // is rescheduled even after a failed response, so another attempt follows.
            mHandler.removeCallbacks(mContentChangeRunnable);
            mHandler.postDelayed(mContentChangeRunnable, REFRESH_INTERVAL_MS);
            ret = list != null ? createRoomIdMap(list) : null;
        }
        return ret;
    }

    private Map<String, RoomStatus> createRoomIdMap(List<RoomStatus> list) {
        Map<String, RoomStatus> ret = new HashMap<>();
        for (RoomStatus status : list) {
            // HashMap.put replaces an entry with the same id, so if two rooms share an id, the
            // room met last across the floors wins.
            ret.put(status.id, status);
        }
        return ret;
    }

    private List<RoomNode> merge(List<FloorNode> nodes) {
        List<RoomNode> ret = new ArrayList<>();
        for (FloorNode node : nodes) {
            ret.addAll(node.rooms);
        }
        return ret;
    }

    private List<RoomStatus> convert(List<RoomNode> nodes) {
        List<RoomStatus> ret = new ArrayList<>();
        for (RoomNode node : nodes) {
            RoomStatus status = new RoomStatus();
            status.id = node.id;
            status.availability = convertAvailability(node.availability);
            status.occupied = node.occupied;
            status.bookable = node.bookable;
            status.booked = node.booked;
            status.bookedChangesAt = node.bookedChangesAt;
            ret.add(status);
        }
        return ret;
    }

    private RoomStatus.Availability convertAvailability(Availability availability) {
        RoomStatus.Availability out;
        // A missing availability and any constant other than the four listed both map to null
        // rather than failing.
        if (availability == null) return null;
        switch(availability) {
            case FREE:
                out = RoomStatus.Availability.FREE;
                break;
            case FREE_BOOKED_SOON:
                out = RoomStatus.Availability.FREE_BOOKED_SOON;
                break;
            case FREE_BOOKED:
                out = RoomStatus.Availability.FREE_BOOKED;
                break;
            case BUSY:
                out = RoomStatus.Availability.BUSY;
                break;
            default:
                out = null;
            }
            return out;
    }

    @Override
    public void close(Map<String, RoomStatus> data) {

    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Starts the refresh timer when loading starts; onStopLoading removes it, so a stopped
        // loader does not keep reloading.
        mHandler.postDelayed(mContentChangeRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        mHandler.removeCallbacks(mContentChangeRunnable);
    }
}
