/*
 * Builds paths under the app's private files directory for data kept per domain and version, such
 * as the BLE positioning file and floorplans. It also opens bundled campus map assets by building
 * id and deletes domain directories recursively. Path lookups create the parent directories as a
 * side effect, but never the file itself.
 */
package com.velnenor.sonymap.domain;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DomainFiles {
    private static final String DIR_DOMAIN = "domain";
    private static final String DIR_FLOORPLAN = "floorplan";

    private static final String BLE_DATA_FILENAME = "ble_positioning.data";

    /**
     * Maps building ids to asset name stems; several ids share one stem, and an id not listed has
     * no campus map.
     */
    private static final Map<String, String> CAMPUS_MAPS;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("5062", "lund");
        map.put("5777", "tokyo");
        map.put("5784", "molndal");
        map.put("5789", "molndal");
        map.put("5783", "tetralund");
        map.put("5786", "tetralund");
        map.put("5776", "sweco");
        CAMPUS_MAPS = map;
    }

    private DomainFiles() {
    }

    private static File getFilesSubDir(Context context, String[] dirs, String filename) {
        File parent = context.getFilesDir();
        for (String dir : dirs) {
            parent = new File(parent, dir);
        }
        // Creates every missing directory in the chain, even for lookups that only read; the
        // target file is not created.
        parent.mkdirs();
        File file = new File(parent, filename);
        return file;
    }

    public static File getBleDataFile(Context context, String domainId, String version) {
        if (domainId == null)
            throw new NullPointerException("domainId is null");

        // Resolves to files/domain/<domainId>/<version>/ble_positioning.data.
        File file = getFilesSubDir(context, new String[]{DIR_DOMAIN, domainId, version}, BLE_DATA_FILENAME);
        return file;
    }

    public static InputStream getCampusMapXML(Context context, String domainId, String version, String buildingId) {
        try {
            String assetName = CAMPUS_MAPS.get(buildingId);
            // Returns null, not an exception, for a building without a campus map; the caller owns
            // the returned stream and must close it.
            if(assetName == null) {
                return null;
            }

            assetName = "campus_"+assetName+".osm";

            AssetManager assets = context.getAssets();
            InputStream inputStream = assets.open(assetName);
            return inputStream;
        } catch (IOException e) {
            // An IOException from opening a listed asset is rethrown as IllegalStateException.
            throw new IllegalStateException("Could not open campus map file");
        }
    }

    public static File getFloorplanFile(Context context, String domainId, String version, String floorId) {
        if (domainId == null)
            throw new NullPointerException("domainId is null");

        File file = getFilesSubDir(context, new String[]{DIR_DOMAIN, domainId, version, DIR_FLOORPLAN}, floorId);
        return file;
    }

    public static void delete(Context context, String domainId, String version) {
        // Targets files/domain/<domainId>/<version>, creating files/domain/<domainId> along the
        // way.
        File file = getFilesSubDir(context, new String[]{DIR_DOMAIN, domainId}, version);
        deleteDir(file);
    }

    public static void clear(Context context) {
        // An empty directory list makes files/domain itself the target.
        File domain = getFilesSubDir(context, new String[]{}, DIR_DOMAIN);
        deleteDir(domain);
    }

    /**
     * Deletes children depth-first before the directory; for a plain file listFiles returns null,
     * so the file is simply deleted.
     */
    private static void deleteDir(File dir) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File child : list) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
