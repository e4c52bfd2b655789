/*
 * Resolves rendering styles for floor plans and campus maps by running fixed, ordered rule lists
 * over every way and point of interest when a style is constructed. Each constructor walks the
 * map's item lists and passes each item to applyWayRules or applyPoiRules. The rules store the
 * values they resolve through the StyleContext callbacks into sparse arrays keyed by way or node
 * id. After construction the getters only look those ids up and fall back to the default
 * constants, so a style reflects the map as it was when the style was built.
 */
package com.velnenor.sonymap.floorplan;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.RoomStatus;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Floor plan styling. Icons, colors, line widths and such are resolved when this class is created,
 * by applying a hardcoded set of rules to the data in the domain objects.
 */
public abstract class Style {
    /**
     * BaseStyleImpl returns this from getBackgroundColor, and neither of its subclasses here
     * overrides it; it is public so other code can use the same color.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = 0xfff2f3f5;

    /**
     * These are the fallbacks the BaseStyleImpl getters return for a way id that no rule stored a
     * value for; the floor-plan rules also reuse them, so thick walls and atriums get the default
     * values explicitly.
     */
    private static final int DEFAULT_FILL_COLOR = 0xfff0f0f0;
    private static final int DEFAULT_LINE_COLOR = 0xff4b4a4b;
    /**
     * Shared LineWidth instance, returned for every unstyled way and also passed to the thick-wall
     * rule.
     */
    private static final LineWidth DEFAULT_LINE_WIDTH = LineWidth.dpAndModelFine(0.5f, 0.05f);

    /** A style without rules, where every item gets the default values. */
    public static final Style EMPTY = new BaseStyleImpl();

    public abstract int getBackgroundColor();
    public abstract int getLineColor(Way way);
    /**
     * Returns the line width of a way.
     *
     * @param way The way to evaluate the width of.
     * @return The line width of the way.
     */
    public abstract LineWidth getLineWidth(Way way);
    public abstract int getFillColor(Way way);
    /**
     * Returns a drawable resource id for the poi, or -1 from BaseStyleImpl when no rule stored an
     * icon for its node.
     */
    public abstract int getIconResId(Poi poi);

    /**
     * All floor-plan rules run here, in the constructor, so the cost is paid once and each later
     * getter call is a sparse-array lookup.
     */
    public static Style ofFloor(FloorPlan floor, DomainCache cache) {
        return new FloorPlanStyleImpl(floor, cache);
    }

    /**
     * Campus counterpart of ofFloor: the campus rules are evaluated in the constructor in the same
     * eager way.
     */
    public static Style ofCampus(CampusMap campus, DomainCache cache) {
        return new CampusStyleImpl(campus, cache);
    }

    /**
     * Maps the availability to a color to be rendered on the map. Free rooms, including
     * those booked soon, get one color and all others another.
     *
     * @param availability The availability to map.
     * @return The corresponding color.
     */
    public int availabilityColor(RoomStatus.Availability availability) {
        // A null availability makes this switch throw NullPointerException; every enum constant
        // other than FREE and FREE_BOOKED_SOON, including any added later, gets the second color.
        switch (availability) {
            case FREE:
            case FREE_BOOKED_SOON:
                return 0xFFa3d4c9;
            default:
                return 0xFFf5a8a1;
        }
    }

    /**
     * Keeps the styles resolved by the rules per way and node id. Items without a resolved
     * style get the default values.
     */
    static class BaseStyleImpl extends Style implements StyleContext {
        /**
         * mIconResId is keyed by node id and the other three arrays by way id; put replaces an
         * earlier value, so the last value stored for an id wins.
         */
        private final SparseIntArray mIconResId = new SparseIntArray();
        private final SparseIntArray mFillColor = new SparseIntArray();
        private final SparseIntArray mLineColor = new SparseIntArray();
        private final SparseArray<LineWidth> mLineWidth = new SparseArray<>();

        /**
         * The scan stops at the first rule whose applyPoi returns true, so list order is priority
         * and later rules never see that poi.
         */
        protected void applyPoiRules(List<Rule> rules, Poi poi, DomainCache cache) {
            for (Rule rule : rules) {
                if (rule.applyPoi(this, poi, cache)) {
                    break;
                }
            }
        }

        /**
         * Same first-true scan for ways; each call covers one list, so the fill and line lists are
         * scanned separately and a way can be styled by one rule from each.
         */
        protected void applyWayRules(List<Rule> rules, Way way, DomainCache cache) {
            for (Rule rule : rules) {
                if (rule.applyWay(this, way, cache)) {
                    break;
                }
            }
        }

        @Override
        public void iconRes(int nodeId, int resId) {
            mIconResId.put(nodeId, resId);
        }

        @Override
        public void fillColor(int wayId, int color) {
            mFillColor.put(wayId, color);
        }

        @Override
        public void lineColor(int wayId, int color) {
            mLineColor.put(wayId, color);
        }

        @Override
        public void lineWidth(int wayId, LineWidth width) {
            mLineWidth.put(wayId, width);
        }

        @Override
        public int getIconResId(Poi poi) {
            // -1 marks a poi with no icon, because no resource id was stored for its node.
            return mIconResId.get(poi.getNode().getId(), -1);
        }

        @Override
        public int getFillColor(Way way) {
            return mFillColor.get(way.getId(), DEFAULT_FILL_COLOR);
        }

        @Override
        public LineWidth getLineWidth(Way way) {
            return mLineWidth.get(way.getId(), DEFAULT_LINE_WIDTH);
        }

        @Override
        public int getLineColor(Way way) {
            return mLineColor.get(way.getId(), DEFAULT_LINE_COLOR);
        }

        @Override
        public int getBackgroundColor() {
            return DEFAULT_BACKGROUND_COLOR;
        }
    }

    private static class CampusStyleImpl extends BaseStyleImpl {

        /**
         * These static lists are shared by all instances and are filled once by the static block
         * below, during class initialization and before any constructor runs.
         */
        private static final List<Rule> sFillRules = new ArrayList<>();
        private static final List<Rule> sLineRules = new ArrayList<>();

        /**
         * Areas and buildings go through both fill and line rules; roads go only through line
         * rules, so they always report the default fill color.
         */
        CampusStyleImpl(CampusMap map, DomainCache cache) {
            for (Way area : map.getAreas()) {
                applyWayRules(sFillRules, area, cache);
                applyWayRules(sLineRules, area, cache);
            }

            for (Way building : map.getBuildings()) {
                applyWayRules(sFillRules, building, cache);
                applyWayRules(sLineRules, building, cache);
            }

            for (Way road : map.getRoads()) {
                applyWayRules(sLineRules, road, cache);
            }
        }

        static {
            // Each width is built once and shared by several highway values, e.g. trunk and
            // motorway both use the coarse 26-unit model-space width.
            LineWidth motorway = LineWidth.modelSpace(26, LineWidth.Detail.COARSE);
            LineWidth road = LineWidth.dpAndModelCoarse(3f, 14);
            LineWidth serviceRoad = LineWidth.modelSpace(8, LineWidth.Detail.COARSE);
            LineWidth path = LineWidth.modelSpace(3, LineWidth.Detail.COARSE);
            int roadColor = 0xfffbfbfb;
            sLineRules.add(new Rule.LineRule("highway", "trunk", roadColor, motorway));
            sLineRules.add(new Rule.LineRule("highway", "motorway", roadColor, motorway));
            sLineRules.add(new Rule.LineRule("highway", "motorway_link", roadColor, serviceRoad));
            sLineRules.add(new Rule.LineRule("highway", "primary", roadColor, road));
            sLineRules.add(new Rule.LineRule("highway", "secondary", roadColor, road));
            sLineRules.add(new Rule.LineRule("highway", "tertiary", roadColor, road));
            sLineRules.add(new Rule.LineRule("highway", "service", roadColor, serviceRoad));
            sLineRules.add(new Rule.LineRule("highway", "residential", roadColor, serviceRoad));
            sLineRules.add(new Rule.LineRule("highway", "cycleway", roadColor, path));
            sLineRules.add(new Rule.LineRule("highway", "path", roadColor, path));

            // Grass and buildings get line color 0 and LineWidth.ZERO in place of the default
            // outline; their fills come from the two fill rules below.
            sLineRules.add(new Rule.LineRule("landuse", "grass", 0, LineWidth.ZERO));
            sLineRules.add(new Rule.LineRule("building", null, 0, LineWidth.ZERO));
            sFillRules.add(new Rule.FillRule("landuse", "grass", 0xffd9e8d4));
            sFillRules.add(new Rule.FillRule("building", null, 0xffe1e1e3));
        }
    }

    static class FloorPlanStyleImpl extends BaseStyleImpl {
        /**
         * Same static-list pattern as the campus style, with an extra list for poi icons.
         */
        private static final List<Rule> sIconRules = new ArrayList<>();
        private static final List<Rule> sFillRules = new ArrayList<>();
        private static final List<Rule> sLineRules = new ArrayList<>();

        /**
         * Passes run in this order: buildings, areas, rooms, walls, then pois. If a way id is in
         * two lists, values stored in the later pass replace those from the earlier one.
         */
        FloorPlanStyleImpl(FloorPlan floorPlan, DomainCache cache) {
            for (Way building : floorPlan.getBuildings()) {
                applyWayRules(sFillRules, building, cache);
                applyWayRules(sLineRules, building, cache);
            }

            for (Way area : floorPlan.getAreas()) {
                applyWayRules(sFillRules, area, cache);
                applyWayRules(sLineRules, area, cache);
            }

            for (Way room : floorPlan.getRooms()) {
                applyWayRules(sFillRules, room, cache);
                applyWayRules(sLineRules, room, cache);
            }

            // Walls get only line rules; pois get only icon rules, stored by node id rather than
            // way id.
            for (Way wall : floorPlan.getWalls()) {
                applyWayRules(sLineRules, wall, cache);
            }

            for (Poi poi : floorPlan.getPois()) {
                applyPoiRules(sIconRules, poi, cache);
            }
        }

        static {
            sIconRules.add(new Rule.PoiIcon("collaboration", R.drawable.poi_area_collaboration));
            sIconRules.add(new Rule.PoiIcon("focus", R.drawable.poi_area_focus));
            sIconRules.add(new Rule.PoiIcon("openwork", R.drawable.poi_area_openwork));
            sIconRules.add(new Rule.PoiIcon("quiet", R.drawable.poi_area_quiet));
            sIconRules.add(new Rule.PoiIcon("coffee", R.drawable.poi_coffee));
            sIconRules.add(new Rule.PoiIcon("defibrillator", R.drawable.poi_defibrillator));
            sIconRules.add(new Rule.PoiIcon("elevator", R.drawable.poi_elevator));
            sIconRules.add(new Rule.PoiIcon("emergency_exit", R.drawable.poi_emergency_exit));
            sIconRules.add(new Rule.PoiIcon("gym", R.drawable.poi_gym));
            sIconRules.add(new Rule.PoiIcon("handicap", R.drawable.poi_handicap));
            sIconRules.add(new Rule.PoiIcon("lab", R.drawable.poi_lab));
            sIconRules.add(new Rule.PoiIcon("printer", R.drawable.poi_printer));
            sIconRules.add(new Rule.PoiIcon("reception", R.drawable.poi_reception));
            sIconRules.add(new Rule.PoiIcon("restaurant", R.drawable.poi_restaurant));
            sIconRules.add(new Rule.PoiIcon("resting_room", R.drawable.poi_resting_room));
            sIconRules.add(new Rule.PoiIcon("restroom", R.drawable.poi_restroom));
            sIconRules.add(new Rule.PoiIcon("restroom_men", R.drawable.poi_restroom_men));
            sIconRules.add(new Rule.PoiIcon("restroom_women", R.drawable.poi_restroom_women));
            sIconRules.add(new Rule.PoiIcon("revolving_door", R.drawable.poi_revolving_door));
            sIconRules.add(new Rule.PoiIcon("shop", R.drawable.poi_shop));
            sIconRules.add(new Rule.PoiIcon("shower", R.drawable.poi_shower));
            sIconRules.add(new Rule.PoiIcon("steps", R.drawable.poi_steps));
            sIconRules.add(new Rule.PoiIcon("vending_machine", R.drawable.poi_vending_machine));

            // The thick-wall rule comes before the generic wall rule so that, when it returns
            // true, the scan stops there: thick walls keep the default color and width instead of
            // the thinner wall width.
            sLineRules.add(new Rule.LineRule("wall:type", "thick", DEFAULT_LINE_COLOR, DEFAULT_LINE_WIDTH));
            sLineRules.add(new Rule.LineRule("wall", "yes", 0xffa4a5a4, LineWidth.dpAndModelFine(0.5f, 0.025f)));
            sLineRules.add(new Rule.LineRule("building", "yes", DEFAULT_LINE_COLOR, LineWidth.dpAndModelFine(1f, 0.1f)));
            // Misc and wall-less areas get line color 0 and LineWidth.ZERO.
            sLineRules.add(new Rule.LineRule("area:type", "misc", 0, LineWidth.ZERO));
            sLineRules.add(new Rule.LineRule("area:type", "nowalls", 0, LineWidth.ZERO));

            // Specific area types and the meeting-room rules come before the generic area and
            // building fills below, so they are checked first.
            sFillRules.add(new Rule.FillRule("area:type", "entranceicon", 0xff474747));
            sFillRules.add(new Rule.FillRule("area:type", "atrium", DEFAULT_FILL_COLOR));
            sFillRules.add(new Rule.RoomTypeUnrestrictedColorRule("meeting", 0xffc1c1c1));
            sFillRules.add(new Rule.RoomTypeUnrestrictedColorRule("meetingroom", 0xffc1c1c1));
            sFillRules.add(new Rule.FillRule("area", "yes", 0xffffffff));
            sFillRules.add(new Rule.FillRule("building", "yes", 0xffffffff));
        }
    }
}
