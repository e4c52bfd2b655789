package com.ericsson.android.indoormaps;

import android.content.Context;

import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapDescriptionM;
import com.ericsson.indoormaps.model.MapItem;
import com.ericsson.indoormaps.model.POI;
import com.ericsson.indoormaps.model.RefPoint;
import com.ericsson.indoormaps.model.Way;
import com.velnenor.common.DbCtx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The public face of the low level (database) Map interface to the application
 *
 */
public class MapManager {

    /**
     * Get the map descriptions of a building from the database
     * @return A list of the map descriptions of the given building
     * @throws IOException if the database cannot be read
     */
    public static List<MapDescriptionM> getMapDescriptions(Context context, int buildingID) throws IOException
    {
        // Each call fetches the shared proxy and creates a new context.
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        List<MapDescriptionM> map = db.getMapDescriptions(db.createCtx(), buildingID);
        return map;
    }

    public static Map<Integer, String> getFloorNames(Context context, int buildingID) throws IOException {
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        Map<Integer, String> map = db.getFloorNames(db.createCtx(), buildingID);
        return map;
    }

    public static MapDescriptionM getMapDescription(Context context, int buildingID, int floorID)
    {
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        return db.getMapDescription(db.createCtx(), buildingID, floorID);
    }


    public static List<BuildingDescriptionM> getBuildingDescriptions(Context context) throws IOException {
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        return db.getBuildings(db.createCtx());
    }

    /**
     * Select a subset of the map items from the db based on some tags.
     *
     * @param tags Some tags that you would like to search for in the whole map db
     * @param mapId the id of the map
     * @return  A list of all map items (ways and pois) with the given tags for the given map
     */
    public static List<MapItem> getMapItems(HashMap<String, String> tags, int mapId, Context context) {
        // Only the first of "room", "area" or "poi" found picks the query, in that order. The
        // selector key stays in tags, so items must also carry it with the same value, e.g.
        // {"room": "yes", "name": "A"}. Without a selector, only ways are searched, never POIs.
        List<MapItem> items = new ArrayList<MapItem>();
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        DbCtx ctx = db.createCtx();
        
        if(tags.containsKey("room"))
        {
            Collection<Way> ways = db.getWays(ctx, mapId, "room", "yes").values();
			ArrayList<Way> wayList = new ArrayList<Way>();
			wayList.addAll(ways);
			items.addAll(matchTags(wayList, tags));
	    }
        else if(tags.containsKey("area"))
        {
            Collection<Way> ways = db.getWays(ctx, mapId, "area", "yes").values();
			ArrayList<Way> wayList = new ArrayList<Way>();
			wayList.addAll(ways);
			items.addAll(matchTags(wayList, tags));
	    }
        else if(tags.containsKey("poi"))
        {
            Collection<POI> pois = db.getPOIs(ctx, mapId).values();
			ArrayList<POI> poiList = new ArrayList<POI>();
			poiList.addAll(pois);
			items.addAll(matchTags(poiList, tags));
	    }
	    else
	    {
            Collection<Way> ways = db.getWays(ctx, mapId).values();
			ArrayList<Way> wayList = new ArrayList<Way>();
			wayList.addAll(ways);
			items.addAll(matchTags(wayList, tags));
	    }       
        return items;
    }
    
    /**
     * Helper function that does the tag matching
     */
    private static List<MapItem> matchTags(List<?> items, HashMap<String, String> tags)
    {
        List<MapItem> matchedItems = new ArrayList<MapItem>();    
        for(Object item : items)
        {
            MapItem mapItem = (MapItem)item;
	        Map<String, String> itemTags = mapItem.getTags();
	        Set<Map.Entry<String,String>> tSet = tags.entrySet();
	        boolean tagsMatch = true; 
	        for(Map.Entry<String,String> tag : tSet)
	        {
            	if(itemTags.containsKey(tag.getKey()) && itemTags.get(tag.getKey()).equals(tag.getValue()))
            		tagsMatch = true;
            	else
            	{
	            	tagsMatch = false;
	            	break;
            	}
        	}
        	if(tagsMatch == true)
        		matchedItems.add(mapItem);
        }
        return matchedItems;
    }

    /**
     *  Get all the reference points from the database for a given map
     *  
     *   @param mapId the id of the map
     *   @return A Collection of all reference points for the given map
     */
    public static Collection<RefPoint> getReferencePoints(Context context, int mapId){

        DatabaseProxy db = DatabaseProxy.getInstance(context);
        Collection<RefPoint> refPts = db.getRefPoints(db.createCtx(), mapId).values();
        return refPts;

    }

    /**
     * Get how much storage the database is taking up
     *
     * @return the size of the database
     */
    static long getCacheSize(Context context) {
        return DatabaseProxy.getInstance(context).getDatabaseSize();
    }

    /**
     * Delete map data for a specific map ID
     *
     * @param mapId the map id to delete
     */
    static void uncacheMap(int mapId,Context context) {
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        db.deleteMap(db.createCtx(), mapId);
    }

    /**
     * Delete a map style with the given ID
     *
     * @param styleId the id of the style to delete
     */
    static void uncacheStyle(int styleId, Context context) {
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        db.deleteStyle(db.createCtx(), styleId);
    }

    /**
     * Remove all the data from the database
     */
    static void clearCache(Context context, DbCtx ctx) {
        // Unlike the other calls, this uses the caller's context rather than creating one.
        DatabaseProxy db = DatabaseProxy.getInstance(context);
        db.dropAllTables(ctx);
    }

}
