/*
 * Resolves a drawer image for a building by looking up its id in a static table of drawable
 * resources filled once when the class loads. A null building or an id missing from the table
 * falls back to the default building drawable, so every call returns a drawable for some resource.
 */
package com.velnenor.sonymap.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;

import com.velnenor.sonymap.domain.frozen.Building;

import io.incubation.smartoffice.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Static mock images for buildings, looked up by building id.
 */
class BuildingImages {
    /**
     * Static and mutable, so one table is shared by every caller for the life of the process.
     */
    static Map<String, Integer> sFakeBuildingImages = new HashMap<String, Integer>();
    static {
        sFakeBuildingImages.put("5062", R.drawable.drawer_building_glasgow);
        sFakeBuildingImages.put("5777", R.drawable.drawer_building_seaside);
        sFakeBuildingImages.put("5769", R.drawable.drawer_building_scania);
        sFakeBuildingImages.put("5773", R.drawable.drawer_building_scania_it);
        sFakeBuildingImages.put("5776", R.drawable.drawer_building_sweco);
        sFakeBuildingImages.put("5784", R.drawable.drawer_building_kc);
        sFakeBuildingImages.put("5789", R.drawable.drawer_building_kd);
        sFakeBuildingImages.put("5786", R.drawable.drawer_building_313k);
        sFakeBuildingImages.put("5783", R.drawable.drawer_building_309);
    }

    static Drawable forBuilding(Context context, Building building) {
        final Integer res;
        if (building == null) {
            res = null;
        } else {
            // An unknown id makes get return null, which then takes the same default path as a
            // null building.
            res = sFakeBuildingImages.get(building.getBuildingId());
        }
        // The null check runs before unboxing, so a missing entry cannot cause a
        // NullPointerException here.
        final int resId = res == null ? R.drawable.drawer_building_default : res;
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }
}
