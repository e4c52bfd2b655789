/*
 * Stores a style document's rules as a map from tag key to tag value to Style, along with general
 * colors and a priority list of keys, and picks the Style for a set of tags. getStyle takes the
 * first key from the priority list that appears in the tags and looks up its value. If that
 * misses, it drops the key and retries with the tags that remain. If no ordered key is present, it
 * scans the tags in map order and falls back to a default style built from Colors. reset clears
 * the maps and order but keeps mName.
 */
package com.ericsson.android.indoormaps.data;

import com.ericsson.indoormaps.style.Colors;
import com.ericsson.indoormaps.style.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StyleData {

    // Hierarchy: <key, <value, style>>
    private HashMap<String, HashMap<String, Style>> mStyles;
    private HashMap<String, Integer> mGeneralColors;
    /**
     * Earlier entries win in getTypeByOrder; an empty list sends every non-empty lookup to the
     * unordered scan in getStyle.
     */
    private ArrayList<String> mStyleOrder;
    /**
     * Stays -1 until setStyleId; StyleDatabasePopulator uses it as the key for every row it
     * writes.
     */
    private int mStyleId;
    private String mName;

    public StyleData() {
        reset();
    }

    /**
     * Fresh instances replace the old maps, so maps returned earlier by getStyles or
     * getGeneralColors keep their old contents.
     */
    public void reset() {
        mStyles = new HashMap<String, HashMap<String,Style>>();
        mGeneralColors = new HashMap<String, Integer>();
        mStyleOrder = new ArrayList<String>();
        mStyleId = -1;
    }

    /**
     * The inner map is created on the first use of a key; a repeated key/value pair overwrites the
     * earlier Style.
     */
    public void addStyle(String key, String value, Style style) {
        HashMap<String, Style> valueMap = mStyles.get(key);
        if (valueMap == null) {
            valueMap = new HashMap<String, Style>();
            mStyles.put(key, valueMap);
        }
        valueMap.put(value, style);
    }

    public void setStyleOrder(ArrayList<String> styleOrder) {
        // Keeps the caller's list reference, so later changes to that list change lookup priority.
        this.mStyleOrder = styleOrder;
    }

    /**
     * Each retry removes one key, so recursion depth is bounded by the tag count and ends at the
     * default style once tags are empty. Example: order [room, area], styles {area={office=S}},
     * tags {room=lab, area=office}: room has no value map, so it is removed, and the retry with
     * {area=office} returns S.
     */
    public synchronized Style getStyle(Map<String, String> tags) {
        Style style;
        if (tags.isEmpty()) {
            // In case of empty tags get default style
            style = getDefaultStyle();
        } else {
            String[] keyValuePair = getTypeByOrder(tags);
            // The copy is what loses keys, so the caller's map is never modified.
            HashMap<String, String> tagsClone = new HashMap<String, String>();
            tagsClone.putAll(tags);
            if (keyValuePair != null && keyValuePair[0] != null) {
                HashMap<String, Style> valueMap = mStyles.get(keyValuePair[0]);
                if (valueMap != null) {
                    style = valueMap.get(keyValuePair[1]);
                    if (style == null) {
                        // Remove key as style couldn't be found
                        tagsClone.remove(keyValuePair[0]);
                        // Try to find a style together with a rest of tags
                        style = getStyle(tagsClone);
                    }
                } else {
                    // Remove key as style couldn't be found
                    tagsClone.remove(keyValuePair[0]);
                    // Try to find a style together with a rest of tags
                    style = getStyle(tagsClone);
                }
            } else {
                // When several tags match, the winner depends on HashMap iteration order, not on
                // any priority.
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    HashMap<String, Style> valueMap = mStyles.get(entry.getKey());
                    if (valueMap != null) {
                        style = valueMap.get(entry.getValue());
                        if (style != null) {
                            return style;
                        }
                    }
                }
                style = getDefaultStyle();
            }
        }
        return style;
    }

    /**
     * Builds a new Style on every call, with empty key and value and four Colors defaults.
     */
    private Style getDefaultStyle() {
        Style style = new Style("", "");
        style.addColor("linecolor", Colors.getDefaultColor("linecolor"));
        style.addColor("fillcolor", Colors.getDefaultColor("fillcolor"));
        style.addColor("fillcolor_selected", Colors.getDefaultColor("fillcolor_selected"));
        style.addColor("fillcolor_focused", Colors.getDefaultColor("fillcolor_focused"));
        return style;
    }

    private String[] getTypeByOrder(Map<String, String> tags) {
        // The outer loop runs over the order list, so priority comes from the order and not from
        // the tags; the result is {key, value} or null.
        for (String order : mStyleOrder) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                if (order.equals(entry.getKey())) {
                    String[] keyValuePair = {entry.getKey(),
                            entry.getValue() };
                    return keyValuePair;
                }
            }
        }
        return null;
    }

    public HashMap<String, HashMap<String, Style>> getStyles() {
        return this.mStyles;
    }

    public HashMap<String, Style> getStyles(String key) {
        return this.mStyles.get(key);
    }

    public int getStyleId() {
        return mStyleId;
    }

    public void setStyleId(int mStyleId) {
        this.mStyleId = mStyleId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public ArrayList<String> getStyleOrder() {
        return this.mStyleOrder;
    }

    public void addGeneralColor(String key, int color) {
        // A repeated key overwrites the earlier color.
        mGeneralColors.put(key, color);
    }

    private static final String[] sKnownColorKeys = {
            "fillcolor",
            "fillcolor_focused",
            "fillcolor_selected",
            "linecolor",
            "backgroundcolor",
            "mylocation_fill",
            "mylocation_line",
            "routecolor",
            "routecolor_inactive",
            "textcolor" };

    /**
     * A linear scan over the fixed key list; a null key returns false.
     */
    public static boolean isKnownColor(String key) {
        for (String knownKey : sKnownColorKeys) {
            if (knownKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the general color from style specified by key.
     * @param key Color key to get.
     * @return The ARGB color value for specified color key from style.
     */
    public int getGeneralColor(String key) {
        Integer colorObject = mGeneralColors.get(key);
        // Stored colors override Colors defaults per key; any key never added falls through to the
        // default.
        int color = colorObject != null ? colorObject.intValue() : Colors.getDefaultColor(key);
        return color;
    }

    public Map<String, Integer> getGeneralColors() {
        // Returns the live map, not a copy; StyleDatabasePopulator writes it out as the general
        // colors.
        return mGeneralColors;
    }

    @Override
    public String toString() {
        return "StyleData { mStyleId: " + mStyleId + ", mStyles.size: " + mStyles.size() + ", mGeneralColors.size: " + mGeneralColors.size() + "}";
    }
}
