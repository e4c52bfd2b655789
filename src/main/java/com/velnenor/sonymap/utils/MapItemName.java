package com.velnenor.sonymap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.floorplan.Poi;

import io.incubation.smartoffice.R;

import java.util.HashMap;

/**
 * Functions to help to generate names for POIs and Rooms.
 */
public class MapItemName {

    /**
     * Keys are matched exactly and case-sensitively; "meeting" and "meetingroom" share one label.
     * Both maps are filled once in static initializers and only read afterwards.
     */
    private static final HashMap<String, Integer> sRoomTypes = new HashMap<>();

    static {
        sRoomTypes.put("meeting", R.string.room_type_meeting);
        sRoomTypes.put("meetingroom", R.string.room_type_meeting);
        sRoomTypes.put("restroom", R.string.room_type_restroom);
    }

    private static final HashMap<String, Integer> sPoiTypes = new HashMap<>();

    static {
        sPoiTypes.put("collaboration", R.string.sonymap_poi_area_collaboration);
        sPoiTypes.put("focus", R.string.sonymap_poi_area_focus);
        sPoiTypes.put("openwork", R.string.sonymap_poi_area_openwork);
        sPoiTypes.put("quiet", R.string.sonymap_poi_area_quiet);
        sPoiTypes.put("coffee", R.string.sonymap_poi_coffe);
        sPoiTypes.put("defibrillator", R.string.sonymap_poi_defibrillator);
        sPoiTypes.put("elevator", R.string.sonymap_poi_elevator);
        sPoiTypes.put("emergency_exit", R.string.sonymap_poi_emergency_exit);
        sPoiTypes.put("gym", R.string.sonymap_poi_gym);
        sPoiTypes.put("handicap", R.string.sonymap_poi_handicap);
        sPoiTypes.put("lab", R.string.sonymap_poi_lab);
        sPoiTypes.put("printer", R.string.sonymap_poi_printer);
        sPoiTypes.put("reception", R.string.sonymap_poi_reception);
        sPoiTypes.put("restaurant", R.string.sonymap_poi_restaurant);
        sPoiTypes.put("resting_room", R.string.sonymap_poi_resting_room);
        sPoiTypes.put("restroom", R.string.sonymap_poi_restroom);
        sPoiTypes.put("restroom_men", R.string.sonymap_poi_restroom_men);
        sPoiTypes.put("restroom_women", R.string.sonymap_poi_restroom_women);
        sPoiTypes.put("revolving_door", R.string.sonymap_poi_revolving_door);
        sPoiTypes.put("shop", R.string.sonymap_poi_shop);
        sPoiTypes.put("shower", R.string.sonymap_poi_shower);
        sPoiTypes.put("steps", R.string.sonymap_poi_steps);
        sPoiTypes.put("vending_machine", R.string.sonymap_poi_vending_machine);
    }

    /**
     * Generate a localized name of a POI type.
     *
     * @param context
     * @param type The type of a POI.
     * @return A name or null if no match for the type have been found.
     */
    private static String nameByPoiType(Context context, String type) {
        // An unknown or null type yields null, which getMapItemName treats as no name.
        Integer resId = sPoiTypes.get(type);
        return resId == null ? null : context.getString(resId);
    }

    /**
     * Generate a localized name of a Room type.
     *
     * @param context
     * @param type The type of a Room.
     * @return A name or null if no match for the type have been found.
     */
    private static String nameByRoomType(Context context, String type) {
        Integer resId = sRoomTypes.get(type);
        return resId == null ? null : context.getString(resId);
    }

    /**
     * Try to generate a fitting name for a MapItem if it has not been defined.
     *
     * @param context
     * @param mapItem
     * @return
     */
    public static String getMapItemName(Context context, MapItem mapItem) {
        // Items without a UUID skip the domain cache lookup and fall back to their own name or
        // type.
        Room room = mapItem.getUuid() == null ? null : DomainCacheHandler.getCurrent().roomById(
                mapItem.getUuid());
        String name = room == null ? null : room.getName();
        String xmlName = mapItem.getName();
        String roomType = room == null ? null : room.getType();
        roomType = nameByRoomType(context, roomType);
        String poiType = null;
        if (mapItem instanceof Poi) {
            poiType = ((Poi) mapItem).getType();
            poiType = nameByPoiType(context, poiType);
        }

        // Priority: room name from the domain cache, then the map item's own name, then the
        // localized room type, then the localized POI type, then the dropped-pin label. An empty
        // string counts as missing at each step.
        if (TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(xmlName)) {
                name = xmlName;
            } else if (!TextUtils.isEmpty(roomType)) {
                name = roomType;
            } else if (!TextUtils.isEmpty(poiType)) {
                name = poiType;
            } else {
                name = context.getString(R.string.sonymap_dropped_pin);
            }
        }

        return name;
    }
}
