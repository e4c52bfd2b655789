/*
 * Hosts the indoor map screen: it installs floor plan data from the activity's shared
 * FloorPlanLoader into the MapView and places the position, access point and beacon setup overlays
 * on it. Around the map it drives the drawer, the floor selector, the compass and the stack of
 * action layers. Location fixes arrive in onLocationChanged, are filtered into GeoPoints and
 * time-stamped. A one-second task rechecks them on the main thread so stale positions disappear
 * and pending jumps time out. Profile, events and room status loaders feed the drawer header,
 * event layers and room colouring. Registrations made in onCreate, onViewCreated and onStart are
 * undone in onDestroy, onDestroyView and onStop.
 */
package com.velnenor.sonymap.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.nlp.shared.beacon.BleBeacon;
import com.velnenor.sonymap.AboutActivity;
import com.velnenor.sonymap.CollectMeasurementsActivity;
import com.velnenor.sonymap.EditProfileActivity;
import com.velnenor.sonymap.MapBtActivity;
import com.velnenor.sonymap.MapWifiActivity;
import com.velnenor.sonymap.SettingsActivity;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.actionlayer.ActionLayerManager;
import com.velnenor.sonymap.actionlayer.AllEventsActionLayer;
import com.velnenor.sonymap.actionlayer.CollectBluetoothActionLayer;
import com.velnenor.sonymap.actionlayer.CollectPosMeasurementsActionLayer;
import com.velnenor.sonymap.actionlayer.CollectWiFiActionLayer;
import com.velnenor.sonymap.actionlayer.DebugHistoryActionLayer;
import com.velnenor.sonymap.actionlayer.LocationStatusActionLayer;
import com.velnenor.sonymap.actionlayer.MapItemActionLayer;
import com.velnenor.sonymap.actionlayer.NeedCalendarPermissionActionLayer;
import com.velnenor.sonymap.actionlayer.SetupActionLayer;
import com.velnenor.sonymap.actionlayer.TopEventActionLayer;
import com.velnenor.sonymap.actionlayer.UninstallOldAppActionLayer;
import com.velnenor.sonymap.actionlayer.UpdateDeskActionLayer;
import com.velnenor.sonymap.actionlayer.UpdateLocationSettingsActionLayer;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.connectivity.ConnectivityState;
import com.velnenor.sonymap.connectivity.ConnectivityTracker;
import com.velnenor.sonymap.connectivity.DelayedConnectivityListener;
import com.velnenor.sonymap.connectivity.NetworkStatusReceiver;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.data.FloorPlanLoader;
import com.velnenor.sonymap.data.SetupDatabase;
import com.velnenor.sonymap.domain.BuildingFloors;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.DomainFiles;
import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.domain.SavedSearch;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.events.Event;
import com.velnenor.sonymap.events.EventsLoader;
import com.velnenor.sonymap.events.EventsObservable;
import com.velnenor.sonymap.events.EventsObserver;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.floorplan.SavedCamera;
import com.velnenor.sonymap.floorplan.Way;
import com.velnenor.sonymap.fragments.domain.PubSubUpdateDomainListener;
import com.velnenor.sonymap.fragments.domain.UpdateDomainService;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LazyLocationStatic;
import com.velnenor.sonymap.location.LocationSettings;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.location.LocationUtil;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.Projection;
import com.velnenor.sonymap.profile.MyProfile;
import com.velnenor.sonymap.profile.MyProfileLoader;
import com.velnenor.sonymap.profile.ProfileStore;
import com.velnenor.sonymap.profile.ProfileUtils;
import com.velnenor.sonymap.profile.UpdateProfileService;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.rooms.RoomStatusLoader;
import com.velnenor.sonymap.ui.DividerDecoration;
import com.velnenor.sonymap.ui.adapter.DrawerAdapter;
import com.velnenor.sonymap.ui.dialog.ShowSelectRoomDialogHelper;
import com.velnenor.sonymap.ui.layout.MapLayout;
import com.velnenor.sonymap.ui.layout.SonyMapDrawerLayout;
import com.velnenor.sonymap.ui.overlays.ApOverlay;
import com.velnenor.sonymap.ui.overlays.MyDeskOverlay;
import com.velnenor.sonymap.ui.overlays.MyLocationOverlay;
import com.velnenor.sonymap.ui.overlays.SetupOverlay;
import com.velnenor.sonymap.ui.widgets.CompassView;
import com.velnenor.sonymap.ui.widgets.FloorSelectView;
import com.velnenor.sonymap.ui.widgets.OutlineTextView;
import com.velnenor.sonymap.ui.widgets.UserBubbleDrawable;
import com.velnenor.sonymap.utils.BeaconDetector;
import com.velnenor.sonymap.utils.FeedbackDialog;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.LocationShareUtils;
import com.velnenor.sonymap.utils.MapItemName;
import com.velnenor.sonymap.utils.PermissionUtil;
import com.velnenor.sonymap.utils.SharedPrefsUtils;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The activity, shared preferences, pub-sub messenger, network receiver and overlays all call back
 * into this one object through these interfaces, so each registration in the lifecycle methods
 * below has a matching removal that must be kept in step when either side changes.
 */
public class MapViewFragment extends BaseFragment implements MapView.MapViewListener, SonyMapActivity.OnBackListener,
        SharedPreferences.OnSharedPreferenceChangeListener, LocationListener,
        SonyMapActivity.OnPlaceFoundListener, SonyMapDrawerLayout.OnInsetsChangedListener,
        PubSubMessenger.PubSubMessageListener, NetworkStatusReceiver.ConnectivityListener,
        MyDeskOverlay.OnMyDeskListener, SetupOverlay.BeaconListener {

    /** Time to wait for a first position before events stop waiting for it (in milliseconds) */
    private static final long MAX_EVENTS_DELAY_MILLIS = 3000;

    /** How old a position must be for it to be called outdated (in milliseconds) */
    private static final long MAX_LOCATION_AGE = 30000; // 30s
    /** How long after requesting to jump to my position it will fail (in milliseconds) */
    private static final long MAX_LOCATION_JUMP_TIME = 10000; // 10s
    /** How often to run the validation checks (in milliseconds) */
    private static final long VALIDATION_CHECK_TIME = 1000; // 1s

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a result
     * from the settings screen apart from one from the profile editor.
     */
    private static final int SETTINGS_REQUEST_CODE = 1339;
    private static final int EDIT_PROFILE_REQUEST_CODE = 1340;
    /**
     * Loader ids must be distinct within this fragment's LoaderManager; getRoomStatusLoader looks
     * up LOADER_ID_ROOM_STATUS to reach the loader that is already running.
     */
    private static final int LOADER_ID_PROFILE = 0;
    /** LoaderId for loading events */
    private static final int LOADER_ID_EVENTS = 1;
    /** LoaderId for loading room status */
    private static final int LOADER_ID_ROOM_STATUS = 2;
    /**
     * Permission request codes matched in onRequestPermissionsResult; they live in a separate
     * space from the activity request codes above.
     */
    private static final int CALENDAR_PERMISSION_REQUEST_CODE = 1;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 2;

    /**
     * Message types subscribed to in onCreate and unsubscribed in onDestroy; the same array is
     * passed both times so every registration is removed, and onPubSubMessage has a case for each
     * of these types.
     */
    private static final PubSubMessage.MessageType[] PUB_SUB_MESSAGE_TYPES = new PubSubMessage.MessageType[] {
            PubSubMessage.MessageType.SEARCH_FOR_MULTIPLE_ROOMS_WITH_UI,
            PubSubMessage.MessageType.PROXIMITY_UPLOADED,
            PubSubMessage.MessageType.BEACONS_CHANGED,
            PubSubMessage.MessageType.LOCATION_SETTINGS_UPDATED,
            PubSubMessage.MessageType.UPDATE_DOMAINS_COMPLETE,
            PubSubMessage.MessageType.UPDATE_DOMAINS_ERROR,
            PubSubMessage.MessageType.SHOW_USER_LOCATION_STATUS,
    };

    private View mAppLoadingProgressLayout;
    private MapView mMapView;
    /**
     * Last root view bound by onViewCreated; comparing against it skips rebinding when the same
     * view is delivered again. onDestroy clears it.
     */
    private ViewGroup mFragmentView = null;
    private final NetworkExecutor mNetworkExecutor = NetworkExecutor.getInstance();
    private DrawerAdapter mDrawerAdapter;
    private CompassView mCompassView;
    /**
     * Owned by the activity and shared; this fragment holds it only between attachFloorPlanLoader
     * and detachFloorPlanLoader, and it is null outside that window, which loadDefaultMap and
     * onNewIntent check before using it.
     */
    private FloorPlanLoader<BaseLoadOp> mFloorPlanLoader;
    /**
     * Data currently shown, or null when nothing is loaded or the last load failed;
     * getCurrentFloor, saveCamera, loadCamera and refreshTitle all derive their answers from it.
     */
    private FloorPlanData mFloorPlanData;
    private SharedPreferences mSharedPrefs;
    private ConnectivityTracker mConnectivityTracker;
    private TextView mConnectivityText;
    /**
     * Mirrors of preference switches, read once in onCreate and kept current by
     * onSharedPreferenceChanged; they decide overlay visibility and which drawer menu items
     * prepareDrawerMenu shows.
     */
    private boolean mShowApOverlay = false;
    private boolean mShowSetupOverlay = false;
    private boolean mShowCollectWifi = false;
    private boolean mShowCollectMeasurements = false;
    private boolean mShowDebugHistory = false;
    private MyLocationOverlay mMyLocation;
    /**
     * Latest filtered position. onLocationChanged sets it, and validatePosition clears it together
     * with mMyPositionLocation once mLastPositionTime is older than MAX_LOCATION_AGE.
     */
    private GeoPoint mMyPositionGeoPoint;
    private Location mMyPositionLocation;
    /**
     * Wall-clock time of the last fix that survived filtering. It starts at 0, so validatePosition
     * treats the position as outdated until a first fix arrives.
     */
    private long mLastPositionTime = 0;
    /**
     * Set when the user asks for their position before one is known. The next valid fix in
     * onLocationChanged moves the map and clears it; otherwise validateJumpToMyLocationAge gives
     * up once MAX_LOCATION_JUMP_TIME has passed since mJumpToMyLocationRequestTime.
     */
    private boolean mJumpToMyLocationWhenPossible = false;
    private long mJumpToMyLocationRequestTime = 0;
    private FloatingActionButton mMyPositionButton;
    /**
     * Created with the fragment and reused across views; it is shown only when the marker is
     * visible, the latest fix carried access point data and the ShowWifiAPs preference is on.
     */
    private final ApOverlay mApOverlay = new ApOverlay();
    /**
     * True only when the most recent fix carried access point arrays; every fix resets it first,
     * so the overlay never shows points taken from an older fix.
     */
    private boolean mApsValid = false;
    /**
     * Screen rotation in degrees, one of 0, 90, 180 or 270, added to the sensor azimuth; refreshed
     * in onCreate and after every map load.
     */
    private int mDisplayRotation;
    private FloorAdapter mFloorAdapter;
    private SetupDatabase mSetupDatabase;
    private ActionLayerManager mActionLayerManager;
    private SetupOverlay mSetupOverlay = null;
    private SetupActionLayer mSetupActionLayer;

    /**
     * elapsedRealtime of the last calendar bar refresh; updateCalendarBar compares it with the
     * clock to allow at most one unforced refresh per 10 seconds.
     */
    private long mLastUpdateCalendarBarCheck = 0;
    private CheckLocationSettingsTask mLocationSettingsTask;
    /**
     * Action the user accepted in the location settings layer. While it is non-null
     * checkLocationSettings adds nothing, and permission results or LOCATION_SETTINGS_UPDATED
     * messages re-apply it so it advances to its next step; its final step sets this back to null.
     */
    private LocationSettingsAction mPendingLocationSettingsAction;
    /**
     * Guards setFirstPositionReceived so its work runs once per started period; onStop resets it.
     */
    private boolean mFirstPositionReceived = false;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so a first onNetworkAvailabilityChanged(true) counts as no change and triggers
     * nothing.
     */
    private boolean mHasNetworkConnection = true;
    private Bitmap mProfileImage;
    private MyProfile mMyProfile;
    private CheckOldVersionTask mOldVersionTask;
    private MyDeskOverlay mMyDeskOverlay;
    private Map<String, RoomStatus> mRoomStatusMap;

    /**
     * Added in onStart and removed in onStop, so the connectivity text only changes while the
     * fragment is started.
     */
    private final ConnectivityTracker.ConnectivityListener mConnectivityListener = new DelayedConnectivityListener() {
        @Override
        public void handleOnChanged() {
            // mConnectivityText must already be bound by onViewCreated when this runs.
            refreshConnectivityStatus();
        }
    };

    /**
     * Created in onStart and shut down and nulled in onStop; a new executor is made on each start
     * because a shut-down executor cannot accept new tasks.
     */
    ScheduledThreadPoolExecutor mValidationSchedExec;

    /**
     * Runs on the executor thread once per second, but both checks touch views and fields that UI
     * callbacks also change, so they are re-posted to the main looper instead of running here.
     */
    Runnable mValidationRunner = new Runnable() {
        @Override
        public void run() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    validateJumpToMyLocationAge();
                    validatePosition();
                }
            });
        }
    };

    /**
     * Turns rotation vector readings into a heading for the position marker; registered by
     * startCompass and removed by stopCompass.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        // Minimum heading change in degrees before the marker is redrawn; for example going from
        // 10 to 14 degrees keeps the old heading, while 10 to 16 updates it.
        public static final float DRAW_TOLERANCE = 5f;

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] R = new float[9];
                float[] orientation = new float[3];

                SensorManager.getRotationMatrixFromVector(R, event.values);
                // The rotation matrix derived from the vector feeds getOrientation, whose first
                // element is the azimuth in radians. That value is converted to whole degrees and
                // the display rotation is added, so -1.5708 rad with the screen at ROTATION_90
                // gives -90 + 90 = 0.
                SensorManager.getOrientation(R, orientation);

                // Consider the display rotation to get azimuth relative to user viewing
                float azimuth = (int) Math.toDegrees(orientation[0]) + mDisplayRotation;

                // Only update the view if mad enough change
                if (Math.abs(mMyLocation.getAzimuth() - azimuth) > DRAW_TOLERANCE) {
                    mMyLocation.setAzimuth(azimuth);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Posted by startAwaitLocation with MAX_EVENTS_DELAY_MILLIS delay and removed in
     * onDestroyView, so events stop waiting for a position at most that long after creation even
     * if no fix ever arrives.
     */
    private Runnable mStopAwaitLocation = new Runnable() {
        @Override
        public void run() {
            stopAwaitLocation();
        }
    };

    /**
     * One listener instance kept for the fragment's life so that detachFloorPlanLoader removes
     * exactly the object attachFloorPlanLoader registered.
     */
    private final FloorPlanLoaderListener mFloorPlanLoaderListener = new FloorPlanLoaderListener();

    public static MapViewFragment newInstance() {
        MapViewFragment mapViewFragment = new MapViewFragment();

        return mapViewFragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back handling is delegated entirely to the action layer manager, and its answer is passed
     * through unchanged as this listener's result.
     */
    @Override
    public boolean onBackPressed() {
        return mActionLayerManager.onBackPressed();
    }

    /**
     * The activity is fetched before super.onCreate and used for the location listener, the
     * network receiver, the action layer manager and connectivity tracking. Everything registered
     * here is undone in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SonyMapActivity activity = getSonyMapActivity();
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mSharedPrefs = SharedPrefsUtils.getPrefs(getActivity());
        // These keys are the same ones onSharedPreferenceChanged reacts to; a key read only here
        // would not follow later changes.
        mShowSetupOverlay = mSharedPrefs.getBoolean("SetupMode", false);
        mShowApOverlay = mSharedPrefs.getBoolean("ShowWifiAPs", false);
        mShowCollectWifi = mSharedPrefs.getBoolean("CollectWifi", false);
        mShowCollectMeasurements = mSharedPrefs.getBoolean("CollectPosMeasurements", false);
        mShowDebugHistory = mSharedPrefs.getBoolean("ShowDebugHistory", false);
        PubSubMessenger.getInstance().registerListeners(this, PUB_SUB_MESSAGE_TYPES);
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // The events loader must exist before startAwaitLocation sets its wait flag and before
        // onActivityCreated hands it to the LoaderManager.
        mEventsLoader = new EventsLoader(getActivity());
        startAwaitLocation();
        activity.registerLocationListener(this);

        // Created once per fragment instance and stopped in onDestroy.
        if (mNetworkStatusReceiver == null) {
            mNetworkStatusReceiver = new NetworkStatusReceiver(activity, this);
            mNetworkStatusReceiver.start();
        }

        // Only on a fresh creation, so the sensor check is not repeated when state is restored.
        if (savedInstanceState == null) {
            getSonyMapActivity().checkNoSignificantMotionSensor();
        }

        mActionLayerManager = activity.getActionLayerManager();
        // The setup overlay and its action layer are made here, before any view exists, because
        // preference changes and pub-sub messages can call activateSetupMode at any later point.
        mSetupOverlay = new SetupOverlay(getActivity());
        mSetupActionLayer = new SetupActionLayer(mSetupOverlay);
        mConnectivityTracker = ConnectivityTracker.getInstance(activity.getAppContext());

        cacheDisplayRotation();
    }

    /**
     * Makes the events loader hold back until a position arrives, with a timed fallback that
     * releases it; setFirstPositionReceived releases it earlier when a fix comes first.
     */
    private void startAwaitLocation() {
        mEventsLoader.setWaitForLocation(true);
        mMainHandler.postDelayed(mStopAwaitLocation, MAX_EVENTS_DELAY_MILLIS);
    }

    private void stopAwaitLocation() {
        mEventsLoader.setWaitForLocation(false);
    }

    /**
     * Starts three loaders with fixed ids. initLoader reuses a loader already registered under an
     * id, so on recreation the callbacks below are attached to the existing loaders instead of new
     * ones being built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID_PROFILE, null,
                new LoaderManager.LoaderCallbacks<ProfileStore.MyProfileData>() {
                    @Override
                    public Loader<ProfileStore.MyProfileData> onCreateLoader(int id, Bundle args) {
                        return new MyProfileLoader(getActivity());
                    }

                    @Override
                    public void onLoadFinished(Loader<ProfileStore.MyProfileData> loader,
                            ProfileStore.MyProfileData data) {
                        // The header is refreshed at once with the name, then again when the image
                        // arrives; without an image URL the stored bitmap is cleared so the header
                        // falls back to the initials bubble.
                        mMyProfile = data.getMyProfile();

                        if (mMyProfile.imageUrl() != null) {
                            updateDrawerHeader();

                            ProfileUtils.loadMyProfileImage(getActivity(), mMyProfile.imageUrl(),
                                    new ProfileUtils.OnProfileImage() {
                                        @Override
                                        public void onCompleted(Bitmap result) {
                                            // Skip the update if the fragment is no longer attached
                                            if (getSonyMapActivity() != null) {
                                                mProfileImage = result;
                                                updateDrawerHeader();
                                            }
                                        }
                                    });
                        } else {
                            mProfileImage = null;
                            updateDrawerHeader();
                        }
                        // The desk position is part of the profile, so the desk overlay is
                        // re-evaluated on every profile load.
                        showMyDeskIfSameFloor();
                    }

                    @Override
                    public void onLoaderReset(Loader<ProfileStore.MyProfileData> loader) {
                    }
                });

        getLoaderManager().initLoader(LOADER_ID_EVENTS, null,
                new LoaderManager.LoaderCallbacks<EventsLoader.EventsData>() {
                    @Override
                    public Loader<EventsLoader.EventsData> onCreateLoader(int id, Bundle args) {
                        // Returns the loader made in onCreate instead of a new one, so later
                        // setWaitForLocation and setLazyLocation calls reach the object the
                        // LoaderManager runs.
                        return mEventsLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<EventsLoader.EventsData> loader, EventsLoader.EventsData data) {
                        updateEventsActionLayer(data.getEvents());
                    }

                    @Override
                    public void onLoaderReset(Loader<EventsLoader.EventsData> loader) {
                    }
                });

        getLoaderManager().initLoader(LOADER_ID_ROOM_STATUS, null,
                new LoaderManager.LoaderCallbacks<Map<String, RoomStatus>>() {
                    @Override
                    public Loader<Map<String, RoomStatus>> onCreateLoader(int id, Bundle args) {
                        // Starts without a building; updateRoomStatusLoader sets the building of
                        // the current floor after each map load.
                        return new RoomStatusLoader(getActivity(), null);
                    }

                    @Override
                    public void onLoadFinished(Loader<Map<String, RoomStatus>> loader, Map<String, RoomStatus> data) {
                        onRoomStatus(data);
                    }

                    @Override
                    public void onLoaderReset(Loader<Map<String, RoomStatus>> loader) {
                    }
                });
    }

    /**
     * Points the running room status loader at the building now shown; getCurrentBuildingId gives
     * null when no floor is loaded.
     */
    private void updateRoomStatusLoader() {
        RoomStatusLoader loader = getRoomStatusLoader();
        if (loader != null) {
            loader.setBuildingId(getCurrentBuildingId());
        }
    }

    /**
     * onContentChanged makes the loader reload with its current building; used after proximity
     * uploads, network changes and every onStart.
     */
    private void refreshRoomStatusLoader() {
        RoomStatusLoader loader = getRoomStatusLoader();
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /**
     * The cast holds because this id is only ever created with a RoomStatusLoader; the result is
     * null before onActivityCreated has started it.
     */
    private RoomStatusLoader getRoomStatusLoader() {
        Loader<Map<String, RoomStatus>> loader = getLoaderManager().getLoader(LOADER_ID_ROOM_STATUS);
        return (RoomStatusLoader) loader;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.map_view_fragment;
    }

    @Override
    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /**
     * View binding only happens for a new root; the insets listener, the old-version check and
     * attaching the floor plan loader run on every call, and onDestroyView undoes the listener and
     * the attachment.
     */
    @Override
    public void onViewCreated(View inflated) {
        SonyMapActivity act = getSonyMapActivity();
        if (mFragmentView != inflated) {
            ViewGroup fragView = (ViewGroup) inflated;
            mFragmentView = fragView;

            mAppLoadingProgressLayout = act.findViewById(R.id.app_loading_progress);
            // The loading indicator belongs to the activity layout and stays visible until
            // onLoaded decides otherwise.
            mAppLoadingProgressLayout.setVisibility(View.VISIBLE);

            setupFabBar(fragView);

            mMapView = (MapView) fragView.findViewById(R.id.indoor_map_view);
            mMapView.setMapViewListener(this);
            // Pushes the stored BLE data file for the current domain version to the positioning
            // service as soon as the map view exists.
            updateNlpFiles();

            mMyLocation = new MyLocationOverlay(act.getResources());
            // Overlays start hidden; validatePosition and the preference handler decide when they
            // show.
            mApOverlay.setVisible(false);
            mSetupOverlay.setVisible(false);

            MapLayout mapLayout = (MapLayout) fragView.findViewById(R.id.map_map_layout);
            // The manager needs this fragment and the map layout before any layer is added,
            // including layers started by a startup intent in attachFloorPlanLoader below.
            mActionLayerManager.onAttach(this, mapLayout);

            RecyclerView list = (RecyclerView) act.findViewById(R.id.drawer_list);
            setupDrawer(act, list);
            refreshBuildingList();
            mConnectivityText = (TextView) fragView.findViewById(R.id.connectivity_status);
        }
        SonyMapDrawerLayout drawerLayout = (SonyMapDrawerLayout) getSonyMapActivity().findViewById(R.id.drawer_layout);
        drawerLayout.addOnInsetsChangedListener(this);

        checkOldAppVersions();

        attachFloorPlanLoader();
    }

    /**
     * A startup intent that produces a load op takes priority; otherwise data the shared loader
     * already holds is shown at once, and only when it holds none is the default map requested.
     */
    private void attachFloorPlanLoader() {
        mFloorPlanLoader = getSonyMapActivity().getFloorPlanLoader();
        mFloorPlanLoader.registerListener(mFloorPlanLoaderListener);

        // Reading and clearing in one call means an intent is acted on once; a later view
        // recreation will not replay it.
        Intent intent = getSonyMapActivity().getAndClearPersistedStartupIntent();
        if (!handleStartupIntent(intent)) {
            FloorPlanData floorPlanData = mFloorPlanLoader.getData();
            if (floorPlanData != null) {
                onLoaded(floorPlanData);
            } else {
                loadDefaultMap();
            }
        }
    }

    /**
     * Afterwards mFloorPlanLoader is null, which loadDefaultMap and onNewIntent check before
     * loading.
     */
    private void detachFloorPlanLoader() {
        mFloorPlanLoader.unregisterListener(mFloorPlanLoaderListener);
        mFloorPlanLoader = null;
    }

    /**
     * Bridges loader callbacks to the fragment. The fragment installs the new data first and the
     * op gets its own callback second, so an op's onLoaded sees the new floor as the current one.
     */
    private class FloorPlanLoaderListener implements FloorPlanLoader.Listener<BaseLoadOp> {

        @Override
        public void onPreLoad(BaseLoadOp op) {
            // Nothing.
        }

        @Override
        public void onLoaded(BaseLoadOp op, FloorPlanData floorPlanData) {
            MapViewFragment.this.onLoaded(floorPlanData);
            op.onLoaded(MapViewFragment.this, floorPlanData);
        }

        @Override
        public void onLoadFailed(BaseLoadOp op) {
            // A failed load shows the empty map rather than leaving the previous floor on screen,
            // and the op is then told of the failure.
            MapViewFragment.this.onLoaded(null);
            op.onLoadFailed(MapViewFragment.this);
        }

        @Override
        public void onCancelled(BaseLoadOp op) {
            op.onCancelled(MapViewFragment.this);
        }
    }

    @Override
    public void onInsetsChanged(Rect insets) {
        // Drawer entries are padded by the system insets so the first and last items are not
        // hidden under the bars.
        mDrawerAdapter.setTopBottomPadding(insets.top, insets.bottom);
    }

    /**
     * Each step here has its counterpart in onStop. The validation executor starts at once and
     * repeats every VALIDATION_CHECK_TIME; the location, calendar, domain and profile checks are
     * run again on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        mConnectivityTracker.addListener(mConnectivityListener);
        refreshConnectivityStatus();
        checkLocationSettings();
        checkCalendarPermission();
        updateDomains();
        UpdateProfileService.updateProfile(getActivity());
        SonyMapActivity activity = getSonyMapActivity();
        mValidationSchedExec = new ScheduledThreadPoolExecutor(1);
        mValidationSchedExec.scheduleAtFixedRate(mValidationRunner, 0, VALIDATION_CHECK_TIME,
                TimeUnit.MILLISECONDS);
        activity.setOnPlaceFoundListener(this);
        activity.addOnBackListener(this, this);
        startCompass();
        refreshTitle();
        // Not forced, so it does nothing when a refresh happened within the last 10 seconds.
        updateCalendarBar(false);
        refreshRoomStatusLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The camera is saved so the same view returns on the next load of this floor. Clearing
     * mFirstPositionReceived makes the first fix after the next start again release the events
     * loader and force a calendar refresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        mConnectivityTracker.removeListener(mConnectivityListener);
        SonyMapActivity activity = getSonyMapActivity();
        activity.setOnPlaceFoundListener(null);
        mValidationSchedExec.shutdown();
        mValidationSchedExec = null;
        activity.removeOnBackListener(this);
        saveCamera();
        stopCompass();
        mFirstPositionReceived = false;
    }

    /**
     * removeCallbacks cancels a still pending mStopAwaitLocation. Detaching the loader stops
     * further onLoaded calls into views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SonyMapDrawerLayout drawerLayout = (SonyMapDrawerLayout) getSonyMapActivity().findViewById(R.id.drawer_layout);
        drawerLayout.removeOnInsetsChangedListener(this);
        mMainHandler.removeCallbacks(mStopAwaitLocation);
        mActionLayerManager.onDetach();
        detachFloorPlanLoader();
    }

    /**
     * Undoes the registrations made in onCreate; the receiver is stopped only if it was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SonyMapActivity activity = getSonyMapActivity();
        activity.unregisterLocationListener(this);
        mFragmentView = null;
        PubSubMessenger.getInstance().unregisterListeners(this, PUB_SUB_MESSAGE_TYPES);
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        if (mNetworkStatusReceiver != null) {
            mNetworkStatusReceiver.stop();
            mNetworkStatusReceiver = null;
        }
    }

    /**
     * Binds the compass, the position button and the floor selector; the floor adapter is
     * recreated with each view.
     */
    private void setupFabBar(View fragView) {
        mCompassView = (CompassView) fragView.findViewById(R.id.compass);
        mCompassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the compass returns the map to its default rotation.
                mMapView.setDefaultRotation();
            }
        });
        mMyPositionButton = (FloatingActionButton) fragView.findViewById(R.id.my_position);
        mMyPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a known position the map jumps to it at once; otherwise the request is
                // remembered, the button shows an animated finding drawable, and either the next
                // fix or the timeout in validateJumpToMyLocationAge ends it.
                checkLocationSettingsUserInitiated();
                validatePosition();
                if (mMyPositionGeoPoint != null) {
                    loadMapFromGeoPoint(mMyPositionGeoPoint);
                } else {
                    mJumpToMyLocationRequestTime = System.currentTimeMillis();
                    mJumpToMyLocationWhenPossible = true;
                    mMyPositionButton.setImageResource(R.drawable.sonymap_my_pos_finding_position);
                    AnimationDrawable frameAnimation = (AnimationDrawable) mMyPositionButton.getDrawable();
                    frameAnimation.start();
                }
                GATracker.trackEvent(getActivity(), GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                        "my_position");
            }
        });
        // Restarts the finding animation when the view is recreated while a jump request is still
        // pending.
        if (mJumpToMyLocationWhenPossible) {
            mMyPositionButton.setImageResource(R.drawable.sonymap_my_pos_finding_position);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) mMyPositionButton.getDrawable();
            frameAnimation.start();
        }
        mFloorAdapter = new FloorAdapter();
        FloorSelectView floorSelectView = (FloorSelectView) fragView.findViewById(R.id.floor_select);
        floorSelectView.setAdapter(mFloorAdapter);
    }

    /**
     * Building taps close the search drawer and load that building's default floor; menu taps are
     * routed to onOptionsItemSelected so drawer entries and options share one handler.
     */
    private void setupDrawer(Context context, RecyclerView list) {
        list.setLayoutManager(new LinearLayoutManager(context));
        mDrawerAdapter = new DrawerAdapter(context, new DrawerAdapter.OnItemClickListener() {

            @Override
            public void onBuildingClicked(Building building) {
                SonyMapActivity a = getSonyMapActivity();
                if (a != null) {
                    a.hideSearchDrawer();
                }
                loadMapFromBuilding(building);
            }

            @Override
            public void onMenuOptionClicked(MenuItem menuItem) {
                MapViewFragment.this.onOptionsItemSelected(menuItem);
            }
        });
        updateDrawerMenu();
        updateDrawerHeader();
        list.setAdapter(mDrawerAdapter);

        list.addItemDecoration(new DividerDecoration(context, mDrawerAdapter));
    }

    /**
     * The drawer menu is inflated into a standalone MenuBuilder, filtered by prepareDrawerMenu and
     * swapped whole into the adapter; it has to be rebuilt whenever one of the visibility flags
     * changes.
     */
    private void updateDrawerMenu() {
        Context context = getActivity();
        if (context != null) {
            Menu menu = new MenuBuilder(context);
            new MenuInflater(context).inflate(R.menu.drawer_options_menu, menu);
            prepareDrawerMenu(menu);
            mDrawerAdapter.swapMenu(menu);
        }
    }

    /**
     * Bluetooth collection is hidden below API 18 regardless of settings; from there on it follows
     * the Wi-Fi collection switch rather than a switch of its own.
     */
    private void prepareDrawerMenu(Menu menu) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            menu.findItem(R.id.collect_bt).setVisible(false);
        } else {
            menu.findItem(R.id.collect_bt).setVisible(mShowCollectWifi);
        }
        menu.findItem(R.id.collect_wifi).setVisible(mShowCollectWifi);
        menu.findItem(R.id.find_beacon).setVisible(mShowSetupOverlay);
        menu.findItem(R.id.show_nearby_beacons).setVisible(mShowSetupOverlay);
        menu.findItem(R.id.pos_measurements).setVisible(mShowCollectMeasurements);
        menu.findItem(R.id.debug_history).setVisible(mShowDebugHistory);
    }

    /**
     * The warning text shows only while the tracker reports the last attempt as unsuccessful.
     */
    private void refreshConnectivityStatus() {
        ConnectivityState state = mConnectivityTracker.getState();
        mConnectivityText.setVisibility(state.getSuccess() ? View.GONE : View.VISIBLE);
    }

    /**
     * Refreshes the building list from the current domain cache and marks both the building shown
     * and the building containing the user's position.
     */
    private void refreshBuildingList() {
        List<Building> buildings = DomainCacheHandler.getCurrent().allBuildings();
        mDrawerAdapter.swapBuildings(buildings);
        mDrawerAdapter.setSelectedBuilding(getCurrentBuilding());
        mDrawerAdapter.setCurrentLocationBuilding(mMyPositionGeoPoint);
    }

    /**
     * Only real transitions act; repeated reports of the same state are ignored.
     */
    @Override
    public void onNetworkAvailabilityChanged(boolean hasConnection) {
        if (hasConnection != mHasNetworkConnection) {
            mHasNetworkConnection = hasConnection;
            updateDrawerHeader();
            refreshRoomStatusLoader();
        }
    }

    /**
     * Rebuilds the header from scratch on each call: a signed-in header with name, avatar and
     * domain when an access token exists, otherwise a sign-in prompt. Nothing happens until
     * setupDrawer has created the adapter.
     */
    private void updateDrawerHeader() {
        if (mDrawerAdapter != null) {
            Activity context = getSonyMapActivity();
            RecyclerView list = (RecyclerView) context.findViewById(R.id.drawer_list);
            View headerView = null;
            Credentials cred = Credentials.getCredentials(context);
            if (cred.hasAccessToken()) {
                headerView = LayoutInflater.from(context).inflate(R.layout.drawer_header_signed_in, list, false);
                TextView userName = (TextView) headerView.findViewById(R.id.user_name);
                String name = null;

                if (mMyProfile != null) {
                    name = mMyProfile.userName();
                }

                // With no profile name, the account e-mail is turned into a display name, and that
                // same name also seeds the initials and the bubble colour below.
                if (name == null) {
                    name = StringUtils.niceifyName(cred.getEmail());
                }

                String initials = ProfileUtils.getInitials(name);
                int nameColor = ProfileUtils.getColorForName(name);

                userName.setText(name);

                ImageView image = (ImageView) headerView.findViewById(com.velnenor.nlp.R.id.image);

                if (mProfileImage != null) {
                    image.setImageDrawable(new UserBubbleDrawable(getResources(), mProfileImage));
                } else {
                    image.setImageDrawable(new UserBubbleDrawable(getResources(),
                            nameColor, initials));
                }

                // Set the domain name
                TextView userDomain = (TextView) headerView.findViewById(R.id.user_domain);
                userDomain.setText(DomainCacheHandler.getCurrent().getDomain().getName());

                View.OnClickListener editProfile = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEditProfileActivity();
                    }
                };

                Button edit = (Button) headerView.findViewById(R.id.edit);
                edit.setOnClickListener(editProfile);

                View profileItem = headerView.findViewById(R.id.profile_item);
                profileItem.setOnClickListener(editProfile);
            } else {
                headerView = LayoutInflater.from(context).inflate(R.layout.drawer_header, list, false);
                TextView signInStatus = (TextView) headerView.findViewById(R.id.drawer_sign_in_status);
                signInStatus.setText(R.string.sonymap_sign_in_cloud_message);
                Button signInButton = (Button) headerView.findViewById(R.id.drawer_sign_in_button);
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign-in is started through pub-sub, so whichever listener handles
                        // STARTUP_FLOW runs the flow.
                        PubSubMessenger.getInstance()
                                .offerMessage(new PubSubMessage(PubSubMessage.MessageType.STARTUP_FLOW));
                    }
                });
            }
            mDrawerAdapter.setHeaderView(headerView);
        }
    }

    private boolean hasAccessToken(Context context) {
        Credentials cred = Credentials.getCredentials(context);
        return cred.hasAccessToken();
    }

    private void startEditProfileActivity() {
        Intent settingsIntent = new Intent(getActivity(), EditProfileActivity.class);
        startActivityForResult(settingsIntent, EDIT_PROFILE_REQUEST_CODE);
    }

    /**
     * The access point overlay needs three things at once: the position marker visible, access
     * point data from the latest fix and the preference on. Turning setup mode on or off also adds
     * or removes the setup action layer. Keys not listed here are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("ShowWifiAPs".equals(key)) {
            mShowApOverlay = sharedPreferences.getBoolean("ShowWifiAPs", false);
            mApOverlay.setVisible(mMyLocation.isVisible() && mApsValid && mShowApOverlay);
        } else if (key.equals("CollectWifi")) {
            mShowCollectWifi = sharedPreferences.getBoolean("CollectWifi", false);
            updateDrawerMenu();
        } else if (key.equals("CollectPosMeasurements")) {
            mShowCollectMeasurements = sharedPreferences.getBoolean("CollectPosMeasurements", false);
            updateDrawerMenu();
        } else if (key.equals("SetupMode")) {
            mShowSetupOverlay = sharedPreferences.getBoolean("SetupMode", false);
            mSetupOverlay.setVisible(mShowSetupOverlay);
            activateSetupMode(mShowSetupOverlay);
            updateDrawerMenu();
        } else if (key.equals("ShowDebugHistory")) {
            mShowDebugHistory = sharedPreferences.getBoolean("ShowDebugHistory", false);
            updateDrawerMenu();
        }
    }

    /**
     * Reads the domain and version ids stored in preferences; nothing happens unless both are
     * present and the BLE file for that pair exists on disk.
     */
    private void updateNlpFiles() {
        SonyMapActivity activity = getSonyMapActivity();
        if (activity != null) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "Updating BLE databases");
            }
            SharedPreferences prefs = SharedPrefsUtils.getPrefs(activity);
            String domainId = prefs.getString("DomainId", null);
            String versionId = prefs.getString("DomainVersionId", null);
            if (domainId != null && versionId != null) {
                File bleDataFile = DomainFiles.getBleDataFile(activity, domainId, versionId);
                if (bleDataFile.exists()) {
                    updateLocationDatabase(new ApplicationContext(activity), bleDataFile);
                }
            }
        }
    }

    /**
     * Connects to the positioning service and, once it reports ready, hands it the file and
     * disconnects; the work happens in the callback, so this method returns before the update is
     * done.
     */
    public void updateLocationDatabase(final ApplicationContext appContext, final File file) {
        final NlpManager nlpManager = new NlpManager(appContext);
        nlpManager.connect(new NlpManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                nlpManager.updateDatabase(file);
                nlpManager.disconnect();
            }
        });
    }

    /**
     * When the profile editor asks for a desk position, the search drawer closes, the map goes to
     * the user's current position if one is known, and the desk update layer is added; a request
     * to delete maps clears stored map data.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SonyMapActivity activity = getSonyMapActivity();
        GeoPoint myPositionGeoPoint = mMyPositionGeoPoint;

        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                if (resultCode == SettingsFragment.SETTINGS_DELETE_MAPS_SELECTED) {
                    if (activity != null) {
                        activity.hideSearchDrawer();
                    }
                    clearMapData();
                }
                break;
            case EDIT_PROFILE_REQUEST_CODE:
                if (resultCode == EditProfileFragment.RESULT_SET_DESK_POSITION) {
                    if (activity != null) {
                        activity.hideSearchDrawer();
                    }

                    if (myPositionGeoPoint != null) {
                        loadMapFromGeoPoint(myPositionGeoPoint);
                    }
                    mActionLayerManager.add(new UpdateDeskActionLayer(mMyDeskOverlay));
                }
                break;
        }
    }

    /**
     * Each request asks for a single permission, so only the first result is checked. Analytics
     * are recorded for every request regardless of code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case CALENDAR_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateCalendarBar(true);
                }
                break;
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mPendingLocationSettingsAction != null) {
                        // Re-applying moves the pending action past its permission step to the
                        // settings step or to the final broadcast.
                        mPendingLocationSettingsAction.apply(this);
                    }
                }
                break;
        }

        permissionResultAnalytics(permissions, grantResults);
    }

    /**
     * One analytics event per permission, labelled as the permission name, '#' and whether it was
     * granted, for example READ_CALENDAR's full name followed by '#true'.
     */
    private void permissionResultAnalytics(String[] permissions, int[] grantResults) {
        Activity a = getActivity();
        if (a != null) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                String label = permission + "#" + (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.PERMISSION_RESULT, label);
            }
        }
    }

    /**
     * Runs for the message types listed in PUB_SUB_MESSAGE_TYPES.
     */
    @Override
    public void onPubSubMessage(final PubSubMessage message) {
        switch (message.getDataType()) {
            case SEARCH_FOR_MULTIPLE_ROOMS_WITH_UI:
                final String searchString = (String) message.getData(0);
                searchForMultipleRoomsWithUi(searchString);
                break;
            case BEACONS_CHANGED:
                activateSetupMode(mShowSetupOverlay);
                break;
            case PROXIMITY_UPLOADED:
                refreshRoomStatusLoader();
                break;
            case LOCATION_SETTINGS_UPDATED:
                // The first data item is the activity result code. Either way any pending location
                // settings action is re-applied so it moves to its next step or finishes.
                if (message.getData(0).equals(Activity.RESULT_OK)) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Location settings updated");
                    }
                } else {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Location settings update ignored");
                    }
                }

                if (mPendingLocationSettingsAction != null) {
                    mPendingLocationSettingsAction.apply(this);
                }
                break;
            case UPDATE_DOMAINS_COMPLETE:
                // After a domain update the new BLE file goes to positioning, the header shows the
                // new domain name, the load ops' caches are dropped and the default map is
                // reloaded from the new data.
                updateNlpFiles();
                updateDrawerHeader();
                BaseLoadOp.clearCaches();
                loadDefaultMap();
                break;
            case UPDATE_DOMAINS_ERROR:
                showRetryDownloadAlert();
                break;
            case SHOW_USER_LOCATION_STATUS:
                final User user = (User) message.getData(0);
                showUserLocationStatus(user);
                break;
        }
    }

    /**
     * Serves both the drawer menu, through onMenuOptionClicked, and the regular options menu;
     * unknown ids fall back to the superclass and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z = true;
        switch (item.getItemId()) {
            case R.id.settings:
                startSettingsActivity();
                break;
            case R.id.about:
                startAboutActivity();
                break;
            case R.id.collect_wifi:
                mActionLayerManager.add(new CollectWiFiActionLayer());
                break;
            case R.id.collect_bt:
                mActionLayerManager.add(new CollectBluetoothActionLayer());
                break;
            case R.id.find_beacon:
                locateBeacon();
                break;
            case R.id.show_nearby_beacons:
                // The new state is the inverse of the item's current checked state, and the item
                // is then flipped to match it.
                markNearbyBeacons(!item.isChecked());
                item.setChecked(!item.isChecked() ? true : false);
                break;
            case R.id.pos_measurements:
                mActionLayerManager.add(new CollectPosMeasurementsActionLayer());
                break;
            case R.id.debug_history:
                getSonyMapActivity().hideSearchDrawer();
                mActionLayerManager.add(new DebugHistoryActionLayer(getContext()));
                break;
            default:
                z = super.onOptionsItemSelected(item);
                break;
        }
        return z;
    }

    /**
     * Reports against the map item's name when one is given and the floor's name otherwise, so the
     * floor must be non-null when mapItem is null.
     */
    public void reportErrorAt(final MapItem mapItem, final Floor floor, final GeoPoint geoPoint) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
            startActivity(ReportErrorActivity.createIntent(a,
                    mapItem == null ? floor.getName() : mapItem.getName(),
                    floor,
                    geoPoint));
            GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.CLICKED, "report_error");
        }
    }

    /**
     * Opens the share picker with the item's name as the search string and the point's building,
     * floor and coordinates.
     */
    public void shareLocationAt(final MapItem mapItem, final GeoPoint geoPoint) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
            final String searchString = mapItem.getName();
            LocationShareUtils.shareLocationPicker(a,
                    searchString,
                    geoPoint.getBuildingId(),
                    geoPoint.getFloorId(),
                    geoPoint.getLatitude(),
                    geoPoint.getLongitude());
        }
    }

    /**
     * Encodes the point as a DESK location URI and stores it as the profile desk URL through
     * UpdateProfileService; a null point does nothing.
     */
    public void setDeskLocationAt(GeoPoint geoPoint) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null && geoPoint != null) {
            LocationUri uri = LocationUri.builder()
                    .setType(LocationUri.Type.DESK)
                    .setGeoPoint(geoPoint)
                    .build();
            UpdateProfileService.setProfileDeskUrl(a, uri.toUri().toString());
            GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.CLICKED, "update_desk");
        }
    }

    /**
     * A null id means no old app was found, which also removes an uninstall layer added on an
     * earlier check.
     */
    private void showUninstallOldVersion(String oldAppIdInstalled) {
        if (oldAppIdInstalled == null) {
            mActionLayerManager.removeByLevel(ActionLayerManager.Level.UNINSTALL_OLD_APP);
        } else {
            mActionLayerManager.add(new UninstallOldAppActionLayer(oldAppIdInstalled));
        }
    }

    private void showUpdateLocationSettings(boolean updateLocationSettings) {
        Activity activity = getActivity();
        boolean askPermission;
        if (activity != null) {

            // The permission is only requested when it is missing and the rationale should be
            // shown. Otherwise neither the permission nor the location settings are requested.

            if (PermissionUtil.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                askPermission = false;
            } else if (PermissionUtil.shouldShowRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                askPermission = true;
            } else {
                askPermission = false;
                updateLocationSettings = false;
            }

            // For example, permission held and settings needing an update gives a layer with
            // (false, true); permission missing with a rationale due gives (true, ...); missing
            // without a rationale gives no layer.
            if (askPermission || updateLocationSettings) {
                LocationSettingsAction action =
                        new LocationSettingsAction(askPermission, updateLocationSettings);
                mActionLayerManager.add(new UpdateLocationSettingsActionLayer(action));
            }
        }
    }

    /**
     * Storing the action before applying it lets later permission results and
     * LOCATION_SETTINGS_UPDATED messages continue it, and keeps checkLocationSettings from
     * starting another check meanwhile.
     */
    public void performLocationSettingsAction(LocationSettingsAction action) {
        mPendingLocationSettingsAction = action;
        mPendingLocationSettingsAction.apply(this);
    }

    /**
     * Without a matched room the free-text meeting location is searched, where a value containing
     * ';' opens a room picker; with a matched room the loader takes a ShowMeetingNotificationOp
     * for it.
     */
    public void openNotificationInfo(NotificationInfo notificationInfo) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
            if (notificationInfo.getMatch() == null ||
                    notificationInfo.getMatch().getRoom() == null) {
                final String meetingRoom = notificationInfo.getLocation();
                searchForMultipleRoomsWithUi(meetingRoom);
                GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                        "calendar_bar with content: " + meetingRoom);
            } else {
                mFloorPlanLoader.load(new ShowMeetingNotificationOp(notificationInfo));
            }
        }
    }

    /**
     * The building id is not passed on; only the floor id, converted to a string, selects the
     * floor.
     */
    public void centerOnMapPoint(int buildingId, int floorId, PointF mapPoint) {
        loadMapFromBuildingAndFloor(buildingId, floorId, mapPoint);
    }

    public void centerOnFloorPoint(Floor floor, PointF point) {
    	loadMapFromFloor(floor.getFloorId(), point);
    }

    /**
     * Runs the dismissal on AsyncTask's default executor, off the main thread; the result is not
     * used.
     */
    public void dismissEvent(Event event) {
        final SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
            final ApplicationContext appContext = new ApplicationContext(a);
            new AsyncTask<Event, Void, Void>() {
                @Override
                protected Void doInBackground(Event... params) {
                    final Event event = params[0];
                    event.dismissInBackground(appContext);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // NOP
                }
            }.execute(event);
        }
    }

    /**
     * Only a known and available location triggers a map load through UserLocationStatusOp;
     * otherwise the status layer is added at once with no map point.
     */
    public void showUserLocationStatus(final User user) {
        if (!user.locationStatus().isUnknown() && !user.locationStatus().isUnavailable()) {
            mFloorPlanLoader.load(new UserLocationStatusOp(user));
        } else {
            showUserLocationStatusActionLayer(user, null);
        }
    }

    /**
     * Package-private so load ops in this package can add the layer with the point they resolved.
     */
    void showUserLocationStatusActionLayer(final User user, final PointF mapPoint) {
        mActionLayerManager.add(new LocationStatusActionLayer(user, mapPoint));
    }

    /**
     * Loads the map for the place as a search result and logs the click with the place in the
     * label.
     */
    public void gotoRestaurant(Place restaurant) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
            loadMapFromSearch(restaurant);
            GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                    "calendar_bar with content: " + restaurant);
        }
    }

    /**
     * Starts MapWifiActivity with the 'action_scan' action and the indicator's coordinates; the
     * building and floor extras are sent as -1 and the names as empty strings.
     */
    public void collectWifiAt(GeoPoint indicatorGeoPoint) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
        	String buildingName = "";
        	String floorName = "";
        	double latitude = indicatorGeoPoint.getLatitude();
        	double longitude = indicatorGeoPoint.getLongitude();
        	int buildingId = -1;
        	int floorId = -1;
        	Intent intent = new Intent(a, MapWifiActivity.class);
        	intent.setAction("action_scan");
        	intent.putExtra("lat", latitude);
        	intent.putExtra("lon", longitude);
        	intent.putExtra("building", buildingId);
        	intent.putExtra("floor", floorId);
        	intent.putExtra("building_name", buildingName);
        	intent.putExtra("floor_name", floorName);
        	startActivity(intent);
        	GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.CLICKED, "collect_wifi");
        }
    }

    /**
     * Like collectWifiAt, but for MapBtActivity, and it also sends the name of the room containing
     * the point on the floor plan shown.
     */
    public void collectBtAt(PointF point, GeoPoint indicatorGeoPoint) {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
        	String buildingName = "";
        	String roomName = getRoomNameAtLocation(getMapView().getFloorPlan(), point);
        	double latitude = indicatorGeoPoint.getLatitude();
        	double longitude = indicatorGeoPoint.getLongitude();
        	int buildingId = -1;
        	int floorId = -1;
        	Intent intent = new Intent(a, MapBtActivity.class);
        	intent.setAction("action_scan_bt");
        	intent.putExtra("lat", latitude);
        	intent.putExtra("lon", longitude);
        	intent.putExtra("building", buildingId);
        	intent.putExtra("floor", floorId);
        	intent.putExtra("room_name", roomName);
        	intent.putExtra("building_name", buildingName);
        	startActivity(intent);
        	GATracker.trackEvent(a, GATracker.GACategory.APP, GATracker.GAAction.CLICKED, "collect_bluetooth");
        }
    }

    /**
     * singleShot maps to positioning_mode 1 and continuous collection to 0; here the building and
     * floor extras come from the indicator point itself.
     */
    public void collectPosMeasurementsAt(PointF point, GeoPoint indicatorGeoPoint, boolean singleShot) {
        SonyMapActivity sonyMapActivity = getSonyMapActivity();
        if (sonyMapActivity != null) {
            final int positioningMode = singleShot ? 1 : 0;
            Intent intent = new Intent(sonyMapActivity, CollectMeasurementsActivity.class);
            intent.setAction("action_pos_measurements");
            intent.putExtra("lat", indicatorGeoPoint.getLatitude());
            intent.putExtra("lon", indicatorGeoPoint.getLongitude());
            intent.putExtra("building", indicatorGeoPoint.getBuildingId());
            intent.putExtra("floor", indicatorGeoPoint.getFloorId());
            intent.putExtra("room_name",
                    getRoomNameAtLocation(getMapView().getFloorPlan(), point));
            intent.putExtra("building_name", "");
            intent.putExtra("positioning_mode", positioningMode);
            startActivity(intent);

            GATracker.trackEvent(sonyMapActivity, GATracker.GACategory.APP, GATracker.GAAction.CLICKED,
                    "collect_measurements");
        }
    }

    /**
     * Sends only the action; CollectMeasurementsActivity works out what to send.
     */
    public void sendPositionMeasurementResult() {
        SonyMapActivity a = getSonyMapActivity();
        if (a != null) {
            Intent intent = new Intent(a, CollectMeasurementsActivity.class);
            intent.setAction("action_send_pos_measurements");
            startActivity(intent);
        }
    }

    /**
     * Returns the first named room whose polygon contains the point, in the floor plan's room
     * order, or an empty string when none does, so the result can go into an intent extra without
     * a null check.
     */
    private static String getRoomNameAtLocation(FloorPlan floorPlan, PointF point) {
        String roomName = "";
        List<Way> rooms = floorPlan.getRooms();
        for (Way room : rooms) {
            if (room.withinPolygon(point) && room.getName() != null) {
                roomName = room.getName();
                break;
            }
        }
        return roomName;
    }

    private void startSettingsActivity() {
        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
        startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
    }

    private void startAboutActivity() {
        Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
        startActivity(aboutIntent);
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.MAP;
    }

    @Override
    public int getStaticLevel() {
        return -1;
    }

    /**
     * Order matters: the camera for the outgoing data is saved before mFloorPlanData changes, and
     * the camera for the new data is restored after setData. Null data shows FloorPlanData.EMPTY;
     * the loading indicator stays up only when there is no data and the user is signed in.
     */
    public void onLoaded(FloorPlanData floorPlanData) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "onLoaded: " + floorPlanData);
        }
        boolean hasData = floorPlanData != null;
        saveCamera();
        mFloorPlanData = floorPlanData;
        mMapView.setData(!hasData ? FloorPlanData.EMPTY : floorPlanData);
        loadCamera();
        boolean isLoading = !hasData && hasAccessToken(getActivity());
        mAppLoadingProgressLayout.setVisibility(!isLoading ? View.GONE : View.VISIBLE);
        mActionLayerManager.onFloorChanged(getCurrentFloor());
        refreshTitle();
        refreshBuildingList();
        mFloorAdapter.swapData(mFloorPlanData);
        // The overlays are set again after every load at fixed levels, so their drawing order
        // stays the same on each floor.
        mMapView.setExtraOverlay(mMyLocation, MapView.OverlayLevel.MY_LOCATION);
        mMapView.setExtraOverlay(mApOverlay, MapView.OverlayLevel.AP_OVERLAY);
        mMapView.setExtraOverlay(mSetupOverlay, MapView.OverlayLevel.SETUP_OVERLAY);
        showMyDeskIfSameFloor();
        cacheDisplayRotation();
        mCompassView.setDefaultRotation(mMapView.getDefaultRotation());
        validatePosition();
        updateRoomStatusLoader();
        activateSetupMode(mShowSetupOverlay);
        // Run last so the floor that is stored is the one now installed.
        saveLastLoadedFloor(getCurrentFloor());
    }

    /**
     * Stores the floor twice: as the global last loaded floor and under a per-building key built
     * by BuildingDefaultFloorOp.lastBuildingFloorPref. A null floor stores nothing.
     */
    private void saveLastLoadedFloor(Floor floor) {
        if (floor != null) {
            String buildingId = floor.getBuilding().getBuildingId();
            String floorId = floor.getFloorId();

            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString("LastLoadedFloorId", floorId);
            editor.putString(BuildingDefaultFloorOp.lastBuildingFloorPref(buildingId), floorId);
            editor.apply();
        }
    }

    /**
     * The outline of both titles takes the floor plan's background colour so the text stands out
     * over the map; with no floor the activity title is cleared too.
     */
    @Override
    public void refreshTitle() {
        OutlineTextView title1 = (OutlineTextView) mFragmentView.findViewById(R.id.map_title1);
        OutlineTextView title2 = (OutlineTextView) mFragmentView.findViewById(R.id.map_title2);
        if (getCurrentFloor() != null) {
            title1.setText(getFloorNameStripBuildingPrefix(getCurrentFloor()));
            title2.setText(getCurrentFloor().getBuilding().getName());
        } else {
            getSonyMapActivity().setTitle("");
            title1.setText("");
            title2.setText("");
        }
        int backgroundColor = getMapBackgroundColor();
        title1.setStrokeColor(backgroundColor);
        title2.setStrokeColor(backgroundColor);
    }

    /**
     * Transparent when no data is loaded.
     */
    private int getMapBackgroundColor() {
        return mFloorPlanData != null
                ? mFloorPlanData.getFloorPlan().getStyle().getBackgroundColor()
                : Color.TRANSPARENT;
    }

    /**
     * If the name of the floor is prefixed with the name of the building, remove this prefix for a
     * shorter title.
     */
    private String getFloorNameStripBuildingPrefix(Floor floor) {
        String floorName = floor.getName();
        String buildingName = floor.getBuilding().getName();
        if (floorName.startsWith(buildingName)) {
            // Example: floor 'North A 3' in building 'North A' becomes '3'. Pattern.quote keeps
            // regex characters in the building name literal, and the name is left unchanged when
            // no whitespace follows the prefix, as in 'North A3'.
            floorName = floorName.replaceFirst(Pattern.quote(buildingName) + "\\s+", "");
        }
        return floorName;
    }

    /**
     * Ignored while no loader is attached; the persisted intent is then not cleared, so
     * attachFloorPlanLoader picks it up later.
     */
    public void onNewIntent() {
        if (mFloorPlanLoader != null) {
            Intent intent = getSonyMapActivity().getAndClearPersistedStartupIntent();
            handleStartupIntent(intent);
        }
    }

    /**
     * Priority is a 'q' query first, then a location URI, then the show-meetings action. Returns
     * true only when a load op was started; a search, a MY_POSITION request or an unmatched intent
     * return false so the caller still shows a map.
     */
    private boolean handleStartupIntent(Intent intent) {
        BaseLoadOp op = null;
        String searchString = parseIncomingGeoSearchIntent(intent);
        LocationUri locationUri = LocationUri.fromUri(intent.getData());
        if (searchString != null) {
            searchForMultipleRoomsWithUi(searchString);
        } else if (locationUri != null) {
            switch (locationUri.type()) {
                case SHOW:
                    GeoPoint geoPoint = locationUri.geoPoint();
                    if (geoPoint != null) {
                        op = new ShowIncomingLocationOp(geoPoint, locationUri);
                    }
                    break;
                case MY_POSITION:
                    // MY_POSITION only arms the jump; the map moves when the next valid fix
                    // arrives or the request times out.
                    mJumpToMyLocationRequestTime = System.currentTimeMillis();
                    mJumpToMyLocationWhenPossible = true;
                    break;
            }
        } else if ("com.velnenor.sonymap.ACTION_SHOW_MEETINGS".equals(intent.getAction())) {
            String key = intent.getStringExtra("com.velnenor.sonymap.EXTRA_SHOW_MEETING_KEY");
            if (key != null) {
                op = new ShowMeetingNotificationByKeyOp(key);
            }
        }
        if (searchString != null) {
            GATracker.trackEvent(getActivity(), GATracker.GACategory.INCOMING, GATracker.GAAction.SEARCH,
                    searchString);
        }
        if (op != null) {
            mFloorPlanLoader.load(op);
            return true;
        }
        return false;
    }

    /**
     * Parse incoming geo search intent.
     *
     * @param intent The starting intent
     * @return the "q" query parameter to search or <code>null</code> if there is none
     */
    private static String parseIncomingGeoSearchIntent(Intent intent) {
        // Building a fresh URI from only the encoded query lets getQueryParameter work for opaque
        // URIs such as geo:0,0?q=Room%201, for which calling it directly would throw; that example
        // yields 'Room 1'.
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Uri parsed = new Uri.Builder().encodedQuery(uri.getEncodedQuery()).build();
                String q = parsed.getQueryParameter("q");
                if (q != null) {
                    return q;
                }
            }
        }
        return null;
    }

    private void updateDomains() {
        UpdateDomainService.update(getActivity(), PubSubUpdateDomainListener.getInstance());
    }

    private void clearMapData() {
        UpdateDomainService.clear(getActivity());
    }

    /**
     * OK restarts the domain update; the dialog closes with back but not by a touch outside it.
     */
    private void showRetryDownloadAlert() {
        Activity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.sonymap_map_view_could_not_download_maps_title)
                    .setMessage(R.string.sonymap_map_view_could_not_download_maps_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.sonymap_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateDomains();
                                }
                            }
                    )
                    .setNegativeButton(R.string.sonymap_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing.
                                }
                            }
                    );
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Null whenever no floor is loaded.
     */
    private String getCurrentBuildingId() {
        Building building = getCurrentBuilding();
        return building == null ? null : building.getBuildingId();
    }

    private Building getCurrentBuilding() {
        return getCurrentFloor() == null ? null : getCurrentFloor().getBuilding();
    }

    /** @return current floor */
    public Floor getCurrentFloor() {
        return mFloorPlanData == null ? null : mFloorPlanData.getFloor();
    }

    private void cacheDisplayRotation() {
        mDisplayRotation = getDisplayRotation();
    }

    /**
     * Converts the display's Surface rotation constant to degrees; returns 0 when the fragment has
     * no activity.
     */
    private int getDisplayRotation() {
        int result = 0;
        Context context = getSonyMapActivity();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    result = 0;
                    break;
                case Surface.ROTATION_90:
                    result = 90;
                    break;
                case Surface.ROTATION_180:
                    result = 180;
                    break;
                case Surface.ROTATION_270:
                    result = 270;
                    break;
            }
        }
        return result;
    }

    /*
     * Call-ins (listeners etc.)
     */

    @Override
    public void onMapItemSelected(MapItem mapItem) {
        // An active layer may consume the selection first. Otherwise a tap on an item opens its
        // layer with room status when known, and a tap on empty map, reported as null, acts like
        // back. No layer is added when the item centre cannot be projected.
        if (!mActionLayerManager.onMapItemSelected(mapItem)) {
            if (mapItem != null) {
                final RoomStatus info = roomStatusByMapItem(mapItem);
                final GeoPoint geoPoint = geoPointFromCurrentMapPoint(mapItem.getCenter());
                if (geoPoint != null) {
                    mActionLayerManager.add(new MapItemActionLayer(mapItem, geoPoint, info));
                }
            } else {
                mActionLayerManager.onBackPressed();
            }
        }
    }

    /**
     * Room status is keyed by the item's UUID; an item without one, or a lookup before the first
     * room status load, gives null.
     */
    private RoomStatus roomStatusByMapItem(MapItem mapItem) {
        String roomId = mapItem.getUuid();
        return mRoomStatusMap != null && roomId != null ? mRoomStatusMap.get(roomId) : null;
    }

    /**
     * Projects a point on the floor shown to a GeoPoint and stamps it with the current building
     * and floor ids; returns null when no floor is loaded, the view has no projection, the point
     * is null or projection fails.
     */
    public GeoPoint geoPointFromCurrentMapPoint(PointF point) {
        MapView mapView = getMapView();
        Projection p = mapView.getProjection();
        Floor currentFloor = getCurrentFloor();
        GeoPoint geoPoint = null;

        if (currentFloor != null && p != null && point != null) {
            final String buildingId = currentFloor.getBuilding().getBuildingId();
            final String floorId = currentFloor.getFloorId();
            geoPoint = p.getGeoPoint(new com.velnenor.sonymap.geo.Location(point, buildingId, floorId));
            if (geoPoint != null) {
                geoPoint.setBuildingId(buildingId);
                geoPoint.setFloorId(floorId);
            } else if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "getGeoPoint failed at point="
                        + point + ", building=" + buildingId + ", floor=" + floorId);
            }
        }

        return geoPoint;
    }

    @Override
    public void onCameraChanged(Camera camera) {
        // Keeps the compass needle turned with the map camera.
        mCompassView.setRotation(camera.getWorldRotationZ());
    }

    /**
     * Saved per floor plan data; skipped while the view reports the camera as not valid or before
     * data or preferences exist.
     */
    public void saveCamera() {
        if (mMapView.isCameraValid() && mFloorPlanData != null && mSharedPrefs != null) {
            SavedCamera.save(mFloorPlanData, Camera.State.ofCamera(mMapView.getCamera()), mSharedPrefs);
        }
    }

    /**
     * Falls back to the default camera when no state was saved for this data.
     */
    private void loadCamera() {
        if (mFloorPlanData != null && mSharedPrefs != null) {
            Camera.State state = SavedCamera.load(mFloorPlanData, mSharedPrefs);
            if (state != null) {
                mMapView.setCamera(state);
            } else {
                mMapView.setDefaultCamera();
            }
        }
    }

    /**
     * Registers at SENSOR_DELAY_UI; on a device without a rotation vector sensor the marker is
     * told it has no heading, so none is drawn from stale values.
     */
    private void startCompass() {
        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotationVector;
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorManager.registerListener(mSensorListener, rotationVector, SensorManager.SENSOR_DELAY_UI);
        }
        mMyLocation.setHasAzimuth(rotationVector != null);
    }

    /**
     * unregisterListener without a sensor removes the listener from every sensor it was registered
     * for.
     */
    private void stopCompass() {
        SensorManager sensorManager =
                (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotationVector;
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorManager.unregisterListener(mSensorListener);
        }
    }

    public MapView getMapView() {
        return mMapView;
    }

    /**
     * Runs every second and after each fix and load. Example: with the last fix 31 s old both
     * position fields are cleared, so the marker, the access point overlay, the floor indicator
     * and the drawer's building mark all drop it. The marker shows only on the floor of the
     * position, pulled inside the nearest building outline.
     */
    private void validatePosition() {
        // If the latest position is outdated, clear it
        if (System.currentTimeMillis() - mLastPositionTime > MAX_LOCATION_AGE) {
            mMyPositionLocation = null;
            mMyPositionGeoPoint = null;
        }
        boolean visible = false;
        GeoPoint myPositionGeoPoint = mMyPositionGeoPoint;
        if (myPositionGeoPoint != null) {
            visible = isSameBuildingAndFloor(getCurrentFloor(), myPositionGeoPoint);
            PointF myPos;
            com.velnenor.sonymap.geo.Location myLoc = mMapView.getProjection().getLocation(myPositionGeoPoint);
            if (myLoc != null) {
                myPos = myLoc.getPoint();
                // Ensure we are within the marked buildings
                myPos = clampToBuildings(myPos);
                mMyLocation.setLocation(new com.velnenor.sonymap.geo.Location(myPos,
                        myPositionGeoPoint.getBuildingId(), myPositionGeoPoint.getFloorId()));
            }
        }
        mMyLocation.setVisible(visible);
        mApOverlay.setVisible(visible && mApsValid && mShowApOverlay);
        mSetupOverlay.setVisible(mShowSetupOverlay);
        mFloorAdapter.swapLocation(mMyPositionGeoPoint);
        mDrawerAdapter.setCurrentLocationBuilding(mMyPositionGeoPoint);
    }

    /**
     * Returns the point unchanged when it lies inside any building outline or no floor plan is
     * loaded; otherwise the closest point on the outlines, or the original point when none is
     * found.
     */
    PointF clampToBuildings(PointF point) {
        if (point != null) {
            FloorPlan floorPlan = mMapView.getFloorPlan();
            if (floorPlan != null) {
                List<Way> buildings = floorPlan.getBuildings();
                if (!withinBuilding(point, buildings)) {
                    PointF closest = Way.closestPointOnWays(point, buildings);
                    if (closest != null) {
                        return closest;
                    }
                }
            }
        }
        return point;
    }

    /**
     * True as soon as one outline contains the point; false for an empty list.
     */
    private boolean withinBuilding(PointF point, List<Way> buildings) {
        for (Way building : buildings) {
            if (building.withinPolygon(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a request made at time t and still unfulfilled when checked at t + 10.5 s clears
     * both flags, restores the normal button icon and shows the no-location feedback dialog under
     * the key ShowNoLocationDialog.
     */
    private void validateJumpToMyLocationAge() {
        SonyMapActivity act = getSonyMapActivity();
        if (act != null
                && mJumpToMyLocationWhenPossible &&
                (System.currentTimeMillis() - mJumpToMyLocationRequestTime) > MAX_LOCATION_JUMP_TIME) {
            mJumpToMyLocationRequestTime = 0;
            mJumpToMyLocationWhenPossible = false;
            mMyPositionButton.setImageResource(R.drawable.sonymap_my_pos);
            FeedbackDialog.show(
                    act,
                    R.string.sonymap_falied,
                    R.string.sonymap_sorry_no_location_available,
                    "ShowNoLocationDialog",
                    true,
                    null,
                    null);
        }
    }

    /**
     * Will ensure events are updated if we have waited too long. This may happen if we have no
     * position (because of denied location permissions for example). Should be called each time the
     * position changes as well.
     *
     * @param force {@code true} to force update events info
     */
    private void updateCalendarBar(boolean force) {
        // Example: a call 4 s after the last refresh does nothing unless forced; one 11 s after
        // hands the events loader the latest raw Location, which is null when no fix is held.
        long now = SystemClock.elapsedRealtime();
        if (force || mLastUpdateCalendarBarCheck < now - 10000) {
            mLastUpdateCalendarBarCheck = now;
            mEventsLoader.setLazyLocation(new LazyLocationStatic(mMyPositionLocation));
        }
    }

    /**
     * Starts as an immutable empty list, so getEvents never returns null before the first load.
     */
    private List<Event> mEvents = Collections.emptyList();

    /**
     * Observers added through registerEventUpdates are told each time the events loader delivers.
     */
    private final EventsObservable mEventsObservable = new EventsObservable();
    private EventsLoader mEventsLoader;
    private NetworkStatusReceiver mNetworkStatusReceiver;

    /**
     * A non-empty list replaces the events layer with the top events, an empty one removes the
     * layer; in both cases the list is kept and observers are notified.
     */
    private void updateEventsActionLayer(List<Event> events) {
        if (events.size() > 0) {
            mActionLayerManager.add(new TopEventActionLayer(events));
        } else {
            mActionLayerManager.removeByLevel(ActionLayerManager.Level.EVENTS);
        }
        mEvents = events;
        mEventsObservable.notifyEventsChanged(events);
    }

    public void showAllEvents() {
        mActionLayerManager.add(new AllEventsActionLayer());
    }

    /**
     * @return the most recently loaded events
     */
    public List<Event> getEvents() {
        return mEvents;
    }

    public void registerEventUpdates(EventsObserver observer) {
        mEventsObservable.registerObserver(observer);
    }

    public void unregisterEventUpdates(EventsObserver listener) {
        mEventsObservable.unregisterObserver(listener);
    }

    /** See {@link CheckOldVersionTask} */
    private void checkOldAppVersions() {
        // Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
        // serial executor.
        mOldVersionTask = new CheckOldVersionTask(this);
        mOldVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When the permission is missing and no rationale is due, a hint dialog leads to the app
     * settings screen; otherwise the normal location settings check runs.
     */
    private void checkLocationSettingsUserInitiated() {
        Activity activity = getActivity();
        if (activity != null) {
            if (!PermissionUtil.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !PermissionUtil.shouldShowRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showEnablePermissionHint(activity, Manifest.permission_group.LOCATION);
            } else {
                checkLocationSettings();
            }
        }
    }

    /**
     * The group's label from PackageManager fills the message; an unknown group name is rethrown
     * as IllegalArgumentException.
     */
    private void showEnablePermissionHint(final Context context, String permissionGroup) {
        PackageManager pm = context.getPackageManager();
        try {
            final PermissionGroupInfo info = pm.getPermissionGroupInfo(permissionGroup, 0);
            final CharSequence label = info.loadLabel(pm);

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.grant_permission_hint_title)
                    .setMessage(context.getString(R.string.grant_permission_hint_message, label))
                    .setCancelable(true)
                    .setPositiveButton(R.string.grant_permission_hint_settings,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchAppSettingsActivity(context);
                        }
                    })
                    .setNegativeButton(R.string.grant_permission_hint_cancel,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing.
                        }
                    })
                    .create();
            dialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("no such permission group: " + permissionGroup);
        }
    }

    /**
     * Opens this app's details screen in system settings, where permissions can be changed by
     * hand.
     */
    private void launchAppSettingsActivity(Context context) {
        Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** See {@link CheckLocationSettingsTask} */
    private void checkLocationSettings() {
        // Skipped while an action is pending, so no second settings check or layer starts while
        // one action is still in progress.
        if (mPendingLocationSettingsAction == null) {
            mLocationSettingsTask = new CheckLocationSettingsTask(this);
            mLocationSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The calendar layer appears only when the permission is missing and a rationale is due.
     */
    private void checkCalendarPermission() {
        Activity a = getActivity();
        if (a != null && !PermissionUtil.hasPermission(a, Manifest.permission.READ_CALENDAR) &&
                    PermissionUtil.shouldShowRationale(a, Manifest.permission.READ_CALENDAR)) {
            mActionLayerManager.add(new NeedCalendarPermissionActionLayer());
        }
    }

    /**
     * Records the request before asking; a grant then reaches onRequestPermissionsResult, which
     * forces a calendar bar refresh.
     */
    public void requestCalendarPermission() {
        Activity a = getActivity();
        if (a != null) {
            PermissionUtil.setHasRequestedPermission(a, Manifest.permission.READ_CALENDAR);
            requestPermissions(new String[] { Manifest.permission.READ_CALENDAR },
                    CALENDAR_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Releases the events loader from waiting and forces the calendar bar to use the new position;
     * later fixes skip this until onStop resets the flag.
     */
    private void setFirstPositionReceived() {
        if (!mFirstPositionReceived) {
            mFirstPositionReceived = true;
            mEventsLoader.setWaitForLocation(false);
            updateCalendarBar(true);
        }
    }

    /** Will load the default map */
    private void loadDefaultMap() {
        if (mFloorPlanLoader != null) {
            mFloorPlanLoader.load(new DefaultMapOp());
        } else {
            // Logged with a throwable so the stack shows which caller ran while no loader was
            // attached.
            Debug.D.logE(getClass(), "skipped loadDefaultMap", new RuntimeException());
        }
    }

    /**
     * Will load the map for the searched place.
     *
     * @param searchItem The searched place
     */
    void loadMapFromSearch(Place searchItem) {
        mFloorPlanLoader.load(new SearchItemOp(searchItem));
    }

    /**
     * Will load the default map for the selected building.
     *
     * @param building The building to load.
     */
    void loadMapFromBuilding(Building building) {
        mFloorPlanLoader.load(new BuildingDefaultFloorOp(building));
    }

    /**
     * Will load the map for the given floor.
     *
     * @param floor The floor to load.
     */
    void loadMapFromFloor(Floor floor) {
        mFloorPlanLoader.load(new FloorIdOp(floor));
    }

    /**
     * Will load the map view with a position in the center.
     *
     * @param geoPoint The goepoint indicating the center.
     */
    public void loadMapFromGeoPoint(GeoPoint geoPoint) {
        mFloorPlanLoader.load(new CenterOnGeoPointOp(geoPoint));
    }

    /**
     * Will load the map view with a position in the center.
     *
     * @param buildingId The building id (not used).
     * @param floorId The floor id to show on map.
     * @param mapPoint The point to center on.
     */
    private void loadMapFromBuildingAndFloor(int buildingId, int floorId, PointF mapPoint) {
        mFloorPlanLoader.load(new CenterOnMapPointOp(String.valueOf(floorId), mapPoint));
    }

    private void loadMapFromFloor(String floorId, PointF mapPoint) {
        mFloorPlanLoader.load(new CenterOnMapPointOp(floorId, mapPoint));
    }

    /**
     * Adds the place to saved searches off the main thread; nothing is done when the fragment has
     * no activity.
     */
    void saveLastClickedSearchData(final Place searchItem) {
        final Activity activity = getActivity();
        if (activity != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SavedSearch.add(new ApplicationContext(activity), searchItem);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Example: 'Room A;Room B' opens a picker with two choices, while 'Room A' or null is handed
     * to the activity as the next search string.
     */
    public void searchForMultipleRoomsWithUi(final String searchString) {
        if (searchString != null && searchString.indexOf(';') != -1) {
            new ShowSelectRoomDialogHelper(this, searchString.split(";"));
        } else {
            SonyMapActivity act = getSonyMapActivity();
            if (act != null) {
                act.setNextSearchString(searchString);
            }
        }
    }

    /**
     * Turning on refreshes the beacon overlay for the floor shown through the floor adapter, hides
     * the search drawer and adds the setup layer; turning off removes that layer by its level and
     * purges the setup database.
     */
    private void activateSetupMode(boolean activate) {

        mSetupOverlay.setEnabled(activate);

        mSetupDatabase = SetupDatabase.getInstance(getSonyMapActivity().getAppContext());

        if (activate) {
            if (getCurrentFloor() != null) {
                mFloorAdapter.onFloorChanged(getCurrentFloor().getBuilding().getBuildingId(),
                        getCurrentFloor().getFloorId());
            }
            getSonyMapActivity().hideSearchDrawer();
            mActionLayerManager.add(mSetupActionLayer);
        } else {
            mActionLayerManager.removeByLevel(mSetupActionLayer.getLevel());
            mSetupDatabase.purge();
        }
    }

    @SuppressLint("NewApi")
    private void locateBeacon() {
        final Activity activity = getActivity();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.sonymap_settings_locate_beacon)
                    .setMessage(R.string.setup_scanning_info)
                    .setNeutralButton(R.string.sonymap_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing.
                                }
                            }
                    );
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            new BeaconDetector(activity, new BeaconDetector.DetectionListener() {
                @Override
                public void onDetected(ScanResult result, byte[] advertisement) {
                    String address = result.getDevice().getAddress();
                    SetupDatabase db = SetupDatabase.getInstance(activity);
                    BleBeacon beacon = db.getBeacon(address);
                    if (beacon == null) {
                        dialog.setMessage(getResources().getString(R.string.setup_beacon_not_in_db));
                    } else {
                        dialog.hide();
                        GeoPoint geoPoint = new GeoPoint(beacon.getLatitude(), beacon.getLongitude());
                        geoPoint.setBuildingId(beacon.getBuildingId());
                        geoPoint.setFloorId(beacon.getFloorId());
                        loadMapFromGeoPoint(geoPoint);
                    }
                }
                @Override
                public void onDetectionFailed() {
                    dialog.setMessage(getResources().getString(R.string.setup_no_beacon_dialog));
                    if (dialog.isShowing()) {
                        new BeaconDetector(activity, this).detect();
                    }
                }
            }).detect();
        }
    }

    /**
     * The overlay flag is changed only in setup mode, but the overlay's beacons are reloaded for
     * the floor shown either way.
     */
    private void markNearbyBeacons(boolean enable) {
        if (mSetupOverlay != null && mShowSetupOverlay) {
            mSetupOverlay.markNearbyBeacons(enable);
        }

        if (getCurrentFloor() != null) {
            updateSetupOverlay(getCurrentFloor().getBuilding().getBuildingId(),
                    getCurrentFloor().getFloorId());
        }
    }

    /**
     * The raw fix is filtered into a GeoPoint. A rejected fix still replaces the stored Location
     * and clears the GeoPoint, but does not refresh mLastPositionTime. Access point data in the
     * extras is converted to map points on the current floor plan. Finally any pending jump is
     * fulfilled and both time checks rerun.
     */
    @Override
    public void onLocationChanged(Location location) {
        GeoPoint myPositionGeoPoint = LocationUtil.filterPosition(location);

        if (myPositionGeoPoint != null) {
            mLastPositionTime = System.currentTimeMillis();
        }

        mMyPositionLocation = location;
        mMyPositionGeoPoint = myPositionGeoPoint;
        mApsValid = false;
        if (myPositionGeoPoint != null) {
            setFirstPositionReceived();
            mMyLocation.setAccuracy((int) location.getAccuracy());
            mMyLocation.setShowAccuracy(true);
            Bundle b = location.getExtras();
            // The three arrays are parallel, indexed alike by access point; each point takes the
            // fix's building and floor, and the radii go to the overlay unchanged.
            if (b.containsKey("apLat") && b.containsKey("apLng") && b.containsKey("apRad")) {
                FloorPlan floorPlan = mMapView.getFloorPlan();
                Vector<com.velnenor.sonymap.geo.Location> apLocations =
                        new Vector<com.velnenor.sonymap.geo.Location>();
                double[] apLat = b.getDoubleArray("apLat");
                double[] apLng = b.getDoubleArray("apLng");
                double[] apRad = b.getDoubleArray("apRad");
                if (apLat != null && apLng != null && apRad != null) {
                    for (int i = 0; i < apLat.length; i++) {
                        GeoPoint apGeoPoint = new GeoPoint(apLat[i], apLng[i]);
                        apGeoPoint.setFloorId(myPositionGeoPoint.getFloorId());
                        apGeoPoint.setBuildingId(myPositionGeoPoint.getBuildingId());
                        PointF mapApLocationNode =
                                apGeoPoint.getMapCoords(floorPlan.getRefPoints());
                        com.velnenor.sonymap.geo.Location apLocation =
                                new com.velnenor.sonymap.geo.Location(mapApLocationNode, apGeoPoint
                                .getBuildingId(), apGeoPoint.getFloorId());
                        apLocations.add(apLocation);
                    }
                }
                mApOverlay.setApPoints(apLocations, apRad);
                mApsValid = true;
            }
        }
        if (myPositionGeoPoint != null && mJumpToMyLocationWhenPossible) {
            mJumpToMyLocationWhenPossible = false;
            mJumpToMyLocationRequestTime = 0;
            mMyPositionButton.setImageResource(R.drawable.sonymap_my_pos);
            loadMapFromGeoPoint(myPositionGeoPoint);
        }
        validatePosition();
        validateJumpToMyLocationAge();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Parses the profile's desk URL; null when there is no profile yet or the URL gives no
     * location.
     */
    private GeoPoint getMyDeskGeoPoint() {
        GeoPoint point = null;
        if (mMyProfile != null) {
            LocationUri parsed = LocationUri.fromUri(mMyProfile.deskUrl());
            if (parsed != null) {
                point = parsed.geoPoint();
            }
        }
        return point;
    }

    /**
     * Runs on every map and profile load, since either the floor shown or the desk position may
     * have changed.
     */
    public void showMyDeskIfSameFloor() {
        SonyMapActivity act = getSonyMapActivity();
        if (act != null) {
            GeoPoint gp = getMyDeskGeoPoint();
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "showMyDeskIfSameFloor gp=" + gp);
            }
            Floor floor = getCurrentFloor();

            if (isSameBuildingAndFloor(floor, gp)) {
                setMyDeskOverlay(gp);
            } else {
                removeMyDeskOverlay();
            }
        }
    }

    /**
     * False when either argument is null; TextUtils.equals treats two nulls as equal, so missing
     * ids on both sides count as a match.
     */
    public static boolean isSameBuildingAndFloor(Floor floor, GeoPoint gp) {
        return floor != null && gp != null
                && TextUtils.equals(floor.getBuilding().getBuildingId(), gp.getBuildingId())
                && TextUtils.equals(floor.getFloorId(), gp.getFloorId());
    }

    private void setMyDeskOverlay(GeoPoint gp) {
    }

    private void removeMyDeskOverlay() {
    }

    /**
     * Checks off the main thread whether location settings need enabling, and from Lollipop on
     * with an adapter whether Bluetooth does too. The result reaches showUpdateLocationSettings
     * only if the fragment still exists and is visible; the weak reference lets it be collected
     * meanwhile.
     */
    private static class CheckLocationSettingsTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<MapViewFragment> mFragRef;
        private final ApplicationContext mAppContext;

        public CheckLocationSettingsTask(MapViewFragment fragment) {
            mFragRef = new WeakReference<>(fragment);
            mAppContext = new ApplicationContext(fragment.getSonyMapActivity());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean locationSettingsEnabled = LocationSettings.checkLocationSettingsEnabled(mAppContext);
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothAdapter != null) {
                return !locationSettingsEnabled || !bluetoothAdapter.isEnabled();
            } else {
                return !locationSettingsEnabled;
            }
        }

        @Override
        protected void onPostExecute(Boolean settingsUpdateNeeded) {
            final MapViewFragment fragment = mFragRef.get();
            if (fragment != null && fragment.isVisible()) {
                fragment.showUpdateLocationSettings(settingsUpdateNeeded);
            }
        }
    }

    /**
     * Returns the first package from the old_application_ids array that is installed, or null; the
     * result is applied only while the fragment is still visible.
     */
    private static class CheckOldVersionTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<MapViewFragment> mFragRef;
        private final ApplicationContext mAppContext;

        public CheckOldVersionTask(MapViewFragment fragment) {
            mFragRef = new WeakReference<>(fragment);
            mAppContext = new ApplicationContext(fragment.getSonyMapActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            String[] oldAppIds = mAppContext.getResources().getStringArray(R.array.old_application_ids);
            String oldAppIdInstalled = null;

            for (String appId : oldAppIds) {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, which is how absence is detected.
                    mAppContext.getPackageManager().getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
                    oldAppIdInstalled = appId;
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Old app found (" + oldAppIdInstalled + ")");
                    }
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                    // Intentionally left blank
                }
            }

            return oldAppIdInstalled;
        }

        @Override
        protected void onPostExecute(String oldAppIdInstalled) {
            final MapViewFragment fragment = mFragRef.get();
            if (fragment != null && fragment.isVisible()) {
                fragment.showUninstallOldVersion(oldAppIdInstalled);
            }
        }
    }

    /**
     * Steps forward once per apply: request the permission, then start the location settings flow,
     * then broadcast that settings were updated and clear the fragment's pending action. Each flag
     * is cleared before its step, so re-applying after a result moves on.
     */
    public static class LocationSettingsAction {

        private boolean mAskPermission;
        private boolean mUpdateLocationSettings;

        public LocationSettingsAction(boolean askPermission, boolean updateLocationSettings) {
            mAskPermission = askPermission;
            mUpdateLocationSettings = updateLocationSettings;
        }

        public void apply(MapViewFragment fragment) {
            final Activity activity = fragment.getActivity();

            if (mAskPermission) {
                mAskPermission = false;
                if (activity != null) {
                    PermissionUtil.setHasRequestedPermission(
                            activity, Manifest.permission.ACCESS_FINE_LOCATION);
                    fragment.requestPermissions(
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                            LOCATION_PERMISSION_REQUEST_CODE);
                }
            } else if (mUpdateLocationSettings) {
                mUpdateLocationSettings = false;
                LocationSettings.ensureLocationSettingsEnabledForResult(
                        fragment.getSonyMapActivity(), 5634);
            } else {
                if (activity != null) {
                    final Intent settingsUpdatedIntent =
                            new Intent("com.velnenor.nlp.LOCATION_SETTINGS_UPDATED");
                    settingsUpdatedIntent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(settingsUpdatedIntent);
                }
                fragment.mPendingLocationSettingsAction = null;
            }
        }

        /**
         * Dropping the pending action lets checkLocationSettings run again on the next start or
         * button tap.
         */
        public void cancel(MapViewFragment fragment) {
            fragment.mPendingLocationSettingsAction = null;
        }
    }

    /**
     * Centres on the desk marker and opens the layer for moving the desk.
     */
    @Override
    public void onMyDeskClicked(MyDeskOverlay overlay, PointF current) {
        mMapView.animateTo(current);
        mActionLayerManager.add(new UpdateDeskActionLayer(overlay));
    }

    /**
     * Loads the found place and records it in saved searches.
     */
    @Override
    public void onPlaceFound(Place searchItem) {
        loadMapFromSearch(searchItem);
        saveLastClickedSearchData(searchItem);
    }

    /**
     * Without a loaded floor the building and floor names are empty strings and their ids null;
     * coordinates always come from the given point.
     */
    public void showLocationInfoFragment(MapItem mapItem, GeoPoint geoPoint) {
        SonyMapActivity act = getSonyMapActivity();
        if (act != null) {
            String roomName = MapItemName.getMapItemName(act, mapItem);
            String url = mapItem.getContentUrl();

            GATracker.trackEvent(act, GATracker.GACategory.LOCATION, GATracker.GAAction.CLICKED, roomName);

            Bundle locationInfoBundle = new Bundle();
            String buildingName = "";
            String floorName = "";
            double latitude = geoPoint.getLatitude();
            double longitude = geoPoint.getLongitude();
            String buildingId = null;
            String floorId = null;
            Floor floor = getCurrentFloor();
            if (floor != null) {
                buildingName = floor.getBuilding().getName();
                floorName = floor.getName();
                buildingId = floor.getBuilding().getBuildingId();
                floorId = floor.getFloorId();
            }
            locationInfoBundle.putString("BUILDING", buildingName);
            locationInfoBundle.putString("BUILDING_ID", buildingId);
            locationInfoBundle.putString("FLOOR", floorName);
            locationInfoBundle.putString("FLOOR_ID", floorId);
            locationInfoBundle.putString("LOCATION", roomName);
            locationInfoBundle.putDouble("LATITUDE", latitude);
            locationInfoBundle.putDouble("LONGITUDE", longitude);
            locationInfoBundle.putString("URL", url);

            FragmentUtil.addFragment(getSonyMapActivity(), R.id.fragment_content,
                    LocationInfoFragment.newInstance(locationInfoBundle), true);
        }
    }

    /**
     * Shown as a dialog fragment under the tag roomStatusDetails, only while attached to the
     * activity.
     */
    public void showRoomStatusDetails(MapItem mapItem, RoomStatus info) {
        SonyMapActivity act = getSonyMapActivity();
        if (act != null) {
            RoomStatusDetailsDialogFragment f = RoomStatusDetailsDialogFragment.newInstance(info);
            f.show(getFragmentManager(), "roomStatusDetails");
        }
    }

    /**
     * Kept for roomStatusByMapItem and handed to the map view for display.
     */
    private void onRoomStatus(Map<String, RoomStatus> result) {
        mRoomStatusMap = result;
        mMapView.setRoomStatus(result);
    }

    public ActionLayerManager getActionLayerManager() {
        return mActionLayerManager;
    }

    /**
     * Opens the beacon setup screen for the clicked beacon with the floor plan data now shown.
     */
    @Override
    public void onBeaconClicked(SetupOverlay overlay, BleBeacon beacon) {
        if (overlay != null && beacon != null) {
            FragmentUtil.addFragment(getSonyMapActivity(), R.id.fragment_content,
                    BeaconSetupFragment.newInstance(beacon, mFloorPlanData), true, true);
        }
    }

    /**
     * Asks the system to uninstall the given package through the standard uninstall intent.
     */
    public void uninstallOldApp(String mOldAppIdInstalled) {
        Activity a = getActivity();
        if (a != null) {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + mOldAppIdInstalled));
            a.startActivity(intent);
        }
    }

    /**
     * Works on a new thread. If the setup database has no beacons for the floor, all beacons are
     * fetched from the positioning service, stored, and the floor is read again; in either case
     * the overlay update and redraw are posted to the main thread.
     */
    public void updateSetupOverlay(final String buildingId, final String floorId) {
        if (mShowSetupOverlay) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<BleBeacon> beacons = mSetupDatabase.getBeacons(buildingId, floorId);
                    if (beacons == null || beacons.size() == 0) {
                        final NlpManager nlpManager =
                                new NlpManager(getSonyMapActivity().getAppContext());
                        nlpManager.connect(new NlpManager.ServiceReadyCallback() {
                            @Override
                            public void onServiceReady() {
                                List<BleBeacon> allBeacons = nlpManager.getAllBeacons();
                                for (BleBeacon bleBeacon : allBeacons) {
                                    mSetupDatabase.addBeacon(bleBeacon);
                                }
                                nlpManager.disconnect();
                                final List<BleBeacon> newBeacons =
                                        mSetupDatabase.getBeacons(buildingId, floorId);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSetupOverlay.setNewBeacons(newBeacons, 1f, mMapView);
                                        mMapView.invalidate();
                                    }
                                });
                            }
                        });
                    } else {
                        final List<BleBeacon> newBeacons = beacons;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSetupOverlay.setNewBeacons(newBeacons, 1f, mMapView);
                                mMapView.invalidate();
                            }
                        });
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Feeds the floor selector from the current FloorPlanData, translating between list positions
     * and floor ids, and marks the floor of the user's position.
     */
    private class FloorAdapter extends FloorSelectView.FloorAdapter {

        /**
         * Floor id of the user's position, or null when none is known.
         */
        private String mLocationFloorId = null;
        private FloorPlanData mData = FloorPlanData.EMPTY;

        private BuildingFloors floors() {
            return mData.getBuildingFloors();
        }

        @Override
        public int getCount() {
            return floors().floorCount();
        }

        @Override
        public String getFloorName(int position) {
            return floors().floorShortNameByPosition(position);
        }

        @Override
        public int getSelectedFloor() {
            return floors().positionByFloorId(mData.getFloor().getFloorId());
        }

        @Override
        public int getDefaultFloor() {
            // Maps the building's default level to its position in the list.
            int defaultLevel = floors().getBuilding().getDefaultLevel();
            return floors().positionByFloorLevel(defaultLevel);
        }

        @Override
        public int getLocationFloor() {
            // -1 tells the selector no floor holds the user's position.
            return mLocationFloorId == null
                    ? -1
                    : floors().positionByFloorId(mLocationFloorId);
        }

        /**
         * Notifies only when the position's floor actually changes, since validatePosition calls
         * this every second.
         */
        public void swapLocation(GeoPoint geoPoint) {
            final String s = geoPoint == null ? null : String.valueOf(geoPoint.getFloorId());
            if (!TextUtils.equals(mLocationFloorId, s)) {
                mLocationFloorId = s;
                notifyDataChanged();
            }
        }

        /**
         * Null becomes FloorPlanData.EMPTY so the methods above always have data to read.
         */
        public void swapData(FloorPlanData data) {
            mData = data == null ? FloorPlanData.EMPTY : data;
            notifyDataChanged();
        }

        @Override
        public void onFloorSelected(int position) {
            // Taps on the floor already shown are ignored. In setup mode the beacon overlay is
            // refreshed for the chosen floor before the map for it is loaded.
            if (position != getSelectedFloor()) {
                final String buildingId = floors().getBuilding().getBuildingId();
                final String floorId = floors().floorByPosition(position).getFloorId();
                if (mShowSetupOverlay && mSetupOverlay != null) {
                    onFloorChanged(buildingId, floorId);
                }
                MapViewFragment.this.loadMapFromFloor(floors().floorByPosition(position));
            }
        }

        public void onFloorChanged(final String buildingId, final String floorId) {
            MapViewFragment.this.updateSetupOverlay(buildingId, floorId);
        }
    }

}
