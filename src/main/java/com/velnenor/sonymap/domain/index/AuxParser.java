package com.velnenor.sonymap.domain.index;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.entity.AuxFloorEntity;
import com.velnenor.sonymap.domain.entity.AuxItemEntity;
import com.velnenor.sonymap.domain.entity.AuxItemType;
import com.velnenor.sonymap.domain.xml.FloorParser;
import com.velnenor.sonymap.domain.xml.XFloor;
import com.velnenor.sonymap.domain.xml.XNode;
import com.velnenor.sonymap.domain.xml.XWay;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Parses floor file into auxiliary data, based on a parsed floor XML file.
 */
public class AuxParser {
	
	private static final Class<?> TAG = AuxParser.class;

	/**
	 * Only those ways that have the following keys are kept.
	 */
	private static final List<String> IMPORTANT_WAY_KEYS = Arrays.asList("id", "name");
	
	/**
	 * Only those nodes that have the following keys are kept.
	 */
	private static final List<String> IMPORTANT_NODE_KEYS = Arrays.asList("referencePoint", "name");

	/**
	 * Utility class, no instances
	 */
	private AuxParser() {}
	
	/**
	 * Fills in auxFloor and its items.
	 * @param file Floor source file
	 * @param auxFloor Floor model
	 * @return true while successful, false on error
	 */
	public static boolean parseFloor(File file, AuxFloorEntity auxFloor) {
		boolean ret = true;
		try {
			XFloor floor = FloorParser.parseFloor(file);
			// extract always returns true, so false comes only from an IOException. Runtime
			// exceptions propagate to the caller.
			ret = extract(floor, auxFloor);
		} catch (IOException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(TAG, "Failed to build AuxIndex floor="+auxFloor.getFloorId(), e);
			}
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Fills in auxFloor and its items.
	 * @param is Source stream
	 * @param auxFloor Floor model
	 * @return true while successful, false on error
	 */
	public static boolean parseFloor(InputStream is, AuxFloorEntity auxFloor) {
		boolean ret = true;
		try {
			XFloor floor = FloorParser.parseFloor(is); 
			ret = extract(floor, auxFloor);
		} catch (IOException e) {
			if (Debug.DEBUGMODE) {
				Debug.D.logE(TAG, "Failed to build AuxIndex floor="+auxFloor.getFloorId(), e);
			}
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Copies bare minimum of items needed for post-processing,
	 * only nodes and ways with keys of interest.
	 * 
	 * @param xFloor Transfer source
	 * @param auxFloor Transfer destination
	 */
	private static boolean extract(XFloor xFloor, AuxFloorEntity auxFloor) {
		// Copied even when null. AuxIndex later takes the first non-null value across floors.
		auxFloor.setErrorEmail(xFloor.errorEmail());
		
		// Nodes are appended before ways, which fixes item order within a floor. Restaurant lookup
		// depends on that order, since it takes the first one found.
		for (XNode xNode : xFloor.nodes()) {
			if (isImportantNode(xNode)) {
				AuxItemEntity item = new AuxItemEntity();
				item.setAuxFloor(auxFloor);
				item.setItemId(xNode.id());
				item.setType(AuxItemType.NODE);
				item.setX(xNode.x());
				item.setY(xNode.y());
				item.setTags(xNode.tags());
				// Appends to existing items, so parsing into the same auxFloor twice duplicates
				// them.
				auxFloor.getItems().add(item);
			}
		}
		
		for (XWay xWay : xFloor.ways()) {
			if (isImportantWay(xWay)) {
				AuxItemEntity item = new AuxItemEntity();
				item.setAuxFloor(auxFloor);
				item.setItemId(xWay.id());
				item.setType(AuxItemType.WAY);
				// Bounding-box center, not area centroid. For nodes (0,0), (4,0) and (0,2) this
				// gives (2,1). For an L-shaped room the point can lie outside the room.
				PointF center = calculateCenter(xWay);
				item.setX(center.x);
				item.setY(center.y);
				item.setTags(xWay.tags());
				auxFloor.getItems().add(item);
			}
		}
		
		return true;
	}
	
	/**
	 * Investigates boundaries of a set of points (nodes)
	 * @param xWay Area to check
	 * @return The center point, apx
	 */
	public static PointF calculateCenter(XWay xWay) {
		RectF bounds = XNode.calculateBounds(xWay.nodes());
		return new PointF(bounds.centerX(), bounds.centerY());
	}

	/**
	 * Determines if a node is of interest.
	 * 
	 * @param node
	 * @return true while it matches at least one key
	 */
	private static boolean isImportantNode(XNode node) {
		// A node with only poi:searchable, or only refLat/refLon, is dropped here. It needs a
		// referencePoint or name value.
		return containsNonEmptyMapping(node.tags(), IMPORTANT_NODE_KEYS);
	}

	/**
	 * Determines if a way is of interest.
	 * 
	 * @param way
	 * @return true while it matches at least one key
	 */
	private static boolean isImportantWay(XWay way) {
		// A way tagged as a restaurant but lacking both id and name is dropped here, so AuxIndex
		// never sees it.
		return containsNonEmptyMapping(way.tags(), IMPORTANT_WAY_KEYS);
	}
	

	/**
	 * @param tags Map
	 * @param keys ASCII keys
	 * @return true if at least one has a non-empty value
	 */
	private static boolean containsNonEmptyMapping(Map<String, String> tags, List<String> keys) {
		// A key present with a zero-length value does not count as a match.
		boolean hasOne = false;
		for (String key : keys) {
			String value = tags.get(key);
			if (value != null && value.length() > 0) {
				hasOne = true;
				break;
			}
		}
		return hasOne;
	}
}
