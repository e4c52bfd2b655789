/*
 * Public string constants naming point-of-interest types as lower-case words joined by
 * underscores; any comparison against these values depends on their exact spelling and case.
 */
package com.velnenor.sonymap.domain.xml;

public class XConstants {

    /**
     * The four area constants carry the AREA_ prefix only in their names; their values are bare
     * words such as "quiet".
     */
    public static final String POI_TYPE_AREA_OPENWORK = "openwork";
    public static final String POI_TYPE_AREA_QUIET = "quiet";
    public static final String POI_TYPE_AREA_FOCUS = "focus";
    public static final String POI_TYPE_AREA_COLLABORATION = "collaboration";
    public static final String POI_TYPE_GYM = "gym";
    public static final String POI_TYPE_HANDICAP = "handicap";
    public static final String POI_TYPE_PRINTER = "printer";
    public static final String POI_TYPE_EMERGENCY_EXIT = "emergency_exit";
    public static final String POI_TYPE_RECEPTION = "reception";
    public static final String POI_TYPE_LAB = "lab";
    public static final String POI_TYPE_SHOWER = "shower";
    public static final String POI_TYPE_RESTING_ROOM = "resting_room";
    public static final String POI_TYPE_STEPS = "steps";
    public static final String POI_TYPE_COFFEE = "coffee";
    public static final String POI_TYPE_ELEVATOR = "elevator";
    public static final String POI_TYPE_SHOP = "shop";
    /**
     * "restroom", "restroom_men" and "restroom_women" are three distinct values, so an equality
     * check against RESTROOM does not match the gendered two.
     */
    public static final String POI_TYPE_RESTROOM_MEN = "restroom_men";
    public static final String POI_TYPE_RESTROOM_WOMEN = "restroom_women";
    public static final String POI_TYPE_RESTROOM = "restroom";
    public static final String POI_TYPE_RESTAURANT = "restaurant";
    public static final String POI_TYPE_VENDING_MACHINE = "vending_machine";
    public static final String POI_TYPE_DEFIBRILLATOR = "defibrillator";
    public static final String POI_TYPE_VIDEO_CONFERENCE = "video_conference";
    public static final String POI_TYPE_REVOLVING_DOOR = "revolving_door";
}
