/*
 * Drives the map screen through the test app to check the card of meetings and lunch in the bottom
 * sheet and the prompt for the calendar permission. Each test starts the activity signed in, turns
 * down the positioning settings prompt and may place the user in a room by sending a location to
 * the activity. The shown() helper waits until the sheet displays a layer of a given type and
 * returns its last child view, which the test then clicks and reads. tearDown restores the default
 * time zone and drops the listeners the test app registered.
 */
package com.velnenor.sonymap.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.TestApp;
import backend.TestCalendar;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.actionlayer.ActionLayer;
import com.velnenor.sonymap.actionlayer.AllEventsActionLayer;
import com.velnenor.sonymap.actionlayer.MapItemActionLayer;
import com.velnenor.sonymap.actionlayer.MeetingLocationActionLayer;
import com.velnenor.sonymap.actionlayer.NeedCalendarPermissionActionLayer;
import com.velnenor.sonymap.actionlayer.TopEventActionLayer;
import com.velnenor.sonymap.actionlayer.UpdateLocationSettingsActionLayer;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.geo.GeoPoint;

import io.incubation.smartoffice.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The meetings and lunch card of the map screen, and its prompt for the calendar permission. */
@RunWith(RobolectricTestRunner.class)
public class MapEventsTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000;

    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private Application mApp;
    private SonyMapActivity mActivity;

    @Before
    public void withACalendar() {
        mApp = RuntimeEnvironment.getApplication();
        TestCalendar.register();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
        // Drops the listeners the test app registered, so none carry into the next test.
        TestApp.dropListeners();
    }

    @Test
    public void meetingsShowWithTheirLeaveByTimeOpenTheirRoomAndCanBeDismissed() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        long now = System.currentTimeMillis();
        // Sync in Aurora starts in 10 minutes and Review in Borealis in 20.
        TestCalendar.addEvent(mApp, "Sync", "Aurora", now + 10 * MINUTE, now + 40 * MINUTE);
        TestCalendar.addEvent(mApp, "Review", "Borealis", now + 20 * MINUTE, now + 50 * MINUTE);
        startInRoom("1020101");

        // The later meeting comes first; the card's button lists both.
        View card = shown(TopEventActionLayer.class);
        assertEquals("Review", text(card, R.id.title));
        // The card's action button opens the list of all events.
        card.findViewById(R.id.action).performClick();
        RecyclerView list = shown(AllEventsActionLayer.class).findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Dismissing one leaves the other on the card, leaving early enough to walk from the
        // other building.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action).performClick();
        card = shown(TopEventActionLayer.class);
        assertEquals("Sync", text(card, R.id.title));
        assertEquals("Aurora", text(card, R.id.subtitle));
        // The pattern accepts 4 or 5 minutes, so the time that has passed since the events were
        // added cannot break the match.
        assertTrue(text(card, R.id.time).matches("Leave in [45] min"));

        card.performClick();
        View meeting = shown(MeetingLocationActionLayer.class);
        assertEquals("Aurora", text(meeting, R.id.place_text));
        // Opening the meeting switches the map to floor 10101, where Aurora is.
        assertEquals("10101", TestApp.getMapViewFragment(mActivity).getCurrentFloor().getFloorId());
    }

    @Test
    public void onWeekdaysAtLunchTheBuildingsRestaurantIsSuggestedUntilDismissed() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Wednesday at 12 is inside the weekday lunch window.
        TestCalendar.localTimeIs(Calendar.WEDNESDAY, 12);
        startInRoom("1010201");

        View card = shown(TopEventActionLayer.class);
        assertEquals("Hungry?", text(card, R.id.title));
        card.performClick();
        assertEquals("Restaurant A", text(shown(MapItemActionLayer.class), R.id.text1));
        // Back closes the restaurant layer and returns the sheet to the lunch card.
        mActivity.getActionLayerManager().onBackPressed();

        shown(TopEventActionLayer.class).findViewById(R.id.action).performClick();
        // Dismissing lunch leaves no layer at all, so the test waits until nothing is displayed.
        TestApp.idleUntil(() -> displayed() == null);
    }

    @Test
    public void withoutCalendarPermissionTheMapAsksForIt() throws Exception {
        // No permission is granted here, so the map shows the permission prompt.
        start();

        View prompt = shown(NeedCalendarPermissionActionLayer.class);
        prompt.findViewById(R.id.confirm).performClick();
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void startInRoom(String roomId) throws Exception {
        start();
        position(roomId);
    }

    /** Starts the map and turns down its prompt for the positioning settings. */
    private void start() throws Exception {
        mActivity = TestApp.startSignedIn("bo@office.example");
        // Every test begins here, so each expects the positioning settings prompt first and
        // cancels it.
        shown(UpdateLocationSettingsActionLayer.class).findViewById(R.id.cancel).performClick();
    }

    /** The positioning service reports the user in the given room. */
    private void position(String roomId) {
        DomainCache cache = DomainCacheHandler.getCurrent();
        com.velnenor.sonymap.domain.frozen.Room room = cache.roomById(roomId);
        // The location is placed at the room's point from the auxiliary index, with the room's
        // building and floor in the extras.
        GeoPoint point = cache.getAuxIndex().getRoomLocation(room);
        Location location = new Location("nlp");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        Bundle extras = new Bundle();
        extras.putString("buildingID", room.getBuilding().getBuildingId());
        extras.putString("floorID", room.getFloor().getFloorId());
        location.setExtras(extras);
        // The location is handed straight to the activity, as if the positioning service had
        // reported it.
        mActivity.onLocationChanged(location);
    }

    private ActionLayer displayed() {
        // Reads the private mDisplayed field of the action layer manager through reflection.
        return ReflectionHelpers.getField(mActivity.getActionLayerManager(), "mDisplayed");
    }

    /** Waits until the bottom sheet shows a layer of the given type and returns its view. */
    private View shown(final Class<? extends ActionLayer> type) {
        TestApp.idleUntil(() -> type.isInstance(displayed()));
        Object mapLayout = ReflectionHelpers.getField(mActivity.getActionLayerManager(), "mMapLayout");
        ViewGroup sheet = ReflectionHelpers.callInstanceMethod(mapLayout, "bottomSheetContainer");
        // The displayed layer's view is taken as the last child of the bottom sheet container.
        return sheet.getChildAt(sheet.getChildCount() - 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
