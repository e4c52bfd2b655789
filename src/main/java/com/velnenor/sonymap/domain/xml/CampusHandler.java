/*
 * Builds an XCampus from OSM-style XML via SAX. Each element whose local name has a registered
 * ItemHandler is pushed on a stack at its start and popped at its end. The handler's finished
 * result (a tag, node, node reference, way, member, relation or bounds) is offered to the stacked
 * handlers from innermost outward until one returns true, and parsing fails if none does. Nodes
 * and ways are recorded by compacted id as they finish, so nd and member elements can only refer
 * to ones that appear earlier in the document. The osm element's end stores the campus that
 * getCampus returns.
 */
package com.velnenor.sonymap.domain.xml;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CampusHandler extends DefaultHandler {
    /**
     * Keyed by SAX local name; one handler instance per name serves every element of that name,
     * and its onBegin resets the per-element fields.
     */
    private final Map<String,ItemHandler> mHandlersByName = new HashMap<>();
    /**
     * ArrayDeque push and pop work at the head and iteration starts there, so dispatch loops see
     * the innermost open element first.
     */
    private Deque<ItemHandler> mActiveHandlers = new ArrayDeque<>();
    private XCampus mCampus;
    /**
     * Indexed by compacted node id and never cleared, so an nd ref resolves against every node
     * finished so far in this handler's lifetime.
     */
    private SparseArray<XNode> mNodesById;
    private SparseArray<XWay> mWaysById;
    /**
     * One compactor serves node, way, relation, nd ref and member ref ids, so a ref compacts to
     * the same int as the id it names.
     */
    private NodeIdCompactor mCompactor;

    public CampusHandler() {
        super();
        mNodesById = new SparseArray<>();
        mWaysById = new SparseArray<>();
        mCompactor = new NodeIdCompactor();
        // init handlers
        mHandlersByName.put("node",new NodeHandler());
        mHandlersByName.put("way",new WayHandler());
        mHandlersByName.put("tag",new TagHandler());
        mHandlersByName.put("osm", new OsmHandler());
        mHandlersByName.put("nd", new NdHandler());
        mHandlersByName.put("bounds", new BoundsHandler());
        mHandlersByName.put("relation", new RelationHandler());
        mHandlersByName.put("member", new MemberHandler());
    }

    public XCampus getCampus() {
        return mCampus;
    }

    @Override
    public void startElement(String ns,String name,String qn,Attributes attrs) throws SAXException {
        // Looks up the local name, so qn is unused; elements with unregistered names are skipped,
        // and their children dispatch to whatever is already stacked.
        ItemHandler handler = mHandlersByName.get(name);
        if (handler != null) {
            // Pushed before onBegin so handlers that dispatch from onBegin (nd, member) find
            // themselves on top; they decline their own callback and the result passes to the
            // enclosing way or relation.
            mActiveHandlers.push(handler);
            handler.onBegin(attrs);
        }
    }

    @Override
    public void endElement(String ns, String name, String qn) throws SAXException {
        ItemHandler handler = mHandlersByName.get(name);
        if (handler != null) {
            if (handler != mActiveHandlers.pop()) {
                throw new RuntimeException("mismatched tag: "+name+",active="+mActiveHandlers);
            }
            // onEnd runs after the pop so the finished item is offered to the enclosing handlers,
            // not to the handler that built it.
            handler.onEnd();
        }
    }

    /**
     * Callbacks default to false, meaning "not mine, try the next outer handler"; an override that
     * returns true ends the search.
     */
    abstract class ItemHandler {
        abstract void onBegin(Attributes attrs);

        abstract void onEnd();

        boolean onNode(XNode xNode) {
            return false;
        }

        boolean onNodeRef(XNode xNode) {
            return false;
        }

        boolean onWay(XWay xWay) {
            return false;
        }

        boolean onWayRef(XWay xWay) {
            return false;
        }

        boolean onTag(String key, String value) {
            return false;
        }

        boolean onBounds(XBounds bounds) { return false; }

        boolean onMember(XWay way) {return false; }

        boolean onMember(XMember member) {return false; }

        boolean onRelation(XRelation relation) {return false; }
    }

    class NodeHandler extends ItemHandler {
        private XNode.Builder mNodeBuilder;
        private Map<String, String> mTags;

        NodeHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            // Ids pass through the shared compactor, e.g. id 5000000000 becomes 65536 if it is the
            // first large id seen; lat and lon are parsed as doubles, and a missing or non-numeric
            // value throws.
            mNodeBuilder = XNode.builder().setId(mCompactor.get(Long.parseLong(attrs.getValue("id"))))
                    .setLatitude(Double.parseDouble(attrs.getValue("lat"))).setLongitude(Double.parseDouble(attrs.getValue("lon")));
            mTags = new HashMap<>();
        }

        @Override
        void onEnd() {
            XNode nd = mNodeBuilder.setTags(mTags).build();
            // Recorded before dispatch so later nd refs can resolve it; a repeated id replaces the
            // earlier entry here, while both nodes are still dispatched.
            mNodesById.put(nd.id(),nd);
            dispatchNode(nd);
        }

        @Override
        boolean onTag(String key, String val) {
            mTags.put(key,val);
            return true;
        }
    }

    class WayHandler extends ItemHandler {
        private XWay.Builder mWayBuilder;
        private Map<String,String> mTags;
        private List<XNode> mNodes;

        WayHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            mWayBuilder = XWay.builder().setId(mCompactor.get(Long.parseLong(attrs.getValue("id"))));
            mTags = new HashMap<>();
            mNodes = new ArrayList<>();
        }

        @Override
        void onEnd() {
            XWay nd = mWayBuilder.setTags(mTags).setNodes(mNodes).build();
            mWaysById.put(nd.id(), nd);
            dispatchWay(nd);
        }

        @Override
        boolean onTag(String key, String val) {
            mTags.put(key,val);
            return true;
        }

        @Override
        boolean onNodeRef(XNode xNode) {
            // Keeps nd order; a node referenced twice, as in a closed ring, appears twice.
            mNodes.add(xNode);
            return true;
        }
    }

    class OsmHandler extends ItemHandler {

        private List<XNode> mNodes;
        private List<XWay> mWays;
        private List<XRelation> mRelations;
        private XBounds mBounds;

        OsmHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            mNodes = new ArrayList<>();
            mWays = new ArrayList<>();
            mRelations = new ArrayList<>();
            mBounds = null;
        }

        @Override
        void onEnd() {
            // Passed to dispatchCampus, which stores it; a second osm element would replace the
            // first.
            dispatchCampus(XCampus.create(mNodes,mWays,mRelations,mBounds));
        }

        @Override
        boolean onTag(String key, String value) {
            return true;
        }

        @Override
        boolean onNode(XNode xNode) {
            mNodes.add(xNode);
            return true;
        }

        @Override
        boolean onWay(XWay xWay) {
            mWays.add(xWay);
            return true;
        }

        @Override
        boolean onRelation(XRelation relation) {
            mRelations.add(relation);
            return true;
        }

        @Override
        boolean onBounds(XBounds bounds) {
            mBounds = bounds;
            return true;
        }
    }

    /**
     * Resolves &lt;nd ref="..."/&gt; elements against the nodes parsed so far
     * and hands them to the enclosing way.
     */
    class NdHandler extends ItemHandler {
        NdHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            // The ref is compacted like the node's own id, so 5000000000 maps to the same int the
            // node got.
            int ref = mCompactor.get(Long.parseLong(attrs.getValue("ref")));
            XNode n = mNodesById.get(ref);
            // Nodes must precede the way that references them; a forward reference fails here.
            if (n == null) throw new RuntimeException("could not resolve nd ref="+ref);
            // With the stack [nd, way, osm], NdHandler declines and WayHandler accepts; an nd with
            // no enclosing way finds no taker and dispatchNodeRef throws.
            dispatchNodeRef(n);
        }

        @Override
        void onEnd() {
        }
    }

    class MemberHandler extends ItemHandler {

        MemberHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            int ref = mCompactor.get(Long.parseLong(attrs.getValue("ref")));
            XMember.Role role = XMember.Role.fromOsmString(attrs.getValue("role"));
            String type = attrs.getValue("type");

            // Only members of type "way" are handled; node or relation members, or a missing type,
            // reach the IllegalStateException.
            if ("way".equals(type)) {
                // The way must appear earlier in the document than the relation citing it.
                XWay w = mWaysById.get(ref);
                if (w == null) throw new RuntimeException("could not resolve member ref="+ref);
                dispatchMember(XMember.builder().setRole(role).setWay(w).build());
            } else {
                throw new IllegalStateException("unknown member type="+type);
            }
        }

        @Override
        void onEnd() {
        }
    }

    class RelationHandler extends ItemHandler {

        private XRelation.Builder mRelationBuilder;
        private Map<String, String> mTags;
        private List<XMember> mMembers;

        RelationHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            mRelationBuilder = XRelation.builder().setId(mCompactor.get(Long.parseLong(attrs.getValue("id"))));
            mTags = new HashMap<>();
            mMembers = new ArrayList<>();
        }

        @Override
        void onEnd() {
            XRelation relation = mRelationBuilder.setTags(mTags).setMembers(mMembers).build();
            dispatchRelation(relation);
        }

        @Override
        boolean onTag(String key, String val) {
            mTags.put(key,val);
            return true;
        }

        @Override
        boolean onMember(XMember xMember) {
            mMembers.add(xMember);
            return true;
        }
    }

    /**
     * expects to parse elements of type
     *   <tag k="site_ref" v="SOC" />
          <tag k="motorcar" v="no" />
       and repopulates their tags map
     */
    class TagHandler extends ItemHandler {
        String mKey;
        String mValue;

        TagHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            // Keys and values are URL-decoded as ISO-8859-1, so "a%20b+c" becomes "a b c"; a
            // malformed percent sequence throws IllegalArgumentException.
            String k = attrs.getValue("k");
            String v = attrs.getValue("v");
            try {
                mKey = URLDecoder.decode(k,"ISO-8859-1");
                mValue = URLDecoder.decode(v,"ISO-8859-1");
            } catch(UnsupportedEncodingException e) {
                throw new IllegalStateException("failed to decode tags: no ISO-8859-1 support?");
            }
        }

        @Override
        void onEnd() {
            // Dispatched at end, after the pop, so the nearest enclosing node, way, relation or
            // osm takes it; a tag outside osm has no taker and throws.
            dispatchTag(mKey,mValue);
        }
    }

    class BoundsHandler extends ItemHandler {

        XBounds mBounds;

        BoundsHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            try {
                // Parsed in minlat, minlon, maxlat, maxlon order, matching XBounds.create's
                // parameters; non-numeric text becomes IllegalStateException.
                double minLat = Double.parseDouble(attrs.getValue("minlat"));
                double minLon = Double.parseDouble(attrs.getValue("minlon"));
                double maxLat = Double.parseDouble(attrs.getValue("maxlat"));
                double maxLon = Double.parseDouble(attrs.getValue("maxlon"));
                mBounds = XBounds.create(minLat,minLon,maxLat,maxLon);
            } catch(NumberFormatException e) {
                throw new IllegalStateException("failed to decode bounds");
            }
        }

        @Override
        void onEnd() {
            dispatchBounds(mBounds);
        }
    }


    /**
     * All dispatch methods share this loop: walk the stack innermost first and stop at the first
     * handler whose callback returns true, throwing otherwise.
     */
    private void dispatchTag(String key, String value) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onTag(key,value)) {
                return;
            }
        }
        throw new RuntimeException("no handler for tag " + key + "=" + value);
    }

    private void dispatchNode(XNode nd) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onNode(nd)) return;
        }
        throw new RuntimeException("no handler for node= " + nd);
    }

    private void dispatchNodeRef(XNode nd) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onNodeRef(nd)) return;
        }
        throw new RuntimeException("no handler for nodeRef= " + nd);
    }

    private void dispatchWay(XWay way) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onWay(way)) return;
        }
        throw new RuntimeException("no handler for way= " + way);
    }

    private void dispatchMember(XMember xMember) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onMember(xMember)) return;
        }
        throw new RuntimeException("no handler for member= " + xMember);
    }

    private void dispatchRelation(XRelation xRelation) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onRelation(xRelation)) return;
        }
        throw new RuntimeException("no handler for relation= " + xRelation);
    }

    private void dispatchBounds(XBounds xBounds) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onBounds(xBounds)) return;
        }
        throw new RuntimeException("no handler for bounds= " + xBounds);
    }

    private void dispatchCampus(XCampus campus) {
        mCampus = campus;
    }
}
