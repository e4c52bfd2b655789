package com.ericsson.indoormaps.routing;

import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.Point;
import com.ericsson.indoormaps.model.Way;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Finds the shortest route over the ways of one or more maps. Consecutive nodes of a way are
 * joined both ways; ways meet where they share a node. Map links join a node of one map to a node
 * of another at no cost.
 */
public class RoutingService {

    /** A node on a given map: the vertex of the routing graph. */
    public static final class Vertex {
        final int mMapId;
        final Node mNode;

        public Vertex(int mapId, Node node) {
            mMapId = mapId;
            mNode = node;
        }

        @Override
        public int hashCode() {
            return 31 * mMapId + mNode.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Vertex)) return false;
            Vertex other = (Vertex) obj;
            return mMapId == other.mMapId && mNode.equals(other.mNode);
        }
    }

    private final Map<Vertex, Map<Vertex, Double>> mEdges = new HashMap<Vertex, Map<Vertex, Double>>();

    /**
     * @param ways ways to route over, by map id; may be null
     * @param mapLinks links between nodes of two maps; may be null
     */
    public RoutingService(Map<Integer, List<Way>> ways, Map<Vertex, Vertex> mapLinks) {
        if (ways != null) {
            for (Map.Entry<Integer, List<Way>> entry : ways.entrySet()) {
                addWays(entry.getKey(), entry.getValue());
            }
        }
        if (mapLinks != null) {
            for (Map.Entry<Vertex, Vertex> link : mapLinks.entrySet()) {
                addMapLink(link.getKey().mMapId, link.getKey().mNode, link.getValue().mMapId,
                        link.getValue().mNode);
            }
        }
    }

    public void addWays(int mapId, List<Way> ways) {
        for (Way way : ways) {
            List<Node> nodes = way.getNodes();
            for (int i = 1; i < nodes.size(); i++) {
                Node a = nodes.get(i - 1);
                Node b = nodes.get(i);
                if (a != null && b != null) {
                    double distance = Node.distanceBetween(a, b);
                    addEdge(new Vertex(mapId, a), new Vertex(mapId, b), distance);
                    addEdge(new Vertex(mapId, b), new Vertex(mapId, a), distance);
                }
            }
        }
    }

    /**
     * Joins the two nodes both ways. A link with a missing node is left out.
     */
    public void addMapLink(int sourceMapId, Node sourceNode, int targetMapId, Node targetNode) {
        if (sourceNode != null && targetNode != null) {
            addEdge(new Vertex(sourceMapId, sourceNode), new Vertex(targetMapId, targetNode), 0);
            addEdge(new Vertex(targetMapId, targetNode), new Vertex(sourceMapId, sourceNode), 0);
        }
    }

    private void addEdge(Vertex from, Vertex to, double distance) {
        Map<Vertex, Double> edges = mEdges.get(from);
        if (edges == null) {
            edges = new HashMap<Vertex, Double>();
            mEdges.put(from, edges);
        }
        Double old = edges.get(to);
        if (old == null || old > distance) {
            edges.put(to, distance);
        }
    }

    /**
     * The shortest route from the way node nearest to the source point to the way node nearest
     * to the target point.
     *
     * @throws IllegalArgumentException when a map has no ways or no route joins the two points
     */
    public Route getRoute(Point sourcePoint, int sourceMapId, Point targetPoint, int targetMapId)
            throws IllegalArgumentException {
        final Vertex source = nearest(sourcePoint, sourceMapId);
        final Vertex target = nearest(targetPoint, targetMapId);

        // Dijkstra's search from the source until the target is settled.
        final Map<Vertex, Double> distances = new HashMap<Vertex, Double>();
        Map<Vertex, Vertex> previous = new HashMap<Vertex, Vertex>();
        PriorityQueue<Vertex> queue = new PriorityQueue<Vertex>(11, new Comparator<Vertex>() {
            @Override
            public int compare(Vertex a, Vertex b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        distances.put(source, 0.0);
        queue.add(source);
        while (!queue.isEmpty()) {
            Vertex vertex = queue.poll();
            if (vertex.equals(target)) {
                break;
            }
            double distance = distances.get(vertex);
            for (Map.Entry<Vertex, Double> edge : mEdges.get(vertex).entrySet()) {
                Vertex next = edge.getKey();
                double nextDistance = distance + edge.getValue();
                Double known = distances.get(next);
                if (known == null || nextDistance < known) {
                    queue.remove(next);
                    distances.put(next, nextDistance);
                    previous.put(next, vertex);
                    queue.add(next);
                }
            }
        }
        if (!distances.containsKey(target)) {
            throw new IllegalArgumentException("No route from map " + sourceMapId + " to map "
                    + targetMapId);
        }

        LinkedList<Vertex> path = new LinkedList<Vertex>();
        for (Vertex v = target; v != null; v = previous.get(v)) {
            path.addFirst(v);
        }
        List<Integer> mapIds = new ArrayList<Integer>();
        List<LinkedList<Node>> nodes = new ArrayList<LinkedList<Node>>();
        for (Vertex v : path) {
            if (mapIds.isEmpty() || mapIds.get(mapIds.size() - 1) != v.mMapId) {
                mapIds.add(v.mMapId);
                nodes.add(new LinkedList<Node>());
            }
            nodes.get(nodes.size() - 1).add(v.mNode);
        }
        return new Route(mapIds, nodes);
    }

    private Vertex nearest(Point point, int mapId) {
        Vertex best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Vertex vertex : mEdges.keySet()) {
            if (vertex.mMapId == mapId) {
                double distance = Math.hypot(vertex.mNode.getX() - point.getX(),
                        vertex.mNode.getY() - point.getY());
                if (distance < bestDistance) {
                    best = vertex;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No ways on map " + mapId);
        }
        return best;
    }
}
