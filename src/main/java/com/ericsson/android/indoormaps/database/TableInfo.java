/*
 * Holds string constants that name database columns, with one nested holder class per table, so
 * code that builds queries uses a constant instead of spelling the column name. Nothing here runs:
 * each nested class is only a namespace of final strings. These are compile-time constants, so
 * their values are inlined into the classes that read them, and a changed value needs those
 * classes recompiled. Several tables repeat a name such as fk_map_id, so the holder chosen shows
 * intent but yields the same string.
 */
package com.ericsson.android.indoormaps.database;

/**
 * Column names of the tables that DatabaseHelper creates; DatabaseProxy spells the same names.
 */
public final class TableInfo {

    /**
     * The shared row-id column name; Styles repeats the same value in its own _ID.
     */
    public static final String _ID = "_id";

    /**
     * Private, so the holder is never instantiated and only its static constants are used.
     */
    private TableInfo() {
    }

    public static final class Buildings {
        public static final String BUILDING_ID = "building_id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String PREFIX = "prefix";
        public static final String DEFAULTFLOOR = "defaultfloor";
        public static final String ERROR_EMAIL = "error_email";
        public static final String IMAGE_URL = "image_url";
    }

    public static final class Floors {
        public static final String FLOOR_ID = "floor_id";
        /**
         * Same string as Maps.FK_BUILDING_ID, so in a join of floors and maps the bare name is
         * ambiguous and Maps.fk_building_id is the form to use.
         */
        public static final String FK_BUILDING_ID = "fk_building_id";
        /**
         * Same string as Maps.NAME, the clash that the qualified maps.name constant resolves.
         */
        public static final String NAME = "name";
        public static final String FLOOR_PREFIX = "floor_prefix";
    }

    /**
     * The lower-case names are the same columns qualified with the table name, for the join of
     * maps and floors, where both tables have a name column.
     */
    public static final class Maps {
        public static final String MAP_ID = "map_id";
        public static final String FK_FLOOR_ID = "fk_floor_id";
        public static final String FK_BUILDING_ID = "fk_building_id";
        public static final String NAME = "name";
        public static final String LAST_UPDATED = "last_updated";
        public static final String LEVEL = "level";
        public static final String RECOMMENDED_STYLE_ID = "recommended_style_id";
        /**
         * Floors has no level or recommended_style_id column, so LEVEL and RECOMMENDED_STYLE_ID
         * stay unambiguous in that join without a qualified form.
         */
        public static final String name = "maps.name";
        public static final String map_id = "maps.map_id";
        public static final String fk_floor_id = "maps.fk_floor_id";
        public static final String fk_building_id = "maps.fk_building_id";
        public static final String last_updated = "maps.last_updated";
    }

    public static final class Nodes {
        public static final String NODE_ID = "node_id";
        /**
         * Nodes, ways, way nodes and the tag and relation tables all spell this column fk_map_id,
         * so one map's rows are picked out of each table by the same column name.
         */
        public static final String FK_MAP_ID = "fk_map_id";
        public static final String X = "x";
        public static final String Y = "y";
    }

    public static final class Ways {
        public static final String WAY_ID = "way_id";
        public static final String FK_MAP_ID = "fk_map_id";
    }

    public static final class WayNodes {
        public static final String NODE_ORDER = "node_order";
        public static final String FK_WAY_ID = "fk_way_id";
        public static final String FK_NODE_ID = "fk_node_id";
        public static final String FK_MAP_ID = "fk_map_id";
    }

    public static final class WayTags {
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String FK_WAY_ID = "fk_way_id";
        public static final String FK_MAP_ID = "fk_map_id";
    }

    public static final class NodeTags {
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String FK_NODE_ID = "fk_node_id";
        public static final String FK_MAP_ID = "fk_map_id";
    }

    public static final class RelationTags {
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String FK_RELATION_ID = "fk_relation_id";
        public static final String FK_MAP_ID = "fk_map_id";
    }

    public static final class RelationMembers {
        public static final String TYPE = "type";
        public static final String REF = "ref";
        public static final String ROLE = "role";
        /**
         * Spelled relation_id here, while RelationTags names the relation through fk_relation_id,
         * so a join of the two tables must pair these different names.
         */
        public static final String RELATION_ID = "relation_id";
        public static final String FK_MAP_ID = "fk_map_id";
    }

    public static final class StyleDocs {
        public static final String STYLE_ID = "style_id";
        public static final String NAME = "name";
        public static final String LAST_UPDATED = "last_updated";
    }

    public static final class StyleOrder {
        /**
         * StyleOrder, StyleDocGeneralTags, Styles and StyleTags all use this same fk_style_doc_id
         * string.
         */
        public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";
        public static final String ORDER_NUMBER = "order_number";
        public static final String KEY = "key";
    }

    public static final class StyleDocGeneralTags {
        public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";
        public static final String KEY = "key";
        public static final String COLOR = "color";
    }

    public static final class Styles {
        /**
         * Same value as the outer TableInfo._ID, so either constant names the same column.
         */
        public static final String _ID = "_id";
        public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    public static final class StyleTags {
        /**
         * Rows here carry both fk_style_id and fk_style_doc_id, so tags can be filtered by style
         * document directly, without joining through the styles table.
         */
        public static final String FK_STYLE_ID = "fk_style_id";
        public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }
}
