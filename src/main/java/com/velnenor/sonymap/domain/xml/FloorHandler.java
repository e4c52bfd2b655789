/*
 * Builds an XFloor from building XML with the same SAX stack scheme: each registered element is
 * stacked between its start and end, and a finished tag, node or way is offered to stacked
 * handlers innermost first, failing if none accepts. Nodes carry x and y floats and are recorded
 * by compacted id; nd elements resolve against them and are dispatched as plain nodes. Because
 * both way and building accept nodes, the innermost one takes each: an nd inside a way joins that
 * way, while one directly under building adds the node to the building's list again. The building
 * element's end stores the floor.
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

/**
 * expects to parse elements of type
 *   &lt;building errorEmail="..."&gt;
 *   &lt;node x="168.696" y="331.343"/&gt;
 *   ...
 *   &lt;way&gt;
 *     ...
 *   &lt;/way&gt;
 * &lt;/building&gt;
 *  and builds an XFloor from them
 */
public class FloorHandler extends DefaultHandler{
    private final Map<String,ItemHandler> mHandlersByName = new HashMap<>();
    /**
     * Head is the innermost open element; push, pop and iteration all use it.
     */
    private Deque<ItemHandler> mActiveHandlers = new ArrayDeque<>();
    private XFloor mFloor;
    /**
     * Indexed by compacted id and never cleared; ways have no such index because nothing here
     * looks them up.
     */
    private SparseArray<XNode> mNodesById;
    private NodeIdCompactor mCompactor;

    public FloorHandler() {
        super();
        mNodesById = new SparseArray<>();
        mCompactor = new NodeIdCompactor();
        // init handlers
        mHandlersByName.put("node",new NodeHandler());
        mHandlersByName.put("way",new WayHandler());
        mHandlersByName.put("tag",new TagHandler());
        mHandlersByName.put("building",new BuildingHandler());
        mHandlersByName.put("nd", new NdHandler());
    }

    public XFloor getFloor() {
        return mFloor;
    }

    @Override
    public void startElement(String ns,String name,String qn,Attributes attrs) throws SAXException {
        // Local-name lookup; unregistered elements are skipped and their children go to the
        // stacked handlers.
        ItemHandler handler = mHandlersByName.get(name);
        if (handler != null) {
            // Pushed before onBegin so NdHandler's immediate dispatch finds itself on top,
            // declines, and reaches the enclosing way.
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
            // After the pop, so the finished item goes to the enclosing handler.
            handler.onEnd();
        }
    }

    abstract class ItemHandler {
        abstract void onBegin(Attributes attrs);

        abstract void onEnd();

        boolean onNode(XNode xNode) {
            return false;
        }

        boolean onWay(XWay xWay) {
            return false;
        }

        boolean onTag(String key, String value) {
            return false;
        }
    }

    class NodeHandler extends ItemHandler {
        private XNode.Builder mNodeBuilder;
        private Map<String, String> mTags;

        NodeHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            // Floor nodes are positioned by x and y parsed as floats, e.g. x="168.696"; a missing
            // or non-numeric id, x or y throws.
            mNodeBuilder = XNode.builder().setId(mCompactor.get(Long.parseLong(attrs.getValue("id"))))
                    .setX(Float.parseFloat(attrs.getValue("x"))).setY(Float.parseFloat(attrs.getValue("y")));
            mTags = new HashMap<>();
        }

        @Override
        void onEnd() {
            XNode nd = mNodeBuilder.setTags(mTags).build();
            // Recorded before dispatch so later nd refs resolve it.
            mNodesById.put(nd.id(),nd);
            // A node written inside a way is taken by that WayHandler and never reaches the
            // building's list.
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
            // Ways are dispatched only, not indexed.
            XWay nd = mWayBuilder.setTags(mTags).setNodes(mNodes).build();
            dispatchWay(nd);
        }

        @Override
        boolean onTag(String key, String val) {
            mTags.put(key,val);
            return true;
        }

        @Override
        boolean onNode(XNode xNode) {
            mNodes.add(xNode);
            return true;
        }
    }

    /**
     * expects to parse elements of type
     *  &lt;building errorEmail="..."&gt;
     *   &lt;node x="168.696" y="331.343"/&gt;
     *   ...
     *   &lt;way&gt;
     *     ...
     *   &lt;/way&gt;
     * &lt;/building&gt;
     *  and builds an XFloor from them
     */
    class BuildingHandler extends ItemHandler {

        private List<XNode> mNodes;
        private List<XWay> mWays;
        private String mErrorEmail;

        BuildingHandler() {
            super();
        }

        @Override
        void onBegin(Attributes attrs) {
            mNodes = new ArrayList<>();
            mWays = new ArrayList<>();
            // Null when the attribute is absent.
            mErrorEmail = attrs.getValue("errorEmail");
        }

        @Override
        void onEnd() {
            // A second building element would replace this floor in dispatchFloor.
            dispatchFloor(XFloor.create(mNodes,mWays,mErrorEmail));
        }

        @Override
        boolean onTag(String key, String value) {
            // errorEmail comes from the building's errorEmail attribute or a tag child with
            // k="errorEmail", and the last one wins. All other tags reaching building are
            // consumed and dropped.
            if ("errorEmail".equals(key)) {
                this.mErrorEmail = value;
            }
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
            // Compacted with the same NodeIdCompactor as node ids, so refs match.
            int ref = mCompactor.get(Long.parseLong(attrs.getValue("ref")));
            XNode n = mNodesById.get(ref);
            if (n == null) throw new RuntimeException("could not resolve nd ref="+ref);
            // Dispatched as a node, not a node ref: the nearest way or building that accepts nodes
            // takes it, and an unresolved ref has already thrown above.
            dispatchNode(n);
        }

        @Override
        void onEnd() {
        }
    }

    /**
     * expects to parse elements of type
     *   &lt;tag k="site_ref" v="SOC" /&gt;
          &lt;tag k="motorcar" v="no" /&gt;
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
            String k = attrs.getValue("k");
            String v = attrs.getValue("v");
            try {
                // URL-decoded with ISO-8859-1, so "a%20b+c" becomes "a b c".
                mKey = URLDecoder.decode(k,"ISO-8859-1");
                mValue = URLDecoder.decode(v,"ISO-8859-1");
            } catch(UnsupportedEncodingException e) {
                throw new IllegalStateException("failed to decode tags: no ISO-8859-1 support?");
            }
        }

        @Override
        void onEnd() {
            // After the pop, the innermost node, way or building accepts it; a tag outside
            // building throws in dispatchTag.
            dispatchTag(mKey,mValue);
        }
    }

    /**
     * Shared dispatch pattern: innermost handler first, first true wins, otherwise
     * RuntimeException.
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

    private void dispatchWay(XWay way) {
        for(ItemHandler h : mActiveHandlers) {
            if (h.onWay(way)) return;
        }
        throw new RuntimeException("no handler for way= " + way);
    }

    private void dispatchFloor(XFloor floor) {
        // The last building element processed wins; getFloor returns null before any has ended.
        mFloor = floor;
    }
}
