/*
 * Draws BLE beacons on a map view as translucent circles and lets the user select them, drag them
 * to new positions and create new ones, saving changes to SetupDatabase on background threads.
 * setNewBeacons projects each beacon's latitude and longitude into map coordinates and fills two
 * parallel lists, mDrawables and mDrawnBeacons, which draw renders and the touch handlers hit-test
 * against mRadius. onSingleTapUp toggles selection, onDown starts a press on a selected beacon,
 * and onActionUp commits the new position. All shared state is guarded by LOCK. setNewBeacons must
 * run before setNewNearbyBeacons or addBleBeacon, because both use mBeacons.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.TypedValue;

import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.SetupDatabase;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.Way;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.Location;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.Overlay;
import com.velnenor.sonymap.mapview.Projection;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.renderer.Vec2;
import com.velnenor.sonymap.renderer.Vec3;
import com.velnenor.sonymap.utils.NearbyDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Implements NearbyListener so that, in nearby mode, the detector's RSSI readings recolour the
 * beacons through onNearbyFound.
 */
public class SetupOverlay extends Overlay implements NearbyDetector.NearbyListener {

    /**
     * Text size of the distance labels in dp, converted to pixels in the constructor.
     */
    private static final float PROXIMITY_ID_SIZE_DP = 16;

    /**
     * Beacon positions in map coordinates; index i always belongs to mDrawnBeacons index i.
     */
    private ArrayList<DrawableBeacon> mDrawables = new ArrayList<DrawableBeacon>();

    /**
     * Hit radius in map units, also used for drawing after camera scaling; while it is -1, draw
     * and every touch handler bail out on their "<= 0f" check.
     */
    private float mRadius = -1f;
    /**
     * Crosshair half-length in world units, converted to pixels in draw.
     */
    private float mCrosshairSize = 100f;

    /**
     * Fill paints are shared, so one paint object can colour many drawables at once.
     */
    private final Paint mBlueFillPaint = new Paint();
    private final Paint mGreenFillPaint = new Paint();
    private final Paint mRedFillPaint = new Paint();
    private final Paint mYellowFillPaint = new Paint();
    private final Paint mGreyFillPaint = new Paint();
    private final Paint mRedStrokePaint = new Paint();
    private final Paint mBlackStrokePaint = new Paint();
    private final Paint mProximityIdPaint = new Paint();

    /**
     * Only draw and the touch handlers read this; setEnabled(true) is needed before anything is
     * shown.
     */
    private boolean mEnabled = false;

    private boolean mIsTouched = false;
    /**
     * Set to true by the first draw; the touch handlers ignore input until then.
     */
    private boolean mIntractable = false;
    private boolean mShowOnlyNearby = false;

    /**
     * True from onDown until onActionUp; while it is set, draw shows a crosshair on the selected
     * beacon instead of the wall distances.
     */
    private boolean mIsDown = false;

    /**
     * Cached wall intersections for the selected beacon; each touch handler resets it to null so
     * draw recomputes it with the current camera rotation.
     */
    private List<PointF> mClosestNodes = null;

    /**
     * Static, so every SetupOverlay instance shares this one monitor.
     */
    private static final Object LOCK = new Object();
    private BeaconListener mListener;
    /**
     * Kept by reference; addBleBeacon appends to it, so the caller's list must allow add.
     */
    private List<BleBeacon> mBeacons = null;
    /**
     * The beacon behind each entry of mDrawables, at the same index.
     */
    private final List<BleBeacon> mDrawnBeacons = new ArrayList<BleBeacon>();
    /**
     * Taken from the map view in setNewBeacons and reused by onNearbyFound, which has no map view.
     */
    private FloorPlan mFloorPlan;
    private NearbyDetector mNearbyDetector;
    private ApplicationContext mAppContext;

    /**
     * Called under LOCK from onSingleTapUp when an already selected beacon is tapped again.
     */
    public interface BeaconListener {
        void onBeaconClicked(SetupOverlay overlay, BleBeacon beacon);
    }

    /**
     * Derived from a beacon's proximity type string; any unknown string maps to NO_TYPE.
     */
    public enum BeaconType {
        POSITIONING(0), ROOM(1), MAP(2), QUEUE(3),NO_TYPE(4);
        int mType;
        BeaconType(int i) {
            mType = i;
        }
    }

    /**
     * Per-beacon drawing and touch state; mPoint is final but is moved in place by onActionUp.
     */
    private static class DrawableBeacon {
        private final PointF mPoint;
        private BeaconType mType;
        private Paint mPaint;
        private boolean mIsPressed = false;
        private boolean mIsClicked = false;
        /**
         * Screen position captured in onDown; while the beacon is pressed, draw places it here
         * instead of projecting mPoint.
         */
        private Vec2 mDownAt;

        DrawableBeacon(PointF point, BeaconType t, Paint paint) {
            mPoint = point;
            mType = t;
            mPaint = paint;
        }

        public float getX() {
            return mPoint.x;
        }

        public float getY() {
            return mPoint.y;
        }

        public PointF getPoint() {
            return mPoint;
        }

        public void setType(BeaconType t) {
            mType = t;
        }

        public BeaconType getType() {
            return mType;
        }

        public boolean isPressed() {
            return mIsPressed;
        }

        public void setPressed(boolean i) {
            mIsPressed = i;
        }

        public void setPaint(Paint p) {
            mPaint = p;
        }

        public Paint getPaint() {
            return mPaint;
        }

        public boolean getClicked() {
            return mIsClicked;
        }

        public void setClicked(boolean i) {
            mIsClicked = i;
        }

        public void setDownAt(Vec2 downAt) {
            mDownAt = downAt;
        }

        public Vec2 getDownAt() {
            return mDownAt;
        }
    }

    /**
     * Every paint gets alpha 150 of 255 so that overlapping circles and the map stay visible; the
     * two stroke paints outline circles and draw lines.
     */
    public SetupOverlay(Context c) {

        mAppContext = new ApplicationContext(c);

        mBlueFillPaint.setAntiAlias(true);
        mGreenFillPaint.setAntiAlias(true);
        mRedFillPaint.setAntiAlias(true);
        mYellowFillPaint.setAntiAlias(true);
        mGreyFillPaint.setAntiAlias(true);
        mRedStrokePaint.setAntiAlias(true);
        mBlackStrokePaint.setAntiAlias(true);

        mBlueFillPaint.setColor(Color.BLUE);
        mGreenFillPaint.setColor(Color.GREEN);
        mRedFillPaint.setColor(Color.RED);
        mYellowFillPaint.setColor(Color.YELLOW);
        mGreyFillPaint.setColor(Color.GRAY);
        mRedStrokePaint.setColor(Color.RED);
        mBlackStrokePaint.setColor(Color.BLACK);

        mBlueFillPaint.setAlpha(150);
        mGreenFillPaint.setAlpha(150);
        mRedFillPaint.setAlpha(150);
        mYellowFillPaint.setAlpha(150);
        mGreyFillPaint.setAlpha(150);
        mRedStrokePaint.setAlpha(150);
        mBlackStrokePaint.setAlpha(150);

        mBlueFillPaint.setStyle(Paint.Style.FILL);
        mGreenFillPaint.setStyle(Paint.Style.FILL);
        mRedFillPaint.setStyle(Paint.Style.FILL);
        mYellowFillPaint.setStyle(Paint.Style.FILL);
        mGreyFillPaint.setStyle(Paint.Style.FILL);
        mRedStrokePaint.setStyle(Paint.Style.STROKE);
        mBlackStrokePaint.setStyle(Paint.Style.STROKE);

        mRedStrokePaint.setStrokeWidth(2f);
        mBlackStrokePaint.setStrokeWidth(5f);

        // Converts dp to pixels for this display, e.g. 16 dp at density 2 gives a 32 px text size.
        mProximityIdPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PROXIMITY_ID_SIZE_DP, c.getResources().getDisplayMetrics()));
    }

    public void setListener(final BeaconListener listener) {
        this.mListener = listener;
    }


    /**
     * Rebuilds both lists from scratch; beacons the projection cannot place are skipped, so
     * beacons index i may differ from the drawable index, which is why mDrawnBeacons exists.
     */
    public void setNewBeacons(List<BleBeacon> beacons, float radius, MapView mapView) {
        synchronized (LOCK) {
            this.mFloorPlan = mapView.getFloorPlan();
            this.mBeacons = beacons;
            mDrawables.clear();
            mDrawnBeacons.clear();
            BeaconType bt = null;
            for (int i = 0; i < beacons.size(); i++) {
                BleBeacon beaconToDraw = beacons.get(i);
                double lat = beaconToDraw.getLatitude();
                double lng = beaconToDraw.getLongitude();
                GeoPoint apGeoPoint = new GeoPoint(lat, lng);
                Location loc = mapView.getProjection().getLocation(apGeoPoint);
                if (loc != null) {
                    PointF p = loc.getPoint();
                    Paint color;
                    // In nearby mode every beacon starts grey until RSSI data recolours it.
                    if (mShowOnlyNearby) {
                        color = mGreyFillPaint;
                    }
                    else {
                        color = getPaintByType(beaconToDraw.getProximityType());
                    }
                    // A string switch needs a non-null proximity type.
                    switch(beaconToDraw.getProximityType()) {
                        case "positioning": bt = BeaconType.POSITIONING;
                            break;
                        case "room": bt = BeaconType.ROOM;
                            break;
                        case "map": bt = BeaconType.MAP;
                            break;
                        case "queue": bt = BeaconType.QUEUE;
                            break;
                        default: bt = BeaconType.NO_TYPE;
                    }
                    // Other handlers pair mDrawables.get(i) with mDrawnBeacons.get(i), so each
                    // drawable is appended together with its beacon.
                    mDrawables.add(new DrawableBeacon(p, bt, color));
                    mDrawnBeacons.add(beaconToDraw);
                }
            }
            mRadius = radius;
        }
        // Called outside the lock so that redrawing never waits on LOCK.
        invalidate();
    }

    /**
     * Recolours every known beacon by RSSI, e.g. a beacon absent from the map stays grey, and
     * positions it with the floor plan's reference points rather than the map projection.
     */
    public void setNewNearbyBeacons(Map<String, Integer> beacons, float radius, FloorPlan floorPlan) {
        synchronized (LOCK) {
            mDrawables.clear();
            mDrawnBeacons.clear();
            BeaconType bt = null;
            for (BleBeacon beacon : mBeacons) {
                Paint color = mGreyFillPaint;
                if (beacons.containsKey(beacon.getId())) {
                    color = getPaintByRssi(beacons.get(beacon.getId()));
                }
                double lat = beacon.getLatitude();
                double lng = beacon.getLongitude();
                GeoPoint beaconGeoPoint = new GeoPoint(lat, lng);
                PointF beaconPosition = beaconGeoPoint.getMapCoords(floorPlan.getRefPoints());
                if (beaconPosition != null) {
                    switch(beacon.getProximityType()) {
                        case "positioning": bt = BeaconType.POSITIONING;
                            break;
                        case "room": bt = BeaconType.ROOM;
                            break;
                        case "map": bt = BeaconType.MAP;
                            break;
                        case "queue": bt = BeaconType.QUEUE;
                            break;
                        default: bt = BeaconType.NO_TYPE;
                    }
                    mDrawables.add(new DrawableBeacon(beaconPosition, bt, color));
                    mDrawnBeacons.add(beacon);
                }
                // Assigned inside the loop, so with an empty mBeacons the radius keeps its
                // previous value.
                mRadius = radius;
            }
        }
        invalidate();
    }

    /**
     * Maps proximity types to fills, e.g. "room" gives green and "" gives grey, which addBleBeacon
     * relies on.
     */
    private Paint getPaintByType(String type) {
        Paint color;
        switch(type){
            case "positioning": color = mBlueFillPaint;
                break;
            case "room": color = mGreenFillPaint;
                break;
            case "map": color = mRedFillPaint;
                break;
            case "queue": color = mYellowFillPaint;
                break;
            default: color = mGreyFillPaint;
        }
        return color;
    }

    /**
     * Stronger signals are closer to zero dBm: -60 gives green, -69 and -75 give yellow, and -89
     * or lower gives red because the comparisons are strict.
     */
    private Paint getPaintByRssi(int rssi) {
        Paint color;
        if (rssi > -69) {
            color = mGreenFillPaint;
        }
        else if (rssi > -89) {
            color = mYellowFillPaint;
        }
        else {
            color = mRedFillPaint;
        }
        return color;
    }

    public void setEnabled(final boolean enabled) {
        synchronized (LOCK) {
            mEnabled = enabled;
        }
    }

    /**
     * Keeps only x and y of the model point and returns null when the view cannot map the screen
     * point.
     */
    private PointF screenToMap(MapView mapView, float x, float y) {
        PointF p;
        Vec3 vec = mapView.screenToModel(x, y);
        if (vec != null) {
            p = new PointF(vec.values[0], vec.values[1]);
        }
        else {
            p = null;
        }
        return p;
    }

    /**
     * Creates a beacon at the centre of the view, with a random MAC-style id, a random UUID and an
     * empty proximity type, which makes it grey and of type NO_TYPE. It returns without adding
     * anything if either the screen or the geo conversion fails. The database insert runs on a new
     * thread while the in-memory lists are updated at once under LOCK.
     */
    public void addBleBeacon(Floor f, final MapView v) {
        final FloorPlan floorPlan = v.getFloorPlan();

        final BleBeacon beacon = new BleBeacon(randomMACAddress());
        BleBeacon beaconToAdd;

        beacon.setUuid(UUID.randomUUID());
        final float width = v.getWidth();
        final float height = v.getHeight();

        PointF p = screenToMap(v, width / 2f, height / 2f);
        if (p == null) {
            return;
        }
        BeaconType t = BeaconType.NO_TYPE;
        Paint color = getPaintByType("");
        final DrawableBeacon newBeacon = new DrawableBeacon(p, t, color);

        GeoPoint latLng = GeoPoint.getLatLngPosition(newBeacon.getPoint(), floorPlan.getRefPoints());

        if (latLng == null) {
            return;
        }

        beacon.setLatitude(latLng.getLatitude());
        beacon.setLongitude(latLng.getLongitude());
        beacon.setFloorId(f.getFloorId());
        beacon.setBuildingId(f.getBuilding().getBuildingId());

        beacon.setProximityType("");
        beacon.setProximityId("");

        // Effectively final copy, so the anonymous Runnable can capture it.
        beaconToAdd = beacon;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SetupDatabase db = SetupDatabase.getInstance(mAppContext);
                db.addBeacon(beaconToAdd);
            }
        }).start();

        synchronized (LOCK) {
            // In nearby mode the beacon only joins mBeacons and appears with the next nearby
            // update.
            if (!mShowOnlyNearby) {
                mDrawables.add(newBeacon);
                mDrawnBeacons.add(beacon);
            }
            mBeacons.add(beacon);
        }
        invalidate();
    }

    /**
     * Builds six random bytes as two-digit lowercase hex pairs joined by colons, 17 characters in
     * all.
     */
    private String randomMACAddress() {
        Random rand = new Random();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        macAddr[0] = (byte)(macAddr[0] & (byte)254);  //clearing the multicast bit to make it unicast

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0) {
                sb.append(":");
            }
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * One detector is created lazily and reused across toggles; turning the mode off stops
     * scanning but leaves the current colours until setNewBeacons runs again.
     */
    public void markNearbyBeacons(final boolean mark) {
        if (mark) {
            if (mNearbyDetector == null) {
                mNearbyDetector = new NearbyDetector(mAppContext, this);
            }
            mNearbyDetector.start();
            mShowOnlyNearby = true;
        }
        else {
            if (mNearbyDetector != null) {
                mNearbyDetector.stop();
            }
            mShowOnlyNearby = false;
        }
    }

    @Override
    public void onNearbyFound(Map<String, Integer> seenBeacons) {
        // Uses a fixed radius of 1 map unit and the floor plan saved by setNewBeacons.
        setNewNearbyBeacons(seenBeacons, 1, mFloorPlan);
    }


    /**
     * Draws each beacon as a filled circle with a red outline, then adds extras for the selected
     * beacon. The radius is converted from world to pixels, e.g. mRadius 1 with a px-to-world
     * scale of 0.05 gives 20 px.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView,
            Camera camera, Projection projection, float normFactor) {

        synchronized (LOCK) {
            mIntractable = true;
            if (!mEnabled || mBeacons == null || mRadius <= 0f || projection == null) {
                return;
            }

            for (DrawableBeacon d : mDrawables) {
                Vec2 apPos = null;
                // A pressed beacon follows its captured screen position, so it is drawn where the
                // drag places it rather than at its stored map point.
                if (d.isPressed()) {
                    apPos = d.getDownAt();
                }
                else {
                    apPos = mapView.mapModelToScreen2D(d.getPoint());
                }
                if (apPos == null) {
                    continue;
                }

                float apX = apPos.values[0];
                float apY = apPos.values[1];

                float apRadius = mRadius * (1f / camera.getPxToWorldScale());
                float crosshairsSize = mCrosshairSize * (1f / camera.getPxToWorldScale());

                canvas.drawCircle(apX, apY, apRadius, d.getPaint());
                canvas.drawCircle(apX, apY, apRadius, mRedStrokePaint);

                // For the selected beacon, lines to the nearest walls are drawn with distance
                // labels when no finger is down, and a crosshair when one is.
                if (mIntractable && d.getClicked()) {
                    if (!mIsDown) {
                        // Computed once per selection and reused across frames until a touch
                        // handler clears it.
                        if (mClosestNodes == null) {
                            mClosestNodes = getCrosshairDistancesToWalls(mapView.getFloorPlan(), d,
                                    Math.toRadians(camera.getWorldRotationZ()));
                        }

                        for (PointF p : mClosestNodes) {
                            // Directions without an intersection come back as null and are
                            // skipped.
                            if (p == null) {
                                continue;
                            }
                            Vec2 coordinate = mapView.mapModelToScreen2D(p);
                            if (coordinate == null) {
                                continue;
                            }
                            float pointX = coordinate.values[0];
                            float pointY = coordinate.values[1];
                            // Draw the line from the beacon to the closest wall intersection
                            canvas.drawLine(apX, apY, pointX, pointY, mBlackStrokePaint);
                            // The distance is in map units, formatted with Locale.US so the
                            // decimal separator is always a dot, e.g. "2.35".
                            String distanceToWall = String.format(Locale.US, "%.02f",
                                            distanceBetween(p, d.getPoint()));
                            // The label is pushed along the sign of each axis of the line, past
                            // the circle by 1.5 radii plus two text heights; an axis moving less
                            // than 0.01 px gets no offset, so a line straight to the right gets a
                            // label only to the right of the beacon.
                            float refX = (pointX - apX) / 2f;
                            float refY = (pointY - apY) / 2f;
                            float offsetX = 0f;
                            float offsetY = 0f;
                            if (Math.abs(refX) > .01) {
                                offsetX = apRadius * 1.5f + mProximityIdPaint.getTextSize() * 2f;
                                offsetX *= Math.signum(refX);
                            }
                            if (Math.abs(refY) > .01) {
                                offsetY = apRadius * 1.5f + mProximityIdPaint.getTextSize() * 2f;
                                offsetY *= Math.signum(refY);
                            }

                            canvas.drawText(distanceToWall, apX + offsetX, apY + offsetY, mProximityIdPaint);
                        }
                    }
                    else {
                        // Draw cross hair if we are touching the AP
                        canvas.drawLine(apX - crosshairsSize, apY, apX + crosshairsSize, apY,
                                mBlackStrokePaint);
                        canvas.drawLine(apX, apY - crosshairsSize, apX, apY + crosshairsSize,
                                mBlackStrokePaint);
                    }
                }
            }
        }
    }

    /**
     * Euclidean distance in map units.
     */
    private static double distanceBetween(PointF p0, PointF p1) {
        return Math.hypot(p0.x - p1.x, p0.y - p1.y);
    }
    /**
     * Casts four rays from the beacon along the camera-rotated axes, each toward a point 100 units
     * away, and keeps the closest intersection with any building, room, wall or area way. The
     * result always has four entries, null where there is no hit. At rotation 0 the targets are
     * (x+100, y), (x-100, y), (x, y+100) and (x, y-100).
     */
    public List<PointF> getCrosshairDistancesToWalls(FloorPlan floorPlan, DrawableBeacon n,
                                                     double rotation) {

        List<Way> ways = new ArrayList<Way>(floorPlan.getBuildings());
        ways.addAll(floorPlan.getRooms());
        ways.addAll(floorPlan.getWalls());
        ways.addAll(floorPlan.getAreas());

        float nX = n.getX();
        float nY = n.getY();
        List<PointF> lineNodes = new ArrayList<PointF>();

        float cosV = (float) Math.cos(rotation);
        float sinV = (float) Math.sin(rotation);

        PointF p0 = new PointF(nX + 100f * cosV, nY - 100f * sinV);
        PointF p1 = new PointF(nX - 100f * cosV, nY + 100f * sinV);
        PointF p2 = new PointF(nX + 100f * sinV, nY + 100f * cosV);
        PointF p3 = new PointF(nX - 100f * sinV, nY - 100f * cosV);

        lineNodes.add(p0);
        lineNodes.add(p1);
        lineNodes.add(p2);
        lineNodes.add(p3);

        List<PointF> nodes = new ArrayList<PointF>();
        for (PointF lineNode : lineNodes) {
            PointF closest = Way.closestIntersection(n.getPoint(), lineNode, ways);
            nodes.add(closest);
        }

        return nodes;
    }

    /**
     * Hit-tests the tap in map coordinates; only the first beacon in range counts, and every other
     * beacon is deselected.
     */
    @Override
    public boolean onSingleTapUp(MapView mapView, final float x, final float y) {
        synchronized (LOCK) {

            mClosestNodes = null;

            boolean beaconClosest = false;
            if (!mIntractable || !mEnabled || mBeacons == null || mRadius <= 0f) {
                return false;
            }

            PointF p = screenToMap(mapView, x, y);
            if (p == null) {
                return beaconClosest;
            }
            for (int i = 0; i < mDrawables.size(); i++) {
                DrawableBeacon n = mDrawables.get(i);
                // Compares squared distances, e.g. a tap 0.5 units away with radius 1 gives 0.25 <
                // 1, a hit; once a hit is found, later overlapping beacons are treated as out of
                // range.
                boolean inRange = !beaconClosest && Math.pow(n.getX() - p.x, 2)
                        + Math.pow(n.getY() - p.y, 2) < Math.pow(mRadius, 2);
                if (inRange) {
                    beaconClosest = true;
                    // First tap selects the beacon; tapping a selected beacon
                    // deselects it and notifies the listener.
                    if (n.getClicked()) {
                        n.setClicked(!n.getClicked());
                        // mListener must be set before a second tap on a beacon reaches this line.
                        mListener.onBeaconClicked(this, mDrawnBeacons.get(i));
                    }
                    else {
                        n.setClicked(!n.getClicked());
                    }
                }
                else {
                    n.setClicked(false);
                }
                invalidate();
            }

            return beaconClosest;
        }
    }

    /**
     * Starts a press only on a beacon that is already selected and within radius, toggles its
     * pressed flag, and records its current screen position as the drag origin; returning true
     * claims the gesture.
     */
    @Override
    public boolean onDown(MapView mapView, float x, float y) {
        synchronized (LOCK) {

            mIsDown = true;
            mIsTouched = false;
            mClosestNodes = null;

            if (!mIntractable || !mEnabled || mBeacons == null || mRadius <= 0f) {
                return false;
            }

            PointF p = screenToMap(mapView, x, y);
            if (p == null) {
                return mIsTouched;
            }

            for (DrawableBeacon n : mDrawables) {

                boolean inRange = n.getClicked() && Math.pow(n.getX() - p.x, 2) + Math.pow(n.getY() - p.y, 2) < Math.pow(mRadius, 2);
                if (inRange) {
                    n.setPressed(!n.isPressed());
                    if (n.isPressed()) {
                        Vec2 downAt = mapView.mapModelToScreen2D(n.getPoint());
                        n.setDownAt(downAt);
                    }
                    mIsTouched = true;
                    invalidate();
                    break;
                }
            }

            return mIsTouched;
        }
    }

    /**
     * Commits each pressed beacon: converts its captured screen position back to map coordinates,
     * then to latitude and longitude on the beacon's own building and floor, and saves the result
     * on a background thread. Any failed conversion returns at once and leaves the remaining
     * beacons unvisited.
     */
    @Override
    public void onActionUp(MapView mapView, float x, float y) {
        synchronized (LOCK) {
            mIsDown = false;
            mClosestNodes = null;
            if (!mIntractable || !mEnabled || mBeacons == null || mRadius <= 0f) {
                return;
            }

            for (int i = 0; i < mDrawables.size(); i++) {
                DrawableBeacon n = mDrawables.get(i);
                if (n.isPressed()) {
                    n.setPressed(false);
                    Vec2 downAt = n.getDownAt();
                    if (downAt == null) {
                        return;
                    }
                    PointF p = screenToMap(mapView, downAt.values[0], downAt.values[1]);
                    if (p == null) {
                        return;
                    }
                    // Moves the shared PointF in place, because the drawable's point field is
                    // final.
                    n.getPoint().set(p);
                    final BleBeacon beacon = mDrawnBeacons.get(i);
                    GeoPoint latLng = mapView.getProjection().getGeoPoint(new Location(p,
                            beacon.getBuildingId(), beacon.getFloorId()));
                    if (latLng == null) {
                        return;
                    }

                    beacon.setLatitude(latLng.getLatitude());
                    beacon.setLongitude(latLng.getLongitude());
                    new Thread() {
                        @Override public void run() {
                            SetupDatabase db = SetupDatabase.getInstance(mAppContext);
                            db.updateBeacon(beacon);
                        }
                    }.start();
                    invalidate();
                }
            }
        }
    }
}
