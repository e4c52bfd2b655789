/*
 * Lists the results of the latest Wi-Fi scan and hands the tapped one back to the caller. The
 * adapter is filled once in onCreate from WifiManager.getScanResults without starting a new scan,
 * and each row shows the ScanResult's toString. A tap puts the Parcelable ScanResult under
 * MapWifiActivity.EXTRA_SCAN_RESULT, sets RESULT_OK and finishes.
 */
package com.velnenor.sonymap;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.incubation.smartoffice.R;

public class MapWifiListNetworksActivity extends ListActivity {

    private WifiManager mWifiManager;
    private ArrayAdapter<ScanResult> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retrieve the WifiManager system service
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        initAdapter();

        setContentView(R.layout.map_wifi_scan);
        setTitle(this.getString(R.string.sonymap_collect_wifi_list_scan_title));
    }

    private void initAdapter() {
        mAdapter = new ArrayAdapter<ScanResult>(this, android.R.layout.simple_list_item_1,
                mWifiManager.getScanResults());
        setListAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The item is the ScanResult from the list the adapter was built with.
        final ScanResult scanResult = (ScanResult) l.getItemAtPosition(position);

        final Intent intent = new Intent();
        intent.putExtra(MapWifiActivity.EXTRA_SCAN_RESULT, scanResult);
        // Setting the result before finish lets it reach the caller's onActivityResult.
        setResult(Activity.RESULT_OK, intent);
        finish();

        super.onListItemClick(l, v, position, id);
    }
}
