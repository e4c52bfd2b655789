/*
 * Turns the ways of a floor plan or campus map into a MapScene of filled polygons and outline
 * polylines, each tagged with a draw order. The two public entry points walk the map's way lists
 * in a fixed sequence and hand each way to wayToPolyFill and wayToPolyLines. Those methods read
 * the way's nodes and holes, then ask a SceneContext for door tests and styling before adding the
 * shape to the scene that context owns. For floor plans, outlines are split at door edges so each
 * door leaves a gap in the drawn line. Areas and rooms with a uuid get a fill colour that can
 * follow room availability.
 */
package com.velnenor.sonymap.mapview;

import android.graphics.PointF;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.floorplan.CampusMap;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.Node;
import com.velnenor.sonymap.floorplan.Style;
import com.velnenor.sonymap.floorplan.Way;
import com.velnenor.sonymap.renderer.ColorRef;
import com.velnenor.sonymap.renderer.DynamicData;
import com.velnenor.sonymap.renderer.MapScene;
import com.velnenor.sonymap.renderer.PolyBase;
import com.velnenor.sonymap.renderer.PolyFill;
import com.velnenor.sonymap.renderer.PolyLine;

import java.util.List;
import java.util.Map;

/**
 * Creates a MapScene from a FloorPlan or a CampusMap.
 */
public class SceneBuilder {
    private static final Class<?> TAG = SceneBuilder.class;

    private SceneBuilder() { }

    /**
     * Building fills get order 0 and every outline gets order 4, so outlines draw above the fills
     * of areas (1) and rooms (2).
     */
    public static MapScene ofFloorPlan(FloorPlan floorPlan) {
        FloorPlanSceneContext sc = new FloorPlanSceneContext(floorPlan, new MapScene());
        
        for (Way way : floorPlan.getBuildings()) {
            wayToPolyFill(sc, way, 0);
            wayToPolyLines(sc, way, 4);
        }

        // Must come after the building loop, because only fills added while this flag is set can
        // get a DynamicColorRef, which keeps building fills static.
        sc.setDynamicColors(true);
        
        for (Way way : floorPlan.getAreas()) {
            wayToPolyFill(sc, way, 1);
            wayToPolyLines(sc, way, 4);
        }

        for (Way way : floorPlan.getRooms()) {
            wayToPolyFill(sc, way, 2);
            wayToPolyLines(sc, way, 4);
        }

        sc.setDynamicColors(false);

        for (Way way : floorPlan.getWalls()) {
            wayToPolyLines(sc, way, 4);
        }

        return sc.scene();
    }

    /**
     * Campus order is area fills 0, area outlines 1, roads 2, building fills 3 and building
     * outlines 4. The campus context never reports a door, so each outline becomes a single
     * polyline.
     */
    public static MapScene ofCampusMap(CampusMap campusMap) {
        CampusMapSceneContext sc = new CampusMapSceneContext(campusMap, new MapScene());

        for (Way way : campusMap.getAreas()) {
            wayToPolyFill(sc, way, 0);
            wayToPolyLines(sc, way, 1);
        }

        for (Way way : campusMap.getRoads()) {
            wayToPolyLines(sc, way, 2);
        }

        for (Way way : campusMap.getBuildings()) {
            wayToPolyFill(sc, way, 3);
            wayToPolyLines(sc, way, 4);
        }

        return sc.scene();
    }

    /**
     * Expects at least one node, since wayClosed reads the first and last elements.
     */
    private static void buildOutline(PolyBase p, List<Node> nodes) {
        boolean wayClosed = wayClosed(nodes);

        p.setClosed(wayClosed);

        // For example, a closed ring [A,B,C,A] yields points A,B,C with closed set, while an open
        // [A,B,C] yields all three points.
        int endIndex = wayClosed ? nodes.size() - 1 : nodes.size();  // omit last point if closed (polygon is duplicate of first one)

        for (int i = 0; i < endIndex; ++i) {
            Node n = nodes.get(i);
            p.addPoint(new PointF(n.getX(), n.getY()));
        }
    }

    private static void addOutline(PolyBase p, Way way) {
        List<Node> nodes = way.getNodes();

        // A way with zero or one node adds no points, but wayToPolyFill still styles and adds the
        // empty PolyFill.
        if (nodes.size() <= 1) {
            if (Debug.DEBUGMODE) Debug.D.logW(TAG, "degenerate way=" + way.getId() + ", nodes="
                    + nodes.size());
            return;
        }
        buildOutline(p, nodes);
    }

    private static void addHoles(PolyFill p, Way way) {
        for (List<Node> nodes : way.getHoles()) {
            PolyBase hole = new PolyBase();
            buildOutline(hole, nodes);
            // Checks the outer polygon's closed flag set by addOutline, not the hole's; when the
            // outer polygon is open, the built hole is dropped.
            if (p.isClosed()) {
                p.addHole(hole);
            } else {
                if (Debug.DEBUGMODE) Debug.D.logW(TAG, "skipped open hole in way=" + way.getId());
            }
        }
    }

    /**
     * Compares with Node.equals, so a single-node list counts as closed.
     */
    private static boolean wayClosed(List<Node> nodes) {
        Node first = nodes.get(0);
        Node last = nodes.get(nodes.size()-1);
        return first.equals(last);
    }

    /**
     * Holes must be added after the outline so that p.isClosed reflects the outer ring.
     */
    private static void wayToPolyFill(SceneContext sc, Way way, int order) {
        PolyFill p = new PolyFill();

        addOutline(p, way);
        addHoles(p, way);

        sc.stylePolyFill(way, p);
        p.setDrawOrder(order);

        sc.scene().addPolyFill(p);
    }

    /**
     * Add multiple polyline segments for a way.  This is done to account for doors.
     */
    private static void wayToPolyLines(SceneContext sc, Way way, int order) {
        // The outer ring and each hole are split at doors independently, with the same draw order
        // and styling.
        wayToPolyLinesHelper(sc, way.getNodes(), way, order);
        for (List<Node> hole : way.getHoles()) {
            wayToPolyLinesHelper(sc, hole, way, order);
        }
    }

    private static void wayToPolyLinesHelper(SceneContext sc, List<Node> nodes, Way way, int order) {
        int count = nodes.size();

        // skip degenerate shapes
        if (count <= 1) {
            if (Debug.DEBUGMODE) Debug.D.logW(TAG, "degenerate way=" + way.getId()
                    + ", nodes=" + nodes.size());
            return;
        }

        boolean wayClosed = wayClosed(nodes);
        if (wayClosed) {
            // From here, count is the number of distinct vertices, and for a closed ring it is
            // also the number of edges.
            --count; // Make the closing vertex not be part of the way
        }

        // Find start of first line
        int startOfs = 0;
        // For a closed ring, the scan starts at the first door edge so no run is cut at the
        // closing vertex. If no edge is a door, startOfs reaches count and the modulo below wraps
        // it to 0.
        while (wayClosed && startOfs < count) {
            Node cur = nodes.get(startOfs);
            Node next = nodes.get((startOfs+1) % count);
            if (sc.isDoor(cur, next)) {
                break;
            }
            ++startOfs;
        }
        startOfs %= count;

        // Create one polyline segment for each sequence of non-door segments
        for (int curOfs = startOfs; curOfs - startOfs < count; ) {
            curOfs = scanSegment(sc, nodes, count, curOfs, wayClosed, way, order);
        }
    }

    private static int scanSegment(SceneContext sc, List<Node> nodes, int count, int startOfs, boolean wayClosed, Way way, int order) {
        int curOfs = startOfs;
        // A closed ring may scan up to count edges, wrapping around, while an open way of count
        // nodes has count-1 edges minus those already passed; for an open [A,B,C] from 0 that is
        // 2.
        int maxSegs = wayClosed ? count : (count - 1) - startOfs;

        while (curOfs - startOfs < maxSegs) {
            Node curNode = nodes.get(curOfs % count);
            Node nextNode = nodes.get((curOfs + 1) % count);
            if (sc.isDoor(curNode, nextNode)) {
                break; // curNode is currently the last node of this segment
            }
            ++curOfs;
        }
        // A zero-length run means the first edge was a door, so nothing is drawn and returning
        // startOfs+1 steps over that edge.
        if (curOfs - startOfs > 0) {
            // True only when a closed ring was scanned all the way round with no door. For
            // example, a doorless square runs from 0 to 4, then curOfs drops to 3 and points
            // A,B,C,D are added.
            boolean closed = wayClosed && curOfs - startOfs == count;

            PolyLine p = new PolyLine();
            p.setDrawOrder(order);
            p.setClosed(closed);

            if (closed) {
                // The polyline is closed and has no door, do not add last point twice.
                --curOfs;
            }

            // Add points
            for (int ofs = startOfs; ofs < curOfs + 1; ++ofs) {
                // The modulo wraps offsets past the end of a closed ring back to its start, so a
                // run crossing the closing vertex stays contiguous.
                Node n = nodes.get(ofs % count);
                p.addPoint(new PointF(n.getX(), n.getY()));
            }

            sc.stylePolyLine(way, p);

            sc.scene().addPolyLine(p);
        }
        // Next polyline will start at curOfs+1
        return curOfs + 1;
    }

    // Subclassed to simplify creation of map scene for campus map and floor plan
    private static abstract class SceneContext {
        /**
         * The one scene that every shape built from this context is added to.
         */
        final MapScene mMapScene;

        SceneContext(MapScene mapScene) {
            mMapScene = mapScene;
        }

        MapScene scene() {
            return mMapScene;
        }

        /**
         * Answers whether the edge between two consecutive nodes is a door, which decides where
         * outlines split.
         */
        abstract boolean isDoor(Node a, Node b);
        abstract void stylePolyFill(Way way, PolyFill p);
        abstract void stylePolyLine(Way way, PolyLine p);
    }

    private static class CampusMapSceneContext extends SceneContext {
        final CampusMap mCampusMap;

        public CampusMapSceneContext(CampusMap campusMap, MapScene mapScene) {
            super(mapScene);
            mCampusMap = campusMap;
        }

        boolean isDoor(Node a, Node b) {
            // Campus outlines are never split.
            return false;
        }

        public void stylePolyFill(Way way, PolyFill p) {
            int staticColor = mCampusMap.getStyle().getFillColor(way);
            ColorRef fillColor = new ColorRef.StaticColorRef(staticColor);

            p.setFillColor(fillColor);
        }

        public void stylePolyLine(Way way, PolyLine p) {
            final Style style = mCampusMap.getStyle();
            p.setLineWidth(style.getLineWidth(way));
            p.setLineColor(style.getLineColor(way));
        }
    }

    private static class FloorPlanSceneContext extends SceneContext {
        final FloorPlan mFloorPlan;
        /**
         * Toggled by ofFloorPlan; while false, every fill gets a static colour.
         */
        boolean mDynamicColors = false;

        public FloorPlanSceneContext(FloorPlan floorPlan, MapScene mapScene) {
            super(mapScene);
            mFloorPlan = floorPlan;
        }

        public void setDynamicColors(boolean dynamicColors) {
            mDynamicColors = dynamicColors;
        }

        boolean isDoor(Node a, Node b) {
            return mFloorPlan.isDoor(a, b);
        }

        public void stylePolyFill(Way way, PolyFill p) {
            final int staticColor = mFloorPlan.getStyle().getFillColor(way);
            final ColorRef fillColor;

            // A room added while the flag is set and with a non-null uuid gets a DynamicColorRef
            // carrying the style's fill as its fallback. A building, or a way whose uuid is null,
            // gets a static colour.
            if (mDynamicColors && needsDynamicColor(way)) {
                fillColor = new DynamicColorRef(mFloorPlan.getStyle(), way.getUuid(), staticColor);
            } else {
                fillColor = new ColorRef.StaticColorRef(staticColor);
            }

            p.setFillColor(fillColor);
        }

        private boolean needsDynamicColor(Way way) {
            return way.getUuid() != null;
        }

        public void stylePolyLine(Way way, PolyLine p) {
            final Style style = mFloorPlan.getStyle();
            p.setLineWidth(style.getLineWidth(way));
            p.setLineColor(style.getLineColor(way));
        }
    }

    /**
     * ColorRef a static color by default, but has a function getDynamic(DynamicData) to
     * compute dynamic color.
     */
    private static class DynamicColorRef implements ColorRef {

        private final Style mStyle;
        /**
         * Key looked up in the room status map at draw time.
         */
        private final String mUuid;
        private final int mStaticColor;

        DynamicColorRef(Style style, String uuid, int staticColor) {
            mStyle = style;
            mUuid = uuid;
            mStaticColor = staticColor;
        }

        /**
         * Get color that does not depend on dynamic status data
         */
        public int getStatic() {
            return mStaticColor;
        }

        public boolean isDynamic() {
            // True for every instance, even if no status turns up for this uuid later.
            return true;
        }

        /**
         * Returns null when the map has no entry for the uuid or the entry has no availability.
         */
        private RoomStatus.Availability roomAvailability(Map<String, RoomStatus> roomStatus) {
            RoomStatus status = roomStatus.get(mUuid);
            if (status == null) return null;
            if (status.availability == null) return null;
            return status.availability;
        }

        /**
         * Get color from the room availability in the dynamic data.
         */
        public int getDynamic(DynamicData status) {
            // A room without status data keeps its static fill colour.
            RoomStatus.Availability availability = roomAvailability(status.roomStatus());
            if (availability != null) {
                return mStyle.availabilityColor(availability);
            } else {
                return mStaticColor;
            }
        }
    }

}
