package com.ericsson.android.indoormaps.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the provider under AUTHORITY. Each nested class names one table's columns and
 * default sort order, plus a content URI and MIME types for the map tables. BaseColumns adds _ID
 * and _COUNT to every table. Each DEFAULT_SORT_ORDER is a raw SQL ORDER BY clause naming columns
 * literally, so renaming a column means editing its sort string too.
 */
public final class IndoorMaps {

	/**
	 * The content authority for this provider.
	 */
	public static final String AUTHORITY = "com.ericsson.provider.IndoorMaps";

	// This class cannot be instantiated
	private IndoorMaps() {
	}

	/**
	 * Buildings table.
	 */
	public static final class Buildings implements BaseColumns {
		/**
		 * The table classes hold only constants; the private constructor keeps them from being
		 * instantiated.
		 */
		private Buildings() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/buildings");

		/**
		 * The MIME type for lists of buildings.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.building";

		/**
		 * The MIME type for a single building.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.building";

		/**
		 * The default sort order for buildings.
		 */
		public static final String DEFAULT_SORT_ORDER = "building_id ASC";

		// Columns
		/**
		 * The buildings identity.
		 */
		public static final String BUILDING_ID = "building_id";

		/**
		 * The buildings name.
		 */
		public static final String NAME = "name";

		/**
		 * The buildings description.
		 */
		public static final String DESCRIPTION = "description";

		/**
		 * The buildings image url.
		 */
		public static final String IMAGE_URL = "image_url";

		/**
		 * The buildings prefix.
		 */
		public static final String PREFIX = "prefix";

		/**
		 * The buildings error email.
		 */
		public static final String ERROR_EMAIL = "error_email";

		/**
		 * The buildings latitude.
		 */
		public static final String LATITUDE = "latitude";

		/**
		 * The buildings longitude.
		 */
		public static final String LONGITUDE = "longitude";

		/**
		 * The buildings default floor.
		 */
		public static final String DEFAULT_FLOOR = "defaultfloor";
	}

	/**
	 * Floors table.
	 */
	public static final class Floors implements BaseColumns {
		private Floors() {
		}

		/**
		 * Floors, Maps and the tag and member tables all share the ".tag" MIME subtype, so a MIME
		 * type alone cannot tell which of them a URI points at.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/floors");

		/**
		 * The MIME type for lists of floors.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.tag";

		/**
		 * The MIME type for a single floor.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.tag";

		/**
		 * The default sort order for floors.
		 */
		public static final String DEFAULT_SORT_ORDER = "floor_id ASC";

		// Columns
		/**
		 * The floors foreign key building identity.
		 */
		public static final String FK_BUILDING_ID = "fk_building_id";

		/**
		 * The floors identity.
		 */
		public static final String FLOOR_ID = "floor_id";

		/**
		 * The floors name.
		 */
		public static final String NAME = "name";

		/**
		 * The floors prefix.
		 */
		public static final String FLOOR_PREFIX = "floor_prefix";
	}

	/**
	 * Maps table.
	 */
	public static final class Maps implements BaseColumns {
		private Maps() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/maps");

		/**
		 * The MIME type for lists of maps.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.tag";

		/**
		 * The MIME type for a single map.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.tag";

		/**
		 * The default sort order for maps.
		 */
		public static final String DEFAULT_SORT_ORDER = "map_id ASC";

        /**
         * Several tables reuse the same column names, such as name, fk_building_id and fk_map_id.
         * Queries joining them need table-qualified names to stay unambiguous.
         */
        public static final String MAP_ID = "map_id";
        public static final String FK_BUILDING_ID = "fk_building_id";
        public static final String FK_FLOOR_ID = "fk_floor_id";
        public static final String NAME = "name";
        public static final String LEVEL = "level";
        public static final String RECOMMENDED_STYLE_ID = "recommended_style_id";
        public static final String LAST_UPDATED = "last_updated";

	}

	/**
	 * Ways table.
	 */
	public static final class Ways implements BaseColumns {
		private Ways() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ways");

		/**
		 * The MIME type for lists of ways.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.way";

		/**
		 * The MIME type for a single way.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.way";

		/**
		 * The default sort order for ways.
		 */
		public static final String DEFAULT_SORT_ORDER = "way_id ASC";

		// Columns
		/**
		 * The ways foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The ways identity.
		 */
		public static final String WAY_ID = "way_id";

	}

	/**
	 * Nodes table.
	 */
	public static final class Nodes implements BaseColumns {
		private Nodes() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/nodes");

		/**
		 * The MIME type for lists of nodes.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.node";

		/**
		 * The MIME type for a single node.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.node";

		/**
		 * The default sort order for nodes.
		 */
		public static final String DEFAULT_SORT_ORDER = "node_id ASC";

		// Columns
		/**
		 * The nodes foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The nodes identity.
		 */
		public static final String NODE_ID = "node_id";

		/**
		 * The nodes x value.
		 */
		public static final String X = "x";

		/**
		 * The nodes y value.
		 */
		public static final String Y = "y";

	}


	/**
	 * WayNodes table.
	 */
	public static final class WayNodes implements BaseColumns {
		private WayNodes() {
		}

		/**
		 * The MIME types are the same as Ways, so the type does not separate a way from its node
		 * list. Sorting is by node_order only, so rows from several ways interleave unless a query
		 * also orders by fk_way_id.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/way_nodes");

		/**
		 * The MIME type for lists of way nodes.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.way";

		/**
		 * The MIME type for a single node of a way.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.way";

		/**
		 * The default sort order for way nodes.
		 */
		public static final String DEFAULT_SORT_ORDER = "node_order ASC";

		// Columns
		/**
		 * The foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The foreign key node identity.
		 */
		public static final String FK_NODE_ID = "fk_node_id";

		/**
		 * The foreign key way identity.
		 */
		public static final String FK_WAY_ID = "fk_way_id";

		/**
		 * The order of the node.
		 */
		public static final String NODE_ORDER = "node_order";
	}

	/**
	 * Way Tags table.
	 */
	public static final class WayTags implements BaseColumns {
		private WayTags() {
		}

		/**
		 * WayTags, NodeTags and RelationTags share the key and value columns. Each row carries
		 * fk_map_id and the id of the way, node or relation it belongs to.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/way_tags");

		/**
		 * The MIME type for lists of way tags.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.tag";

		/**
		 * The MIME type for a single way tag.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.tag";

		/**
		 * The default sort order for way tags.
		 */
		public static final String DEFAULT_SORT_ORDER = "fk_way_id ASC";

		// Columns
		/**
		 * The foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The foreign key way identity.
		 */
		public static final String FK_WAY_ID = "fk_way_id";

		/**
		 * The tag key.
		 */
		public static final String KEY = "key";

		/**
		 * The tag value.
		 */
		public static final String VALUE = "value";
	}

	/**
	 * Node Tags table.
	 */
	public static final class NodeTags implements BaseColumns {
		private NodeTags() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/node_tags");

		/**
		 * The MIME type for lists of node tags.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.tag";

		/**
		 * The MIME type for a single node tag.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.tag";

		/**
		 * The default sort order for node tags.
		 */
		public static final String DEFAULT_SORT_ORDER = "fk_node_id ASC";

		// Columns
		/**
		 * The foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The foreign key node identity.
		 */
		public static final String FK_NODE_ID = "fk_node_id";

		/**
		 * The tag key.
		 */
		public static final String KEY = "key";

		/**
		 * The tag value.
		 */
		public static final String VALUE = "value";
	}

	/**
	 * Relation Tags table.
	 */
	public static final class RelationTags implements BaseColumns {
		private RelationTags() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/relation_tags");

		/**
		 * The MIME type for lists of relation tags.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.tag";

		/**
		 * The MIME type for a single relation tag.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.tag";

		/**
		 * The default sort order for relation tags.
		 */
		public static final String DEFAULT_SORT_ORDER = "fk_relation_id ASC";

		// Columns
		/**
		 * The foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The foreign key relation identity.
		 */
		public static final String FK_RELATION_ID = "fk_relation_id";

		/**
		 * The tag key.
		 */
		public static final String KEY = "key";

		/**
		 * The tag value.
		 */
		public static final String VALUE = "value";
	}

	/**
	 * Relation Members table.
	 */
	public static final class RelationMembers implements BaseColumns {
		private RelationMembers() {
		}

		/**
		 * Members sort by relation_id, while RelationTags uses fk_relation_id; the column names
		 * differ between the two tables.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/relation_members");

		/**
		 * The MIME type for lists of relation members.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ericsson.tag";

		/**
		 * The MIME type for a single relation member.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ericsson.tag";

		/**
		 * The default sort order for relation members.
		 */
		public static final String DEFAULT_SORT_ORDER = "relation_id ASC";

		// Columns
		/**
		 * The foreign key map identity.
		 */
		public static final String FK_MAP_ID = "fk_map_id";

		/**
		 * The relation identity.
		 */
		public static final String RELATION_ID = "relation_id";

		/**
		 * The member reference.
		 */
		public static final String REF = "ref";

		/**
		 * The member role.
		 */
		public static final String ROLE = "role";

		/**
		 * The member type.
		 */
		public static final String TYPE = "type";
	}

	/**
	 * Style documents table.
	 */
	public static final class StyleDocs implements BaseColumns {
		/**
		 * The style tables from here on define no CONTENT_URI or MIME types, so no content URI
		 * built here reaches them.
		 */
		private StyleDocs() {
		}

		/**
		 * The default sort order for style documents.
		 */
		public static final String DEFAULT_SORT_ORDER = "name ASC";

		// Columns
		/**
		 * The style identity.
		 */
		public static final String STYLE_ID = "style_id";

		/**
		 * The style name.
		 */
		public static final String NAME = "name";

		/**
		 * The style last updated.
		 */
		public static final String LAST_UPDATED = "last_updated";
	}

	/**
	 * Style order table.
	 */
	public static final class StyleOrder implements BaseColumns {
		/**
		 * The column is order_number because a bare "order" is an SQL keyword and would need
		 * quoting in every query.
		 */
		private StyleOrder() {
		}

		/**
		 * The default sort order for style order entries.
		 */
		public static final String DEFAULT_SORT_ORDER = "order_number ASC";

		// Columns
		/**
		 * Style document id.
		 */
		public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";

		/**
		 * The style key.
		 */
		public static final String KEY = "key";

		/**
		 * The order.
		 */
		public static final String ORDER = "order_number";
	}

	/**
	 * Style document general styles table.
	 */
	public static final class StyleDocGeneralTags implements BaseColumns {
		private StyleDocGeneralTags() {
		}

		/**
		 * The default sort order for general style tags.
		 */
		public static final String DEFAULT_SORT_ORDER = "fk_style_doc_id ASC";

		// Columns
		/**
		 * Style document id.
		 */
		public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";

		/**
		 * The style key.
		 */
		public static final String KEY = "key";

		/**
		 * The tag color.
		 */
		public static final String COLOR = "color";
	}

	/**
	 * Style styles table.
	 */
	public static final class Styles implements BaseColumns {
		private Styles() {
		}

		/**
		 * The default sort order for styles.
		 */
		public static final String DEFAULT_SORT_ORDER = "fk_style_doc_id ASC";

		// Columns
		/**
		 * Style document id.
		 */
		public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";

		/**
		 * The style key.
		 */
		public static final String KEY = "key";

		/**
		 * The style value.
		 */
		public static final String VALUE = "value";
	}

	/**
	 * Style tags table.
	 */
	public static final class StyleTags implements BaseColumns {
		/**
		 * Each row ties a key and value to a style through fk_style_id and to its document through
		 * fk_style_doc_id.
		 */
		private StyleTags() {
		}

		/**
		 * The default sort order for style tags.
		 */
		public static final String DEFAULT_SORT_ORDER = "fk_style_doc_id, fk_style_id ASC";

		// Columns
		/**
		 * Style id.
		 */
		public static final String FK_STYLE_ID = "fk_style_id";

		/**
		 * Style document id.
		 */
		public static final String FK_STYLE_DOC_ID = "fk_style_doc_id";

		/**
		 * The style key.
		 */
		public static final String KEY = "key";

		/**
		 * The style value.
		 */
		public static final String VALUE = "value";
	}
}
