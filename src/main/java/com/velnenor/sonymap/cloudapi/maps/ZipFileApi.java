/*
 * Builds file names by joining ids, names and suffixes into fixed patterns; nothing is checked or
 * escaped, and no file is touched.
 */
package com.velnenor.sonymap.cloudapi.maps;

public class ZipFileApi {

    public static String getMapDescriptionsName(final int buildingId) {
        return "b" + buildingId + "_mapDescriptions.json";
    }

    public static String getBuildingDescriptionsName() {
        return "buildingDescriptions.json";
    }

    public static String getStyleDescriptionsName() {
        return "styleDescriptions.json";
    }

    public static String getMapXmlName(final int mapId) {
        return "map" + mapId + ".xml";
    }

    public static String getStyleXmlName(final int styleId) {
        return "style" + styleId + ".xml";
    }

    public static String getBuildingImageName(final int buildingId, final String fileSuffix) {
        // The suffix is given without its dot; for example, building 7 and "png" give
        // "building_7.png".
        return "building_"+ buildingId + "." + fileSuffix;
    }

    public static String getImageFileName(final int styleId, final String poiName,
            final String fileSuffix) {
        // For example, style 3, poiName "cafe" and suffix "png" give "s3_cafe.png"; a null poiName
        // or suffix becomes the text "null".
        return "s" + styleId + "_" + poiName + '.' + fileSuffix;
    }

    public static String getZipName(final String domainName, final String version) {
        // For example, domain "x" and version "2" give "x_2.zip".
        return domainName + "_" + version + ".zip";
    }

    public static String getBleDataName() {
        return "bleData.txt";
    }

    public static String getWiFiDataName() {
        return "wifiData.txt";
    }
}
