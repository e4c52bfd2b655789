/*
 * Chooses the floor to load from the last loaded floor id in shared preferences, which may be
 * null, and lets the domain cache pick its default floor from that id.
 */
package com.velnenor.sonymap.fragments;

import android.content.SharedPreferences;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

public class DefaultMapOp extends BaseLoadOp {

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache domain) {
        final SharedPreferences prefs = SharedPrefsUtils.getPrefs(appContext);
        String lastLoadedFloorId = prefs.getString("LastLoadedFloorId", null);
        return domain.getDefaultFloorId(lastLoadedFloorId);
    }
}
