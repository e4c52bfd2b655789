package com.velnenor.sonymap.utils;

/**
 * The SHAREDPREF_ values are stored-preference keys. Changing one leaves data saved under the old
 * key unread.
 */
public class Constants {

    /**
     * Sentinel meaning no map is selected.
     */
    public final static int NO_MAP_ID = -1;

    /**
     * Sentinel for an unset coordinate. It is the most negative finite float, below any real
     * coordinate, and unlike NaN it can be compared with ==.
     */
    public final static float NO_POSITION_DEFINED = -Float.MAX_VALUE;

    /**
     * Default domain channel to use
     */
    public final static String DOMAIN_CHANNEL_DEFAULT = "beta";

    /**
     * Intent action and extra names. Senders and receivers must use the same string, so changing
     * one breaks both sides.
     */
    public final static String ACTION_SHOW_MEETINGS = "com.velnenor.sonymap.ACTION_SHOW_MEETINGS";
    public static final String EXTRA_SHOW_MEETING_KEY = "com.velnenor.sonymap.EXTRA_SHOW_MEETING_KEY";

    public final static String SHAREDPREF_SIGN_IN_USER_ID = "SignInUserId";
    public final static String SHAREDPREF_SIGN_IN_EMAIL = "SignInEmail";
    public final static String SHAREDPREF_SIGN_IN_EMAIL_CODE = "SignInEmailCode";

    public final static String SHAREDPREF_DOMAIN_CHANNEL = "DomainChannel";
    public final static String SHAREDPREF_DOMAIN_ID = "DomainId";
    public final static String SHAREDPREF_DOMAIN_VERSION_ID = "DomainVersionId";
    /**
     * If we have to ask the user before they can report error photos.
     */
    public final static String SHAREDPREF_SHOW_REPORT_ERROR_PHOTO_WARNING_DIALOG = "ShowReportErrorPhotoWarningDialog";
    /**
     * If we have to tell the user that there is no location information available
     */
    public final static String SHAREDPREF_SHOW_NO_LOCATION_DIALOG = "ShowNoLocationDialog";
    /**
     * Last viewed floor id
     */
    public final static String SHAREDPREF_LAST_BUILDING_FLOOR_ID = "LastBuildingFloorId";
    public final static String SHAREDPREF_LAST_LOADED_FLOOR_ID = "LastLoadedFloorId";
    /**
     * Proximity settings
     */
    public final static String SHAREDPREF_DEV_AUTH = "DevAuth";
    public final static String SHAREDPREF_DEV_PROXIMITY = "DevProximity";
    public final static String SHAREDPREF_DEV_DOMAIN = "DevDomain";
    /**
     * Load additional development options
     */
    public final static String SHAREDPREF_SHOW_DEBUG_OPTIONS = "ShowDebugOptions";
    /**
     * Collect position measurements
     */
    public final static String SHAREDPREF_SHOW_COLLECT_POS_MEASUREMENTS = "CollectPosMeasurements";
    /**
     * Each DEFAULT_ value pairs with the key declared just above it.
     */
    public final static boolean DEFAULT_SHOW_COLLECT_POS_MEASUREMENTS = false;
    /**
     * Collect Wifi scans
     */
    public final static String SHAREDPREF_SHOW_COLLECT_WIFI = "CollectWifi";
    public final static boolean DEFAULT_SHOW_COLLECT_WIFI = false;
    /**
     * Enforce portrait mode
     */
    public final static String SHAREDPREF_FORCE_PORTRAIT_MODE = "ForcePortraitMode";
    public final static boolean DEFAULT_FORCE_PORTRAIT_MODE = false;
    /**
     * Display Wifi APs on the map
     */
    public final static String SHAREDPREF_SHOW_WIFI_APS = "ShowWifiAPs";
    public final static boolean DEFAULT_SHOW_WIFI_APS = false;
    /**
     * Mute option for lunch event.
     */
    public final static String SHAREDPREF_LUNCH_EVENT_MUTED_TO = "LunchEventMutedTo";
    /**
     * Ask user to share or not share location dialogs
     */
    public final static String SHAREDPREF_SHOW_SHARE_LOCATION_ENABLE_DIALOG = "ShowShareLocationEnableDialog";
    public final static String SHAREDPREF_SHOW_SHARE_LOCATION_DISABLE_DIALOG = "ShowShareLocationDisableDialog";
    /**
     * Security token to call API.
     */
    public static final String SHAREDPREF_SIGN_IN_ACCESS_TOKEN = "SignInAccessToken";
    /**
     * If tokens have user setup mode or not
     */
    public static final String SHAREDPREF_USE_SETUP_MODE = "SetupMode";

    /**
     * Ask user to be able to access motion sensor
     */
    public final static String SHAREDPREF_SHOW_NO_SIGNIFICATION_MOTION_SENSOR_DIALOG = "ShowNoSignificationMotionSensorDialog";

    /**
     * Refresh token to call API. Information that can be used to receive a new Access Token
     */
    public static final String SHAREDPREF_SIGN_IN_REFRESH_TOKEN = "SignInRefreshToken";

    /**
     * When the access token will expire for the given token.
     */
    public static final String SHAREDPREF_SIGN_IN_EXPIRE_TIME = "SignInExpireTime";

    /**
     * Base for the "has asked for permission"-options
     */
    public final static String SHAREDPREF_HAS_REQUESTED_PERMISSION_PREFIX = "HasRequestedPermission#";
    public static final String SHAREDPREF_SAVED_CAMERA = "SavedCamera";

    /* JobSchedulerIds */
    public final static int JOB_ID_HTTP_REQUEST_QUEUE = 1;
    /**
     * A key separate from SHAREDPREF_SIGN_IN_REFRESH_TOKEN, so both can hold values at once.
     */
    public static final String SHAREDPREF_SIGN_IN_REFRESH_TOKEN2 = "SignInRefreshToken2";

}
