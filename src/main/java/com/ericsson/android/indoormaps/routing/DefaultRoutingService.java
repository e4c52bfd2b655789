/*
 * Builds routes between two points on one indoor map or across two maps by loading graph data from
 * the database into the inherited routing graph before delegating the search. getRoute checks that
 * both maps exist and registers each map's ways tagged highway=indoor with addWays. For a
 * cross-map route it joins the maps with addMapLink at each source-map link that leads to the
 * target map. It also gathers each map's named nodes, has the parent compute the route, trims it
 * and wraps it in a DefaultRoute that carries those names.
 */
package com.ericsson.android.indoormaps.routing;

import android.content.Context;

import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.indoormaps.model.MapLink;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.Point;
import com.ericsson.indoormaps.model.Way;
import com.ericsson.indoormaps.routing.Route;
import com.ericsson.indoormaps.routing.RoutingService;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service for creating route between two <code>Node</code>, on the same map
 * or across two linked maps.
 * 
 */
public class DefaultRoutingService extends RoutingService {

    private final Context mContext;

    /**
     * Instances are made only through getRoutingService; the context is kept to reach the database
     * on every getRoute call.
     */
    private DefaultRoutingService(Context c) {
        super(null, null);
        mContext = c;
    }

    @Override
    public Route getRoute(Point sourcePoint, int sourceMapId, Point targetPoint,
            int targetMapId) throws IllegalArgumentException {

        DatabaseProxy db = DatabaseProxy.getInstance(mContext);
        DbCtx dbCtx = db.createCtx();

        if (!db.mapExist(dbCtx, sourceMapId)) {
            throw new IllegalArgumentException(
                    "Map is not installed on device. Please download before routing. mapId: "
                            + sourceMapId);
        }

        if (!db.mapExist(dbCtx, targetMapId)) {
            throw new IllegalArgumentException(
                    "Map does not exist on device. Please download before routing. mapId: "
                            + targetMapId);
        }

        String k = "highway";
        String v = "indoor";
        // Only ways tagged highway=indoor become part of the graph; a source map with none cannot
        // be routed on, so it fails early.
        Map<Integer, Way> ways = db.getWays(dbCtx, sourceMapId, k, v);
        if (ways.size() == 0) {
            throw new IllegalArgumentException("Source map (mapId: " + sourceMapId
                    + ") has no Ways with tags k: " + k + ", v: " + v);
        }

        ArrayList<Way> wayList = new ArrayList<Way>(ways.values());

        addWays(sourceMapId, wayList);
        Map<Integer, MapLink> linkIdToMapLinks = db.getMapLinks(dbCtx, sourceMapId);

        // Insertion order is kept, so the source map's names come first and the target map's, when
        // it differs, second.
        Map<Integer, HashMap<Node, String>> routeNodeNames = new LinkedHashMap<Integer, HashMap<Node, String>>();
        Map<Integer, Node> nodes = db.getNodes(dbCtx, sourceMapId);
        routeNodeNames.put(sourceMapId, getNodeNames(sourceMapId, db, nodes));
        // Add the target map's ways and tie it to the source map
        if (sourceMapId != targetMapId) {
            if (linkIdToMapLinks.size() >= 0) {
                ways = db.getWays(dbCtx, targetMapId, k, v);
                if (ways.size() == 0) {
                    throw new IllegalArgumentException("Target map (mapId: " + targetMapId
                            + ") has no Ways with tags k: " + k + ", v: " + v);
                }
                wayList = new ArrayList<Way>(ways.values());
                addWays(targetMapId, wayList);

                Map<Integer, Node> targetMapNodes = db.getNodes(dbCtx, targetMapId);

                // Each link names a node on the source map and one on another map; only links
                // whose target map is the requested one are added as crossing edges.
                for (Map.Entry<Integer, MapLink> entry : linkIdToMapLinks.entrySet()) {
                    MapLink mapLink = entry.getValue();
                    int sourceNodeId = mapLink.getSourceNode();
                    int targetNodeId = mapLink.getTargetNode();
                    if (Debug.DEBUGMODE) {
                        Debug.D.logW(getClass(), "sourceNodeId: " + sourceNodeId
                                + ", targetNodeId: " + targetNodeId);
                    }
                    Node sourceNode = nodes.get(sourceNodeId);
                    Node targetNode = targetMapNodes.get(targetNodeId);
                    int targetMapToGet = mapLink.getTargetMap();
                    if (targetMapToGet == targetMapId) {
                        addMapLink(sourceMapId, sourceNode, mapLink.getTargetMap(), targetNode);
                    }
                }
                routeNodeNames.put(targetMapId, getNodeNames(targetMapId, db, targetMapNodes));
            }
        }

        // The parent search runs after the ways and links above have been added, so it works on
        // both maps' graphs.
        Route route = super.getRoute(sourcePoint, sourceMapId, targetPoint, targetMapId);
        route.setNodeNames(routeNodeNames);
        Route trimedRoute = route.trim();
        // Built from the trimmed route's map ids and node lists, together with the same name table
        // set on the untrimmed route.
        DefaultRoute defaultRoute = new DefaultRoute(mContext, trimedRoute.getMapIds(),
                trimedRoute.getNodes(), routeNodeNames);
        return defaultRoute;
    }

    private HashMap<Node, String> getNodeNames(int mapId, DatabaseProxy db,
            Map<Integer, Node> nodes) {

        // Keys are Node objects looked up by each tagged node id, and values are that node's
        // "name" tag; nodes without a name tag get no entry.
        HashMap<Node, String> nodeTagsReturn = new HashMap<Node, String>();
        Map<Integer, HashMap<String, String>> nodeTags = db.getNodeTags(db.createCtx(), mapId);

        for (Map.Entry<Integer, HashMap<String, String>> entry : nodeTags.entrySet()) {

            String name = entry.getValue().get("name");

            if (name != null) {
                nodeTagsReturn.put(nodes.get(entry.getKey()), name);
            }
        }

        return nodeTagsReturn;
    }

    public static RoutingService getRoutingService(Context c) {
        return new DefaultRoutingService(c);
    }
}
