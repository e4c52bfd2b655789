/*
 * Hosts the map fragment and a search drawer, and shows the map only once startup domain data is
 * ready and the account checks out. onCreate wires preferences, pub/sub listeners, a back-stack
 * listener and the search drawer. onStart connects the location manager and then does one of three
 * things: shows the map, launches the startup flow, or waits on a background task for the domain
 * cache refresh, which ends in onStartupDataAvailable. The floor plan loader and action layer
 * manager live in a holder retained across configuration changes. Location updates are passed on
 * to registered listeners, and back presses go to per-fragment listeners before the default
 * behaviour runs.
 */
package com.velnenor.sonymap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.LocationRequest;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.sonymap.actionlayer.ActionLayerManager;
import com.velnenor.sonymap.calendar.CalendarReceiver;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.ForcedUpdateManager;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloud.forcedupdate.ForcedUpdateResponse;
import com.velnenor.sonymap.data.FloorPlanLoader;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.fragments.BaseFragment;
import com.velnenor.sonymap.fragments.BaseFragment.LayoutMode;
import com.velnenor.sonymap.fragments.BaseLoadOp;
import com.velnenor.sonymap.fragments.FragmentUtil;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.fragments.SearchFragment;
import com.velnenor.sonymap.fragments.domain.UpdateDomainService;
import com.velnenor.sonymap.location.HistoryUploadService;
import com.velnenor.sonymap.location.floorplan.TriggerFloorplanService;
import com.velnenor.sonymap.profile.UpdateProfileService;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessage.MessageType;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.startup.StartupActivity;
import com.velnenor.sonymap.ui.UiUtils;
import com.velnenor.sonymap.utils.AccountUtils;
import com.velnenor.sonymap.utils.FeedbackDialog;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.velnenor.sonymap.utils.GATracker.GAAction.SIGN_OUT;
import static com.velnenor.sonymap.utils.GATracker.GACategory.CLOUD;

/**
 * The main activity.
 * This activity holds the map and the search drawer.
 */
public class SonyMapActivity extends AppCompatActivity implements NlpManager.LocationListener,
        SharedPreferences.OnSharedPreferenceChangeListener, PubSubMessenger.PubSubMessageListener,
        ForcedUpdateManager.Listener {

    /**
     * Request code handed to AccountUtils.checkPlayServices when the map fragment is first shown.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Request code for StartupActivity; onActivityResult shows the map on RESULT_OK and finishes
     * this activity for any other result.
     */
    public static final int STARTUP_REQUEST_CODE = 9001;

    /**
     * Bundle key under which onSaveInstanceState stores the remembered startup intent, so that
     * onCreate can restore it on a warm start.
     */
    private static final String KEY_PERSISTED_STARTUP_INTENT = "persisted-startup-intent";

    /**
     * Request code whose result onActivityResult republishes as a LOCATION_SETTINGS_UPDATED
     * pub/sub message carrying the result code.
     */
    public static final int LOCATION_SETTINGS_UPDATED_REQUEST_CODE = 5634;
    public static final int NOTIFICATION_UPDATE_PROFILE_BASE = 5000;
    public static final int NOTIFICATION_CALENDAR_ALERT = 99999;
    public static final long LOCATION_SCAN_TIME = 3000L;

    /**
     * The same array is passed to registerListeners in onCreate and to unregisterListeners in
     * onDestroy, so subscription and unsubscription always match; onPubSubMessage has a case for
     * each entry.
     */
    private static final MessageType[] PUB_SUB_MESSAGE_TYPES = {
            MessageType.STARTUP_FLOW,
            MessageType.SEARCH_COMPLETE,
            MessageType.ACCESS_TOKEN_CLEARED,
            MessageType.SIGN_OUT_COMPLETE,
            MessageType.UPDATE_DOMAINS_COMPLETE
    };

    /**
     * Bound to the main looper, so posted runnables run on the UI thread; onDestroy removes all of
     * its pending callbacks so none runs after the activity is gone.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written only through setLayoutMode, which immediately applies the mode via refreshLayout.
     */
    LayoutMode mLayoutMode = LayoutMode.MAP;

    /** Floor plan fragment container */
    private MapViewFragment mMapViewFragment = null;

    /**
     * Filled by registerLocationListener; ArrayList does not deduplicate, so a listener registered
     * twice receives each location twice.
     */
    private final ArrayList<LocationListener> mLocationListeners = new ArrayList<>();

    private ApplicationContext mAppCtx;

    /**
     * Holds a single listener; each setOnPlaceFoundListener call replaces the previous one, and a
     * null value makes notifyPlaceFound do nothing.
     */
    private OnPlaceFoundListener mOnPlaceFoundListener;

    /**
     * Set by SEARCH_COMPLETE and cleared only once checkSearchFragment actually pops the search
     * fragment; if transactions are not allowed at that moment, the flag stays set and onStart
     * retries the pop.
     */
    private boolean mRemoveSearchFragment = false;

    /** A map containing listeners for when the back event is hit and active fragment */
    private final HashMap<Fragment, OnBackListener> mOnBackListenersMap = new HashMap<>();

    /** True if all necessary startup data has been downloaded. */
    private boolean mMapStartupDataAvailable = false;

    /**
     * Starts as an empty Intent and is only ever replaced by a non-null one, so
     * getAndClearPersistedStartupIntent never returns null.
     */
    private Intent mPersistedStartupIntent = new Intent();

    /**
     * Made visible and recoloured by setToolbarBackground; distinct from the search card that
     * showToolbar toggles.
     */
    private View mToolbarWrap;

    /**
     * Assigned in initNonConfigurationInstance and set to null in onDestroy, so getFloorPlanLoader
     * and getActionLayerManager work only between those two points.
     */
    private NonConfigurationInstance mNonConfigurationInstance;
    private SharedPreferences mSharedPrefs;
    private DrawerLayout mDrawerLayout;
    private SonyMapSearch mSearch;
    /**
     * Recreated in every onStart and disconnected in onStop, so each started period uses its own
     * manager.
     */
    private NlpManager mNlpManager;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate so that the retained loader and layer manager are already
        // bound when fragments restored by super.onCreate ask for them.
        initNonConfigurationInstance();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the map fragment, so it is looked up by
        // tag; on a first start this is null and showMapViewFragment creates it later.
        mMapViewFragment = FragmentUtil.getFragmentWithTag(
                this, MapViewFragment.class);
        mAppCtx = new ApplicationContext(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Null label and icon leave the recents entry with the activity's defaults; only the
            // header colour is set.
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
                    null,
                    null,
                    getResources().getColor(R.color.sony_map_primary));
            setTaskDescription(taskDesc);
        }

        // With readAgain false, defaults from R.xml.settings are written to the preferences file
        // named after this class only if they have not been applied before, so user changes are
        // not overwritten.
        PreferenceManager.setDefaultValues(
                getAppContext(),
                SonyMapActivity.class.getName(),
                Context.MODE_PRIVATE,
                R.xml.settings,
                false);

        mSharedPrefs = SharedPrefsUtils.getPrefs(this);
        // The listener only reacts to the ForcePortraitMode key and is unregistered in onDestroy.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

        UiUtils.setupSystemUI(findViewById(R.id.drawer_layout), this);
        mToolbarWrap = findViewById(R.id.toolbar_wrap);

        // A cold start handles and remembers the launching intent; a warm start only restores the
        // remembered intent and does not pass it through handleIntent again.
        if (savedInstanceState == null) {
            // Cold start.
            Intent intent = getIntent();
            if (intent != null) {
                handleIntent(intent);
                mPersistedStartupIntent = intent;
            }
        } else {
            // Warm start.
            Intent persistedIntent = savedInstanceState.getParcelable(KEY_PERSISTED_STARTUP_INTENT);
            if (persistedIntent != null) {
                mPersistedStartupIntent = persistedIntent;
            }
        }

        // Force refresh of the calendar entries for this user
        CalendarReceiver.forceRefresh(this);

        // Dealing with the search button toggling on the top fragment on the stack
        FragmentManager.OnBackStackChangedListener
                onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Every push or pop re-selects the topmost fragment, so the toolbar, drawer lock
                // and title follow the back stack.
                setupTopFragment();
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        GATracker.setDefaultGAScreen(this);

        // Must run before setupTopFragment can reach refreshLayout, because refreshLayout
        // dereferences mSearch and mDrawerLayout, which are created here.
        setupSearchDrawer();

        PubSubMessenger.getInstance().registerListeners(this, PUB_SUB_MESSAGE_TYPES);
        // The result arrives later through onForcedUpdate, which this activity implements.
        ForcedUpdateManager.checkUpdateStatusAsync(this);

        HistoryUploadService.enableHistoryUpload(getAppContext(), true);

        updateDeviceCapabilitiesCustomDomain();
    }

    /**
     * Walks the sorted list from the end and takes the first fragment not being removed; for a
     * list of [map, search], the search fragment's layout mode and title are applied. With no
     * BaseFragment present, the layout is left unchanged.
     */
    private void setupTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        List<BaseFragment> fragments = getSortedBaseFragments(fragmentManager);
        int count = fragments.size();
        for (int i = count - 1; i >= 0; --i) {
            BaseFragment fragment = fragments.get(i);
            if (fragment != null && !fragment.isRemoving()) {
                setLayoutMode(fragment.getLayoutMode());
                fragment.refreshTitle();
                break;
            }
        }
    }

    /**
     * getFragments may return null, or a list that contains null slots, which instanceof filters
     * out. Fragments that are being removed are skipped, and setupTopFragment treats the last
     * element after sorting as the one to display.
     */
    private List<BaseFragment> getSortedBaseFragments(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();

        List<BaseFragment> baseFragments = new ArrayList<>();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment && !fragment.isRemoving()) {
                    baseFragments.add((BaseFragment) fragment);
                }
            }
        }

        BaseFragment.sortByStaticLevel(baseFragments);
        return baseFragments;
    }

    /**
     * On the first launch there is no retained holder, so a new loader and layer manager are
     * created. Either way the loader is rebound to this instance, replacing any reference to a
     * destroyed predecessor.
     */
    private void initNonConfigurationInstance() {
        NonConfigurationInstance nonConfigurationInstance = getNonConfigurationInstance();
        if (nonConfigurationInstance == null) {
            nonConfigurationInstance = new NonConfigurationInstance();
            nonConfigurationInstance.mFloorPlanLoader = new FloorPlanLoader<BaseLoadOp>();
            nonConfigurationInstance.mActionLayerManager = new ActionLayerManager();
        }
        nonConfigurationInstance.mFloorPlanLoader.setActivity(this);
        mNonConfigurationInstance = nonConfigurationInstance;
    }

    /**
     * Detaching the activity keeps the retained loader from holding a destroyed activity across a
     * configuration change.
     */
    private void destroyNonConfigurationInstance(boolean isChangingConfigurations) {
        mNonConfigurationInstance.mFloorPlanLoader.setActivity(null);
        mNonConfigurationInstance = null;
    }

    private NonConfigurationInstance getNonConfigurationInstance() {
        return (NonConfigurationInstance) getLastCustomNonConfigurationInstance();
    }

    /**
     * The framework calls this before onDestroy, so the holder is handed to the next instance
     * before destroyNonConfigurationInstance clears the field.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mNonConfigurationInstance;
    }

    /**
     * Throws NullPointerException if called before onCreate or after onDestroy, because the holder
     * field is null then.
     */
    public FloorPlanLoader<BaseLoadOp> getFloorPlanLoader() {
        return mNonConfigurationInstance.mFloorPlanLoader;
    }

    public ActionLayerManager getActionLayerManager() {
        return mNonConfigurationInstance.mActionLayerManager;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPersistedStartupIntent != null) {
            outState.putParcelable(KEY_PERSISTED_STARTUP_INTENT, mPersistedStartupIntent);
        }
    }

    /**
     * When the intent is re-delivered to the running instance, it is handled and remembered the
     * same way as on a cold start, and the map fragment is then told about it.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        mPersistedStartupIntent = intent;

        if (mMapViewFragment != null) {
            mMapViewFragment.onNewIntent();
        }
    }

    private void handleIntent(final Intent incomingIntent) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "handleIntent " + incomingIntent);
        }
    }

    /**
     * Builds a label such as
     * "capabilities_ble_true_gyro_false_step_detector_true_significant_motion_true" and reports it
     * through GATracker. The step detector is only queried above JELLY_BEAN_MR2, so older devices
     * always report it as false.
     */
    @SuppressLint("NewApi")
    private void updateDeviceCapabilitiesCustomDomain() {
        boolean supportsBLE = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor stepDetectorSensor = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        }
        Sensor significantMotionSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

        String capabilities = "capabilities_ble_" + supportsBLE
                + "_gyro_" + (gyroSensor != null)
                + "_step_detector_" + (stepDetectorSensor != null)
                + "_significant_motion_" + (significantMotionSensor != null);

        GATracker.setDeviceCapabilities(this, capabilities);
    }

    /**
     * Shows a one-button feedback dialog only when the device lacks a significant-motion sensor;
     * otherwise it does nothing.
     */
    public void checkNoSignificantMotionSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor significantMotionSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

        if (significantMotionSensor == null) {
            String title = getString(R.string.sonymap_no_significant_motion_sensor_header);
            String message = getString(R.string.sonymap_no_significant_motion_sensor_message);
            String neutralButton = getString(R.string.sonymap_ok);
            FeedbackDialog.show(this, title, message, null, neutralButton, null, null, null, null,
                    null, "ShowNoSignificationMotionSensorDialog", false);
        }
    }

    public ApplicationContext getAppContext() {
        return mAppCtx;
    }

    public void setLayoutMode(LayoutMode layoutMode){
        mLayoutMode = layoutMode;
        refreshLayout();
    }

    /**
     * MAP shows a translucent toolbar, unlocks the drawer, hides the back arrow and refreshes the
     * setup overlay for the current floor if one is shown. NORMAL hides the search card, and
     * BELOW_SEARCH_BAR keeps it with an opaque background. Both lock the drawer closed and show
     * the back arrow. Any other mode leaves the layout as it is.
     */
    private void refreshLayout(){
        switch (mLayoutMode) {
            case MAP:
                showToolbar(true);
                setToolbarBackground(R.color.sony_map_primary_dark, R.color.toolbar_translucent);
                if(mMapViewFragment != null) {
                    Floor floor = mMapViewFragment.getCurrentFloor();
                    if (floor != null) {
                        mMapViewFragment.updateSetupOverlay(floor.getBuilding().getBuildingId(),
                                floor.getFloorId());
                    }
                }
                setDrawerLocked(false);
                mSearch.setShowNavigateBack(false);
                break;
            case NORMAL:
                showToolbar(false);
                setDrawerLocked(true);
                mSearch.setShowNavigateBack(true);
                break;
            case BELOW_SEARCH_BAR:
                showToolbar(true);
                setToolbarBackground(R.color.sony_map_primary_dark, R.color.toolbar_opaque);
                setDrawerLocked(true);
                mSearch.setShowNavigateBack(true);
                break;
        }
    }

    /**
     * Toggles the search card rather than mToolbarWrap; GONE also frees its layout space.
     */
    private void showToolbar(boolean shouldShow){
        View cardView = findViewById(R.id.search_card_wrap);
        cardView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * With a search fragment open, the published SEARCH_COMPLETE comes back through
     * onPubSubMessage to clear the query and pop the fragment; otherwise the drawer is opened.
     */
    void onNavigationClicked() {
        Fragment fragment = FragmentUtil.getFragmentWithTag(this, SearchFragment.class);
        if(fragment != null){
            PubSubMessenger.getInstance().offerMessage(
                    new PubSubMessage(MessageType.SEARCH_COMPLETE));
        } else {
            showSearchDrawer();
        }
    }

    private void setDrawerLocked(boolean lock) {
        if(lock) {
            // LOCKED_CLOSED also closes an open drawer and blocks swipe-to-open.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void setToolbarBackground(final int statusbarColorResId,
                                      final int toolbarColorResId) {
        mToolbarWrap.setVisibility(View.VISIBLE);

        final int toolbarColor = getResources().getColor(toolbarColorResId);
        // Status bar colouring needs Lollipop or later; older versions only get the toolbar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(statusbarColorResId));
            mToolbarWrap.setBackgroundColor(toolbarColor);
        } else {
            mToolbarWrap.setBackgroundColor(toolbarColor);
        }
    }

    @Override
    public void onPubSubMessage(PubSubMessage message) {
        switch (message.getDataType()) {
            case STARTUP_FLOW:
                startStartupActivity();
                break;
            case SEARCH_COMPLETE:
                // Clears the query, marks the search fragment for removal, and pops it now if
                // transactions are allowed; otherwise onStart does it later.
                mSearch.clearSearch();
                mRemoveSearchFragment = true;
                checkSearchFragment();
                break;
            case ACCESS_TOKEN_CLEARED:
                NetworkExecutor.getInstance().signOutFromCloudAsync(mAppCtx);
                break;
            case UPDATE_DOMAINS_COMPLETE:
                updateUserDomainCustomDimension();
                break;
            case SIGN_OUT_COMPLETE:
                // After sign-out, the cached profile is cleared and a domain update is requested
                // before the analytics user domain is refreshed.
                UpdateProfileService.clearProfile(this);
                UpdateDomainService.update(this);
                updateUserDomainCustomDimension();
                break;

            default:
                // Not implemented.
                break;
        }
    }

    @Override
    public void onForcedUpdate(ForcedUpdateResponse forcedUpdateResponse) {
        // When transactions are not allowed, the forced update is dropped entirely: no dialog, no
        // sign-out and no event.
        if (FragmentUtil.isFragmentTransactionAllowed(this)) {
            ForcedUpdateManager.ForcedUpdateDialogFragment.show(
                    getSupportFragmentManager(),
                    forcedUpdateResponse);
            NetworkExecutor.getInstance().signOutFromCloudAsync(mAppCtx);
            GATracker.trackEvent(this, CLOUD, SIGN_OUT, "forced-update");
        }
    }

    public void setOnPlaceFoundListener(OnPlaceFoundListener onPlaceFoundListener) {
        mOnPlaceFoundListener = onPlaceFoundListener;
    }

    public void notifyPlaceFound(Place searchItem) {
        if (mOnPlaceFoundListener != null) {
            mOnPlaceFoundListener.onPlaceFound(searchItem);
        }
    }

    /**
     * Hands out the remembered intent once; the next call returns an empty Intent until a new one
     * is remembered.
     */
    public Intent getAndClearPersistedStartupIntent() {
        Intent intent = mPersistedStartupIntent;
        mPersistedStartupIntent = new Intent();
        return intent;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Applies the top fragment's layout once the fragments restored in onCreate exist, without
        // waiting for a back-stack change.
        setupTopFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The flag is passed through but the loader is detached in both cases.
        destroyNonConfigurationInstance(isChangingConfigurations());

        mSearch.destroy();
        PubSubMessenger.getInstance().unregisterListeners(this, PUB_SUB_MESSAGE_TYPES);
        mMainHandler.removeCallbacksAndMessages(null);

        final SharedPreferences prefs = mSharedPrefs;
        if(prefs != null){
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        mMapViewFragment = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        mNlpManager = new NlpManager(getAppContext());
        mNlpManager.connect(new NlpManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
            }
        });

        // Asks for updates every 1000 ms; they arrive in onLocationChanged and are removed in
        // onStop.
        LocationRequest req = new LocationRequest().setInterval(1000);
        mNlpManager.requestLocationUpdates(req, this);

        // mMapStartupDataAvailable starts false for each new instance, so every recreated activity
        // waits for the domain refresh once before showing the map.
        if (mMapStartupDataAvailable) {
            if (AccountUtils.verifyAccount(this)) {
                showMapViewFragment();
            } else {
                startStartupActivity();
            }
        } else {
            // Wait asynchronously for the domain data to be ready.
            awaitStartupData();
        }

        // Retries a search fragment pop that was deferred while transactions were not allowed.
        checkSearchFragment();

        TriggerFloorplanService.enableGreetingTrigger(this);
    }

    /**
     * Blocks a pool thread in DomainCacheHandler.awaitRefresh, then calls onStartupDataAvailable
     * on the main thread. THREAD_POOL_EXECUTOR keeps the wait from holding up AsyncTasks on the
     * default serial executor. Several tasks may finish, but showMapViewFragment's null check adds
     * the map only once.
     */
    private void awaitStartupData() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ApplicationContext context = getAppContext();
                DomainCacheHandler.awaitRefresh(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                onStartupDataAvailable();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOCATION_SETTINGS_UPDATED_REQUEST_CODE:
                PubSubMessenger.getInstance().offerMessage(new PubSubMessage(
                        MessageType.LOCATION_SETTINGS_UPDATED, resultCode));
                break;
            case STARTUP_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    showMapViewFragment();
                } else {
                    // Finish the activity since the startup was cancelled
                    finish();
                }
                break;
            default:
                // Ignore
                break;

        }
    }

    private void startStartupActivity() {
        Intent intent = new Intent(this, StartupActivity.class);
        startActivityForResult(intent, STARTUP_REQUEST_CODE);
    }

    /**
     * Does nothing unless transactions are allowed and startup data is ready; later calls from
     * onStart, onStartupDataAvailable and the startup result retry. Only the first successful call
     * creates the fragment and applies its layout, orientation and Play Services check.
     */
    private void showMapViewFragment() {
        if (FragmentUtil.isFragmentTransactionAllowed(this) && mMapStartupDataAvailable) {
            // only add the map view fragment once
            if (mMapViewFragment == null) {
                mMapViewFragment = MapViewFragment.newInstance();
                FragmentUtil.addFragment(this, R.id.map_view_fragment_container, mMapViewFragment,
                        false);
                setLayoutMode(mMapViewFragment.getLayoutMode());
                verifyOrientation();
                invalidateOptionsMenu();

                AccountUtils.checkPlayServices(this, PLAY_SERVICES_RESOLUTION_REQUEST, null);
            }
        }
    }

    /**
     * The flag is cleared only after a successful pop, so a deferred removal is not lost.
     */
    private void checkSearchFragment() {
        if(FragmentUtil.isFragmentTransactionAllowed(this) && mRemoveSearchFragment) {
            FragmentUtil.popFragment(this, SearchFragment.class);
            mRemoveSearchFragment = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Undoes onStart's trigger and location registration, in reverse.
        TriggerFloorplanService.disableGreetingTrigger(this);
        mNlpManager.removeLocationUpdates(this);
        mNlpManager.disconnect();
    }

    /**
     * Keyed by fragment instance; adding again for the same fragment replaces its listener.
     */
    public void addOnBackListener(Fragment fragment, OnBackListener onBackListener){
        mOnBackListenersMap.put(fragment, onBackListener);
    }

    public void removeOnBackListener(Fragment fragment){
        mOnBackListenersMap.remove(fragment);
    }

    /**
     * Returns false when no listener is registered or the listener declines, which lets the caller
     * fall back to default handling.
     */
    private boolean onBackPressedHandled(Fragment fragment){
        OnBackListener onBackListener = mOnBackListenersMap.get(fragment);
        return onBackListener != null && onBackListener.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A top non-map fragment gets first refusal, and the default pops it. With only the map,
        // an open drawer is closed, then the map's listener is asked, and the default applies
        // last. With neither fragment present, back is ignored.
        Fragment sourceFragment = FragmentUtil.getTopNonMapViewFragment(this);
        if(sourceFragment != null) {
            if (!onBackPressedHandled(sourceFragment)) {
                super.onBackPressed();
            }
        } else if(mMapViewFragment != null){
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                hideSearchDrawer();
            } else if(!onBackPressedHandled(mMapViewFragment)){
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Only the portrait-lock preference is acted on; other keys are ignored.
        if ("ForcePortraitMode".equals(key)) {
            verifyOrientation();
        }
    }

    public void onStartupDataAvailable() {
        mMapStartupDataAvailable = true;

        // Without a verified account, the startup flow is launched, and its result reaches
        // onActivityResult.
        if (AccountUtils.verifyAccount(this)) {
            showMapViewFragment();
        } else {
            startStartupActivity();
        }
    }

    private void updateUserDomainCustomDimension() {
        // Called after domain updates and after sign-out so the analytics user domain follows the
        // current domain.
        String domainId = DomainCacheHandler.getCurrent().getDomain().getDomainId();
        GATracker.setUserDomain(this, domainId);
    }

    public void registerLocationListener(LocationListener locationListener) {
        mLocationListeners.add(locationListener);
    }

    public void unregisterLocationListener(LocationListener locationListener) {
        mLocationListeners.remove(locationListener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Dispatch iterates the live list, so a listener that registers or unregisters during the
        // callback causes ConcurrentModificationException.
        for(LocationListener locationListener : mLocationListeners) {
            locationListener.onLocationChanged(location);
        }
    }

    private void verifyOrientation() {
        // The preference defaults to false, so the orientation is left unspecified unless portrait
        // is forced.
        boolean forcePortrait = mSharedPrefs.getBoolean("ForcePortraitMode", false);
        if (forcePortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void setupSearchDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ProgressBar searchProgress = (ProgressBar) findViewById(R.id.toolbar_search_progress);
        ImageView searchError = (ImageView) findViewById(R.id.toolbar_search_error);
        mSearch = new SonyMapSearch(this, searchProgress, searchError);

        // Posting defers setQueryText until the current lifecycle callback has returned.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSearch.setQueryText();
            }
        });
    }

    void showSearchDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
        GATracker.trackScreen(this, "/SonyMap/ShowSearchDrawer");
    }

    public void hideSearchDrawer() {
        mDrawerLayout.closeDrawers();
        GATracker.setDefaultGAScreen(this);
    }

    public void launchSearchFragment(){
        // Adds the search fragment only if none is tagged, so repeated calls do not stack
        // duplicates.
        Fragment fragment = FragmentUtil.getFragmentWithTag(this, SearchFragment.class);
        if (fragment == null) {
            FragmentUtil.addFragment(this, R.id.fragment_content, new SearchFragment(), true,
                    false);
        }
    }

    public void onAttachSearchFragment(View searchFragmentView){
        mSearch.attachSearchFragment(searchFragmentView);
    }

    public void onDetachSearchFragment() {
        mSearch.detachSearchFragment();
    }

    public void setNextSearchString(String text) {
        mSearch.setNextSearchString(text);
        // The stored string is applied to the view right away rather than on the next search.
        mSearch.setQueryText();
    }

    public void focusSearchView() {
        mSearch.showSearchView();
    }

    /**
     * Holds the objects that must outlive a configuration change; it is passed between instances
     * through onRetainCustomNonConfigurationInstance.
     */
    private static class NonConfigurationInstance{
        FloorPlanLoader<BaseLoadOp> mFloorPlanLoader;
        ActionLayerManager mActionLayerManager;
    }

    /**
     * Returning true consumes the back press; returning false lets the activity apply its default
     * handling.
     */
    public interface OnBackListener{
        boolean onBackPressed();
    }

    public interface OnPlaceFoundListener {
        void onPlaceFound(Place place);
    }
}
