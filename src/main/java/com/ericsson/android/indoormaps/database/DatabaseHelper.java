/*
 * Keeps an SQLite database of indoor map data (buildings, floors, maps, nodes, ways, way nodes,
 * tags and relation members) and of style documents, through Android's SQLiteOpenHelper. onCreate
 * builds fifteen tables from MessageFormat templates, and onUpgrade and onDowngrade drop them all
 * and build them again, so any version change discards every stored row. Callers name a table with
 * the Table enum and pass a DbCtx whose getDb supplies the database. query, insert, bulkInsert,
 * delete and update each map the enum value to a table name in a switch and throw
 * IllegalArgumentException for values they do not handle. query also applies one of the static
 * projection maps built once in the static initializer.
 */
package com.ericsson.android.indoormaps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-instance state beyond what SQLiteOpenHelper keeps, so every table operation depends
 * only on its arguments and the database returned by the DbCtx.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade or
	 * onDowngrade when they differ. Both of those wipe the data, so changing this number empties
	 * the database on every installed copy.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "indoor_maps.db";

	/**
	 * Each table name is used in the CREATE and DROP statements and in the switches below.
	 * Renaming one here does not rename the table in an existing file until the version changes
	 * and the tables are rebuilt.
	 */
	private static final String TABLE_NAME_NODES = "nodes";
	private static final String TABLE_NAME_WAYS = "ways";
	private static final String TABLE_NAME_WAY_TAGS = "way_tags";
	private static final String TABLE_NAME_WAY_NODES = "way_nodes";
	private static final String TABLE_NAME_NODE_TAGS = "node_tags";
	private static final String TABLE_NAME_RELATION_TAGS = "relation_tags";
	private static final String TABLE_NAME_RELATION_MEMBERS = "relation_members";
	private static final String TABLE_NAME_BUILDINGS = "buildings";
	private static final String TABLE_NAME_FLOORS = "floors";
	private static final String TABLE_NAME_MAPS = "maps";
	private static final String TABLE_NAME_STYLE_DOCS = "style_docs";
	private static final String TABLE_NAME_STYLE_DOC_GENERAL_TAGS = "style_doc_general_tags";
	private static final String TABLE_NAME_STYLE_ORDER = "style_order";
	private static final String TABLE_NAME_STYLES = "styles";
	private static final String TABLE_NAME_STYLE_TAGS = "style_tags";

	/**
	 * FLOORS_MAPS_JOIN is not a table but a join that only query accepts. insert handles thirteen
	 * of the other values, bulkInsert eleven, delete fifteen and update three. Any value without a
	 * case throws IllegalArgumentException.
	 */
	public enum Table {
		NODES, WAY_TAGS, BUILDINGS, FLOORS, WAYS, WAY_NODES, NODE_TAGS, RELATION_TAGS, RELATION_MEMBERS, MAPS, STYLE_DOCS, STYLE_ORDER, STYLE_DOC_GENERAL_TAGS, STYLES, STYLE_TAGS, FLOORS_MAPS_JOIN
	}

	/**
	 * Passing a null cursor factory gives the default cursors. The database file is not opened
	 * here; SQLiteOpenHelper opens or creates it on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), "IndoorMapsProvider.DatabaseHelper.onCreate()");
		}

		// MessageFormat fills {n} with element n of the array. For example {0} becomes
		// TABLE_NAME_BUILDINGS, giving "CREATE TABLE buildings (". The building id is UNIQUE, so
		// inserting a second row with the same building id fails.
		final MessageFormat createBuildingForm = new MessageFormat("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, {2} INTEGER NOT NULL UNIQUE, {3} TEXT, {4} TEXT, {5} REAL, {6} REAL, {7} TEXT, {8} INTEGER, {9} TEXT, {10} TEXT )");
		final String createBuildingSql = createBuildingForm.format(new String[] { TABLE_NAME_BUILDINGS, TableInfo._ID, TableInfo.Buildings.BUILDING_ID, TableInfo.Buildings.NAME, TableInfo.Buildings.DESCRIPTION, TableInfo.Buildings.LATITUDE, TableInfo.Buildings.LONGITUDE, TableInfo.Buildings.PREFIX, TableInfo.Buildings.DEFAULTFLOOR, TableInfo.Buildings.ERROR_EMAIL, TableInfo.Buildings.IMAGE_URL });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createBuildingSql);
		}

		db.execSQL(createBuildingSql);

		// The placeholders appear out of numeric order: {7}, the floor prefix, follows the name
		// column. UNIQUE over floor id and building id lets the same floor id occur in different
		// buildings, but only once per building.
		final MessageFormat createFloorForm = new MessageFormat("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL, {4} TEXT, {7} TEXT, UNIQUE({2}, {3}), FOREIGN KEY({3}) REFERENCES {5}({6}))");
		final String createFloorSql = createFloorForm.format(new String[] { TABLE_NAME_FLOORS, TableInfo._ID, TableInfo.Floors.FLOOR_ID, TableInfo.Floors.FK_BUILDING_ID, TableInfo.Floors.NAME, TABLE_NAME_BUILDINGS, TableInfo.Buildings.BUILDING_ID, TableInfo.Floors.FLOOR_PREFIX });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createFloorSql);
		}

		db.execSQL(createFloorSql);

		// A map row is unique per map id, floor id and building id. Level ({11}) and recommended
		// style id ({12}) are nullable integers. The array order must stay aligned with these
		// indexes, since {8}, {9} and {10} are filled from positions 8, 9 and 10.
		final MessageFormat createMapForm = new MessageFormat("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, {2} INTEGER NOT NULL, {3} INTEGER NOT NULL,{8} INTEGER NOT NULL, {4} TEXT, {7} INTEGER, {11} INTEGER, {12} INTEGER, UNIQUE({2}, {3}, {8}) FOREIGN KEY({3}) REFERENCES {5}({6}), FOREIGN KEY({8}) REFERENCES {9}({10}))");
		final String createMapSql = createMapForm.format(new String[] { TABLE_NAME_MAPS, TableInfo._ID, TableInfo.Maps.MAP_ID, TableInfo.Maps.FK_FLOOR_ID, TableInfo.Maps.NAME, TABLE_NAME_FLOORS, TableInfo.Floors.FLOOR_ID, TableInfo.Maps.LAST_UPDATED, TableInfo.Maps.FK_BUILDING_ID, TABLE_NAME_BUILDINGS, TableInfo.Buildings.BUILDING_ID,TableInfo.Maps.LEVEL,TableInfo.Maps.RECOMMENDED_STYLE_ID});
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createMapSql);
		}

		db.execSQL(createMapSql);

		// The composite primary key on node id and map id means a node id only has to be unique
		// within one map. The table has no _id column, which is why the node projection map
		// aliases rowid.
		final MessageFormat createNodeForm = new MessageFormat("CREATE TABLE {0} ({1} INTEGER NOT NULL , {2} INTEGER NOT NULL ,{3} FLOAT, {4} FLOAT, FOREIGN KEY({2}) REFERENCES {5}({6}), PRIMARY KEY ({1}, {2}))");
		final String createNodeSql = createNodeForm.format(new String[] { TABLE_NAME_NODES, TableInfo.Nodes.NODE_ID, TableInfo.Nodes.FK_MAP_ID, TableInfo.Nodes.X, TableInfo.Nodes.Y, TABLE_NAME_MAPS, TableInfo.Maps.MAP_ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createNodeSql);
		}

		db.execSQL(createNodeSql);

		// Ways follow the same pattern as nodes: the way id is unique only together with its map
		// id.
		final MessageFormat createWayForm = new MessageFormat("CREATE TABLE {0} ({1} INTEGER NOT NULL, {2} INTEGER NOT NULL, FOREIGN KEY({2}) REFERENCES {3}({4}) PRIMARY KEY ({1}, {2}))");
		final String createWaySql = createWayForm.format(new String[] { TABLE_NAME_WAYS, TableInfo.Ways.WAY_ID, TableInfo.Ways.FK_MAP_ID, TABLE_NAME_MAPS, TableInfo.Maps.MAP_ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createWaySql);
		}

		db.execSQL(createWaySql);

		// The primary key spans all four columns, so the same node may appear in one way at
		// several order positions. The maps foreign key names the column as the literal map_id
		// instead of using a constant, so it does not change if TableInfo.Maps.MAP_ID changes.
		final MessageFormat createWayNodeForm = new MessageFormat("CREATE TABLE {0} ({1} INTEGER NOT NULL , {2} INTEGER NOT NULL , {3} INTEGER NOT NULL , {4} INTEGER NOT NULL ,  FOREIGN KEY({2}) REFERENCES {5}({6}), FOREIGN KEY({3}) REFERENCES {7}({8}) ,  FOREIGN KEY({4}) REFERENCES {9}(map_id) ,  PRIMARY KEY ({1} , {2} , {3} , {4})) ");
		final String createWayNodeSql = createWayNodeForm.format(new String[] { TABLE_NAME_WAY_NODES, TableInfo.WayNodes.NODE_ORDER, TableInfo.WayNodes.FK_WAY_ID, TableInfo.WayNodes.FK_NODE_ID, TableInfo.WayNodes.FK_MAP_ID, TABLE_NAME_WAYS, TableInfo.Ways.WAY_ID, TABLE_NAME_NODES, TableInfo.Nodes.NODE_ID, TABLE_NAME_MAPS });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createWayNodeSql);
		}

		db.execSQL(createWayNodeSql);

		// UNIQUE over key, way id and map id allows one value per tag key per way in each map. No
		// foreign key is declared here, unlike the node tags table.
		final MessageFormat createWayTagForm = new MessageFormat("CREATE TABLE {0} ({1} TEXT NOT NULL, {2} TEXT NOT NULL, {3} INTEGER NOT NULL , {4} INTEGER NOT NULL , UNIQUE({1}, {3}, {4}))");
		final String createWayTagSql = createWayTagForm.format(new String[] { TABLE_NAME_WAY_TAGS, TableInfo.WayTags.KEY, TableInfo.WayTags.VALUE, TableInfo.WayTags.FK_WAY_ID, TableInfo.WayTags.FK_MAP_ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createWayTagSql);
		}

		db.execSQL(createWayTagSql);

		// The primary key of key, node id and map id gives each node at most one value per tag key
		// within a map.
		final MessageFormat createNodeTagForm = new MessageFormat("CREATE TABLE {0} ({1} TEXT NOT NULL, {2} TEXT NOT NULL, {3} INTEGER NOT NULL , {4} INTEGER NOT NULL , FOREIGN KEY({3}) REFERENCES {5}({6}), FOREIGN KEY({4}) REFERENCES {7}({8}), PRIMARY KEY ({1}, {3}, {4}))");
		final String createNodeTagSql = createNodeTagForm.format(new String[] { TABLE_NAME_NODE_TAGS, TableInfo.NodeTags.KEY, TableInfo.NodeTags.VALUE, TableInfo.NodeTags.FK_NODE_ID, TableInfo.NodeTags.FK_MAP_ID, TABLE_NAME_NODES, TableInfo.Nodes.NODE_ID, TABLE_NAME_MAPS, TableInfo.Maps.MAP_ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createNodeTagSql);
		}

		db.execSQL(createNodeTagSql);

		// The table name is concatenated into the pattern instead of passed as {0}, so the column
		// indexes start at 0. The relation id refers to relation_members rather than to a
		// relations table.
		final MessageFormat createRelationTagForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_RELATION_TAGS + " ({0} TEXT NOT NULL, {1} TEXT NOT NULL, {2} INTEGER NOT NULL , {3} INTEGER NOT NULL , FOREIGN KEY({2}) REFERENCES {4}({5}), FOREIGN KEY({3}) REFERENCES {6}({7}), PRIMARY KEY ({0}, {2}, {3}))");
		final String createRelationTagSql = createRelationTagForm.format(new String[] { TableInfo.RelationTags.KEY, TableInfo.RelationTags.VALUE,
				TableInfo.RelationTags.FK_RELATION_ID, TableInfo.RelationTags.FK_MAP_ID,
				TABLE_NAME_RELATION_MEMBERS, TableInfo.RelationMembers.RELATION_ID,
				TABLE_NAME_MAPS, TableInfo.Maps.MAP_ID});
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createRelationTagSql);
		}

		db.execSQL(createRelationTagSql);

		// All five columns form the primary key, so a membership row may repeat a relation, type
		// or reference as long as the full combination differs.
		final MessageFormat createRelationMemberForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_RELATION_MEMBERS + " ({0} TEXT NOT NULL, {1} INTEGER NOT NULL, {2} TEXT NOT NULL, {3} INTEGER NOT NULL , {4} INTEGER NOT NULL , FOREIGN KEY({4}) REFERENCES {5}({6}), PRIMARY KEY ({0}, {1}, {2}, {3}, {4}))");
		final String createRelationMemberSql = createRelationMemberForm.format(new String[] { TableInfo.RelationMembers.TYPE, TableInfo.RelationMembers.REF, TableInfo.RelationMembers.ROLE, TableInfo.RelationMembers.RELATION_ID, TableInfo.RelationMembers.FK_MAP_ID, TABLE_NAME_MAPS, TableInfo.Maps.MAP_ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createRelationMemberSql);
		}

		db.execSQL(createRelationMemberSql);

		// The style id is declared INTEGER PRIMARY KEY, so in SQLite it is the row id itself. A
		// caller-supplied style id is therefore also the value that db.insert returns.
		final MessageFormat createStyleDocForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_STYLE_DOCS + " ({0} INTEGER PRIMARY KEY NOT NULL, {1} TEXT, {2} INTEGER NOT NULL)");
		final String createStyleDocSql = createStyleDocForm.format(new String[] { TableInfo.StyleDocs.STYLE_ID, TableInfo.StyleDocs.NAME, TableInfo.StyleDocs.LAST_UPDATED });

		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createStyleDocSql);
		}
		db.execSQL(createStyleDocSql);

		//Primary key on all 3 columns, so every combination of the 3 is unique
		final MessageFormat createStyleOrderForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_STYLE_ORDER + " ({0} INTEGER NOT NULL, {1} INTEGER NOT NULL, {2} TEXT NOT NULL, PRIMARY KEY ({0}, {1}, {2}), " + "FOREIGN KEY({0}) REFERENCES {3}({4}))");
		final String createStyleOrderSql = createStyleOrderForm.format(new String[] { TableInfo.StyleOrder.FK_STYLE_DOC_ID, TableInfo.StyleOrder.ORDER_NUMBER, TableInfo.StyleOrder.KEY, TABLE_NAME_STYLE_DOCS, TableInfo.StyleDocs.STYLE_ID });

		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createStyleOrderSql);
		}

		db.execSQL(createStyleOrderSql);

		//General tags only reference the style document id
		final MessageFormat createStyleDocGeneralForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_STYLE_DOC_GENERAL_TAGS + " ({0} INTEGER NOT NULL, {1} TEXT NOT NULL, {2} INTEGER NOT NULL, " +
				"FOREIGN KEY({0}) REFERENCES {3}({4}), PRIMARY KEY ({0}, {1}))");
		// With the primary key on document id and key, a style document holds one colour per
		// general key. The colour is stored as INTEGER.
		final String createStyleDocGeneralSql = createStyleDocGeneralForm.format(new String[] { TableInfo.StyleDocGeneralTags.FK_STYLE_DOC_ID, TableInfo.StyleDocGeneralTags.KEY, TableInfo.StyleDocGeneralTags.COLOR, TABLE_NAME_STYLE_DOCS, TableInfo.StyleDocs.STYLE_ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createStyleDocGeneralSql);
		}

		db.execSQL(createStyleDocGeneralSql);

		// {5}, the autoincrement _ID, is placed first even though it is the last array element.
		// style_tags refers to this generated id. UNIQUE over document, key and value stops
		// duplicate key/value pairs within one document.
		final MessageFormat createStyleForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_STYLES + " ({5} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,{0} INTEGER NOT NULL, {3} TEXT NOT NULL, {4} TEXT NOT NULL, " +
				"FOREIGN KEY({0}) REFERENCES {1}({2}), UNIQUE ({0}, {3}, {4}))");
		final String createStyleSql = createStyleForm.format(new String[] { TableInfo.Styles.FK_STYLE_DOC_ID, TABLE_NAME_STYLE_DOCS, TableInfo.StyleDocs.STYLE_ID, TableInfo.Styles.KEY, TableInfo.Styles.VALUE, TableInfo.Styles._ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createStyleSql);
		}

		db.execSQL(createStyleSql);

		// Each style tag references both a generated styles row and its style document. Its
		// primary key of style id, document id and key allows one value per key for each style.
		final MessageFormat createStyleTagForm = new MessageFormat("CREATE TABLE " + TABLE_NAME_STYLE_TAGS + " ({0} INTEGER NOT NULL, {3} INTEGER NOT NULL, {1} TEXT NOT NULL, {2} TEXT NOT NULL, " +
				"FOREIGN KEY({0}) REFERENCES {6}({7}), FOREIGN KEY({3}) REFERENCES {4}({5}), PRIMARY KEY ({0}, {3}, {1}))");
		final String createStyleTagSql = createStyleTagForm.format(new String[] { TableInfo.StyleTags.FK_STYLE_ID, TableInfo.StyleTags.KEY, TableInfo.StyleTags.VALUE, TableInfo.StyleTags.FK_STYLE_DOC_ID, TABLE_NAME_STYLE_DOCS, TableInfo.StyleDocs.STYLE_ID, TABLE_NAME_STYLES, TableInfo.Styles._ID });
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), createStyleTagSql);
		}

		db.execSQL(createStyleTagSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropAllTables(db);

		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropAllTables(db);

		onCreate(db);
	}

	/**
	 * IF EXISTS lets this run on a database where some tables were never created. Any table added
	 * to onCreate also needs a drop here, or the following onCreate fails on the existing table.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_WAY_TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_WAY_NODES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_NODE_TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_NODES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_WAYS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MAPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FLOORS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BUILDINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_RELATION_MEMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_RELATION_TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STYLE_DOC_GENERAL_TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STYLE_DOCS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STYLE_ORDER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STYLE_TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_STYLES);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), "DatabaseHelper.open()");
		}
		super.onOpen(db);
	}

	/**
	 * These maps are given to SQLiteQueryBuilder.setProjectionMap. Each key is a column name a
	 * caller may request, and each value is the SQL written in its place. A requested column that
	 * is not a key makes the builder throw IllegalArgumentException. A null projection selects
	 * every value in the map.
	 */
	private static Map<String, String> sNodesProjectionMap;
	private static Map<String, String> sTagsProjectionMap;
	private static Map<String, String> sWaysProjectionMap;
	private static Map<String, String> sWayNodesProjectionMap;
	private static Map<String, String> sBuildingsProjectionMap;
	private static Map<String, String> sFloorsProjectionMap;
	private static Map<String, String> sMapsProjectionMap;
	private static Map<String, String> sNodeTagsProjectionMap;
	private static Map<String, String> sRelationTagsProjectionMap;
	private static Map<String, String> sRelationMembersProjectionMap;
	private static Map<String, String> sMapsFloorsProjectionMap;

	static {
		//----Projections----
		//NODES
		sNodesProjectionMap = new HashMap<String, String>();
		// The nodes table has no _id column, so the implicit SQLite rowid is exposed under the _ID
		// name. The same alias is used for the other tables whose schema lacks _ID.
		sNodesProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sNodesProjectionMap.put(TableInfo.Nodes.NODE_ID, TableInfo.Nodes.NODE_ID);
		sNodesProjectionMap.put(TableInfo.Nodes.X, TableInfo.Nodes.X);
		sNodesProjectionMap.put(TableInfo.Nodes.Y, TableInfo.Nodes.Y);
		sNodesProjectionMap.put(TableInfo.Nodes.FK_MAP_ID, TableInfo.Nodes.FK_MAP_ID);

		//WAY_TAGS
		sTagsProjectionMap = new HashMap<String, String>();
		sTagsProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sTagsProjectionMap.put(TableInfo.Ways.FK_MAP_ID, TableInfo.Ways.FK_MAP_ID);
		sTagsProjectionMap.put(TableInfo.WayTags.FK_WAY_ID, TableInfo.WayTags.FK_WAY_ID);
		sTagsProjectionMap.put(TableInfo.WayTags.KEY, TableInfo.WayTags.KEY);
		sTagsProjectionMap.put(TableInfo.WayTags.VALUE, TableInfo.WayTags.VALUE);

		//WAYS 
		sWaysProjectionMap = new HashMap<String, String>();
		sWaysProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sWaysProjectionMap.put(TableInfo.Ways.FK_MAP_ID, TableInfo.Ways.FK_MAP_ID);
		sWaysProjectionMap.put(TableInfo.Ways.WAY_ID, TableInfo.Ways.WAY_ID);

		//WAY_NODES
		sWayNodesProjectionMap = new HashMap<String, String>();
		sWayNodesProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sWayNodesProjectionMap.put(TableInfo.WayNodes.NODE_ORDER, TableInfo.WayNodes.NODE_ORDER);
		sWayNodesProjectionMap.put(TableInfo.WayNodes.FK_MAP_ID, TableInfo.WayNodes.FK_MAP_ID);
		sWayNodesProjectionMap.put(TableInfo.WayNodes.FK_WAY_ID, TableInfo.WayNodes.FK_WAY_ID);
		sWayNodesProjectionMap.put(TableInfo.WayNodes.FK_NODE_ID, TableInfo.WayNodes.FK_NODE_ID);

		//BUILDINGS
		sBuildingsProjectionMap = new HashMap<String, String>();
		// Buildings, floors and maps declare a real _ID column, so their maps pass it through
		// unchanged instead of aliasing rowid.
		sBuildingsProjectionMap.put(TableInfo._ID, TableInfo._ID);
		sBuildingsProjectionMap.put(TableInfo.Buildings.BUILDING_ID, TableInfo.Buildings.BUILDING_ID);
		sBuildingsProjectionMap.put(TableInfo.Buildings.NAME, TableInfo.Buildings.NAME);
		sBuildingsProjectionMap.put(TableInfo.Buildings.DESCRIPTION, TableInfo.Buildings.DESCRIPTION);
		sBuildingsProjectionMap.put(TableInfo.Buildings.LATITUDE, TableInfo.Buildings.LATITUDE);
		sBuildingsProjectionMap.put(TableInfo.Buildings.LONGITUDE, TableInfo.Buildings.LONGITUDE);
		sBuildingsProjectionMap.put(TableInfo.Buildings.PREFIX, TableInfo.Buildings.PREFIX);
		sBuildingsProjectionMap.put(TableInfo.Buildings.DEFAULTFLOOR, TableInfo.Buildings.DEFAULTFLOOR);
		sBuildingsProjectionMap.put(TableInfo.Buildings.ERROR_EMAIL, TableInfo.Buildings.ERROR_EMAIL);
		sBuildingsProjectionMap.put(TableInfo.Buildings.IMAGE_URL, TableInfo.Buildings.IMAGE_URL);

		//FLOORS 
		sFloorsProjectionMap = new HashMap<String, String>();
		sFloorsProjectionMap.put(TableInfo._ID, TableInfo._ID);
		sFloorsProjectionMap.put(TableInfo.Floors.FK_BUILDING_ID, TableInfo.Floors.FK_BUILDING_ID);
		sFloorsProjectionMap.put(TableInfo.Floors.FLOOR_ID, TableInfo.Floors.FLOOR_ID);
		sFloorsProjectionMap.put(TableInfo.Floors.NAME, TableInfo.Floors.NAME);
		sFloorsProjectionMap.put(TableInfo.Floors.FLOOR_PREFIX, TableInfo.Floors.FLOOR_PREFIX);

		//MAPS 
		sMapsProjectionMap = new HashMap<String, String>();
		sMapsProjectionMap.put(TableInfo._ID, TableInfo._ID);
		sMapsProjectionMap.put(TableInfo.Maps.MAP_ID, TableInfo.Maps.MAP_ID);
		sMapsProjectionMap.put(TableInfo.Maps.FK_FLOOR_ID, TableInfo.Maps.FK_FLOOR_ID);
		sMapsProjectionMap.put(TableInfo.Maps.NAME, TableInfo.Maps.NAME);
		sMapsProjectionMap.put(TableInfo.Maps.LAST_UPDATED, TableInfo.Maps.LAST_UPDATED);
		sMapsProjectionMap.put(TableInfo.Maps.FK_BUILDING_ID, TableInfo.Maps.FK_BUILDING_ID);
		sMapsProjectionMap.put(TableInfo.Maps.LEVEL, TableInfo.Maps.LEVEL);
		sMapsProjectionMap.put(TableInfo.Maps.RECOMMENDED_STYLE_ID, TableInfo.Maps.RECOMMENDED_STYLE_ID);

		//NODE_TAGS
		sNodeTagsProjectionMap = new HashMap<String, String>();
		sNodeTagsProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sNodeTagsProjectionMap.put(TableInfo.NodeTags.KEY, TableInfo.NodeTags.KEY);
		sNodeTagsProjectionMap.put(TableInfo.NodeTags.VALUE, TableInfo.NodeTags.VALUE);
		sNodeTagsProjectionMap.put(TableInfo.NodeTags.FK_NODE_ID, TableInfo.NodeTags.FK_NODE_ID);
		sNodeTagsProjectionMap.put(TableInfo.NodeTags.FK_MAP_ID, TableInfo.NodeTags.FK_MAP_ID);

		//RELATION TAGS
		sRelationTagsProjectionMap = new HashMap<String, String>();
		sRelationTagsProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sRelationTagsProjectionMap.put(TableInfo.RelationTags.FK_RELATION_ID, TableInfo.RelationTags.FK_RELATION_ID);
		sRelationTagsProjectionMap.put(TableInfo.RelationTags.KEY, TableInfo.RelationTags.KEY);
		sRelationTagsProjectionMap.put(TableInfo.RelationTags.VALUE, TableInfo.RelationTags.VALUE);
		sRelationTagsProjectionMap.put(TableInfo.RelationTags.FK_MAP_ID, TableInfo.RelationTags.FK_MAP_ID);

		//RELATION MEMBERS
		sRelationMembersProjectionMap = new HashMap<String, String>();
		sRelationMembersProjectionMap.put(TableInfo._ID, "rowid AS " + TableInfo._ID);
		sRelationMembersProjectionMap.put(TableInfo.RelationMembers.RELATION_ID, TableInfo.RelationMembers.RELATION_ID);
		sRelationMembersProjectionMap.put(TableInfo.RelationMembers.TYPE, TableInfo.RelationMembers.TYPE);
		sRelationMembersProjectionMap.put(TableInfo.RelationMembers.REF, TableInfo.RelationMembers.REF);
		sRelationMembersProjectionMap.put(TableInfo.RelationMembers.ROLE, TableInfo.RelationMembers.ROLE);
		sRelationMembersProjectionMap.put(TableInfo.RelationMembers.FK_MAP_ID, TableInfo.RelationMembers.FK_MAP_ID);

		//MAPS FLOORS
		sMapsFloorsProjectionMap = new HashMap<String, String>();
		// Only five columns can be requested from the floors/maps join, and their values come from
		// separate TableInfo.Maps constants rather than from the keys. Level, recommended style
		// and _ID are not included, so requesting them throws.
		sMapsFloorsProjectionMap.put(TableInfo.Maps.NAME, TableInfo.Maps.name);
		sMapsFloorsProjectionMap.put(TableInfo.Maps.FK_FLOOR_ID, TableInfo.Maps.fk_floor_id);
		sMapsFloorsProjectionMap.put(TableInfo.Maps.MAP_ID, TableInfo.Maps.map_id);
		sMapsFloorsProjectionMap.put(TableInfo.Maps.LAST_UPDATED, TableInfo.Maps.last_updated);
		sMapsFloorsProjectionMap.put(TableInfo.Maps.FK_BUILDING_ID, TableInfo.Maps.fk_building_id);
	}

	/**
	 * For each Table value this sets the FROM clause, a projection map and a default ascending
	 * sort, then runs the query on the DbCtx database. The style tables get no projection map, so
	 * their requested columns go into the SQL as written. For example, NODES with an empty
	 * sortOrder is sorted by node id ascending. The caller owns the returned Cursor and must close
	 * it.
	 */
	public Cursor query(DbCtx dbCtx, Table table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String groupBy = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (table) {
		case BUILDINGS:
			orderBy = TableInfo.Buildings.BUILDING_ID + " ASC";

			qb.setTables(TABLE_NAME_BUILDINGS);
			qb.setProjectionMap(sBuildingsProjectionMap);
			break;
		case FLOORS:
			orderBy = TableInfo.Floors.FLOOR_ID + " ASC";

			qb.setTables(TABLE_NAME_FLOORS);
			qb.setProjectionMap(sFloorsProjectionMap);
			break;
		case MAPS:
			orderBy = TableInfo.Maps.MAP_ID + " ASC";

			qb.setTables(TABLE_NAME_MAPS);
			qb.setProjectionMap(sMapsProjectionMap);
			break;
		case NODES:
			orderBy = TableInfo.Nodes.NODE_ID + " ASC";

			qb.setTables(TABLE_NAME_NODES);
			qb.setProjectionMap(sNodesProjectionMap);
			break;
		case WAY_TAGS:
			orderBy = TableInfo.WayTags.FK_WAY_ID + " ASC";

			qb.setTables(TABLE_NAME_WAY_TAGS);
			qb.setProjectionMap(sTagsProjectionMap);
			break;
		case WAYS:
			orderBy = TableInfo.Ways.WAY_ID + " ASC";

			qb.setTables(TABLE_NAME_WAYS);
			qb.setProjectionMap(sWaysProjectionMap);
			break;
		case WAY_NODES:
			orderBy = TableInfo.WayNodes.NODE_ORDER + " ASC";

			qb.setTables(TABLE_NAME_WAY_NODES);
			qb.setProjectionMap(sWayNodesProjectionMap);
			break;
		case NODE_TAGS:
			orderBy = TableInfo.NodeTags.FK_NODE_ID + " ASC";

			qb.setTables(TABLE_NAME_NODE_TAGS);
			qb.setProjectionMap(sNodeTagsProjectionMap);
			break;
		case RELATION_TAGS:
			orderBy = TableInfo.RelationTags.FK_RELATION_ID +" ASC";

			qb.setTables(TABLE_NAME_RELATION_TAGS);
			qb.setProjectionMap(sRelationTagsProjectionMap);
			break;
		case RELATION_MEMBERS:
			orderBy = TableInfo.RelationMembers.RELATION_ID + " ASC";

			qb.setTables(TABLE_NAME_RELATION_MEMBERS);
			qb.setProjectionMap(sRelationMembersProjectionMap);
			break;
		// Maps are joined to floors on floor id and building id and grouped by (floor_id, fk_building_id), giving
		// one row per group. The map columns in a grouped row come from one of that group's map
		// rows, as SQLite allows bare columns in grouped queries. The order has no direction, so
		// it sorts ascending.
		case FLOORS_MAPS_JOIN:
			orderBy = TableInfo.Maps.name;
			// Floor ids repeat across buildings, since floors are unique only per floor id and
			// building id. Joining on the floor id alone would therefore pair maps with floors of
			// other buildings.
			final String tablesfc2 = TABLE_NAME_MAPS + " JOIN " + TABLE_NAME_FLOORS + " ON (" + TABLE_NAME_MAPS + "." + TableInfo.Maps.FK_FLOOR_ID + " = " + TABLE_NAME_FLOORS + "." + TableInfo.Floors.FLOOR_ID + " AND " + TABLE_NAME_MAPS + "." + TableInfo.Maps.FK_BUILDING_ID + " = " + TABLE_NAME_FLOORS + "." + TableInfo.Floors.FK_BUILDING_ID + ")";
			groupBy = TABLE_NAME_FLOORS + "." + TableInfo.Floors.FLOOR_ID + ", " + TABLE_NAME_FLOORS + "." + TableInfo.Floors.FK_BUILDING_ID;

			qb.setTables(tablesfc2);
			qb.setProjectionMap(sMapsFloorsProjectionMap);
			break;
		case STYLE_DOCS:
			orderBy = TableInfo.StyleDocs.NAME + " ASC";

			qb.setTables(TABLE_NAME_STYLE_DOCS);
			break;
		case STYLE_ORDER:
			orderBy = TableInfo.StyleOrder.ORDER_NUMBER + " ASC";

			qb.setTables(TABLE_NAME_STYLE_ORDER);
			break;
		case STYLE_TAGS:
			// Only the second sort term carries ASC, but SQL sorts the first term ascending by
			// default as well. Rows are ordered by document, then by style.
			orderBy = TableInfo.StyleTags.FK_STYLE_DOC_ID + ", " + TableInfo.StyleTags.FK_STYLE_ID + " ASC";

			qb.setTables(TABLE_NAME_STYLE_TAGS);
			break;
		case STYLE_DOC_GENERAL_TAGS:
			orderBy = TableInfo.StyleDocGeneralTags.FK_STYLE_DOC_ID + " ASC";

			qb.setTables(TABLE_NAME_STYLE_DOC_GENERAL_TAGS);
			break;
		case STYLES:
			orderBy = TableInfo.Styles.FK_STYLE_DOC_ID + " ASC";

			qb.setTables(TABLE_NAME_STYLES);
			break;
		default:
			throw new IllegalArgumentException("Unknown projection " + table);
		}

		// The default sort order is kept unless a sort order was given
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = dbCtx.getDb();
		// GROUP BY is non-null only for the join, and HAVING is always null.
		final Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);

		return c;

	}

	/**
	 * A row is inserted only when the table's required keys are present; anything else ends in
	 * SQLException. db.insert returns -1 when SQLite rejects the row, for example on a UNIQUE or
	 * NOT NULL violation, and that also reaches the throw at the end. The second argument of
	 * db.insert matters only for empty values, which the key checks already exclude. STYLE_TAGS
	 * and FLOORS_MAPS_JOIN have no case here and throw IllegalArgumentException.
	 */
	public long insert(DbCtx dbCtx, Table table, ContentValues initialValues) throws IllegalArgumentException, SQLException {
		if (initialValues == null) {
			throw new IllegalArgumentException("values is null");
		}
		SQLiteDatabase db = dbCtx.getDb();
		long rowId = 0;

		switch (table) {
		case BUILDINGS:
			if (initialValues.containsKey(TableInfo.Buildings.BUILDING_ID)) {
				rowId = db.insert(TABLE_NAME_BUILDINGS, TableInfo.Buildings.NAME, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case FLOORS:
			// Both ids are needed because floors are unique per floor id and building id. For
			// example, values holding only a floor id skip the insert and raise "Failed to insert
			// row into FLOORS".
			if (initialValues.containsKey(TableInfo.Floors.FLOOR_ID) && initialValues.containsKey(TableInfo.Floors.FK_BUILDING_ID)) {
				rowId = db.insert(TABLE_NAME_FLOORS, TableInfo.Floors.NAME, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case MAPS:
			// The building id is not checked here. If it is missing, the NOT NULL column makes
			// db.insert return -1, which leads to the SQLException below.
			if (initialValues.containsKey(TableInfo.Maps.MAP_ID) && initialValues.containsKey(TableInfo.Maps.FK_FLOOR_ID)
					&& initialValues.containsKey(TableInfo.Maps.LAST_UPDATED)) {
				rowId = db.insert(TABLE_NAME_MAPS, TableInfo.Maps.NAME, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case NODES:
			if (initialValues.containsKey(TableInfo.Nodes.NODE_ID) && initialValues.containsKey(TableInfo.Nodes.FK_MAP_ID)
					&& initialValues.containsKey(TableInfo.Nodes.X) && initialValues.containsKey(TableInfo.Nodes.Y)) {
				rowId = db.insert(TABLE_NAME_NODES, TableInfo.Nodes.X, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case WAY_TAGS:
			if (initialValues.containsKey(TableInfo.WayTags.FK_WAY_ID) && initialValues.containsKey(TableInfo.WayTags.KEY)
					&& initialValues.containsKey(TableInfo.WayTags.VALUE) && initialValues.containsKey(TableInfo.WayTags.FK_MAP_ID)) {
				rowId = db.insert(TABLE_NAME_WAY_TAGS, TableInfo.WayTags.VALUE, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case WAYS:
			if (initialValues.containsKey(TableInfo.Ways.WAY_ID) && initialValues.containsKey(TableInfo.Ways.FK_MAP_ID)) {
				rowId = db.insert(TABLE_NAME_WAYS, null, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case WAY_NODES:
			if (initialValues.containsKey(TableInfo.WayNodes.NODE_ORDER) && initialValues.containsKey(TableInfo.WayNodes.FK_WAY_ID)
					&& initialValues.containsKey(TableInfo.WayNodes.FK_NODE_ID) && initialValues.containsKey(TableInfo.WayNodes.FK_MAP_ID)) {
				rowId = db.insert(TABLE_NAME_WAY_NODES, TableInfo.WayNodes.NODE_ORDER, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case NODE_TAGS:
			if (initialValues.containsKey(TableInfo.NodeTags.KEY) && initialValues.containsKey(TableInfo.NodeTags.VALUE)
					&& initialValues.containsKey(TableInfo.NodeTags.FK_NODE_ID) && initialValues.containsKey(TableInfo.NodeTags.FK_MAP_ID)) {
				rowId = db.insert(TABLE_NAME_NODE_TAGS, null, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case RELATION_TAGS:
			if (initialValues.containsKey(TableInfo.RelationTags.FK_RELATION_ID) && initialValues.containsKey(TableInfo.RelationTags.KEY)
					&& initialValues.containsKey(TableInfo.RelationTags.VALUE) && initialValues.containsKey(TableInfo.RelationTags.FK_MAP_ID)) {
				rowId = db.insert(TABLE_NAME_RELATION_TAGS, TableInfo.RelationTags.VALUE, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case RELATION_MEMBERS:
			if (initialValues.containsKey(TableInfo.RelationMembers.RELATION_ID) && initialValues.containsKey(TableInfo.RelationMembers.TYPE)
					&& initialValues.containsKey(TableInfo.RelationMembers.REF) && initialValues.containsKey(TableInfo.RelationMembers.ROLE)
					&& initialValues.containsKey(TableInfo.RelationMembers.FK_MAP_ID)) {
				rowId = db.insert(TABLE_NAME_RELATION_MEMBERS, null, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case STYLE_DOCS:
			if (initialValues.containsKey(TableInfo.StyleDocs.STYLE_ID) && initialValues.containsKey(TableInfo.StyleDocs.LAST_UPDATED)) {
				rowId = db.insert(TABLE_NAME_STYLE_DOCS, TableInfo.StyleDocs.NAME, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case STYLE_ORDER:
			if (initialValues.containsKey(TableInfo.StyleOrder.FK_STYLE_DOC_ID) && initialValues.containsKey(TableInfo.StyleOrder.KEY)
					&& initialValues.containsKey(TableInfo.StyleOrder.ORDER_NUMBER)) {
				rowId = db.insert(TABLE_NAME_STYLE_ORDER, null, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case STYLE_DOC_GENERAL_TAGS:
			if (initialValues.containsKey(TableInfo.StyleDocGeneralTags.FK_STYLE_DOC_ID) && initialValues.containsKey(TableInfo.StyleDocGeneralTags.KEY)
					&& initialValues.containsKey(TableInfo.StyleDocGeneralTags.COLOR)) {
				rowId = db.insert(TABLE_NAME_STYLE_DOC_GENERAL_TAGS, null, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;
		case STYLES:
			if (initialValues.containsKey(TableInfo.Styles.FK_STYLE_DOC_ID) && initialValues.containsKey(TableInfo.Styles.KEY)
					&& initialValues.containsKey(TableInfo.Styles.VALUE)) {
				rowId = db.insert(TABLE_NAME_STYLES, null, initialValues);
				if (rowId > 0) {
					return rowId;
				}
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown query " + table);
		}

		// Reached when the required keys are missing or db.insert returned -1. The message names
		// the enum value, not the SQL table name.
		throw new SQLException("Failed to insert row into " + table);
	}

	/**
	 * Inserts every row in one transaction and returns each row id at the same index as its input.
	 * The table's required keys are not checked here. SQLiteDatabase.insert returns -1 instead of
	 * throwing when a row is rejected, so failed rows appear as -1 entries, the other rows are
	 * still committed, and callers must check the array. An empty array returns an empty result.
	 */
	public long[] bulkInsert(DbCtx dbCtx, Table table, ContentValues[] initialValues) throws IllegalArgumentException, SQLException {
		if (initialValues == null) {
			throw new IllegalArgumentException("values is null");
		}

		SQLiteDatabase db = dbCtx.getDb();
		String tableName = "";

		switch (table) {
		case WAY_TAGS:
			tableName = TABLE_NAME_WAY_TAGS;
			break;
		case WAYS:
			tableName = TABLE_NAME_WAYS;
			break;
		case WAY_NODES:
			tableName = TABLE_NAME_WAY_NODES;
			break;
		case NODE_TAGS:
			tableName = TABLE_NAME_NODE_TAGS;
			break;
		case NODES:
			tableName = TABLE_NAME_NODES;
			break;
		case RELATION_MEMBERS:
			tableName = TABLE_NAME_RELATION_MEMBERS;
			break;
		case RELATION_TAGS:
			tableName = TABLE_NAME_RELATION_TAGS;
			break;
		case STYLES:
			tableName = TABLE_NAME_STYLES;
			break;
		case STYLE_TAGS:
			tableName = TABLE_NAME_STYLE_TAGS;
			break;
		case STYLE_DOC_GENERAL_TAGS:
			tableName = TABLE_NAME_STYLE_DOC_GENERAL_TAGS;
			break;
		case STYLE_ORDER:
			tableName = TABLE_NAME_STYLE_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown query " + table);
		}

		long result[] = new long[initialValues.length];
		int count = 0;
		long rowId = 0;
		// The whole batch commits in one transaction. If anything throws before
		// setTransactionSuccessful, endTransaction in the finally block rolls every row in the
		// batch back.
		db.beginTransaction();
		try {
			for (ContentValues contentValues : initialValues) {
				rowId = db.insert(tableName, null, contentValues);
				result[count++] = rowId;

			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Returns the number of deleted rows. A null where clause deletes every row in the chosen
	 * table. FLOORS_MAPS_JOIN is the only value without a case, so it throws.
	 */
	public int delete(DbCtx dbCtx, Table table, String where, String[] whereArgs) {
		SQLiteDatabase db = dbCtx.getDb();
		int count;
		switch (table) {
		case BUILDINGS:
			count = db.delete(TABLE_NAME_BUILDINGS, where, whereArgs);
			break;
		case FLOORS:
			count = db.delete(TABLE_NAME_FLOORS, where, whereArgs);
			break;
		case MAPS:
			count = db.delete(TABLE_NAME_MAPS, where, whereArgs);
			break;
		case NODES:
			count = db.delete(TABLE_NAME_NODES, where, whereArgs);
			break;
		case WAY_TAGS:
			count = db.delete(TABLE_NAME_WAY_TAGS, where, whereArgs);
			break;
		case WAYS:
			count = db.delete(TABLE_NAME_WAYS, where, whereArgs);
			break;
		case WAY_NODES:
			count = db.delete(TABLE_NAME_WAY_NODES, where, whereArgs);
			break;
		case NODE_TAGS:
			count = db.delete(TABLE_NAME_NODE_TAGS, where, whereArgs);
			break;
		case RELATION_TAGS:
			count = db.delete(TABLE_NAME_RELATION_TAGS, where, whereArgs);
			break;
		case RELATION_MEMBERS:
			count = db.delete(TABLE_NAME_RELATION_MEMBERS, where, whereArgs);
			break;
		case STYLE_DOCS:
			count = db.delete(TABLE_NAME_STYLE_DOCS, where, whereArgs);
			break;
		case STYLE_ORDER:
			count = db.delete(TABLE_NAME_STYLE_ORDER, where, whereArgs);
			break;
		case STYLE_DOC_GENERAL_TAGS:
			count = db.delete(TABLE_NAME_STYLE_DOC_GENERAL_TAGS, where, whereArgs);
			break;
		case STYLES:
			count = db.delete(TABLE_NAME_STYLES, where, whereArgs);
			break;
		case STYLE_TAGS:
			count = db.delete(TABLE_NAME_STYLE_TAGS, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown query " + table);

		}
		return count;

	}

	/**
	 * Only buildings, floors and nodes can be updated; every other Table value, including the map
	 * and style tables, throws IllegalArgumentException. Returns the number of rows changed.
	 */
	public int update(DbCtx dbCtx, Table table, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbCtx.getDb();
		int count;
		switch (table) {
		case BUILDINGS:
			count = db.update(TABLE_NAME_BUILDINGS, values, where, whereArgs);
			break;
		case FLOORS:
			count = db.update(TABLE_NAME_FLOORS, values, where, whereArgs);
			break;
		case NODES:
			count = db.update(TABLE_NAME_NODES, values, where, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown query " + table);
		}
		return count;
	}

	@Override
	public synchronized void close(){
		if (Debug.DEBUGMODE) {
			Debug.D.logD(getClass(), "DatabaseHelper.close()");
		}
		try{
			super.close();
		}catch(SQLiteException exc){
			if (Debug.DEBUGMODE) {
				Debug.D.logE(getClass(), "DatabaseHelper.close() - Probably style and map data populating occuring in parralell",exc);
			}

		}
	}
}
