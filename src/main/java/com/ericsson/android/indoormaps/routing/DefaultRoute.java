/*
 * Turns a computed route into a walkable series of steps, where each call to next, prev or
 * currentStep yields a fresh DefaultRouteItem for the position the route cursor now points at.
 * Stepping past the last or first node of a map crosses to the adjacent map and fires the
 * map-change callback.
 */
package com.ericsson.android.indoormaps.routing;

import android.content.Context;

import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.routing.Route;
import com.ericsson.indoormaps.routing.RouteItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The <code>DefaultRoute</code> extends the <code>Route</code> with
 * <code>Node</code> to <code>String</code> relations. The keys of the relation
 * map can be examined against nodes on the route for the user who follows the
 * route to get textual instructions.
 * 
 */
public class DefaultRoute extends Route {

    final Context mContext;

    /**
     * Fills the fields inherited from Route directly; the context is passed to every item this
     * route creates, which uses it to look up map names.
     */
    protected DefaultRoute(Context context, List<Integer> mapIds,
            List<LinkedList<Node>> nodes, Map<Integer, HashMap<Node, String>> routeNodeNames) {
        mContext = context;
        mMapIds = mapIds;
        mNodes = nodes;
        mNodeNames = routeNodeNames;
    }

    @Override
    public DefaultRouteItem next() {
        if (hasNextNode()) {
            moveToNextNode();

        } else if (hasNextMap()) {
            moveToNextMap();
            // Fired only on a map crossing and after the cursor has moved, so listeners see the
            // new map; when neither branch applies, the same step is returned again.
            fireMapChangeCallback();
        }

        return new DefaultRouteItem(mContext, this);
    }

    @Override
    public RouteItem currentStep() {
        return new DefaultRouteItem(mContext, this);
    }

    @Override
    public DefaultRouteItem prev() {
        if (hasPreviousNode()) {
            moveToPreviousNode();
        } else if (hasPreviousMap()) {
            moveToPreviousMap();
            fireMapChangeCallback();
        }
        return new DefaultRouteItem(mContext, this);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass())
            return false;
        return true;
    }

}
