/*
 * Decides when device locations are recorded into HistoryDatabase. Once start() registers with
 * AtWorkDetector, entering work records a location and sets a wakeup alarm that fires
 * HistoryReceiver. Leaving work cancels the alarm and records an exit entry. While a motion
 * handler exists, the alarm is long, but the first detected movement swaps it for a short one. The
 * enabled flag, the last location sent and the single listener component are shared through the
 * "history_prefs" SharedPreferences. Whenever a new location differs from the last one sent, the
 * new one is saved there and an "action_trigger" broadcast goes to the listener.
 */
package com.velnenor.nlp.history;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.velnenor.nlp.NlpService;
import com.velnenor.nlp.data.ObservedBeaconDatabase;
import com.velnenor.nlp.shared.api.Location;
import com.velnenor.nlp.shared.api.LocationManager;
import com.velnenor.nlp.utils.MotionHandler;
import com.velnenor.nlp.utils.atwork.AtWorkDetector;

import java.util.List;

/**
 * Determines when location history should be collected.
 * If the user enters or exits an AtWork location, location will be collected.
 * While at work, more history is collected periodically; the interval
 * depends on whether motion is detected.
 */
public class HistoryManager implements MotionHandler.MotionListener {
    /**
     * Action that HistoryReceiver sets on the intent it sends to NlpService.
     */
    public static final String ACTION_GATHER_HISTORY = "gather_history";

    private static final String SHARED_PREFS = "history_prefs";
    private static final String LAST_LOC_LAT = "lat";
    private static final String LAST_LOC_LON = "lon";
    private static final String LAST_LOC_FLOOR = "floor";
    private static final String LAST_LOC_BUILDING = "building";
    private static final String LAST_LOC_TIME = "time";

    private static final String PREF_ENABLED = "enabled";

    private static final String LISTENER_PACKAGE_NAME = "receiver_package_name";
    private static final String LISTENER_CLASS_NAME = "receiver_class_name";
    /**
     * Expressed in seconds and multiplied by 1000 in compareLocations, giving 7,200,000 ms (two
     * hours).
     */
    private static final long MAX_TIME_DIFF_SECONDS = 7200;
    /**
     * isValid rejects locations whose timestamps are more than 300,000 ms (five minutes) old.
     */
    private static final long MAX_LOCATION_AGE_MILLIS = 300000;
    // Gather location every 5 minutes in case motion detection fails
    private static final long INTERVAL_NO_MOTION_HANDLER = 300000;
    // Gather location every 2 minutes if motion started again
    private static final long INTERVAL_MOVING_MILLIS = 120000;
    // Gather location every 2 hours while still
    private static final long INTERVAL_STILL_MILLIS = 7200000;

    /**
     * Expressed in the units returned by Location.distanceTo and used as the inclusive bound in
     * compareLocations.
     */
    private static final float MAX_SIMILAR_DISTANCE = 15.0f;

    private Context mContext;
    private LocationManager mLocationManager;
    private HistoryDatabase mHistoryDatabase;
    private AtWorkDetector mAtWorkDetector;
    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    /**
     * Null below KitKat; every motion-related call checks for null first.
     */
    private @Nullable MotionHandler mMotionHandler;
    /**
     * Rebuilt from preferences by updateListener, and null when no complete listener is stored.
     */
    private ComponentName mListener;

    /**
     * Ensures start() registers with AtWorkDetector only once until stop() is called.
     */
    private boolean mStarted;

    public HistoryManager(Context context, LocationManager locationManager) {
        mContext = context;
        mHistoryDatabase = HistoryDatabase.getInstance(mContext);
        mAtWorkDetector = AtWorkDetector.getInstance(mContext);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, HistoryReceiver.class);
        // The same intent, request code and flags are used everywhere, so cancel() in stop,
        // notAtWork and onMovementStarted matches the alarm set in gatherHistory.
        mAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mMotionHandler = null;
        } else {
            mMotionHandler = MotionHandler.getInstance(context);
        }
        mLocationManager = locationManager;
        mStarted = false;
        // Restores any listener that a previous addListener call persisted.
        updateListener();
    }

    public boolean getLoggingStatus() {
        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_ENABLED, false);
    }

    public void setLoggingStatus(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ENABLED, enable);
        editor.apply();
        // apply() updates the in-memory preferences at once, so getLoggingStatus already sees the
        // new value when the service starts.
        mContext.startService(new Intent(mContext, NlpService.class));
    }

    public void start() {
        // If logging is disabled, nothing happens and mStarted stays false; calling start() again
        // while started does nothing.
        if (getLoggingStatus()) {
            if (!mStarted) {
                if (mLocationManager == null) {
                    throw new IllegalStateException("Need to set a LocationManager first");
                }
                mStarted = true;
                mAtWorkDetector.requestAtWorkUpdates(mAtWorkListener);
            }
        }
    }

    public void stop() {
        if (mStarted) {
            mAtWorkDetector.removeAtWorkUpdates(mAtWorkListener);
            // Cancelling the alarm stops further periodic gathering after unregistering.
            mAlarmManager.cancel(mAlarmIntent);
            stopMotionHandler();
            mStarted = false;
        }
    }

    public List<android.location.Location> getLocations(boolean includeMarked) {
        return mHistoryDatabase.getLocations(includeMarked);
    }

    public void markHistory() {
        mHistoryDatabase.mark();
    }

    public void purgeHistory() {
        mHistoryDatabase.purge();
    }

    private AtWorkDetector.AtWorkListener mAtWorkListener = new AtWorkDetector.AtWorkListener() {
        @Override
        public void atWork() {
            // Records a location and schedules the next alarm; gatherHistory already registers for
            // motion when a handler exists.
            gatherHistory();
            startMotionHandler();
        }

        @Override
        public void notAtWork() {
            if (mAlarmManager != null && mAlarmIntent != null) {
                mAlarmManager.cancel(mAlarmIntent);
            }
            stopMotionHandler();

            // The exit entry carries only the current time and is stored and sent whatever the
            // last sent location was.
            Location exitLocation = getExitLocation();

            mHistoryDatabase.addLocation(NlpService.getAndroidLocation(exitLocation));
            forceUpload(exitLocation);
        }
    };

    private static Location getExitLocation() {
        // Location carrying only the current time, recorded when leaving work
        Location loc = new Location("Exit location provider");
        loc.setTime(System.currentTimeMillis());

        return loc;
    }

    /**
     * Returns silently if any dependency is missing. The location is recorded on a background
     * thread while the alarm is scheduled right away: two hours plus a motion listener that can
     * shorten it when a handler exists, and otherwise a fixed five minutes.
     */
    public void gatherHistory() {
        if (mLocationManager == null || mAlarmManager == null || mAlarmIntent == null) {
            return;
        }
        getAndRecordLocation();
        if (mMotionHandler != null) {
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + INTERVAL_STILL_MILLIS, mAlarmIntent);
            startMotionHandler();
        } else {
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + INTERVAL_NO_MOTION_HANDLER, mAlarmIntent);
        }
    }

    /**
     * Only one listener is stored, so a new one overwrites the previous package and class.
     */
    public void addListener(ComponentName listener) {
        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(LISTENER_PACKAGE_NAME, listener.getPackageName());
        ed.putString(LISTENER_CLASS_NAME, listener.getClassName());
        ed.apply();
        updateListener();
    }

    public void removeListener(ComponentName listener) {
        // Removal happens only when both the package and class match the stored listener; any
        // other component leaves it in place.
        if (listener == null || mListener == null) {
            return;
        }
        if (!listener.getPackageName().equals(mListener.getPackageName())
                || !listener.getClassName().equals(mListener.getClassName())) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(LISTENER_PACKAGE_NAME);
        ed.remove(LISTENER_CLASS_NAME);
        ed.apply();
        updateListener();
    }

    private void updateListener() {
        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        String packageName = prefs.getString(LISTENER_PACKAGE_NAME, "");
        String className = prefs.getString(LISTENER_CLASS_NAME, "");
        // Both parts must be non-empty; otherwise mListener is null and forceUpload's intent has
        // no component.
        if (!packageName.equals("") && !className.equals("")) {
            mListener = new ComponentName(packageName, className);
        } else {
            mListener = null;
        }
    }

    private void getAndRecordLocation() {
        // The caller returns before the location request and the database writes run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Location loc = getValidLocation();
                if (loc != null) {
                    android.location.Location androidLoc = NlpService.getAndroidLocation(loc);
                    if (loc.getObservedBeacons() != null) {
                        // The observed beacons are stored alongside the location before the
                        // history row is written.
                        ObservedBeaconDatabase.addObservedBeacons(androidLoc,
                                loc.getObservedBeacons(), mContext);
                    }
                    mHistoryDatabase.addLocation(androidLoc);
                    Location lastSetLoc = getLastSentLocation();
                    // Uploads only when the location differs from the last one sent, including
                    // when none has been saved yet.
                    if (!compareLocations(lastSetLoc, loc)) {
                        forceUpload(loc);
                    }
                }
            }
        }).start();
    }

    private Location getValidLocation() {
        // Try to get a valid location up to 3 times
        Location loc = null;
        // Makes at most three requests and stops at the first valid result.
        for (int i = 0; i < 3; i++) {
            // The returned location may be stale, so it is checked for validity below
            loc = mLocationManager.requestSingleLocationUpdate();
            if (isValid(loc)) {
                break;
            }
        }
        // Only return locations if they are valid
        if (!isValid(loc)) {
            loc = null;
        }
        return loc;
    }

    private boolean isValid(Location loc) {
        if (loc == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        //not too in the future or past
        return now - loc.getTime() >= 0 && now - loc.getTime() <= MAX_LOCATION_AGE_MILLIS;
    }

    private Location getLastSentLocation() {

        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        // -1 and null act as "missing" markers; all five values must be present to rebuild a
        // location.
        float lat = prefs.getFloat(LAST_LOC_LAT, -1);
        float lon = prefs.getFloat(LAST_LOC_LON, -1);
        String floor = getIdCompat(prefs, LAST_LOC_FLOOR, null);
        String building = getIdCompat(prefs, LAST_LOC_BUILDING, null);
        long lastTime = prefs.getLong(LAST_LOC_TIME, -1);
        // Returning null makes compareLocations report a difference, which forces an upload.
        if (lat == -1 || lon == -1 || floor == null || building == null || lastTime == -1) {
            return null;
        }

        Location loc = new Location("last_loc");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setFloor(floor);
        loc.setBuilding(building);
        loc.setTime(lastTime);

        return loc;
    }

    /**
     * Loads an ID from SharedPreferences, also accepting IDs stored as int.
     */
    private String getIdCompat(SharedPreferences prefs, String key, String def) {
        String id;
        try {
            // getString throws ClassCastException when the key holds an int; the int is then read
            // and converted, so 12 becomes "12".
            id = prefs.getString(key, def);
        } catch (ClassCastException e) {
            int intId = prefs.getInt(key, -1);
            id = String.valueOf(intId);
        }
        return id;
    }

    private boolean compareLocations(Location l1, Location l2) {
        if (l1 == null || l2 == null) {
            return false;
        }
        // Two locations are similar when they are on the same floor, at most 15 apart, and l2 is
        // no more than 7,200,000 ms newer. For example, 10 apart after one hour counts as similar,
        // but the same spot after three hours does not.
        return l2.isSameFloor(l1)
                && !(l2.distanceTo(l1) > MAX_SIMILAR_DISTANCE)
                && l2.getTime() - l1.getTime() <= MAX_TIME_DIFF_SECONDS * 1000;
    }

    private void forceUpload(Location location) {
        SharedPreferences prefs = mContext.getSharedPreferences(HistoryManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // The location is saved as the last sent one before broadcasting; coordinates are narrowed
        // to float precision.
        ed.putFloat(LAST_LOC_LAT, (float) location.getLatitude());
        ed.putFloat(LAST_LOC_LON, (float) location.getLongitude());
        ed.putString(LAST_LOC_FLOOR, location.getFloor());
        ed.putString(LAST_LOC_BUILDING, location.getBuilding());
        ed.putLong(LAST_LOC_TIME, location.getTime());
        ed.apply();
        Intent intent = new Intent();
        intent.setAction("action_trigger");
        // A null mListener leaves the broadcast with only its "action_trigger" action and no
        // explicit target.
        intent.setComponent(mListener);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onMovementStarted() {
        if (mAlarmManager == null || mAlarmIntent == null) {
            return;
        }
        // Once started moving, replace the pending alarm with a shorter one
        mAlarmManager.cancel(mAlarmIntent);
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MOVING_MILLIS, mAlarmIntent);
        stopMotionHandler();
    }

    @Override
    public void onMovementStopped() {
    }

    private void startMotionHandler() {
        // The handler is null below KitKat, so no listener is registered there.
        if (mMotionHandler != null) {
            // Register for the motion detector's callbacks
            mMotionHandler.addMotionListener(this);
        }
    }

    private void stopMotionHandler() {
        // Does nothing below KitKat, where no handler exists.
        if (mMotionHandler != null) {
            mMotionHandler.removeMotionListener(this);
        }
    }
}
