/*
 * Maps point-of-interest type keys to string resource ids through a static table filled once at
 * class load; getPoiStringResource is a plain lookup in it.
 */
package com.velnenor.sonymap.utils;

import io.incubation.smartoffice.R;

import java.util.HashMap;

public class PoiTranslator {
    private static final HashMap<String, Integer> sMap = new HashMap<String, Integer>();

    static {
        sMap.put("coffee", R.string.sonymap_poi_coffe);
        // The keys pentry and kitchen both map to the same kitchen string.
        sMap.put("pentry", R.string.sonymap_poi_kitchen);
        sMap.put("smoking", R.string.sonymap_poi_smoking);
        sMap.put("restaurant", R.string.sonymap_poi_restaurant);
        sMap.put("resting_room", R.string.sonymap_poi_resting_room);
        sMap.put("vending_machine", R.string.sonymap_poi_vending_machine);
        sMap.put("restroom", R.string.sonymap_poi_restroom);
        sMap.put("shower", R.string.sonymap_poi_shower);
        sMap.put("handicap", R.string.sonymap_poi_handicap);
        sMap.put("conference", R.string.sonymap_poi_conference);
        sMap.put("elevator", R.string.sonymap_poi_elevator);
        sMap.put("stair", R.string.sonymap_poi_stair);
        sMap.put("exit", R.string.sonymap_poi_exit);
        sMap.put("fire_extinguisher", R.string.sonymap_poi_fire_extinguisher);
        sMap.put("first_aid", R.string.sonymap_poi_first_aid);
        sMap.put("printer", R.string.sonymap_poi_printer);
        sMap.put("phone", R.string.sonymap_poi_phone);
        sMap.put("reception", R.string.sonymap_poi_reception);
        sMap.put("recycle", R.string.sonymap_poi_recycle);
        sMap.put("defibrillator", R.string.sonymap_poi_defibrillator);
        sMap.put("restroom_men", R.string.sonymap_poi_restroom_men);
        sMap.put("restroom_women", R.string.sonymap_poi_restroom_women);
        sMap.put("kitchen", R.string.sonymap_poi_kitchen);
        sMap.put("atm", R.string.sonymap_poi_atm);
        sMap.put("shop", R.string.sonymap_poi_shop);
    }

    /**
     * Returns the boxed resource id, or null for any key not in the table, since HashMap.get does
     * so; keys are case-sensitive, and callers must check for null before unboxing.
     */
    public static Integer getPoiStringResource(String key) {
        return sMap.get(key);
    }
}
