/*
 * Shows the app's settings screen, backed by a private shared-preferences file named after the
 * SonyMapActivity class. onCreate loads the preference XML, wires click handlers that start the
 * history upload service, log the location history, close with a delete-maps result or open the
 * recent requests list, and then shows or hides the debug category. That category's visibility
 * follows the ShowDebugOptions flag, which toggleShowDebugSettings flips. Between onResume and
 * onPause the fragment listens for preference changes and turns them into calls to the debug
 * triggers, the calendar receiver or the upload scheduler.
 */
package com.velnenor.sonymap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.velnenor.debug.Debug;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.calendar.CalendarReceiver;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.location.HistoryUploadScheduler;
import com.velnenor.sonymap.location.HistoryUploadService;
import com.velnenor.sonymap.location.debug.DebugTriggerManager;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Class<?> TAG = SettingsFragment.class;

    /**
     * Result code the host activity finishes with when the delete-maps entry is tapped.
     */
    public static final int SETTINGS_DELETE_MAPS_SELECTED = 1;
    public static final String SETTINGS_KEY_MEETING_NOTIFICATIONS = "EnableMeetingNotifications";
    public static final String SETTINGS_KEY_NOTIFICATION_SOUND = "NotificationSound";
    public static final String SETTINGS_KEY_NOTIFICATION_VIBRATE = "NotificationVibrate";
    public static final String SETTINGS_KEY_SHOW_ROOM_STATUS_DETAILS = "ShowRoomStatusDetails";
    public static final String SETTINGS_KEY_FAKE_MEETING = "FakeMeeting";
    public static final String SETTINGS_KEY_DOMAIN_CHANNEL = "DomainChannel";
    public static final String SETTINGS_KEY_RECENT_REQUESTS = "RecentRequests";

    private static final String SETTINGS_KEY_ENABLE_DEBUG_TRIGGER = "EnableDebugTriggers";
    private static final String SETTINGS_KEY_ENABLE_SETUP_MODE = "EnableSetupMode";
    private static final String SETTINGS_KEY_UPLOAD_HISTORY = "UploadHistory";
    private static final String SETTINGS_KEY_RECORD_HISTORY = "RecordHistory";
    private static final String SETTINGS_KEY_DUMP_DEBUG_HISTORY = "DumpDebugHistory";
    private static final String SETTINGS_KEY_DELETE_MAPS = "DeleteMaps";
    private static final String SETTINGS_KEY_DEBUG_CATEGORY = "DebugCategory";
    private static final String SETTINGS_KEY_SCREEN = "SonyMapScreen";

    /**
     * Kept so the category can be put back after removePreference has taken it off the screen,
     * where findPreference can no longer reach it.
     */
    private PreferenceCategory mDebugCategory;

    /**
     * Builds a fresh ApplicationContext on each call and returns null once the fragment is
     * detached; callers that get null skip their work.
     */
    private ApplicationContext getAppContext() {
        Activity act = getActivity();

        return act != null ? new ApplicationContext(act) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GATracker.trackScreen(getActivity(), "/SonyMap/Settings");

        // Set the name of the shared preferences file
        getPreferenceManager().setSharedPreferencesName(SonyMapActivity.class.getName());
        // Open the shared preferences in private mode
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        // The file name and mode are set before this call so that the preferences loaded from the
        // XML read and write that file.
        addPreferencesFromResource(R.xml.settings);

        // Each handler is attached only if its key exists in the loaded XML; returning true marks
        // the click as handled.
        Preference p = findPreference(SETTINGS_KEY_UPLOAD_HISTORY);
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Context appContext = getAppContext();

                    if (appContext != null) {
                        // Runs an upload now by starting the service; a detached fragment does
                        // nothing.
                        Intent intent = new Intent(appContext, HistoryUploadService.class);
                        appContext.startService(intent);
                    }

                    return true;
                }
            });
        }

        p = findPreference(SETTINGS_KEY_DUMP_DEBUG_HISTORY);
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Context appContext = getAppContext();
                    if (appContext != null) {
                        dumpDebugHistory(appContext);
                    }
                    return true;
                }
            });
        }

        p = findPreference(SETTINGS_KEY_DELETE_MAPS);
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Finishes with result code 1 and no data intent.
                    getActivity().setResult(SETTINGS_DELETE_MAPS_SELECTED, null);
                    getActivity().finish();
                    return true;
                }
            });
        }

        p = findPreference(SETTINGS_KEY_RECENT_REQUESTS);
        if(p != null){
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), RecentRequestsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // Must come after addPreferencesFromResource, since it looks up the screen and the debug
        // category loaded from the XML.
        initShowDebugSettings();        
    }

    /**
     * Connects to the NLP service asynchronously; once it is ready the history is fetched, the
     * connection is closed straight away, and a CSV header followed by one line per location is
     * written to the debug log.
     */
    private static void dumpDebugHistory(Context appContext) {
        final NlpManager nlpManager = new NlpManager(appContext);
        nlpManager.connect(new NlpManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                List<Location> locations = nlpManager.getHistory(true);
                nlpManager.disconnect();
                Debug.D.logD(TAG, "timestamp,building,floor,latitude,longitude,accuracy");
                for (Location location : locations) {
                    Debug.D.logD(TAG, locationToString(location));
                }
            }
        });
    }

    /**
     * Formats one CSV line: time in milliseconds, building and floor ids from the extras, then
     * latitude, longitude and accuracy. For example time 5000, building B, floor F, latitude 1.5,
     * longitude 2.5 and accuracy 10.0 give 5000,B,F,1.5,2.5,10.0; with no extras the two id
     * columns are left out, so the line has four fields.
     */
    private static String locationToString(Location location) {
        StringBuilder str = new StringBuilder();
        str.append(location.getTime());
        str.append(',');
        Bundle extras = location.getExtras();
        if (extras != null) {
            str.append(extras.getString("buildingID"));
            str.append(',');
            str.append(extras.getString("floorID"));
            str.append(',');
        }

        str.append(location.getLatitude());
        str.append(',');
        str.append(location.getLongitude());
        str.append(',');
        str.append(location.getAccuracy());

        return str.toString();
    }

    /**
     * Reads the flag from SharedPrefsUtils' preferences, defaulting to false, so by default the
     * debug category loaded from the XML is removed from the screen.
     */
    private void initShowDebugSettings() {
        mDebugCategory = (PreferenceCategory) ((PreferenceScreen) findPreference(SETTINGS_KEY_SCREEN))
                .findPreference(SETTINGS_KEY_DEBUG_CATEGORY);

        boolean showDebugSettings = SharedPrefsUtils.getPrefs(getActivity())
                .getBoolean("ShowDebugOptions", false);

        updateShowDebugSettings(showDebugSettings);
    }

    private void updateShowDebugSettings(boolean showDebugOptions) {
        PreferenceScreen screen = (PreferenceScreen) findPreference(SETTINGS_KEY_SCREEN);
        // Being found on the screen means currently visible; adding or removing only when this
        // differs from the wanted state makes repeated calls harmless.
        boolean settingsVisible = (screen.findPreference(SETTINGS_KEY_DEBUG_CATEGORY) != null);

        if (showDebugOptions && !settingsVisible) {
            screen.addPreference(mDebugCategory);
        } else if (!showDebugOptions && settingsVisible) {
            screen.removePreference(mDebugCategory);
        }
    }

    public void toggleShowDebugSettings() {
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(getActivity());
        // Flips the stored flag; apply writes in the background, so the new value is passed
        // straight to updateShowDebugSettings instead of being read back.
        boolean showDebugOptions = !prefs.getBoolean("ShowDebugOptions", false);
        prefs.edit().putBoolean("ShowDebugOptions", showDebugOptions).apply();
        updateShowDebugSettings(showDebugOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only while resumed keeps a paused fragment from reacting to changes; the
        // matching unregister is in onPause.
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every reaction needs a context, so changes arriving while detached are ignored.
        ApplicationContext appContext = getAppContext();
        if (appContext != null) {
            if (key.equals(SETTINGS_KEY_ENABLE_DEBUG_TRIGGER)) {
                // Reads the new value, defaulting to false, and enables or disables the debug
                // triggers to match.
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if (enabled) {
                    DebugTriggerManager.enableTriggers(appContext);
                } else {
                    DebugTriggerManager.disableTriggers(appContext);
                }
            } else if (key.equals(SETTINGS_KEY_MEETING_NOTIFICATIONS)) {
                // Both the meeting-notification and the fake-meeting settings make the calendar
                // receiver refresh at once.
                CalendarReceiver.forceRefresh(appContext);
            } else if (key.equals(SETTINGS_KEY_FAKE_MEETING)) {
                CalendarReceiver.forceRefresh(appContext);
            } else if (key.equals(SETTINGS_KEY_RECORD_HISTORY)) {
                // The scheduler sets or cancels the half-hourly upload as the setting now reads.
                appContext.sendBroadcast(HistoryUploadScheduler.getIntent(appContext));
            }
        }
    }

}
