/*
 * onCreate picks the work by intent action: the send action calls sendRows and finishes, while the
 * measurement action reads the target point from the extras. In single mode one
 * SingleMeasurementTask runs, and a pending flag kept in the saved state restarts it if the
 * activity is recreated first. In continuous mode onStart connects a positioning manager and
 * onStop drops it, so positions come only while the screen is visible. Both paths end in
 * appendMeasurement, which hands one row to the inherited appendRow.
 */
package com.velnenor.sonymap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velnenor.nlp.api.LocationRequest;
import com.velnenor.nlp.api.NlpManager;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.location.LocationUtil;

import io.incubation.smartoffice.R;

/**
 * Records the positions that positioning gives at a known map position, to measure its error.
 * Started with {@link #ACTION_POS_MEASUREMENTS}, it takes one position (positioning mode 1) or
 * every position while the screen is shown (mode 0); each gives one row:
 * pos=lat,lon,building,floor,"room",mode,position lat,lon,building,floor,accuracy,error in
 * metres,time (or "none" where no position came). Started with
 * {@link #ACTION_SEND_POS_MEASUREMENTS}, it mails the rows.
 */
public class CollectMeasurementsActivity extends MeasurementListActivity
        implements NlpManager.LocationListener {

    public static final String ACTION_POS_MEASUREMENTS = "action_pos_measurements";
    public static final String ACTION_SEND_POS_MEASUREMENTS = "action_send_pos_measurements";
    public static final String EXTRA_LATITUDE = "lat";
    public static final String EXTRA_LONGITUDE = "lon";
    public static final String EXTRA_BUILDING_ID = "building";
    public static final String EXTRA_FLOOR_ID = "floor";
    public static final String EXTRA_ROOM_NAME = "room_name";
    public static final String EXTRA_POSITIONING_MODE = "positioning_mode";

    private static final int MODE_CONTINUOUS = 0;
    private static final int MODE_SINGLE = 1;

    private double mLatitude;
    private double mLongitude;
    private String mBuilding;
    private String mFloor;
    private String mRoomName;
    /**
     * Stays -1 for the send action or any other action, so onStart then requests no positions.
     */
    private int mMode = -1;
    private NlpManager mNlpManager;
    private static final String STATE_MEASUREMENT_PENDING = "measurement_pending";
    /**
     * True from the start of a single measurement until its result is written.
     */
    private boolean mMeasurementPending;

    @Override
    protected String getFileName() {
        return "posMeasurements.csv";
    }

    @Override
    protected int getSubjectResId() {
        return R.string.collect_pos_subject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.collect_pos_title);

        Intent intent = getIntent();
        if (ACTION_SEND_POS_MEASUREMENTS.equals(intent.getAction())) {
            sendRows();
            finish();
        } else if (ACTION_POS_MEASUREMENTS.equals(intent.getAction())) {
            // Absent extras give 0 for the coordinates, null for the strings and single mode.
            mLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            mLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            mBuilding = intent.getStringExtra(EXTRA_BUILDING_ID);
            mFloor = intent.getStringExtra(EXTRA_FLOOR_ID);
            mRoomName = intent.getStringExtra(EXTRA_ROOM_NAME);
            mMode = intent.getIntExtra(EXTRA_POSITIONING_MODE, MODE_SINGLE);
            // Runs on a fresh start, or after recreation only when the saved flag shows the
            // earlier measurement never finished, so a finished one is not taken again.
            if (mMode == MODE_SINGLE && (savedInstanceState == null
                    || savedInstanceState.getBoolean(STATE_MEASUREMENT_PENDING))) {
                mMeasurementPending = true;
                new SingleMeasurementTask().execute();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_MEASUREMENT_PENDING, mMeasurementPending);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mMode == MODE_CONTINUOUS) {
            // A new manager is made at each start, since onStop discards the old one.
            mNlpManager = new NlpManager(getApplicationContext());
            mNlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
            // Asks for an update about every 1000 ms; each update becomes one row.
            mNlpManager.requestLocationUpdates(new LocationRequest().setInterval(1000), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null in single mode, where no manager is made.
        if (mNlpManager != null) {
            mNlpManager.removeLocationUpdates(this);
            mNlpManager.disconnect();
            mNlpManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        appendMeasurement(location);
    }

    private void appendMeasurement(Location location) {
        // For target 59.3, 18.0 in building B1, floor F2, room Lab, single mode and no position,
        // the row is pos=59.3,18.0,B1,F2,"Lab",1,none.
        StringBuilder s = new StringBuilder("pos=");
        s.append(mLatitude).append(',').append(mLongitude).append(',')
                .append(mBuilding).append(',').append(mFloor).append(",\"")
                .append(mRoomName).append("\",").append(mMode).append(',');
        if (location == null) {
            s.append("none");
        } else {
            float[] distance = new float[1];
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(mLatitude, mLongitude,
                    location.getLatitude(), location.getLongitude(), distance);
            // Building and floor come from the location's extras; with no extras both are written
            // as null.
            Bundle extras = location.getExtras();
            s.append(location.getLatitude()).append(',').append(location.getLongitude()).append(',')
                    .append(extras != null ? extras.getString("buildingID") : null).append(',')
                    .append(extras != null ? extras.getString("floorID") : null).append(',')
                    .append(location.getAccuracy()).append(',').append(distance[0]).append(',')
                    .append(location.getTime());
        }
        appendRow(s.toString());
    }

    /**
     * Waits off the main thread for one position, showing a progress dialog meanwhile.
     */
    private class SingleMeasurementTask extends AsyncTask<Void, Void, Location> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the user waits for the
            // result.
            mProgressDialog = ProgressDialog.show(CollectMeasurementsActivity.this, null,
                    getString(R.string.collect_pos_waiting), true, false);
        }

        @Override
        protected Location doInBackground(Void... params) {
            // Runs on a background thread; a null result is written as a none row.
            return LocationUtil.getOneShotLocation(
                    new ApplicationContext(CollectMeasurementsActivity.this));
        }

        @Override
        protected void onPostExecute(Location location) {
            // Once the activity is destroyed, as on rotation, the result is dropped. The saved
            // flag is still true, so the recreated activity measures again.
            if (!isDestroyed()) {
                mMeasurementPending = false;
                mProgressDialog.dismiss();
                appendMeasurement(location);
            }
        }
    }
}
