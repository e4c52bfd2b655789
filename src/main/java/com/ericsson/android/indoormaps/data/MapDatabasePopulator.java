/*
 * Writes one MapData into the database through DatabaseProxy, in a fixed order. It deletes any
 * stored map with the same map id, then inserts or updates the building and the floor. It then
 * inserts the map row and, under that map id, the nodes, node tags, ways, way-to-node links and
 * map links. Building and floor rows are reused across maps, while the map row is replaced on each
 * run.
 */
package com.ericsson.android.indoormaps.data;

import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapLink;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.Way;
import com.velnenor.common.DbCtx;
import com.velnenor.debug.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes data from a MapData object to a database.
 * 
 */
public class MapDatabasePopulator {
	
	/**
	 * floorLevel and timeStamp go only into the map row. dbCtx is handed unchanged to every proxy
	 * call.
	 */
	public static void populateDatabase(final MapData mapData, final DatabaseProxy dbProxy, final DbCtx dbCtx, final int floorLevel, final long timeStamp) {
        long startTime = System.currentTimeMillis();
        final BuildingDescriptionM buildingDescription = mapData.getBuilding();
        int floorId = mapData.getFloorId();
        int mapId = mapData.getMapId();
        // Requires a building description in mapData, set through mergeBuildingDescription.
        // Without one, this line throws NullPointerException before anything is written.
        int buildingId = buildingDescription.getBuildingId();
        
        if (Debug.DEBUGMODE) Debug.D.logD(MapDatabasePopulator.class, "Trying to populate database buildingId: " + buildingId + " floorId: " + floorId + " mapId: " + mapId);
        
        String floorName = mapData.getFloorName();
        String floorPrefix =  mapData.getFloorPrefix();
		String mapName = mapData.getMapName();
        Map<Integer,Node> nodes = mapData.getNodes();
        
        Map<Integer,HashMap<String, String>> nodeTags = mapData.getNodeTags();
        Map<Integer,Way> ways = mapData.getWays();
        
        Map<Integer, MapLink> mapLinks = mapData.getMapLinks();
        
        if (Debug.DEBUGMODE) Debug.D.logW(MapDatabasePopulator.class, "PopulateDatabaseTask.run() mapLinks: " + mapLinks.size());
        
        // Any earlier map row with this id is removed first, so the insertMap call below does not
        // meet an existing row for the id.
        if (dbProxy.mapExist(dbCtx, mapId)) {
            dbProxy.deleteMap(dbCtx, mapId);
        }
        
        if (dbProxy.buildingExist(dbCtx, buildingId)) {
            dbProxy.updateBuilding(dbCtx, buildingId, buildingDescription.getName(), buildingDescription.getDescription(), buildingDescription.getLatitude(), buildingDescription.getLongitude(), buildingDescription.getPrefix(), buildingDescription.getDefaultFloor(), buildingDescription.getErrorEmail(), buildingDescription.getImageUrl());
        } else {
            dbProxy.insertBuilding(dbCtx, buildingId, buildingDescription.getName(), buildingDescription.getDescription(), buildingDescription.getLatitude(), buildingDescription.getLongitude(), buildingDescription.getPrefix(), buildingDescription.getDefaultFloor(), buildingDescription.getErrorEmail(), buildingDescription.getImageUrl());
        }
        
        if (dbProxy.floorExist(dbCtx, buildingId, floorId)) {
            if (Debug.DEBUGMODE) Debug.D.logD(MapDatabasePopulator.class, "floor exist " + floorId);
            // An existing floor is updated only when a floor name is known. A new floor is
            // inserted even with a null name and prefix.
            if (floorName != null) {
                dbProxy.updateFloor(dbCtx, buildingId, floorId, floorName, floorPrefix);  
            }
        } else {
            dbProxy.insertFloor(dbCtx, buildingId, floorId, floorName, floorPrefix);
        }
        
        dbProxy.insertMap(dbCtx, mapId, floorId, buildingId, mapName, floorLevel, timeStamp, mapData.getRecommendedStyleId());
        
        dbProxy.insertNodes(dbCtx, mapId, nodes);
        dbProxy.insertNodeTags(dbCtx, mapId, nodeTags);
        
        dbProxy.insertWays(dbCtx, mapId, ways);        
        // Runs after insertWays and receives the nodes map as well, so each way's node list can be
        // written against the node ids inserted above.
        dbProxy.insertWayNodes(dbCtx, mapId, ways, nodes);
        
        dbProxy.insertMapLinks(dbCtx, mapId, mapLinks);
        
        if (Debug.DEBUGMODE) {
            // Elapsed milliseconds converted to seconds, e.g. 2300 ms logs as 2.3.
            double time = (System.currentTimeMillis() - startTime) / 1000f;
            Debug.D.logW(MapDatabasePopulator.class, "Populating database took: " +  time);
        }  	    
	}
	
}
