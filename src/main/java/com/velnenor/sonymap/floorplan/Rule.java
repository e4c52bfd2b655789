/*
 * Defines the rules for styling ways and POIs. Each rule writes icon, line or fill settings into a
 * StyleContext under the item's id and returns whether it matched. Tag rules match a key, and an
 * optional exact value, in the item's tags. Room rules instead look up the way's id tag in the
 * DomainCache and decide from the Room's type and accessibility.
 */
package com.velnenor.sonymap.floorplan;

import com.velnenor.sonymap.domain.Accessibility;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Room;

import java.util.Map;

abstract interface Rule {

    boolean applyWay(StyleContext context, Way way, DomainCache domainCache);

    boolean applyPoi(StyleContext context, Poi poi, DomainCache domainCache);

    public abstract class TagsRule implements Rule {

        public boolean applyPoi(StyleContext context, Poi poi, DomainCache domainCache) {
            // The id given to the context is the node id for a POI and the way id for a way.
            return apply(context, poi.getNode().getId(), poi.getTags());
        }

        @Override
        public boolean applyWay(StyleContext context, Way way,DomainCache domainCache) {
            return apply(context, way.getId(), way.getTags());
        }

        abstract boolean apply(StyleContext context, int id, Map<String, String> tags);
    }

    public abstract class MatchRule extends TagsRule {
        private final String mKey;
        private final String mValue;

        MatchRule(String key, String value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public boolean apply(StyleContext context, int id, Map<String, String> tags) {
            // A null mValue matches any value for the key. For example, a rule with key room and a
            // null value matches both room=yes and room=no. The subclass action runs at most once,
            // on the first matching entry.
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                if (mKey.equals(entry.getKey()) &&
                        (mValue == null || mValue.equals(entry.getValue()))) {
                    apply(context, id);
                    return true;
                }
            }

            return false;
        }

        abstract void apply(StyleContext context, int id);
    }

    class PoiIcon extends MatchRule {

        private final int mIconResId;

        /**
         * Matches items whose poi:type tag equals the given value, and records the icon resource
         * under that item's id.
         */
        PoiIcon(String value, int iconResId) {
            super("poi:type", value);
            mIconResId = iconResId;
        }

        @Override
        void apply(StyleContext context, int id) {
            context.iconRes(id, mIconResId);
        }
    }

    class LineRule extends MatchRule {
        private final int mLineColor;
        private final LineWidth mLineWidth;

        LineRule(String key, String value, int lineColor, LineWidth lineWidth) {
            super(key, value);
            mLineColor = lineColor;
            mLineWidth = lineWidth;
        }

        @Override
        void apply(StyleContext context, int id) {
            // One match sets both the width and the color for the same id.
            context.lineWidth(id, mLineWidth);
            context.lineColor(id, mLineColor);
        }
    }

    class FillRule extends MatchRule {
        private final int mFillColor;

        FillRule(String key, String value, int fillColor) {
            super(key, value);
            mFillColor = fillColor;
        }

        @Override
        void apply(StyleContext context, int id) {
            context.fillColor(id, mFillColor);
        }
    }

    abstract class RoomRule implements Rule {
        @Override
        public boolean applyWay(StyleContext context, Way way, DomainCache domainCache) {
            // The rule applies only when the way has an id tag and the cache knows a room with
            // that id. Otherwise it reports no match.
            String roomId = way.getTags().get("id");
            if (roomId == null) {
                return false;
            }

            Room room = domainCache.roomById(roomId);
            if (room == null) {
                return false;
            }

            return apply(context, way.getId(), room);
        }

        @Override
        public boolean applyPoi(StyleContext context, Poi poi, DomainCache domainCache) {
            // Room rules never apply to POIs.
            return false;
        }

        abstract boolean apply(StyleContext context, int id, Room room);
    }


    class RoomTypeUnrestrictedColorRule extends RoomRule {
        private final String mType;
        private final int mFillColor;

        RoomTypeUnrestrictedColorRule(String type, int fillColor) {
            mType = type;
            mFillColor = fillColor;
        }

        @Override
        public boolean apply(StyleContext context, int id, Room room) {
            // The type must match exactly. Any accessibility other than RESTRICTED passes,
            // including null. A room with a null type never matches, because mType.equals(null) is
            // false.
            if (mType.equals(room.getType()) && Accessibility.RESTRICTED != room.getAccessibility()) {
                context.fillColor(id, mFillColor);
                return true;
            }
            return false;
        }
    }
}
