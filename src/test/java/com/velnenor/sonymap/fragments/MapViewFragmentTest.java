/*
 * Tests MapViewFragment on a launched SonyMapActivity against the sample domain. start() signs in,
 * downloads the domain and binds services before launch(), which stores the controller, activity
 * and fragment in fields that the helpers read. Gestures are built as MotionEvents, sent to the
 * MapView and followed by idling the main looper. The MapView converts between model and screen
 * coordinates for both input and checks. tearDown destroys the activity so it stops listening on
 * the shared message bus.
 */
package com.velnenor.sonymap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.TestApp;
import backend.TestBackend;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.actionlayer.ShowLocationActionLayer;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.Way;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.mapview.SceneBuilder;
import com.velnenor.sonymap.renderer.ColorRef;
import com.velnenor.sonymap.renderer.DynamicData;
import com.velnenor.sonymap.renderer.PolyFill;
import com.velnenor.sonymap.renderer.Vec2;
import com.velnenor.sonymap.ui.layout.MapLayout;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The map screen's jobs, signed in against the replacement backend with its sample domain. */
@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentTest {

    private static final String EMAIL = "bo@office.example";

    private ActivityController<SonyMapActivity> mController;
    private SonyMapActivity mActivity;
    private MapViewFragment mMap;

    /**
     * The domain is on disk before launch, so the default floor can load at start-up; a null
     * intent means the launcher intent.
     */
    private void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, EMAIL);
        TestApp.downloadDomain(app);
        TestApp.bindServices(app);
        launch(intent == null ? TestApp.launcherIntent(app) : intent);
    }

    private void launch(Intent intent) {
        // Each launch replaces all three fields; the restart test relies on this to inspect the
        // new activity.
        mController = TestApp.launch(intent);
        mActivity = mController.get();
        mMap = TestApp.getMapViewFragment(mActivity);
    }

    /** The app's message bus is process-wide: a screen left running would hear the next test. */
    @After
    public void tearDown() {
        if (mController != null) {
            // Moves through pause, stop and destroy in lifecycle order.
            mController.pause().stop().destroy();
        }
    }

    private MapView mapView() {
        return mMap.getMapView();
    }

    /**
     * Searches the current floor plan's rooms by name and fails the test instead of returning
     * null.
     */
    private Way room(String name) {
        for (Way room : mapView().getFloorPlan().getRooms()) {
            if (name.equals(room.getName())) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    /**
     * Returns null when the bottom sheet has no view with that id; the tap-beside-the-building
     * check relies on this.
     */
    private String bottomSheetText(int id) {
        MapLayout layout = (MapLayout) mActivity.findViewById(R.id.map_map_layout);
        TextView text = (TextView) layout.bottomSheetContainer().findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The null check covers the time before any floor has been loaded.
     */
    private void waitForFloor(final String floorId) {
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return mMap.getCurrentFloor() != null
                        && floorId.equals(mMap.getCurrentFloor().getFloorId());
            }
        });
    }

    /** One finger down at (x, y), moved by (dx, dy), and up; or a tap when both are 0. */
    private void touch(float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends ten evenly spaced moves only when there is a displacement, so a tap skips the
        // loop. For example, dx = 40 moves the finger 4 px per step.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            mapView().dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i,
                    MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // The up event comes 2000 ms after the down, at the final point, and one second of idle
        // follows.
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        idle(1000);
    }

    private void tapModel(float x, float y) {
        // Converts a model point to view pixels and taps there.
        Vec2 screen = mapView().mapModelToScreen2D(new android.graphics.PointF(x, y));
        touch(screen.values[0], screen.values[1], 0, 0);
    }

    /** Two fingers about the view centre, spread from 100 px apart by the factor and turned. */
    private void twoFingers(float factor, float degrees) {
        // The view centre; the two pointers sit symmetrically around it at radius 50, so they
        // start 100 px apart.
        float cx = mapView().getWidth() / 2f;
        float cy = mapView().getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 stay fixed for the whole gesture, so each finger can be tracked
            // across events.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // The first down has count 1, so only pointer 0 is sent. The second pointer then goes down
        // at index 1.
        mapView().dispatchTouchEvent(pointers(down, down, MotionEvent.ACTION_DOWN, props, coords, cx, cy, 50, 0, 1));
        mapView().dispatchTouchEvent(pointers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, coords, cx, cy, 50, 0, 2));
        for (int i = 1; i <= 10; i++) {
            // The radius grows linearly from 50 to 50 times the factor over ten moves. With factor
            // 2 it goes 55, 60, … 100, and the angle turns by degrees/10 each step.
            float r = 50 * (1 + (factor - 1) * i / 10);
            mapView().dispatchTouchEvent(pointers(down, down + 10 + 10 * i, MotionEvent.ACTION_MOVE,
                    props, coords, cx, cy, r, degrees * i / 10, 2));
        }
        float r = 50 * factor;
        // Pointer index 1 lifts first; the last finger then ends the gesture with ACTION_UP and
        // count 1.
        mapView().dispatchTouchEvent(pointers(down, down + 500, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, coords, cx, cy, r, degrees, 2));
        mapView().dispatchTouchEvent(pointers(down, down + 510, MotionEvent.ACTION_UP, props, coords,
                cx, cy, r, degrees, 1));
        idle(1000);
    }

    private static MotionEvent pointers(long down, long time, int action,
            MotionEvent.PointerProperties[] props, MotionEvent.PointerCoords[] coords,
            float cx, float cy, float radius, float degrees, int count) {
        // Refills both coordinate arrays in place. Pointer 0 sits opposite pointer 1, each at the
        // radius from the centre; at 0° and radius 50 they lie at cx - 50 and cx + 50.
        double a = Math.toRadians(degrees);
        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? -1 : 1;
            coords[i].x = cx + sign * radius * (float) Math.cos(a);
            coords[i].y = cy + sign * radius * (float) Math.sin(a);
        }
        // Only the first count entries of props and coords are used. The remaining arguments are
        // meta state, button state, x and y precision of 1, then device id, edge flags, source and
        // flags, all 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsTheDefaultFloorAsAScene() throws Exception {
        start(null);

        // The sample domain opens on Floor 1 of Building A.
        assertEquals("Floor 1", ((TextView) mActivity.findViewById(R.id.map_title1)).getText().toString());
        assertEquals("Building A",
                ((TextView) mActivity.findViewById(R.id.map_title2)).getText().toString());
        FloorPlan floorPlan = mapView().getFloorPlan();
        assertEquals("Aurora", floorPlan.getRooms().get(0).getName());
        assertEquals("Restaurant A", floorPlan.getRooms().get(1).getName());
        assertEquals("Coffee", floorPlan.getPois().get(0).getName());
        // A building fill and two room fills; the camera shows the whole floor.
        assertEquals(3, SceneBuilder.ofFloorPlan(floorPlan).getPolyFills().size());
        assertTrue(mapView().isCameraValid());
        // Model point (40, 20) must land inside the view's width, which shows that the fitted
        // camera includes the floor's far corner.
        Vec2 corner = mapView().mapModelToScreen2D(new android.graphics.PointF(40, 20));
        assertTrue(corner.values[0] >= 0 && corner.values[0] <= mapView().getWidth());
    }

    @Test
    public void gesturesPanZoomAndTurnTheCameraAndTheCompassTurnsItBack() throws Exception {
        start(null);
        float w = mapView().getWidth();
        float h = mapView().getHeight();
        // A smaller scale means zoomed in, as the pinch assertion below shows.
        float scale = mapView().getCamera().getNdcToWorldScale();
        float north = mapView().getDefaultRotation();

        float before = mapView().screenToModel(w / 2, h / 2).values[0];
        // A 40 px drag to the right moves the map with the finger, so the model point now under
        // the centre has a smaller x.
        touch(w / 2, h / 2, 40, 0);
        float after = mapView().screenToModel(w / 2, h / 2).values[0];
        // The map follows the finger: the point under the centre is now one further left.
        assertTrue(before + " -> " + after, after < before - 1);

        // Spreading the fingers to twice apart zooms in about twice (less the slop).
        twoFingers(2, 0);
        float zoomed = mapView().getCamera().getNdcToWorldScale();
        // Spreading to twice the distance ideally halves the scale; the window from 0.45 to 0.6
        // allows some loss either way.
        assertTrue(zoomed + " of " + scale, zoomed < scale * 0.6f && zoomed > scale * 0.45f);

        twoFingers(1, 45);
        // The turn is measured in degrees against the default rotation. A 45° twist must register
        // as more than 35° and less than 46°.
        float turned = Math.abs(mapView().getCamera().getWorldRotationZ() - north);
        assertTrue("turned " + turned, turned > 35 && turned < 46);

        // The compass animates back to the default rotation, and one second of idle lets the
        // animation finish.
        mActivity.findViewById(R.id.compass).performClick();
        idle(1000);
        assertEquals(north, mapView().getCamera().getWorldRotationZ(), 0.5f);
    }

    @Test
    public void theFloorAndCameraAreKeptAcrossARestart() throws Exception {
        start(null);
        // A tap just inside the top of the selector's bar picks the floor above, 10102.
        tapFloorSelector(true);
        waitForFloor("10102");
        float w = mapView().getWidth();
        float h = mapView().getHeight();
        touch(w / 2, h / 2, 60, 30);
        // Copies the model point under the centre before the activity is destroyed.
        float[] kept = mapView().screenToModel(w / 2, h / 2).values.clone();
        mController.pause().stop().destroy();

        // A fresh activity from the launcher intent must show the same floor and the same model
        // point at the centre, within 0.01.
        launch(TestApp.launcherIntent(RuntimeEnvironment.getApplication()));
        assertEquals("10102", mMap.getCurrentFloor().getFloorId());
        float[] shown = mapView().screenToModel(w / 2, h / 2).values;
        assertEquals(kept[0], shown[0], 0.01f);
        assertEquals(kept[1], shown[1], 0.01f);
    }

    private void tapFloorSelector(boolean top) {
        View selector = mActivity.findViewById(R.id.floor_select);
        // The bar's bounds come from a private field; the touch lands one pixel inside its top or
        // bottom edge, at its horizontal centre.
        android.graphics.Rect bar = ReflectionHelpers.getField(selector, "mBarBounds");
        float y = top ? bar.top + 1 : bar.bottom - 1;
        long down = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar.centerX(), y, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, bar.centerX(), y, 0));
    }

    @Test
    public void switchesFloorAndBuildingKeepingEachBuildingsLastFloor() throws Exception {
        start(null);

        tapFloorSelector(true);
        waitForFloor("10102");
        assertEquals("Floor 2", ((TextView) mActivity.findViewById(R.id.map_title1)).getText().toString());

        // Building B opens on 10201. Returning to A gives back 10102, the floor last shown there,
        // rather than A's default 10101.
        TestApp.clickDrawerRow(mActivity, "Building B");
        waitForFloor("10201");
        assertEquals("Building B",
                ((TextView) mActivity.findViewById(R.id.map_title2)).getText().toString());

        TestApp.clickDrawerRow(mActivity, "Building A");
        waitForFloor("10102");
    }

    @Test
    public void aBuildingOnACampusIsShownWithTheCampusAroundIt() throws Exception {
        start(null);

        TestApp.clickDrawerRow(mActivity, "Building C");
        waitForFloor("506201");
        // The loader's data holds the floor plan, the campus map and the render tree built from
        // them.
        com.velnenor.sonymap.data.FloorPlanData data = mActivity.getFloorPlanLoader().getData();
        com.velnenor.sonymap.floorplan.CampusMap campus = data.getCampusMap();
        assertEquals(1, campus.getBuildings().size());
        assertEquals(1, campus.getRoads().size());
        // The campus map has a node in the render data, so it is drawn with the floor.
        assertNotNull(data.getRenderData().nodeForObject(campus));
        // The floor plan's corner lies on the campus building's corner.
        com.velnenor.sonymap.renderer.Vec4 corner = data.getRenderData()
                .nodeForObject(data.getFloorPlan()).modelToWorld(0, 0, 1);
        // modelToWorld(0, 0, 1) maps the floor plan's origin into world space, and the result must
        // match the campus building's first node within half a unit.
        android.graphics.PointF campusCorner = campus.getBuildings().get(0).getNodes().get(0).getPoint();
        assertEquals(campusCorner.x, corner.values[0], 0.5f);
        assertEquals(campusCorner.y, corner.values[1], 0.5f);
    }

    private Map<String, RoomStatus> roomStatus() {
        // Read from a private MapView field. The refresh check compares object identity, so a new
        // map object means the statuses were loaded again.
        return ReflectionHelpers.getField(mapView(), "mRoomStatus");
    }

    private int fillColor(int index) {
        // The fill colour is dynamic: it is looked up from the room-status map each time
        // getDynamic is called.
        PolyFill fill = SceneBuilder.ofFloorPlan(mapView().getFloorPlan()).getPolyFills().get(index);
        ColorRef color = fill.getFillColor();
        assertTrue(color.isDynamic());
        return color.getDynamic(DynamicData.create(roomStatus()));
    }

    private void waitForRoomStatus() {
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // Empty until the first status load has finished.
                return !roomStatus().isEmpty();
            }
        });
    }

    @Test
    public void roomsAreColouredByTheirStatusRefreshedEveryHalfMinute() throws Exception {
        start(null);
        waitForRoomStatus();

        // Aurora is free, Borealis on the floor above busy.
        assertEquals(0xFFa3d4c9, fillColor(1));
        // Loads the floor directly from the current domain cache instead of going through the
        // selector.
        mMap.loadMapFromFloor(DomainCacheHandler.getCurrent().floorById("10102"));
        waitForFloor("10102");
        // 0xFFa3d4c9 is the colour for a free room and 0xFFf5a8a1 for a busy one.
        assertEquals(0xFFf5a8a1, fillColor(1));

        final Map<String, RoomStatus> loaded = roomStatus();
        // At 29 s the same map object is still held. By 31 s the half-minute refresh is due, and
        // idleUntil waits for a new map.
        idle(29000);
        assertSame(loaded, roomStatus());
        idle(2000);
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return roomStatus() != loaded;
            }
        });
    }

    @Test
    public void tappingARoomShowsItsNameStatusAndMenu() throws Exception {
        start(null);
        waitForRoomStatus();
        // The ShowRoomStatusDetails preference makes the room-status item appear in the room menu,
        // as asserted below.
        SharedPrefsUtils.getPrefs(mActivity).edit().putBoolean("ShowRoomStatusDetails", true).commit();

        Way aurora = room("Aurora");
        // Taps the room's centre, converted from model to screen pixels.
        tapModel(aurora.getCenter().x, aurora.getCenter().y);
        assertEquals("Aurora", bottomSheetText(R.id.text1));
        // The status line's id comes from the nlp library's R class, not from the app's.
        assertEquals("Empty and free", bottomSheetText(com.velnenor.nlp.R.id.text2));

        MapLayout layout = (MapLayout) mActivity.findViewById(R.id.map_map_layout);
        layout.bottomSheetContainer().findViewById(R.id.dot_menu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Aurora's menu offers room status but not details; Restaurant A's menu, further down,
        // does offer details.
        assertTrue(menu.getMenu().findItem(R.id.room_status).isVisible());
        assertTrue(!menu.getMenu().findItem(R.id.details).isVisible());
        // Menu items are fired through the popup's click listener. Room status opens a fragment
        // tagged roomStatusDetails, and share starts a chooser.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.room_status));
        idle(100);
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("roomStatusDetails"));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share));
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared link carries the building and floor ids as the b and f parameters of a /show/
        // path.
        assertTrue(link, link.contains("/show/?") && link.contains("b=101") && link.contains("f=10101"));

        Way restaurant = room("Restaurant A");
        tapModel(restaurant.getCenter().x, restaurant.getCenter().y);
        assertEquals("Restaurant A", bottomSheetText(R.id.text1));
        layout.bottomSheetContainer().findViewById(R.id.dot_menu).performClick();
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.details).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.details));
        idle(100);
        assertNotNull(FragmentUtil.getFragmentWithTag(mActivity, LocationInfoFragment.class));
    }

    @Test
    public void mapDataFailingToDownloadOffersARetryAndDeleteMapsClearsThem() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, EMAIL);
        TestApp.bindServices(app);
        // The backend property is pointed at an unreachable loopback address so that the domain
        // download fails; the finally block restores it.
        String backend = System.getProperty("smartoffice.backend");
        System.setProperty("smartoffice.backend", "http://127.0.0.1:1");
        // The clients are rebuilt so that they read the changed property.
        TestBackend.newClients(app);
        final String title = app.getString(R.string.sonymap_map_view_could_not_download_maps_title);
        // A single-element array lets the anonymous Condition hand back the dialog it finds.
        final AlertDialog[] retry = new AlertDialog[1];
        try {
            mController = Robolectric.buildActivity(SonyMapActivity.class, TestApp.launcherIntent(app))
                    .setup();
            mActivity = mController.get();
            TestApp.idleUntil(new TestApp.Condition() {
                @Override
                public boolean done() {
                    // Looks through every shown dialog for a visible AlertDialog whose title is
                    // the could-not-download text.
                    for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                        if (dialog instanceof AlertDialog && dialog.isShowing()
                                && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                            retry[0] = (AlertDialog) dialog;
                        }
                    }
                    return retry[0] != null;
                }
            });
        } finally {
            System.setProperty("smartoffice.backend", backend);
            // The messenger's listener map is copied before the clients are rebuilt and put back
            // afterwards, so the listeners the activity registered are still there.
            Map<Object, Object> listeners = new java.util.HashMap<>(ReflectionHelpers.<Map<Object, Object>>getField(
                    PubSubMessenger.getInstance(), "mListenerMap"));
            TestBackend.newClients(app);
            ReflectionHelpers.<Map<Object, Object>>getField(PubSubMessenger.getInstance(), "mListenerMap")
                    .putAll(listeners);
        }
        // Retry now runs against the restored backend and loads the default floor 10101.
        retry[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mMap = TestApp.getMapViewFragment(mActivity);
        waitForFloor("10101");

        // Opens settings through the options menu. Result code 1 from settings makes the app
        // delete its maps, after which the domain cache has no buildings and the domain/demo
        // directory is gone.
        mMap.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.settings));
        org.robolectric.shadows.ShadowActivity.IntentForResult settings =
                shadowOf(mActivity).getNextStartedActivityForResult();
        shadowOf(mActivity).receiveResult(settings.intent, 1, null);
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return DomainCacheHandler.getCurrent().allBuildings().isEmpty();
            }
        });
        assertTrue(!new java.io.File(app.getFilesDir(), "domain/demo").exists());
    }

    /**
     * Resolves the URI through the package manager to check that SonyMapActivity accepts it, then
     * targets that activity explicitly.
     */
    private static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertEquals(SonyMapActivity.class.getName(), info.activityInfo.name);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void linksSearchPickARoomShowAPinAndJumpToMyPosition() throws Exception {
        // A geo query that names one room opens that room in the bottom sheet.
        start(link("geo:0,0?q=Aurora"));
        ActivityController<SonyMapActivity> controller = mController;
        // The search finds one room and shows it.
        TestApp.idleUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return "Aurora".equals(bottomSheetText(R.id.text1));
            }
        });

        // Two names separated by a semicolon open a picker dialog that lists both rooms.
        controller.newIntent(link("geo:0,0?q=Aurora;Borealis"));
        idle(100);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView names = (android.widget.ListView) picker.findViewById(R.id.select_room_list);
        assertEquals(2, names.getAdapter().getCount());
        picker.dismiss();

        // The myposition link waits for a fix. The fix's extras name building 102 and floor 10201,
        // and the map switches to that floor.
        controller.newIntent(link("sonymap://sonymap.velnenor.com/myposition/"));
        idle(100);
        android.location.Location fix = new android.location.Location("nlp");
        fix.setLatitude(55.70101);
        fix.setLongitude(13.20232);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("buildingID", "102");
        extras.putString("floorID", "10201");
        fix.setExtras(extras);
        mMap.onLocationChanged(fix);
        waitForFloor("10201");

        // The pin pulses for ever: frames are run as the clock is moved on, not until idle.
        ShadowChoreographer.setPaused(true);
        // A show link with b, f, lat and lon switches to floor 10202 and shows a pulsing pin, with
        // a close button in the sheet.
        controller.newIntent(link("http://maps.example/show/?b=102&f=10202&lat=55.70101&lon=13.20232"));
        // Limited to 20 s of wall-clock time. Each round moves the looper on by 20 ms until both
        // the floor and the close button have appeared.
        long end = System.currentTimeMillis() + 20000;
        while (!"10202".equals(mMap.getCurrentFloor().getFloorId())
                || bottomSheetText(R.id.close) == null) {
            assertTrue(System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(10);
        }
        assertEquals(mActivity.getString(R.string.sonymap_showing_received_location),
                bottomSheetText(R.id.text1));
        // The overlay array is indexed by OverlayLevel, and the current-location slot holds the
        // pin.
        Object[] pins = ReflectionHelpers.getField(mapView(), "mExtraViewOverlays");
        com.velnenor.sonymap.mapview.ViewOverlay pin = (com.velnenor.sonymap.mapview.ViewOverlay)
                pins[MapView.OverlayLevel.CURRENT_LOCATION.level()];
        assertTrue(pin instanceof com.velnenor.sonymap.ui.overlays.PulsePinOverlay);
        // The building's centre, where the link points, is the middle of its floor plan.
        assertEquals(20, pin.getPoint().x, 1);
        assertEquals(10, pin.getPoint().y, 1);
        ((MapLayout) mActivity.findViewById(R.id.map_map_layout)).bottomSheetContainer()
                .findViewById(R.id.close).performClick();
        idle(100);
        // Unpausing the choreographer keeps the paused state from carrying into later tests.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void panAndZoomStopAtTheCamerasLimits() throws Exception {
        start(null);
        float w = mapView().getWidth();
        float h = mapView().getHeight();
        float fit = mapView().getCamera().getNdcToWorldScale();

        // Dragged far off, the map springs back until its edge is at the centre.
        touch(w / 2, h / 2, -3000, -3000);
        // After a drag of -3000 px on both axes, x ends at the floor's right edge and y within its
        // vertical range, each within 1 unit.
        float[] centre = mapView().screenToModel(w / 2, h / 2).values;
        RectF bounds = mapView().getFloorPlan().getBounds();
        assertEquals(bounds.right, centre[0], 1);
        assertTrue(centre[1] + " in " + bounds, centre[1] >= bounds.top - 1 && centre[1] <= bounds.bottom + 1);

        // Zoom stops at ten times and at half the fitted floor.
        twoFingers(3, 0);
        // Three spreads of 3 would zoom 27 times, but the scale stops at fit/10. Three pinches to
        // 0.2 would zoom out far more, and the scale stops at fit*2.
        twoFingers(3, 0);
        twoFingers(3, 0);
        assertEquals(fit / 10, mapView().getCamera().getNdcToWorldScale(), fit / 1000);
        twoFingers(0.2f, 0);
        twoFingers(0.2f, 0);
        twoFingers(0.2f, 0);
        assertEquals(fit * 2, mapView().getCamera().getNdcToWorldScale(), fit / 100);
    }

    @Test
    public void aTapLandsOnTheRoomUnderTheFinger() throws Exception {
        start(null);

        // Aurora and Restaurant A share the wall at x = 20.
        tapModel(19, 10);
        // x = 19 lies on Aurora's side of the shared wall and x = 21 on Restaurant A's. (20, 30)
        // lies below the floor, whose far corner is (40, 20).
        assertEquals("Aurora", bottomSheetText(R.id.text1));
        tapModel(21, 19);
        assertEquals("Restaurant A", bottomSheetText(R.id.text1));
        // Beside the building there is nothing: the sheet closes.
        tapModel(20, 30);
        assertNull(bottomSheetText(R.id.text1));

        // A point in the notch of an L-shaped room is outside it.
        java.util.List<com.velnenor.sonymap.floorplan.Node> l = new java.util.ArrayList<>();
        // A closed L-shape: the square from (4, 4) to (10, 10) is cut out. (2, 8) lies in the leg
        // and (8, 8) in the notch, though both are inside the bounding box.
        float[][] corners = {{0, 0}, {10, 0}, {10, 4}, {4, 4}, {4, 10}, {0, 10}, {0, 0}};
        for (int i = 0; i < corners.length; i++) {
            l.add(com.velnenor.sonymap.floorplan.Node.create(i, corners[i][0], corners[i][1]));
        }
        // The way has no tags, so withinPolygon is tested on the node geometry alone.
        Way room = Way.create(1, java.util.Collections.<String, String>emptyMap(), l);
        assertTrue(room.withinPolygon(new android.graphics.PointF(2, 8)));
        assertTrue(!room.withinPolygon(new android.graphics.PointF(8, 8)));
    }
}
