package com.velnenor.sonymap.cloud.forcedupdate;

/**
 *
 * Public interface to the forced update endpoint on the Cloud.
 *
 */
public class ForcedUpdateApi {

    /**
     * Interface with all the constants used to build the URL for an update check on the cloud.
     */
    public interface ForcedUpdate {
        // Path
        String PATH = "android";
        /**
         * Path segments carry no slashes and BASE_URL has no trailing slash, so whoever joins them
         * adds the separator.
         */
        String DEBUG_PATH = "android-debug";

        // Query parameters
        String PARAM_VERSION_CODE = "version_code";
    }

    /** The base URL for the forced update configuration */
    public static final String BASE_URL = "https://update-config.example";
}
