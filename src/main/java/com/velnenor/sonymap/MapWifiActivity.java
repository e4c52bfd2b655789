/*
 * Collects Wi-Fi access points against a map position and keeps them as CSV rows in a file on
 * external storage. onCreate registers a one-shot receiver for scan-results broadcasts and loads
 * the stored rows into the list in the background. When started with ACTION_SCAN and Wi-Fi on, it
 * also starts a scan behind a progress dialog and keeps the position extras. When results arrive,
 * the network picker opens, and the chosen ScanResult comes back through onActivityResult. It is
 * then turned into a row, appended to the file off the main thread and added to the list. The menu
 * mails the file or deletes it after confirmation, and every background task shares mPath and
 * mFile.
 */
package com.velnenor.sonymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.utils.LocationShareUtils;

import io.incubation.smartoffice.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class MapWifiActivity extends AppCompatActivity {

    /**
     * Digit count passed to LocationShareUtils.round for both coordinates before they are stored
     * and written into rows.
     */
    private static final int COORDINATE_NUMBER_OF_DECIMALS = 6;

    /**
     * Key under which MapWifiListNetworksActivity returns the tapped ScanResult, so both
     * activities must use this constant.
     */
    public static final String EXTRA_SCAN_RESULT = "ScanResult";
    public static final String EXTRA_LATITUDE = "lat";
    public static final String EXTRA_LONGITUDE = "lon";

    /**
     * Only this action makes onCreate start a scan and read the position extras below. Any other
     * action just shows the stored rows.
     */
    public static final String ACTION_SCAN = "action_scan";
    public static final String EXTRA_MAP_X = "map_x";
    public static final String EXTRA_MAP_Y = "map_y";
    public static final String EXTRA_BUILDING_ID = "building";
    public static final String EXTRA_FLOOR_ID = "floor";
    public static final String EXTRA_FLOOR_NAME_ID = "floor_name";
    public static final String EXTRA_BUILDING_NAME_ID = "building_name";

    /**
     * Name of the file under mPath. Rows pile up across sessions because every write appends.
     */
    private static final String FILENAME = "wifiScanResult.csv";
    /**
     * Platform separator that ends each written row and is also the delimiter LoadListTask splits
     * the file on, so both sides must agree.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final int MENU_ITEM_SEND = 0;
    private static final int MENU_ITEM_CLEAR = 1;

    private static final int REQUEST_PICK_NETWORK = 0;

    private WifiManager mWifiManager;
    /**
     * Set to null once the receiver unregisters itself, so onDestroy unregisters only a receiver
     * that is still registered.
     */
    private BroadcastReceiver mReceiver;
    private File mFile;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private String mPath;
    /**
     * Created only by startScanning, so it stays null when no scan was started. That is why the
     * receiver checks it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Position and building fields are filled only for ACTION_SCAN. Otherwise they stay 0 and a
     * picked network is written with those zeros.
     */
    private double mLatitude;
    private double mLongitude;

    private float mMapX;
    private float mMapY;
    private int mBuilding;
    private int mFloor;
    private String mFloorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the WifiManager system service
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Register the BroadcastReceiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The picked network returns through onActivityResult with REQUEST_PICK_NETWORK.
                final Intent i = new Intent(context, MapWifiListNetworksActivity.class);
                startActivityForResult(i, REQUEST_PICK_NETWORK);

                // The receiver handles one broadcast, so a later scan broadcast cannot open a
                // second picker.
                unregisterReceiver(mReceiver);
                mReceiver = null;
                if (null != mProgressDialog)
                    mProgressDialog.dismiss();
            }
        };
        // Registered before startScanning below, so the results broadcast of that scan is not
        // missed.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mReceiver, filter);

        // Path to save results and create new file to save results
        final String packageName = getApplicationContext().getPackageName();
        // Directory is <external storage>/Android/data/<package name>. readFromFile creates it if
        // it is absent.
        mPath = Environment.getExternalStorageDirectory() + "/"
                + "Android/data/" + packageName;
        mFile = new File(mPath, FILENAME);

        // onPostExecute runs on the main thread only after onCreate returns, so mListView is
        // already assigned when initAdapter uses it.
        new LoadListTask().execute();

        // Take action
        final Intent intent = getIntent();
        if (ACTION_SCAN.equals(intent.getAction())) {
            // With Wi-Fi off, no scan and no dialog start. The receiver stays registered until
            // onDestroy.
            if (mWifiManager.isWifiEnabled()) {
                startScanning();
            }

            // A missing extra reads as 0, which is then rounded like any other value.
            mLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            mLatitude = LocationShareUtils.round(mLatitude, COORDINATE_NUMBER_OF_DECIMALS);

            mLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            mLongitude = LocationShareUtils.round(mLongitude, COORDINATE_NUMBER_OF_DECIMALS);

            mMapX = intent.getFloatExtra(EXTRA_MAP_X, 0);
            mMapY = intent.getFloatExtra(EXTRA_MAP_Y, 0);

            mBuilding = intent.getIntExtra(EXTRA_BUILDING_ID, 0);
            mFloor = intent.getIntExtra(EXTRA_FLOOR_ID, 0);
            mFloorName = intent.getStringExtra(EXTRA_FLOOR_NAME_ID);
        }

        setContentView(R.layout.map_wifi);
        setTitle(this.getString(R.string.sonymap_collect_wifi_list_title));
        mListView = (ListView) findViewById(R.id.list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Delegates to the overload, which calls super.onDestroy and then drops the receiver if no
        // broadcast consumed it.
        onDestroy(null);
    }

    protected void onDestroy(Bundle savedInstanceState) {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The dialog is dismissed only by the receiver when scan results arrive.
     */
    private void startScanning() {
        mProgressDialog = new ProgressDialog(this);
        setProgressMessage();
        mProgressDialog.show();
        mWifiManager.startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the picker is handled, so backing out of the picker writes
        // nothing.
        if ((Activity.RESULT_OK == resultCode) && (REQUEST_PICK_NETWORK == requestCode)) {
            final ScanResult scanResult = data.getParcelableExtra(MapWifiActivity.EXTRA_SCAN_RESULT);
            if (null != scanResult) {
                updateResult(scanResult);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setProgressMessage() {
        final String progressMessage = getString(R.string.sonymap_collect_wifi_scanning);
        mProgressDialog.setMessage(progressMessage);
    }

    /**
     * Copies into an ArrayList because an adapter built straight from an array is fixed-size, and
     * the later add and clear calls would throw.
     */
    private void initAdapter(String[] result) {
        final ArrayList<String> mResultsList = new ArrayList<String>();
        for (int i = 0; i < result.length; i++) {
            mResultsList.add(result[i]);
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mResultsList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * A null value means the write failed, and the list is left unchanged.
     */
    private void updateAdapter(String newValue) {
        if (null != newValue) {
            mAdapter.add(newValue);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds one comma-separated row ending in LINE_SEPARATOR. For BSSID aa:bb:cc:dd:ee:ff, SSID
     * Cafe "A", building 2 and floor 3, the row is wifi=aa:bb:cc:dd:ee:ff,"Cafe
     * ""A""",<lat>,<lon>,150,0,2,3,0,0,0,0.
     */
    private void updateResult(ScanResult scanResult) {
        // One CSV row for the picked access point at the current position
        final StringBuilder s = new StringBuilder();
        // Every row ends with LINE_SEPARATOR, which readers split on.
        s.append("wifi=");
        s.append(scanResult.BSSID);
        // The SSID is always wrapped in quotes, so commas inside it do not split fields. A null
        // SSID gives an empty quoted field.
        s.append(",\"");
        if (scanResult.SSID != null) {
            // Inner quotes are doubled, the usual CSV escape, so a quote in the name does not end
            // the field.
            s.append(scanResult.SSID.replace("\"", "\"\""));
        }
        s.append("\",");
        // Doubles are written with Double.toString, so an absent coordinate appears as 0.0.
        s.append(mLatitude);
        s.append(",");
        s.append(mLongitude);
        s.append(",");
        s.append("150");
        s.append(",");
        s.append("0");
        s.append(",");
        s.append(mBuilding);
        s.append(",");
        s.append(mFloor);
        s.append(",");
        s.append("0");
        s.append(",");
        s.append("0");
        s.append(",");
        s.append("0");
        s.append(",");
        s.append("0");
        s.append(LINE_SEPARATOR);

        final String result = s.toString();

        // The append runs off the main thread, and the list is updated once it is written.
        new WriteToFileTask().execute(result);
    }

    /**
     * Decodes the whole stream as UTF-8 through an 8192-char buffer, copying 1024 chars per read.
     * A null stream gives "". The stream is closed even when reading throws, and the IOException
     * still reaches the caller.
     */
    public String convertStreamToString(InputStream is) throws java.io.IOException {
        String s = "";
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            s = writer.toString();
        }
        return s;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_SEND, 0,
                this.getString(R.string.sonymap_collect_network_send_result))
                .setIcon(android.R.drawable.ic_menu_send);
        menu.add(0, MENU_ITEM_CLEAR, 0,
                this.getString(R.string.sonymap_collect_network_delete_result))
                .setIcon(android.R.drawable.ic_menu_delete);

        // true makes the menu display.
        return true;  // true -> menu should be displayed
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_ITEM_SEND:
                // The file is read in the background, and the mail intent starts on the main
                // thread once the read is done.
                new SendMailTask().execute();
                break;

            case MENU_ITEM_CLEAR:
                // Only the positive button clears; the negative button just dismisses the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                clearResults();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getString(R.string.sonymap_collect_network_delete_all_question))
                        .setPositiveButton(this.getString(R.string.sonymap_yes), dialogClickListener)
                        .setNegativeButton(this.getString(R.string.sonymap_no), dialogClickListener).show();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * A failed delete is only logged, and the visible list is emptied anyway. The next write or
     * read creates the file again.
     */
    private void clearResults() {
        final boolean deleted = mFile.delete();
        if (deleted != true) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), mFile.getAbsolutePath() + " couldn't be deleted");
            }
        }
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the rows twice over: as the body text and as the file attached through EXTRA_STREAM.
     * EXTRA_EMAIL takes an array of recipients.
     */
    private void sendMail(String data) {
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/csv");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                this.getString(R.string.sonymap_collect_network_email_address)
        });

        i.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.sonymap_collect_wifi_subject));
        i.putExtra(Intent.EXTRA_TEXT, data);
        final Uri uri = Uri.fromFile(mFile);
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "MapWifiActivity.sendMail() uri:" + uri);
        }
        i.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(i, this.getString(R.string.sonymap_collect_wifi_title)));
    }

    /**
     * Creates the directory and an empty file when they are absent, then returns the whole file.
     * Any failure is logged and gives "", so callers never get null.
     */
    private String readFromFile() {
        String result = "";
        FileInputStream fis = null;
        try {
            final File file = new File(mPath);
            if (!file.exists()) {
                // A failed mkdirs is only logged. createNewFile then throws, and the IOException
                // handler returns "".
                if (!file.mkdirs() && Debug.DEBUGMODE) {
                    Debug.D.logW(getClass(), "MapWifiActivity.readFile() - could not create directory: " + mPath);
                }
            }

            boolean isSuccess = true;
            if (!mFile.exists()) {
                isSuccess = mFile.createNewFile();
            }

            // createNewFile returns false when the file already exists, but that case is ruled out
            // by the exists check above.
            if (!isSuccess) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Couldn't open/create " + mFile);
                }
                return result;
            }
            fis = new FileInputStream(mFile);
            result = convertStreamToString(fis);
        } catch (FileNotFoundException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "MapWifiActivity.displayResults()", e);
            }
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "MapWifiActivity.displayResults()", e);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), e);
                    }
                }
            }
        }

        return result;
    }

    private class SendMailTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = readFromFile();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            sendMail(result);
        }
    }

    /**
     * Lines are split on LINE_SEPARATOR. String.split drops trailing empty strings, so the
     * separator ending the last row adds no blank entry: "a\nb\n" gives ["a", "b"].
     */
    private class LoadListTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            String resultFromFile = readFromFile();
            final String[] result = resultFromFile.split(LINE_SEPARATOR);
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            initAdapter(result);
        }
    }

    /**
     * Appends (second constructor argument true) the row's UTF-8 bytes to the file. A null row is
     * skipped, errors are only logged, and the result is the row once written, else null.
     */
    private class WriteToFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (params[0] != null) {
                FileOutputStream out = null;
                try {
                    // Creates the file if it does not exist yet.
                    out = new FileOutputStream(mFile, true);
                    out.write(params[0].getBytes("UTF-8"));
                    out.flush();
                    return params[0];
                } catch (FileNotFoundException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), "MapWifiActivity.displayResults()", e);
                    }
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), "MapWifiActivity.displayResults()", e);
                    }
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String row) {
            updateAdapter(row);
            // Scrolls to the last row. This runs even when the write failed and nothing was added.
            mListView.setSelection(mListView.getCount() - 1);
        }
    }
}
