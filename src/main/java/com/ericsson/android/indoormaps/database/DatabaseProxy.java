package com.ericsson.android.indoormaps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ericsson.android.indoormaps.data.StyleData;
import com.ericsson.indoormaps.model.Bounds;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapDescriptionM;
import com.ericsson.indoormaps.model.MapLink;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.POI;
import com.ericsson.indoormaps.model.RefPoint;
import com.ericsson.indoormaps.model.Way;
import com.ericsson.indoormaps.style.Style;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table-level reads and writes for buildings, floors, maps, nodes, ways, map links and styles, all
 * through one DatabaseHelper. Every call takes a DbCtx that is passed on to the helper.
 */
public class DatabaseProxy {

    private static DatabaseProxy mInstance;
    private final DatabaseHelper mDatabaseHelper;

    private DatabaseProxy(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Returns the single shared instance. The context is used only on the call that creates it,
     * and is ignored afterwards.
     */
    public static DatabaseProxy getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseProxy(context);
        }
        return mInstance;
    }

    /**
     * The context is created for this proxy's helper.
     */
    public DbCtx createCtx() {
        return DbCtx.createCtx(mDatabaseHelper);
    }

    /**
     * Insert nodes.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which nodes belong to
     * @param nodes
     *            Collection of nodes
     * */
    public void insertNodes(DbCtx dbCtx, int mapId, Map<Integer, Node> nodes) {

        // The array is sized to the node count, and each key fills exactly one slot, so no entry
        // is left null.
        ContentValues[] values = new ContentValues[nodes.size()];

        int i = 0;

        for (int nodeId : nodes.keySet()) {
            Node node = nodes.get(nodeId);

            ContentValues contentValues = new ContentValues();
            contentValues.put("fk_map_id", mapId);
            contentValues.put("node_id", nodeId);
            contentValues.put("x", node.getX());
            contentValues.put("y", node.getY());
            values[i] = contentValues;
            i++;
        }

        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.NODES, values);

    }

    /**
     * Insert ways.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which ways belong to
     * @param ways
     *            Collection of ways
     * */
    public void insertWays(DbCtx dbCtx, int mapId, Map<Integer, Way> ways) {

        // A WAYS row holds only the map id and way id. Tags go to WAY_TAGS, and node membership is
        // written separately by insertWayNodes.
        ContentValues[] values = new ContentValues[ways.size()];
        ArrayList<ContentValues> tagValues = new ArrayList<ContentValues>();

        int i = 0;
        for (int wayId : ways.keySet()) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("fk_map_id", mapId);
            contentValues.put("way_id", wayId);

            values[i] = contentValues;
            // Tags from all ways are gathered into one list so they go in with a single bulk
            // insert after the ways.
            addTags(tagValues, mapId, wayId, ways.get(wayId).getTags());
            i++;
        }

        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.WAYS, values);

        ContentValues[] tagArray = convertToArray(tagValues);
        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.WAY_TAGS, tagArray);
    }

    /**
     * Convert ArrayList to array.
     *
     * @param tagValues
     *            the ArrayList of ContentValues
     * @return the array of ContentValues
     * */
    private ContentValues[] convertToArray(ArrayList<ContentValues> tagValues) {
        // An exactly sized array is filled and returned as is. An empty list gives a zero-length
        // array.
        ContentValues[] tagArray = new ContentValues[tagValues.size()];
        tagArray = tagValues.toArray(tagArray);
        return tagArray;
    }

    /**
     * Insert way nodes.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which ways belong to
     * @param ways
     *            Collection of ways
     * @param allNodes
     *            Collection of all nodes in map
     * */
    public void insertWayNodes(DbCtx dbCtx,
                               int mapId,
                               Map<Integer, Way> ways,
                               Map<Integer, Node> allNodes) {

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        for (int wayId : ways.keySet()) {
            Way way = ways.get(wayId);

            ArrayList<Node> wayNodes = way.getNodes();

            for (int i = 0; i < wayNodes.size(); i++) {
                Node node = wayNodes.get(i);
                // The id is found by equality against every node of the map. A way node with no
                // equal entry in allNodes gives -1 and gets no row.
                int nodeId = getNodeId(node, allNodes);

                if (nodeId >= 0) {
                    ContentValues contentValues = new ContentValues();
                    // node_order is the position in the way's own node list, and getWayNodes sorts
                    // on it to rebuild that list. Skipped nodes still use up an index, so orders
                    // can have gaps. For example, three nodes with the middle one missing store
                    // orders 0 and 2, which still read back in the right sequence.
                    contentValues.put("node_order", i);
                    contentValues.put("fk_way_id", wayId);
                    contentValues.put("fk_node_id", nodeId);
                    contentValues.put("fk_map_id", mapId);

                    values.add(contentValues);
                }
            }
        }

        ContentValues[] valuesArray = convertToArray(values);
        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.WAY_NODES, valuesArray);

    }

    /**
     * Get node id from all nodes.
     *
     * @param node
     *            the node
     * @param allNodes
     *            Map of all nodes
     *
     * @return the node id or -1 if not found
     * */
    private int getNodeId(Node node, Map<Integer, Node> allNodes) {
        // This is a linear scan that relies on Node.equals. It returns -1 when allNodes is empty
        // or has no equal node. If several nodes are equal, the first one met in the map's
        // iteration order wins.
        int nodeId = -1;

        Iterator<Map.Entry<Integer, Node>> itr = allNodes
                .entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Integer, Node> entry = itr.next();
            Node n2 = entry.getValue();
            if (n2.equals(node)) {
                nodeId = entry.getKey();
                break;
            }
        }

        return nodeId;
    }

    /**
     * Add tags.
     *
     * @param tagValues
     *            the collection of ContentValues
     * @param mapId
     *            the map id which tags belong to
     * @param wayId
     *            the way id which tags belong to
     * @param tags
     *            the map of tags
     * */
    private void addTags(Collection<ContentValues> tagValues,
                         int mapId,
                         int wayId,
                         Map<String, String> tags) {

        // There is one row per tag, and an empty tag map adds nothing.
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            String value = entry.getValue();

            ContentValues contentValue = new ContentValues();
            contentValue.put("key", entry.getKey());
            contentValue.put("value", value);
            contentValue.put("fk_way_id", wayId);
            contentValue.put("fk_map_id", mapId);

            tagValues.add(contentValue);
        }
    }

    /**
     * Get cursor with all the way names.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId The map id for which to get names.
     * @param key The tag key of the ways for which to get names.
     * @param tag The tag value of the ways for which to get
     *         names.
     * @param filterString the filter for the names
     * @return Returns a cursor for way names matching the filter.
     */
    public Cursor getWayNameCursor(DbCtx dbCtx,
                                   int mapId,
                                   String key,
                                   String tag,
                                   String filterString) {
        // First the ids of ways carrying key=tag are collected, then the "name" tag rows of
        // exactly those ways are read.
        Set<Integer> ids = getWayIds(dbCtx, mapId, key, tag);

        String[] projection = {
                "_id",
                "fk_way_id",
                "fk_map_id",
                "value"
        };

        // Map id and way ids are ints, so the SQL text built from them holds only digits and
        // commas.
        String selection = "fk_map_id="
                + mapId
                + " AND key=\"name\" AND fk_way_id IN("
                + commaSeparate(ids) + ")";

        String[] selectionArgs = null;

        // A null or empty filter means no name filter. Otherwise the LIKE pattern matches the
        // filter anywhere in the name, and any % or _ inside the filter still act as wildcards.
        if (filterString != null && filterString.length() > 0) {

            // The filter is bound as an argument so quotes in it stay literal
            selection += " AND value LIKE ?";
            selectionArgs = new String[] {
                    "%" + filterString + "%"
            };
        }

        String sortOrder = "value ASC";

        // The cursor is returned open, and the caller must close it.
        return mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.WAY_TAGS,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Get cursor with all the way names.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId  The map id for which to get names.
     * @param key
     *            The tag key of the ways for which to get names.
     * @param tag
     *            The tag value of the ways for which to get
     *         names.
     * @return Returns a cursor for way names.
     */
    public Cursor getWayNameCursor(DbCtx dbCtx,
                                   int mapId,
                                   String key,
                                   String tag) {
        // With a null filter, all names of the matching ways are returned.
        return getWayNameCursor(dbCtx, mapId, key, tag, null);
    }

    /**
     * Get all ways.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id for which to get ways
     * @return Map of ways
     */
    public Map<Integer, Way> getWays(DbCtx dbCtx, int mapId) {
        // A null id set means no way-id filter, so every way of the map is read.
        return getWays(dbCtx, mapId, null);
    }

    /**
     * Get ways from map that have id in collection of ids
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id for which to get ways
     * @param ids
     *            The collection of ids or null for all ways
     * @return Map of ways
     */
    private Map<Integer, Way> getWays(DbCtx dbCtx,
                                      int mapId,
                                      Set<Integer> ids) {

        // A way is assembled from three reads: node ids per way, then those nodes, then the tags
        // for the same way ids.
        Map<Integer, Way> result = new HashMap<Integer, Way>();

        // Only ways that have at least one row in WAY_NODES reach the result. A way with no node
        // rows is left out even if it has a WAYS row.
        Map<Integer, Collection<Integer>> wayAndNodes = getWayNodes(dbCtx,
                mapId, ids);
        Set<Integer> nodeIds = extractNodeIds(wayAndNodes);

        Map<Integer, Node> allNodes = getNodes(dbCtx, mapId, nodeIds);

        Map<Integer, HashMap<String, String>> allTags = getWayTags(dbCtx,
                mapId, wayAndNodes.keySet());

        Iterator<Integer> itr = wayAndNodes.keySet().iterator();
        while (itr.hasNext()) {
            int wayId = itr.next();

            Way way = new Way(wayId);
            Collection<Integer> ids2 = wayAndNodes.get(wayId);
            Iterator<Integer> itr2 = ids2.iterator();

            while (itr2.hasNext()) {
                int nodeId = itr2.next();
                // If a node id from WAY_NODES has no row in NODES for this map, allNodes gives
                // null here and that null is passed to addNode.
                way.addNode(allNodes.get(nodeId));
            }

            // A way with no tag rows keeps whatever tags a new Way starts with.
            HashMap<String, String> tags = allTags.get(wayId);
            if (tags != null) {
                way.setTags(tags);
            }
            result.put(wayId, way);
        }

        return result;
    }

    /**
     * Get all ways matching key/value
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id for which to get ways
     * @param key
     *            the key
     * @param value
     *            the value
     * @return Map of ways
     */
    public Map<Integer, Way> getWays(DbCtx dbCtx,
                                     int mapId,
                                     String key,
                                     String value) {

        Set<Integer> ids = getWayIds(dbCtx, mapId, key, value);

        return getWays(dbCtx, mapId, ids);
    }

    /**
     * Get all ways except the specified removeMap
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id for which to get ways
     * @param removeMap
     *            the key value pairs for ways to remove
     * @return Map of ways
     */
    public HashMap<Integer, Way> getWaysExcept(DbCtx dbCtx,
                                               int mapId,
                                               HashMap<String, String> removeMap) {
        // A way is dropped if it matches any one of the key/value pairs. Each pair is looked up
        // separately, and the results are merged by way id. An empty removeMap returns every way
        // of the map.
        HashMap<Integer, Way> result = new HashMap<Integer, Way>();

        Map<Integer, Way> removeWays = new HashMap<Integer, Way>();

        Iterator<Map.Entry<String, String>> itr = removeMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> e = itr.next();
            removeWays.putAll(getWays(dbCtx, mapId, e.getKey(), e.getValue()));
        }

        Map<Integer, Way> allWays = getWays(dbCtx, mapId);

        Iterator<Map.Entry<Integer, Way>> wayItr = allWays.entrySet().iterator();
        while (wayItr.hasNext()) {
            Map.Entry<Integer, Way> e = wayItr.next();
            if (!removeWays.keySet().contains(e.getKey())) {
                result.put(e.getKey(), e.getValue());
            }
        }

        return result;
    }

    /**
     * Extract node ids from ways with node ids.
     *
     * @param wayAndNodes
     *            the map of ways/node ids
     * @return Set of node ids
     */
    private Set<Integer> extractNodeIds(Map<Integer, Collection<Integer>> wayAndNodes) {
        // The set collapses nodes shared by several ways, so each node is queried once.
        Set<Integer> result = new HashSet<Integer>();

        Iterator<Collection<Integer>> itr = wayAndNodes.values()
                .iterator();
        while (itr.hasNext()) {
            Collection<Integer> ids = itr.next();
            Iterator<Integer> itr2 = ids.iterator();
            while (itr2.hasNext()) {
                int nodeId = itr2.next();
                result.add(nodeId);
            }
        }

        return result;
    }

    /**
     * Get all nodes from map that have ids in collection
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The id of the map
     * @param nodeIds
     *            The collection of node ids
     * @return Map of nodes
     */
    private Map<Integer, Node> getNodes(DbCtx dbCtx,
                                        int mapId,
                                        Set<Integer> nodeIds) {

        HashMap<Integer, Node> result = new HashMap<Integer, Node>();

        String[] projection = {
                "node_id",
                "x",
                "y"
        };

        String nodeIdString = commaSeparate(nodeIds);

        // Matching on the map id too keeps the same node id from another map out of the result.
        String selection = "node_id IN(" + nodeIdString
                + ") AND fk_map_id=" + mapId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.NODES,
                projection,
                selection,
                null,
                null);

        // No matching rows gives an empty map. Nodes are rebuilt from x and y only, without their
        // tags.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int indexNodeId = cursor.getColumnIndex("node_id");
                    int indexX = cursor.getColumnIndex("x");
                    int indexY = cursor.getColumnIndex("y");

                    do {
                        int nodeId = cursor.getInt(indexNodeId);
                        float x = cursor.getFloat(indexX);
                        float y = cursor.getFloat(indexY);
                        Node node = new Node(x, y);
                        result.put(nodeId, node);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get comma separated list of items for a SQL query.
     *
     * @param ids
     *            the collection of numeric ids (int)
     * @return the string with comma separated list
     * */
    private String commaSeparate(Set<Integer> ids) {
        // For example, {3, 7, 12} gives "3,7,12" in the set's iteration order, and an empty set
        // gives "". Only ints are joined, so the text needs no quoting.
        StringBuilder builder = new StringBuilder();
        for (Iterator<Integer> itr = ids.iterator(); itr.hasNext();) {
            builder.append(itr.next());
            if (itr.hasNext()) {
                builder.append(',');
            }
        }
        return builder.toString();
    }

    /**
     * Get the nodes for all the ways or sub selection from map.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The id of the map
     * @param ids
     *            The collection of way ids to include or null for all
     * @return Map of collections of node ids keyed on way id
     */
    private Map<Integer, Collection<Integer>> getWayNodes(DbCtx dbCtx,
                                                          int mapId,
                                                          Set<Integer> ids) {

        Map<Integer, Collection<Integer>> result = new HashMap<Integer, Collection<Integer>>();

        String[] projection = {
                "fk_node_id",
                "node_order",
                "fk_way_id"
        };

        String selection = "fk_map_id=" + mapId;

        if (ids != null) {
            selection += " AND fk_way_id IN("
                    + commaSeparate(ids) + ")";
        }

        // This sort is required. The loop below groups consecutive rows by way id and keeps each
        // group in node_order. Without it, a way's rows could be split into several runs, and a
        // later run would replace the earlier list in the result.
        String sortOrder = "fk_way_id ASC, node_order ASC";

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.WAY_NODES,
                projection,
                selection,
                null,
                sortOrder);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int indexNodeId = cursor
                            .getColumnIndex("fk_node_id");
                    int indexWayId = cursor
                            .getColumnIndex("fk_way_id");
                    Collection<Integer> nodes = null;

                    // -1 stands for "no way seen yet". A way whose id is -1 would equal it, and
                    // its leading rows would not be collected.
                    int currentWayId = -1;

                    do {

                        int wayId = cursor.getInt(indexWayId);
                        int nodeId = cursor.getInt(indexNodeId);

                        if (wayId != currentWayId) {
                            if (nodes != null) {
                                // A new way id closes the previous group, which is stored under
                                // the previous id.
                                result.put(currentWayId, nodes);
                            }

                            nodes = new ArrayList<Integer>();
                            currentWayId = wayId;
                        }

                        if (nodes != null) {
                            nodes.add(nodeId);
                        }

                        // The last group is never followed by a change of way id, so it is stored
                        // on the final row. For example, rows (way 5, node 1), (5, 2), (8, 3) give
                        // {5: [1, 2], 8: [3]}.
                        if (cursor.isLast() && nodes != null) {
                            result.put(currentWayId, nodes);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get the all the ways tags for the collection of ways
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The id of the map
     * @param ids
     *            The collection of way ids
     * @return Map of tags keyed on way ids
     */
    private Map<Integer, HashMap<String, String>> getWayTags(DbCtx dbCtx,
                                                             int mapId,
                                                             Set<Integer> ids) {

        HashMap<Integer, HashMap<String, String>> result = new HashMap<Integer, HashMap<String, String>>();

        String[] projection = {
                "fk_way_id",
                "key",
                "value"
        };

        String selection = "fk_map_id=" + mapId
                + " AND fk_way_id IN("
                + commaSeparate(ids) + ")";

        String sortOrder = "fk_way_id ASC ";

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.WAY_TAGS,
                projection,
                selection,
                null,
                sortOrder);

        if (cursor != null) {

            try {

                if (cursor.moveToFirst()) {
                    int indexWayId = cursor
                            .getColumnIndex("fk_way_id");
                    int indexKey = cursor.getColumnIndex("key");
                    int indexValue = cursor
                            .getColumnIndex("value");

                    do {
                        int wayId = cursor.getInt(indexWayId);
                        String key = cursor.getString(indexKey);
                        String value = cursor.getString(indexValue);

                        // Grouping is done by lookup, so row order does not matter here. A
                        // repeated key for the same way keeps the last value read.
                        HashMap<String, String> tags = result.get(wayId);
                        if (tags == null) {
                            tags = new HashMap<String, String>();
                            result.put(wayId, tags);
                        }

                        tags.put(key, value);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Insert a building.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId The id of the building
     * @param name The name
     * @param description
     *            The description
     * @param lat The latitude
     * @param lon The longitude
     * @param prefix the prefix
     * @param defaultFloor default floor for map start
     * @param errorEmail for contact error info
     * @param imageUrl the URL to the image for this map
     */
    public void insertBuilding(DbCtx dbCtx,
                               int buildingId,
                               String name,
                               String description,
                               double lat,
                               double lon,
                               String prefix,
                               int defaultFloor,
                               String errorEmail,
                               String imageUrl) {
        ContentValues buildingValues = new ContentValues();
        buildingValues.put("building_id", buildingId);
        // A null name or description is left out of the row entirely. Prefix, error_email and
        // image_url are put even when null, and so are stored as NULL.
        if (name != null) {
            buildingValues.put("name", name);
        }
        if (description != null) {
            buildingValues.put("description", description);
        }
        buildingValues.put("latitude", lat);
        buildingValues.put("longitude", lon);
        buildingValues.put("prefix", prefix);
        buildingValues.put("defaultfloor", defaultFloor);
        buildingValues.put("error_email", errorEmail);
        buildingValues.put("image_url", imageUrl);
        // Only SQLException is caught. It is logged in debug mode and otherwise dropped, so the
        // call returns normally even when no row was written.
        try {
            mDatabaseHelper.insert(dbCtx, DatabaseHelper.Table.BUILDINGS, buildingValues);
        } catch (SQLException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "ProviderProxy.insertBuilding()", e);
            }
        }
    }

    /**
     * Insert a floor.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId The id of the building for this floor
     * @param floorId The id of the floor
     * @param name The name of the floor
     * @param floorPrefix the prefix for the floor
     */
    public void insertFloor(DbCtx dbCtx, int buildingId, int floorId,
                            String name, String floorPrefix) {
        ContentValues floorValues = new ContentValues();
        floorValues.put("fk_building_id", buildingId);
        floorValues.put("floor_id", floorId);
        floorValues.put("floor_prefix", floorPrefix);

        if (name != null) {
            floorValues.put("name", name);
        }

        // Unlike insertBuilding, nothing is caught here.
        mDatabaseHelper.insert(dbCtx, DatabaseHelper.Table.FLOORS, floorValues);
    }

    /**
     * Insert a map.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId The id of the map
     * @param floorId the id of the floor
     * @param buildingId the id of the building
     * @param name The name of the
     *            map
     * @param level The level of the map
     * @param lastUpdated last modification time for the map
     * @param recommendedStyleId recommended style to use with this map
     */
    public void insertMap(DbCtx dbCtx,
                          int mapId,
                          int floorId,
                          int buildingId,
                          String name,
                          int level,
                          long lastUpdated,
                          int recommendedStyleId) {
        ContentValues mapValues = new ContentValues();
        mapValues.put("map_id", mapId);
        mapValues.put("fk_floor_id", floorId);
        mapValues.put("fk_building_id", buildingId);
        mapValues.put("last_updated", lastUpdated);
        mapValues.put("level", level);
        mapValues.put("recommended_style_id",
                recommendedStyleId);

        if (name != null) {
            mapValues.put("name", name);
        }

        mDatabaseHelper.insert(dbCtx, DatabaseHelper.Table.MAPS, mapValues);
    }

    /**
     * Delete the content of all tables.
     *
     * @param dbCtx
     *            the instance of DbCtx
     */
    public void dropAllTables(DbCtx dbCtx) {

        // Despite the method name, the tables are kept. A null where clause deletes every row of
        // each listed table.
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.BUILDINGS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.FLOORS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.MAPS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.NODE_TAGS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.NODES, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.WAY_NODES, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.WAY_TAGS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.WAYS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.RELATION_TAGS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.RELATION_MEMBERS, null, null);

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_DOC_GENERAL_TAGS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_DOCS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_ORDER, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_TAGS, null, null);
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLES, null, null);
    }

    /**
     * Insert map links.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which the map links are for
     * @param mapLinks
     *            The map links with key map link ID
     * */
    public void insertMapLinks(DbCtx dbCtx, int mapId, Map<Integer, MapLink> mapLinks) {

        long t1 = System.currentTimeMillis();

        // An empty map writes nothing. Otherwise each link id gets a type=maplink relation tag,
        // which is how getMapLinks finds the links again.
        if (!mapLinks.isEmpty()) {

            insertRelationTags(dbCtx,
                    mapId,
                    mapLinks.keySet(),
                    "type",
                    "maplink");

            insertRelationMembers(dbCtx, mapId, mapLinks);
        }

        if (Debug.DEBUGMODE) {
            // Elapsed milliseconds divided by 1000 gives seconds. For example, 1500 ms logs 1.5.
            double time = (System.currentTimeMillis() - t1) / 1000f;
            Debug.D.logW(getClass(), "ProviderProxy.insertMapLinks() took: " + time);
        }
    }

    /**
     * Insert relation tags.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which the map links are for
     * @param ids
     *            The map link IDs
     * @param key
     *            the tag key
     * @param value
     *            the tag value
     */
    private void insertRelationTags(DbCtx dbCtx, int mapId, Set<Integer> ids, String key, String value) {
        // Every id gets a row with the same key and value.
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        Iterator<Integer> itr = ids.iterator();
        while (itr.hasNext()) {
            int id = itr.next();
            ContentValues contentValue = new ContentValues();
            contentValue.put("fk_map_id", mapId);
            contentValue.put("key", key);
            contentValue.put("value", value);
            contentValue.put("fk_relation_id", id);

            values.add(contentValue);
        }

        ContentValues[] valuesArray = convertToArray(values);
        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.RELATION_TAGS, valuesArray);

    }

    /**
     * Insert the relation members of map links.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which the map links are for
     * @param mapLinks
     *            The map link IDs and map links
     */
    private void insertRelationMembers(DbCtx dbCtx,
                                       int mapId,
                                       Map<Integer, MapLink> mapLinks) {

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        Iterator<Integer> itr = mapLinks.keySet().iterator();
        while (itr.hasNext()) {
            int mapLinkId = itr.next();
            MapLink mapLink = mapLinks.get(mapLinkId);

            // Each link produces three member rows: the source node, the target node and the
            // target map. getMapLinks tells them apart by type and role.
            ContentValues contentValues = getRelationMemberContentValue(mapId,
                    mapLinkId, "node", mapLink.getSourceNode(),
                    "source");
            values.add(contentValues);

            contentValues = getRelationMemberContentValue(mapId,
                    mapLinkId,
                    "node",
                    mapLink.getTargetNode(),
                    "target");
            values.add(contentValues);

            contentValues = getRelationMemberContentValue(mapId,
                    mapLinkId, "map", mapLink.getTargetMap(),
                    "target");
            values.add(contentValues);

        }

        ContentValues[] valuesArray = convertToArray(values);
        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.RELATION_MEMBERS, valuesArray);

    }

    /**
     * Get content value for one relation member.
     *
     * @param mapId
     *            The map id which the map link is for
     * @param mapLinkId
     *            The map link ID
     * @param type
     *            the type
     * @param entityId
     *            the entity id
     * @param role
     *            the role
     * @return the ContentValues for one map link member
     */
    private ContentValues getRelationMemberContentValue(int mapId,
                                                        int mapLinkId,
                                                        String type,
                                                        int entityId,
                                                        String role) {
        ContentValues result = new ContentValues();

        // Members use relation_id, while RELATION_TAGS stores the same id in fk_relation_id.
        result.put("relation_id", mapLinkId);
        result.put("type", type);
        result.put("ref", entityId);
        result.put("role", role);
        result.put("fk_map_id", mapId);

        return result;
    }

    /**
     * Get ref points from database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which the ref points belong to
     * @return Map of RefPoint
     * */
    public Map<Integer, RefPoint> getRefPoints(DbCtx dbCtx, int mapId) {

        Map<Integer, RefPoint> result = new HashMap<Integer, RefPoint>();

        // Reference points are the nodes tagged referencePoint=yes.
        Set<Integer> nodeIds = getNodeIds(dbCtx,
                mapId,
                "referencePoint",
                "yes");
        Map<Integer, POI> pois = getPOIs(dbCtx, mapId, nodeIds);

        Iterator<Integer> itr = pois.keySet().iterator();
        while (itr.hasNext()) {
            int nodeId = itr.next();

            RefPoint refPoint;

            // A POI that RefPoint rejects with IllegalArgumentException is skipped, and the other
            // reference points are still returned.
            try {
                refPoint = new RefPoint(pois.get(nodeId));
                result.put(nodeId, refPoint);
            } catch (IllegalArgumentException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(),
                            "ProviderProxy.getRefPoints() failed to create RefPoint.",
                            e);
                }
            }

        }

        return result;
    }

    /**
     * Get POIs from database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which POI belongs to
     * @return Map of POIs
     * */
    public Map<Integer, POI> getPOIs(DbCtx dbCtx, int mapId) {

        // POIs are the nodes tagged poi=yes.
        Set<Integer> nodeIds = getNodeIds(dbCtx,
                mapId,
                "poi",
                "yes");

        return getPOIs(dbCtx, mapId, nodeIds);

    }

    /**
     * Get the node ids that has the key and value as tag.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which nodes belong to
     * @param key
     *            The key
     * @param value
     *            The value
     * @return The node ids that has the tag
     * */
    private Set<Integer> getNodeIds(DbCtx dbCtx,
                                    int mapId,
                                    String key,
                                    String value) {

        Set<Integer> result = new HashSet<Integer>();

        String[] projection = {
                "fk_node_id"
        };

        // Key and value are bound as arguments. Only the int map id is joined into the text.
        String selection = "fk_map_id=" + mapId
                + " AND key=? AND value=?";

        String[] selectionArgs = {
                key,
                value
        };

        String sortOrder = "fk_node_id ASC";

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.NODE_TAGS,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {
                    int indexId = cursor
                            .getColumnIndex("fk_node_id");

                    do {
                        int id = cursor.getInt(indexId);

                        result.add(id);

                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
            }

        }
        return result;
    }

    /**
     * Get POIs from database with node id in the set of ids.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which POI belongs to
     * @param nodeIds
     *            the set of ids
     * @return Map of POIs
     * */
    private Map<Integer, POI> getPOIs(DbCtx dbCtx,
                                      int mapId,
                                      Set<Integer> nodeIds) {

        Map<Integer, POI> result = new HashMap<Integer, POI>();
        // An empty id set returns an empty map without querying.
        if (!nodeIds.isEmpty()) {

            String[] projection = {
                    "key",
                    "value",
                    "fk_node_id"
            };

            // All tags of the selected nodes are loaded, not only the tag they were selected by.
            String selection = "fk_map_id=" + mapId;
            selection += " AND fk_node_id IN("
                    + commaSeparate(nodeIds) + ")";

            String sortOrder = "fk_node_id ASC";

            Cursor cursor = mDatabaseHelper.query(dbCtx,
                    DatabaseHelper.Table.NODE_TAGS,
                    projection,
                    selection,
                    null,
                    sortOrder);

            if (cursor != null) {
                try {

                    if (cursor.moveToFirst()) {
                        HashMap<Integer, HashMap<String, String>> tags = new HashMap<Integer, HashMap<String, String>>();

                        int indexKey = cursor
                                .getColumnIndex("key");
                        int indexValue = cursor
                                .getColumnIndex("value");
                        int indexNodeId = cursor
                                .getColumnIndex("fk_node_id");

                        do {
                            int nodeId = cursor.getInt(indexNodeId);
                            String key = cursor.getString(indexKey);
                            String value = cursor.getString(indexValue);

                            HashMap<String, String> entityTags = tags
                                    .get(nodeId);
                            if (entityTags == null) {
                                entityTags = new HashMap<String, String>();
                                tags.put(nodeId, entityTags);
                            }
                            entityTags.put(key, value);

                        } while (cursor.moveToNext());

                        // The coordinates of all tagged nodes are read in a single query.
                        Map<Integer, Node> nodes = getNodes(dbCtx,
                                mapId,
                                tags.keySet());
                        Iterator<Integer> itr = tags.keySet().iterator();

                        while (itr.hasNext()) {
                            int nodeId = itr.next();

                            Map<String, String> entityTags = tags.get(nodeId);

                            Node node = nodes.get(nodeId);

                            // A tagged node with no row in NODES for this map gives no POI. It is
                            // only logged, and only in debug mode.
                            if (node != null) {
                                POI refPoint = new POI(entityTags, node);
                                result.put(nodeId, refPoint);
                            } else if (Debug.DEBUGMODE) {
                                Debug.D.logW(getClass(),
                                        "ProviderProxy.getPOIs() nodeId: "
                                                + nodeId + " is NULL. mapId:"
                                                + mapId);

                            }
                        }

                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Get ids for the ways that has a certain tag
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which ways belong to
     * @param key
     *            the key
     * @param value
     *            the value
     * @return The ids of the ways that has the tag
     */
    private Set<Integer> getWayIds(DbCtx dbCtx,
                                   int mapId,
                                   String key,
                                   String value) {

        Set<Integer> result = new HashSet<Integer>();

        String[] projection = {
                "fk_way_id"
        };

        // Key and value are bound as arguments, and the set drops duplicate way ids.
        String selection = "key=? AND value=? AND fk_map_id=" + mapId;

        String[] selectionArgs = {
                key,
                value
        };

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.WAY_TAGS,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {
                    int indexWayId = cursor
                            .getColumnIndex("fk_way_id");

                    do {
                        int wayId = cursor.getInt(indexWayId);

                        result.add(wayId);

                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
            }

        }
        return result;
    }

    /**
     * Get the bounds of map in database
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The id of the map to get bounds for
     * @return the bounds
     * */
    public Bounds getBounds(DbCtx dbCtx, int mapId) {
        Bounds result = new Bounds();
        final Collection<Node> nodes = getNodes(dbCtx, mapId).values();

        // top and left start at Float.MAX_VALUE so the first node lowers them. Top ends as the
        // smallest y and bottom as the largest y. For example, nodes (2,5) and (8,1) give left 2,
        // right 8, top 1, bottom 5. With no nodes, left and top stay Float.MAX_VALUE and right and
        // bottom stay -Float.MAX_VALUE.
        float t = Float.MAX_VALUE;
        float l = Float.MAX_VALUE;
        float b = -Float.MAX_VALUE;
        float r = -Float.MAX_VALUE;

        for (Node n : nodes) {
            float x = n.getX();
            float y = n.getY();

            if (x < l) {
                l = x;
            }

            if (x > r) {
                r = x;
            }

            if (y < t) {
                t = y;
            }

            if (y > b) {
                b = y;
            }
        }

        result.setLeft(l);
        result.setTop(t);
        result.setBottom(b);
        result.setRight(r);

        return result;
    }

    /**
     * Get all nodes from map in database
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The id of the map
     * @return Map of nodes
     */
    public Map<Integer, Node> getNodes(DbCtx dbCtx, int mapId) {
        Map<Integer, Node> nodes = new HashMap<Integer, Node>();

        String[] projection = {
                "node_id",
                "x",
                "y"
        };

        // The x sort is not kept in the result, which is keyed by node_id in a HashMap.
        String selection = "fk_map_id=" + mapId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.NODES,
                projection,
                selection,
                null,
                "x ASC");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int indexId = cursor
                            .getColumnIndex("node_id");
                    int indexX = cursor.getColumnIndex("x");
                    int indexY = cursor.getColumnIndex("y");

                    do {
                        float x = cursor.getFloat(indexX);
                        float y = cursor.getFloat(indexY);
                        int id = cursor.getInt(indexId);

                        nodes.put(id, new Node(x, y));

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return nodes;
    }

    /**
     * Get Name of a building according to building id.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            The building id
     * @return Name of the building by buildingID
     */
    public String getBuildingName(DbCtx dbCtx, int buildingId) {
        // This stays null when no building has this id or its name is NULL.
        String result = null;
        String[] projection = {
                "name"
        };

        String selection = "building_id=" + buildingId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.BUILDINGS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int colIndex = cursor.getColumnIndex("name");

                    result = cursor.getString(colIndex);

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get Name of a floor according to floor id (and building id).
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param floorId
     *            The floor id
     * @param buildingId
     *            The floor id's building id
     * @return Name of the floor by floorId
     */
    public String getFloorName(DbCtx dbCtx, int floorId, int buildingId) {
        String result = null;

        String[] projection = {
                "name"
        };

        // A floor is identified by the pair of floor id and building id.
        String selection = "floor_id"
                + "=" + floorId
                + " AND fk_building_id=" + buildingId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.FLOORS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int colIndex = cursor.getColumnIndex("name");

                    result = cursor.getString(colIndex);

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get floor prefix of a floor according to floor id (and building id).
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param floorId
     *            The floor id
     * @param buildingId
     *            The floor id's building id
     * @return the floor prefix by floorId
     */
    public String getFloorPrefix(DbCtx dbCtx, int floorId, int buildingId) {
        String result = null;

        String[] projection = {
                "floor_prefix"
        };

        String selection = "floor_id"
                + "=" + floorId
                + " AND fk_building_id=" + buildingId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.FLOORS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int colIndex = cursor
                            .getColumnIndex("floor_prefix");

                    result = cursor.getString(colIndex);

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Delete a map from the database, together with its floor and building
     * when they have nothing left.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id to delete
     */
    public void deleteMap(DbCtx dbCtx, int mapId) {

        long t1 = System.currentTimeMillis();
        // The floor and building ids are read before the MAPS row is deleted. Once that row is
        // gone, both lookups find nothing and return -1. If the map did not exist at all, both ids
        // are already -1.
        int floorId = getFloorId(dbCtx, mapId);
        int buildingId = getBuildingId(dbCtx, mapId);

        // Every per-map table is keyed on fk_map_id. Only the MAPS row itself uses map_id.
        String where = "fk_map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.WAYS, where, null);

        where = "fk_map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.WAY_TAGS, where, null);

        where = "fk_map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.WAY_NODES, where, null);

        where = "fk_map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.NODE_TAGS, where, null);

        where = "fk_map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.NODES, where, null);

        where = "fk_map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.RELATION_MEMBERS, where, null);
        where = "fk_map_id=" + mapId;
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.RELATION_TAGS, where, null);
        where = "map_id=" + mapId;

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.MAPS, where, null);

        // The floor row is removed only when no map refers to it any more. floorHasMaps matches
        // on floor id alone, while this delete also matches on building id.
        if (!floorHasMaps(dbCtx, floorId)) {

            where = "floor_id=" + floorId + " AND fk_building_id=?";

            mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.FLOORS, where,
                    new String[] {String.valueOf(buildingId)});
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(),
                        "DatabaseProxy.deleteMap() - deleted floorId: "
                                + floorId);
            }
        }

        // This check must run after the floor delete above, so that a floor just removed no longer
        // counts for its building.
        if (!buildingHasFloors(dbCtx, buildingId)) {

            where = "building_id=" + buildingId;

            mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.BUILDINGS, where, null);

            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(),
                        "DatabaseProxy.deleteMap() - deleted buildingId: "
                                + buildingId);
            }
        }

        if (Debug.DEBUGMODE) {
            double time = (System.currentTimeMillis() - t1) / 1000f;
            Debug.D.logW(getClass(), "ProviderProxy.deleteMap() took: " + time);

        }
    }

    /**
     * Check if the building has any floors in database
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            The id of the building to check
     * @return true if the building has more floors, false otherwise
     */
    private boolean buildingHasFloors(DbCtx dbCtx, int buildingId) {

        String[] projection = {
                "fk_building_id"
        };

        String selection = "fk_building_id"
                + "=" + buildingId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.FLOORS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {

            try {
                // Any matching row is enough. The cursor is still closed in finally when returning
                // true.
                if (cursor.moveToFirst()) {

                    return true;
                }
            } finally {
                cursor.close();
            }
        }

        return false;

    }

    /**
     * Check if the floor has any maps in database
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param floorId
     *            The id of the floor to check
     * @return true if the floor has more maps, false otherwise
     */
    private boolean floorHasMaps(DbCtx dbCtx, int floorId) {

        String[] projection = {
                "fk_floor_id"
        };

        String selection = "fk_floor_id"
                + "=" + floorId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {

                    // Column 0 is fk_floor_id, the only projected column.
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(),
                                "IndoorMapsAPI FloorId: " + cursor.getInt(0));
                    }

                    return true;
                }
            } finally {
                cursor.close();
            }
        }

        return false;

    }

    /**
     * Check if the building exist in database
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            The id of the building to check
     * @return true if the building exist, false otherwise
     */
    public boolean buildingExist(DbCtx dbCtx, int buildingId) {
        String[] projection = {
                "building_id"
        };

        String selection = "building_id=" + buildingId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.BUILDINGS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    return true;

                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Update a existing building in database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId The id of the building
     * @param name the name
     * @param description
     *            The description
     * @param lat The latitude
     * @param lon The longitude
     * @param prefix the prefix
     * @param defaultFloor default floor for map start
     * @param errorEmail for contact error info
     * @param imageUrl the URL to the image for this map
     * @return true if it was updated, false if it was not exist nor updated.
     */
    public boolean updateBuilding(DbCtx dbCtx,
                                  int buildingId,
                                  String name,
                                  String description,
                                  double lat,
                                  double lon,
                                  String prefix,
                                  int defaultFloor,
                                  String errorEmail,
                                  String imageUrl) {
        // Unlike insertBuilding, every column is written, including a null name or description. A
        // null argument here clears the stored value.
        ContentValues buildingValues = new ContentValues();
        buildingValues.put("name", name);
        buildingValues.put("description", description);
        buildingValues.put("latitude", lat);
        buildingValues.put("longitude", lon);
        buildingValues.put("prefix", prefix);
        buildingValues.put("defaultfloor", defaultFloor);
        buildingValues.put("error_email", errorEmail);
        buildingValues.put("image_url", imageUrl);

        String where = "building_id=" + buildingId;

        final int update = mDatabaseHelper.update(dbCtx,
                DatabaseHelper.Table.BUILDINGS,
                buildingValues,
                where,
                null);

        // false means no row has this building id.
        return (update > 0);
    }

    /**
     * Get names of floors in a building according to building id.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            The building id
     * @return Map with floor id as key and floor name as value
     */
    public Map<Integer, String> getFloorNames(DbCtx dbCtx, int buildingId) {

        String[] projection = {
                "floor_id",
                "name"
        };

        String selection = "fk_building_id="
                + buildingId;

        String sortOrder = "floor_id ASC";

        // The floor_id order of the query is not kept, because the result is a HashMap.
        Map<Integer, String> result = new HashMap<Integer, String>();

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.FLOORS,
                projection,
                selection,
                null,
                sortOrder);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {
                    int indexFloorId = cursor
                            .getColumnIndex("floor_id");
                    int indexName = cursor.getColumnIndex("name");

                    do {
                        int floorId = cursor.getInt(indexFloorId);
                        String name = cursor.getString(indexName);
                        result.put(floorId, name);

                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get all map links for a map.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which map links belongs to
     * @return Map of MapLinks with key link ID
     * */
    public Map<Integer, MapLink> getMapLinks(DbCtx dbCtx, int mapId) {

        long t1 = System.currentTimeMillis();

        // The links are found by the type=maplink tag that insertMapLinks writes.
        Set<Integer> identifiers = getRelationIds(dbCtx,
                mapId,
                "type",
                "maplink");

        Map<Integer, MapLink> result = getMapLinks(dbCtx, mapId, identifiers);

        if (Debug.DEBUGMODE) {
            double time = (System.currentTimeMillis() - t1) / 1000f;
            Debug.D.logW(getClass(), "ProviderProxy.getMapLinks() took: " + time);
        }

        return result;
    }

    /**
     * Get map links for the map with the specified ids.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which map links belongs to
     * @param identifiers
     *            The map link ids
     * @return the map of map links
     */
    private Map<Integer, MapLink> getMapLinks(DbCtx dbCtx,
                                              int mapId,
                                              Set<Integer> identifiers) {

        Map<Integer, MapLink> result = new HashMap<Integer, MapLink>();

        // An empty id set returns an empty map without querying.
        if (!identifiers.isEmpty()) {
            String[] projection = {
                    "relation_id",
                    "type",
                    "ref",
                    "role"
            };

            String selection = "fk_map_id=" + mapId
                    + " AND relation_id IN("
                    + commaSeparate(identifiers) + ")";

            String sortOrder = "relation_id ASC";

            Cursor cursor = mDatabaseHelper.query(dbCtx,
                    DatabaseHelper.Table.RELATION_MEMBERS,
                    projection,
                    selection,
                    null,
                    sortOrder);

            if (cursor != null) {
                try {

                    if (cursor.moveToFirst()) {

                        int indexRelId = cursor
                                .getColumnIndex("relation_id");
                        int indexType = cursor
                                .getColumnIndex("type");
                        int indexRef = cursor
                                .getColumnIndex("ref");
                        int indexRole = cursor
                                .getColumnIndex("role");

                        do {
                            int id = cursor.getInt(indexRelId);
                            int ref = cursor.getInt(indexRef);
                            String type = cursor.getString(indexType);
                            String role = cursor.getString(indexRole);

                            // There is one MapLink per relation id, filled in by its member rows
                            // in whatever order they arrive.
                            MapLink mapLink = result.get(id);
                            if (mapLink == null) {
                                mapLink = new MapLink();
                                result.put(id, mapLink);
                            }

                            // The role picks source or target only for node members. A map member
                            // always sets the target map, whatever its role. Rows of any other
                            // type are ignored, and a member missing from the table leaves its
                            // MapLink field unset.
                            if ("node".equals(type)) {
                                if ("source".equals(role)) {
                                    mapLink.setSourceNode(ref);

                                } else if ("target".equals(role)) {
                                    mapLink.setTargetNode(ref);
                                }

                            } else if ("map".equals(type)) {
                                mapLink.setTargetMap(ref);
                            }

                        } while (cursor.moveToNext());
                    }

                } finally {
                    cursor.close();
                }

            }
        }
        return result;
    }

    /**
     * Get map link id for map links with tag key/value match.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which map link belongs to
     * @param key
     *            the tag key
     * @param value
     *            the tag value
     * @return The map link IDs
     */
    private Set<Integer> getRelationIds(DbCtx dbCtx, int mapId, String key, String value) {

        Set<Integer> result = new HashSet<Integer>();

        String[] projection = {
                "fk_relation_id"
        };

        String selection = "fk_map_id=" + mapId + " AND "
                + "key=? AND value=?";

        String[] selectionArgs = {
                key,
                value
        };

        String sortOrder = "fk_relation_id ASC";

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.RELATION_TAGS,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {

                    int indexId = cursor
                            .getColumnIndex("fk_relation_id");

                    do {
                        int id = cursor.getInt(indexId);
                        result.add(id);

                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Check if map exist in database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId the map id
     * @return true if map exists otherwise false
     */
    public boolean mapExist(DbCtx dbCtx, int mapId) {
        final String[] projection = {
                "map_id"
        };

        final String selection = "map_id=" + mapId;

        // Any exception from the query is caught and reported as false, so a query failure looks
        // the same as a missing map.
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.query(dbCtx,
                    DatabaseHelper.Table.MAPS,
                    projection,
                    selection,
                    null,
                    null);

            // The result is computed before the finally block closes the cursor.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "DatabaseProxy.mapExist() - ", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Get floor id for a map from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id to retrieve floor id for
     * @return The floor id or -1 for no id found
     */
    public int getFloorId(DbCtx dbCtx, int mapId) {
        // This stays -1 when no map has this id.
        int result = -1;

        String[] projection = {
                "fk_floor_id"
        };

        String selection = "map_id=" + mapId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int column = cursor
                            .getColumnIndex("fk_floor_id");

                    result = cursor.getInt(column);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get recommended style id for a map from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id to retrieve the recommended style id for
     * @return The recommended style id or -1 for no id found
     */
    public int getRecommendedStyleId(DbCtx dbCtx, int mapId) {
        // This stays -1 when no map has this id.
        int result = -1;

        final String[] projection = {
                "recommended_style_id"
        };

        final String selection = "map_id=" + mapId;

        final Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    final int column = cursor
                            .getColumnIndex("recommended_style_id");

                    result = cursor.getInt(column);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get building id for a map from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            the map id
     * @return the building id or -1 for no id found
     */
    public int getBuildingId(DbCtx dbCtx, int mapId) {
        // This stays -1 when no map has this id.
        int result = -1;

        String[] projection = {
                "fk_building_id"
        };

        String selection = "map_id=" + mapId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int column = cursor
                            .getColumnIndex("fk_building_id");

                    result = cursor.getInt(column);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get map name for a map.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id to retrieve the name for
     * @return The map name or null if not found
     */
    public String getMapName(DbCtx dbCtx, int mapId) {
        String result = null;

        String[] projection = {
                "name"
        };

        String selection = "map_id=" + mapId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int colIndex = cursor.getColumnIndex("name");

                    result = cursor.getString(colIndex);

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get the database helper.
     *
     * @return the database helper
     */
    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    /**
     * Method that checks if a style exists in the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            the id of the style
     * @return true if it exists, otherwise false.
     */
    public boolean styleExist(DbCtx dbCtx, int styleId) {

        final String[] projection = {
                "style_id"
        };

        final String selection = "style_id=" + styleId;

        Cursor cursor = null;
        boolean result = false;

        // Any exception from the query is caught, and the method then returns false.
        try {
            cursor = mDatabaseHelper.query(dbCtx,
                    DatabaseHelper.Table.STYLE_DOCS,
                    projection,
                    selection,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "DatabaseProxy.styleExist() - ", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "DatabaseProxy.styleExist(): " + result);
        }
        return result;
    }

    /**
     * Deletes a theme from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            the id of the style/theme to delete.
     */
    public void deleteStyle(DbCtx dbCtx, int styleId) {
        // Rows that refer to the style document are deleted first, and the STYLE_DOCS row itself
        // is deleted last.
        String where = "fk_style_doc_id=" + styleId;
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_DOC_GENERAL_TAGS, where, null);

        where = "fk_style_doc_id=" + styleId;
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_ORDER, where, null);

        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_TAGS, "fk_style_doc_id=?",
                new String[] {String.valueOf(styleId)});

        where = "fk_style_doc_id=" + styleId;
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLES, where, null);

        where = "style_id=" + styleId;
        mDatabaseHelper.delete(dbCtx, DatabaseHelper.Table.STYLE_DOCS, where, null);

    }

    /**
     * Method that inserts a theme document into the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            Style id, local database generated
     * @param name
     *            The name of the theme.
     * @param lastUpdated
     *            The time of last update.
     */
    public void insertStyleDoc(DbCtx dbCtx, int styleId, String name, long lastUpdated) {
        ContentValues values = new ContentValues();
        values.put("style_id", styleId);

        // When name is null, last_updated is not written either. Only the id is stored.
        if (name != null) {
            values.put("name", name);
            values.put("last_updated", lastUpdated);
        }

        // Only SQLException is caught. It is logged in debug mode and otherwise dropped, so the
        // caller cannot tell the insert failed.
        try {
            mDatabaseHelper.insert(dbCtx, DatabaseHelper.Table.STYLE_DOCS, values);
        } catch (SQLException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "ProviderProxy.insertStyleDoc()", e);
            }
        }
    }

    /**
     * Method that inserts the order of the tags that are used to create
     * styles.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            The style id that should be used in the database
     * @param styleOrder
     *            The tag keys in the order to keep
     */
    public void insertStyleOrder(DbCtx dbCtx, int styleId, ArrayList<String> styleOrder) {

        ContentValues[] values = new ContentValues[styleOrder.size()];

        int i = 0;
        for (String key : styleOrder) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("fk_style_doc_id", styleId);
            contentValues.put("key", key);
            // order_number is the list index, so ["a", "b"] stores 0 and 1, and getStyleOrder
            // sorts on it to rebuild the list.
            contentValues.put("order_number", i);
            values[i] = contentValues;
            i++;
        }

        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.STYLE_ORDER, values);

    }

    /**
     * Method that inserts the general colors of a style.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            The style id that should be used in the
     *            database
     * @param generalColors
     *            the general color tags keyed on name
     */
    public void insertStyleGeneralTags(DbCtx dbCtx,
                                       int styleId,
                                       Map<String, Integer> generalColors) {
        // There is one row per entry, and the int color goes into the color column.
        ContentValues[] values = new ContentValues[generalColors.keySet().size()];

        int i = 0;
        for (Map.Entry<String, Integer> entry : generalColors.entrySet()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("fk_style_doc_id", styleId);
            contentValues.put("key", entry.getKey());
            contentValues.put("color", entry.getValue());
            values[i] = contentValues;
            i++;
        }

        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.STYLE_DOC_GENERAL_TAGS, values);

    }

    /**
     * Method that inserts styles with their tags and colors.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            The style id that should be used for the database
     * @param styles
     *            HashMap with the styles that should be inserted into
     *            the database
     */
    public void insertStyles(DbCtx dbCtx,
                             int styleId,
                             HashMap<String, HashMap<String, Style>> styles) {

        ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
        ArrayList<HashMap<String, String>> styleTags = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, Integer>> styleColors = new ArrayList<HashMap<String, Integer>>();

        // Only the inner Style objects are stored. The keys of both the outer and inner maps are
        // not written.
        for (HashMap<String, Style> entry : styles.values()) {
            for (Style tag : entry.values()) {

                ContentValues contentValues = new ContentValues();
                contentValues.put("fk_style_doc_id", styleId);
                contentValues.put("key", tag.getKey());
                contentValues.put("value", tag.getValue());

                styleTags.add(tag.getTags());
                styleColors.add(tag.getColors());

                valueList.add(contentValues);
            }
        }

        ContentValues[] values = new ContentValues[valueList.size()];
        valueList.toArray(values);

        // Bulk insert all styles, then insert their tags and colors by row id
        final long[] rowIds = mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.STYLES, values);

        valueList = new ArrayList<ContentValues>();
        int i = 0;

        // Each row id is matched by position to styleTags and styleColors, filled in the same
        // order as the STYLES rows. This pairing holds only if bulkInsert returns exactly one row
        // id per input row, in input order. A shorter array leaves the later styles without tags
        // or colors.
        for (long rowId : rowIds) {
            for (Map.Entry<String, String> tag : styleTags.get(i).entrySet()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("fk_style_doc_id", styleId);
                contentValues.put("fk_style_id", rowId);
                contentValues.put("key", tag.getKey());
                contentValues.put("value", tag.getValue());

                valueList.add(contentValues);
            }

            // Colors go into the same STYLE_TAGS table as plain tags, with an integer value.
            // getStyles separates them again with StyleData.isKnownColor and parses the value back
            // into an int.
            for (Map.Entry<String, Integer> t : styleColors.get(i).entrySet()) {
                ContentValues colorValues = new ContentValues();
                colorValues.put("fk_style_doc_id", styleId);
                colorValues.put("fk_style_id", rowId);
                colorValues.put("key", t.getKey());
                colorValues.put("value", t.getValue());

                valueList.add(colorValues);
            }
            i++;
        }

        values = new ContentValues[valueList.size()];
        valueList.toArray(values);

        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.STYLE_TAGS, values);

    }

    /**
     * Method that gets the tag order for the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            The style id that should be used for the database
     * @return order The stored order of the theme
     */
    public ArrayList<String> getStyleOrder(DbCtx dbCtx, int styleId) {

        ArrayList<String> order = new ArrayList<String>(); // The order to be returned

        String[] projection = {
                "key"
        };

        String selection = "fk_style_doc_id=" + styleId;

        String sortOrder = "order_number ASC";

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.STYLE_ORDER,
                projection,
                selection,
                null,
                sortOrder);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {

                    int collum = cursor
                            .getColumnIndex("key");

                    do {
                        String  key = cursor.getString(collum);

                        order.add(key);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return order;
    }

    /**
     * Method that gets the general colors of a style.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            The style id to read from the database
     * @return Stored general colors
     */
    public HashMap<String, Integer> getStyleGeneralColors(DbCtx dbCtx,
                                                          int styleId) {
        HashMap<String, Integer> colors = new HashMap<String, Integer>();

        String[] projection = {
                "key",
                "color"
        };

        String selection = "fk_style_doc_id=" + styleId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.STYLE_DOC_GENERAL_TAGS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int indexKey = cursor
                            .getColumnIndex("key");
                    int indexColor = cursor
                            .getColumnIndex("color");

                    do {
                        String  key = cursor.getString(indexKey);
                        int color = cursor.getInt(indexColor);

                        colors.put(key, color);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return colors;
    }

    /**
     * Method that return the collection of all styles in the database.
     * They will be in random order.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId
     *            The style id that should be used for the database
     * @return Collection<Style> of all stored styles.
     */
    public Collection<Style> getStyles(DbCtx dbCtx, int styleId) {

        // Styles are keyed by their STYLES _id, which is the value insertStyles writes into
        // fk_style_id.
        HashMap<Integer, Style> styles = new HashMap<Integer, Style>();
        String[] projection = {
                "_id",
                "key",
                "value"
        };

        String selection = "fk_style_doc_id=" + styleId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.STYLES,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int idCollum = cursor.getColumnIndex("_id");
                    int keyCollum = cursor
                            .getColumnIndex("key");
                    int valueCollum = cursor
                            .getColumnIndex("value");

                    do {
                        int id = cursor.getInt(idCollum);
                        String key = cursor.getString(keyCollum);
                        String value = cursor.getString(valueCollum);

                        Style s = new Style(key, value);
                        styles.put(id, s);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        String[] projectionTags = {
                "fk_style_id",
                "key",
                "value"
        };

        String selectionTags = "fk_style_doc_id="
                + styleId;

        Cursor cursorTags = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.STYLE_TAGS,
                projectionTags,
                selectionTags,
                null,
                null);

        if (cursorTags != null) {
            try {

                if (cursorTags.moveToFirst()) {

                    int styleIdCollum = cursorTags
                            .getColumnIndex("fk_style_id");
                    int tagKeyCollum = cursorTags
                            .getColumnIndex("key");
                    int tagValueCollum = cursorTags
                            .getColumnIndex("value");

                    do {
                        int fkId = cursorTags.getInt(styleIdCollum);
                        String key = cursorTags.getString(tagKeyCollum);
                        String value = cursorTags.getString(tagValueCollum);

                        // Tag rows pointing at a style id not loaded above are ignored.
                        Style style = styles.get(fkId);
                        if (style != null) {
                            // For keys known as colors, the value is parsed as an int. A
                            // non-numeric value throws NumberFormatException out of this method
                            // after the cursor is closed.
                            if (StyleData.isKnownColor(key)) {
                                style.addColor(key, Integer.parseInt(value));
                            } else {
                                style.addTag(key, value);
                            }

                        }
                    } while (cursorTags.moveToNext());
                }

            } finally {
                cursorTags.close();
            }
        }
        // The values come back in HashMap order, not in table order.
        return styles.values();
    }

    /**
     * Check if the floor exist in database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            The id of the building
     * @param floorId
     *            The id of the floor
     * @return True if the floor exist otherwise false
     */
    public boolean floorExist(DbCtx dbCtx, int buildingId, int floorId) {
        String[] projection = {
                "floor_id"
        };

        String selection = "floor_id=" + floorId + " AND "
                + "fk_building_id=" + buildingId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.FLOORS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    return true;

                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Update a existing floor in database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            the id of the building
     * @param floorId
     *            the floor id
     * @param name the name
     * @param floorPrefix the floor prefix
     * @return true if it was updated, false if it was not exist nor updated.
     */
    public boolean updateFloor(DbCtx dbCtx,
                               int buildingId,
                               int floorId,
                               String name,
                               String floorPrefix) {
        // A null name or prefix is written as NULL and clears the stored value.
        ContentValues floorValues = new ContentValues();
        floorValues.put("name", name);
        floorValues.put("floor_prefix", floorPrefix);

        String where = "floor_id=" + floorId + " AND "
                + "fk_building_id=" + buildingId;

        final int update = mDatabaseHelper.update(dbCtx,
                DatabaseHelper.Table.FLOORS,
                floorValues,
                where,
                null);

        // false means no floor matches this floor id and building id.
        return (update > 0);

    }

    /**
     * Get last update time for map if it exist in database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The id of the map
     * @return Time in milliseconds of last update
     *         else 0 if map doesn't exist in database.
     */
    public long getMapLastUpdated(DbCtx dbCtx, int mapId) {
        // This stays 0 when no map has this id.
        long result = 0;

        String[] projection = {
                "last_updated"
        };

        String selection = "map_id=" + mapId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int colIndex = cursor
                            .getColumnIndex("last_updated");

                    result = cursor.getLong(colIndex);

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get last update time for a style if it exist in database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param styleId local style id
     * @return Time in milliseconds of last update
     *         else 0 if style doesn't exist in database.
     */
    public long getStyleLastUpdated(DbCtx dbCtx, int styleId) {
        // This stays 0 when no style document has this id.
        long result = 0;

        String[] projection = {
                "last_updated"
        };

        String selection = "style_id=" + styleId;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.STYLE_DOCS,
                projection,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int colIndex = cursor
                            .getColumnIndex("last_updated");

                    result = cursor.getLong(colIndex);

                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get the mapDescriptions from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @return the List with mapDescriptionModels
     */
    public List<MapDescriptionM> getMapDescriptions(DbCtx dbCtx) {
        List<MapDescriptionM> result = new ArrayList<MapDescriptionM>();

        final String[] projectionMaps = {
                "name",
                "fk_floor_id",
                "map_id",
                "last_updated",
                "fk_building_id",
                "level",
                "recommended_style_id"
        };

        // A null selection reads the maps of every building.
        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projectionMaps,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Column indices follow the order of projectionMaps. Reordering that array
                        // requires changing these indices too.
                        String name = cursor.getString(0);
                        int floorId = cursor.getInt(1);
                        int mapId = cursor.getInt(2);
                        long lastUpdated = cursor.getLong(3);
                        int buildingId = cursor.getInt(4);
                        int level = cursor.getInt(5);
                        int recommendedStyleId = cursor.getInt(6);

                        MapDescriptionM mapDescription = new MapDescriptionM(mapId,
                                name,
                                lastUpdated,
                                buildingId,
                                floorId,
                                level,
                                recommendedStyleId);
                        result.add(mapDescription);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Insert NodeTags.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id
     * @param nodeTags
     *            Map with tags keyed on node ID
     */
    public void insertNodeTags(DbCtx dbCtx,
                               int mapId,
                               Map<Integer, HashMap<String, String>> nodeTags) {

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        Iterator<Integer> itr = nodeTags.keySet().iterator();
        while (itr.hasNext()) {
            // The outer key is written to fk_node_id.
            int nodeMapId = itr.next();
            HashMap<String, String> tags = nodeTags.get(nodeMapId);
            Iterator<String> tagKeys = tags.keySet().iterator();
            while (tagKeys.hasNext()) {
                String key = tagKeys.next();
                String value = tags.get(key);
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", key);
                contentValues.put("value", value);
                contentValues.put("fk_node_id", nodeMapId);
                contentValues.put("fk_map_id", mapId);

                values.add(contentValues);
            }
        }

        ContentValues[] valuesArray = convertToArray(values);
        mDatabaseHelper.bulkInsert(dbCtx, DatabaseHelper.Table.NODE_TAGS, valuesArray);

    }

    /**
     * Get all node tags for a map.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param mapId
     *            The map id which tags belong to
     * @return Map of tags mapped to node id
     */
    public Map<Integer, HashMap<String, String>> getNodeTags(DbCtx dbCtx, int mapId) {
        Map<Integer, HashMap<String, String>> result = new HashMap<Integer, HashMap<String, String>>();

        String[] projection = {
                "key",
                "value",
                "fk_node_id"
        };

        String selection = "fk_map_id=" + mapId;

        String sortOrder = "fk_node_id ASC";

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.NODE_TAGS,
                projection,
                selection,
                null,
                sortOrder);
        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {

                    int indexKey = cursor
                            .getColumnIndex("key");
                    int indexValue = cursor
                            .getColumnIndex("value");
                    int indexNodeId = cursor
                            .getColumnIndex("fk_node_id");

                    do {
                        int nodeId = cursor.getInt(indexNodeId);
                        String key = cursor.getString(indexKey);
                        String value = cursor.getString(indexValue);

                        // Grouping is done by lookup. A repeated key for the same node keeps the
                        // last value read.
                        HashMap<String, String> tags = result.get(nodeId);

                        if (tags == null) {
                            tags = new HashMap<String, String>();
                            result.put(nodeId, tags);
                        }

                        tags.put(key, value);

                    } while (cursor.moveToNext());

                }

            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get all buildings stored in the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @return Returns list of buildings.
     */
    public List<BuildingDescriptionM> getBuildings(DbCtx dbCtx) {
        ArrayList<BuildingDescriptionM> buildings = new ArrayList<
                BuildingDescriptionM>();

        final String[] projectionMaps = {
                "building_id",
                "name",
                "description",
                "latitude",
                "longitude",
                "prefix",
                "defaultfloor",
                "error_email",
                "image_url"
        };

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.BUILDINGS,
                projectionMaps,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Indices follow the order of projectionMaps.
                        int buildingId = cursor.getInt(0);
                        String name = cursor.getString(1);
                        String description = cursor.getString(2);
                        double lat = cursor.getDouble(3);
                        double lon = cursor.getDouble(4);
                        String prefix = cursor.getString(5);
                        int defaultFloor = cursor.getInt(6);
                        String errorEmail = cursor.getString(7);
                        String imageUrl = cursor.getString(8);

                        BuildingDescriptionM building = new BuildingDescriptionM(name,
                                description,
                                buildingId,
                                lat,
                                lon,
                                prefix,
                                defaultFloor,
                                errorEmail,
                                imageUrl);

                        buildings.add(building);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return buildings;
    }

    /**
     * Get one building description from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingID
     *            the building-id of the building
     * @return the BuildingDescriptionModel
     */
    public BuildingDescriptionM getBuilding(DbCtx dbCtx, int buildingID) {
        final String[] projectionMaps = {
                "building_id",
                "name",
                "description",
                "latitude",
                "longitude",
                "prefix",
                "defaultfloor",
                "error_email",
                "image_url"
        };

        final String selection = "building_id"
                + '=' + buildingID;

        BuildingDescriptionM building = null;

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.BUILDINGS,
                projectionMaps,
                selection,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is not read, and the requested id is used instead.
                    String name = cursor.getString(1);
                    String description = cursor.getString(2);
                    double lat = cursor.getDouble(3);
                    double lon = cursor.getDouble(4);
                    String prefix = cursor.getString(5);
                    int defaultFloor = cursor.getInt(6);
                    String errorEmail = cursor.getString(7);
                    String imageUrl = cursor.getString(8);

                    building = new BuildingDescriptionM(name,
                            description,
                            buildingID,
                            lat,
                            lon,
                            prefix,
                            defaultFloor,
                            errorEmail,
                            imageUrl);
                }
            } finally {
                cursor.close();
            }
        }

        return building;
    }

    /**
     * Does nothing; the database is not closed here.
     */
    public void closeDb() {

    }

    /**
     * Get MapDescriptionModels for all maps with a certain building ID.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            the building-id of the building
     * @return returns a List of MapDescriptionModels
     */
    public List<MapDescriptionM> getMapDescriptions(DbCtx dbCtx, int buildingId) {
        final List<MapDescriptionM> result = new ArrayList<MapDescriptionM>();

        final String[] projectionMaps = {
                "name",
                "fk_floor_id",
                "map_id",
                "last_updated",
                "fk_building_id",
                "level",
                "recommended_style_id"
        };

        // The building id is bound as an argument instead of being joined into the SQL text.
        final String[] selectionArgs = {
                "" + buildingId
        };

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projectionMaps,
                "fk_building_id=?",
                selectionArgs,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(0);
                        int floorId = cursor.getInt(1);
                        int mapId = cursor.getInt(2);
                        long lastUpdated = cursor.getLong(3);
                        int origBuildingId = cursor.getInt(4);
                        int level = cursor.getInt(5);
                        int recommendedStyleId = cursor.getInt(6);

                        MapDescriptionM mapDescription = new MapDescriptionM(mapId,
                                name,
                                lastUpdated,
                                origBuildingId,
                                floorId,
                                level,
                                recommendedStyleId);
                        result.add(mapDescription);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get the mapDescription from the database.
     *
     * @param dbCtx
     *            the instance of DbCtx
     * @param buildingId
     *            the building-id to the map
     * @param floorId
     *            the floor-id to the map
     * @return the mapDescriptionM with this buildingID and floorId
     *         or else null
     */
    public MapDescriptionM getMapDescription(DbCtx dbCtx,
                                             int buildingId,
                                             int floorId) {
        MapDescriptionM result = null;

        final String[] projectionMaps = {
                "name",
                "fk_floor_id",
                "map_id",
                "last_updated",
                "fk_building_id",
                "level",
                "recommended_style_id"
        };

        final String[] selectionArgs = {
                Integer.toString(buildingId),
                Integer.toString(floorId)
        };

        Cursor cursor = mDatabaseHelper.query(dbCtx,
                DatabaseHelper.Table.MAPS,
                projectionMaps,
                "fk_building_id=? AND "
                        + "fk_floor_id=?",
                selectionArgs,
                null);
        if (cursor != null) {
            try {
                // If several maps share this building and floor, only the first row is used.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    int currentFloor = cursor.getInt(1);
                    int mapId = cursor.getInt(2);
                    long lastUpdated = cursor.getLong(3);
                    int currentBuildingId = cursor.getInt(4);
                    int currentLevel = cursor.getInt(5);
                    int recommendedStyleId = cursor.getInt(6);

                    result = new MapDescriptionM(mapId,
                            name,
                            lastUpdated,
                            currentBuildingId,
                            currentFloor,
                            currentLevel,
                            recommendedStyleId);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get size of database file.
     *
     * @return size of database file in bytes, or -1 on failure
     */
    public long getDatabaseSize() {
        long result;

        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            // The size is page count times page size. For example, 250 pages of 4096 bytes give
            // 1024000 bytes.
            long totalSize = DatabaseUtils.longForQuery(db,
                    "PRAGMA page_count",
                    null);
            result = totalSize * db.getPageSize();
            db.close();
        } catch (SQLiteException e) {
            result = -1;

            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(),
                        "DatabaseProxy.getDatabaseSize()", e);
            }
        }

        return result;
    }
}
