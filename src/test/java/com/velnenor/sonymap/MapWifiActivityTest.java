/*
 * Drives one Wi-Fi collection end to end under Robolectric. The shadowed WifiManager is given two
 * scan results, and the collecting activity is launched with the scan action, a position, and
 * building and floor values of -1. The activity then starts the network list for a result. Picking
 * the list's second row returns a result that is fed back to the collecting activity, which
 * appends a CSV row to a file under external storage. The test polls that file for the row instead
 * of asserting on it at once.
 */
package com.velnenor.sonymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Wi-Fi collection: a scan runs, its networks are listed and the picked one is written. */
@RunWith(RobolectricTestRunner.class)
public class MapWifiActivityTest {

    @Test
    public void scanListsTheNetworksAndThePickedOneIsWrittenAsARow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The results are set before the activity is built, so they are already there when the
        // scan is handled during setup and the looper idle.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Arrays.asList(network("00:11:22:33:44:55", "Office"),
                        network("66:77:88:99:aa:bb", "Guest")));
        // As MapViewFragment.collectWifiAt starts it.
        Intent intent = new Intent(app, MapWifiActivity.class).setAction("action_scan")
                .putExtra("lat", 55.70467123).putExtra("lon", 13.19104456)
                .putExtra("building", -1).putExtra("floor", -1)
                .putExtra("building_name", "").putExtra("floor_name", "");
        MapWifiActivity activity = Robolectric.buildActivity(MapWifiActivity.class, intent)
                .setup().get();
        // Runs the work posted during setup; after it, the activity must have started the list
        // activity for a result.
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult pick =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapWifiListNetworksActivity.class.getName(),
                pick.intent.getComponent().getClassName());
        MapWifiListNetworksActivity list = Robolectric
                .buildActivity(MapWifiListNetworksActivity.class, pick.intent).setup().get();
        // The list activity is built from the very intent the collector sent, so it sees the same
        // scan results.
        ListView networks = list.getListView();
        assertEquals(2, networks.getAdapter().getCount());
        // Position 1 is the second network, so the written row must carry 66:77:88:99:aa:bb and
        // "Guest".
        shadowOf(networks).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // receiveResult matches the passed intent against the pending startActivityForResult to
        // find its request code, so the intent captured in pick has to be handed back unchanged.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                shadowOf(list).getResultIntent());

        File file = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/wifiScanResult.csv");
        // The coordinates appear rounded to six decimals: 55.70467123 becomes 55.704671 and
        // 13.19104456 becomes 13.191045, followed by the -1 building and floor.
        String row = "wifi=66:77:88:99:aa:bb,\"Guest\",55.704671,13.191045,150,0,-1,-1,0,0,0,0";
        // At most 500 rounds of 10 ms, about five seconds, stopping as soon as the file exists and
        // holds the row.
        for (int i = 0; i < 500 && !(file.exists() && read(file).contains(row)); i++) {
            Thread.sleep(10);
        }
        assertTrue(read(file).contains(row));
    }

    /**
     * Only BSSID and SSID are filled in; every other ScanResult field keeps its default.
     */
    private static ScanResult network(String bssid, String ssid) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        return result;
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 on each call, so every polling round sees the latest
        // content.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
