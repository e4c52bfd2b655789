/*
 * Shows a dialog listing places that match a search string and sends the chosen one to the map.
 * The public constructor starts a PREDICT building query on MapCacheHandler with request id 0,
 * then builds and shows the dialog. Results arriving through either listener callback fill the
 * PoiSearchAdapter and hide the progress view. Tapping a row posts PLACE_CLICKED and
 * SEARCH_COMPLETE and dismisses the dialog.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.MapCacheSearchResult;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.adapter.PoiSearchAdapter;
import com.velnenor.sonymap.ui.layout.DivLayout;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle dialogs showing search results for places, buildings and floors
 */
public class ShowPlaceSearchDialogHelper implements MapCacheHandler.SearchResultListener,
        MapCacheHandler.DataListingListener {

    private final SonyMapActivity mAct;

    private final PoiSearchAdapter mAdapter;

    private AlertDialog mDialog;
    private final View mMainView;

    /**
     * Inflated against the drawer layout without attaching, so the root's layout parameters
     * resolve; the progress view starts visible until a result callback hides it.
     */
    private ShowPlaceSearchDialogHelper(SonyMapActivity act) {
        mAct = act;
        mMainView = act.getLayoutInflater().inflate(R.layout.place_search_result_dialog_list,
                (ViewGroup) act.findViewById(R.id.drawer_layout), false);
        mAdapter = new PoiSearchAdapter(act);
        onLoading(true);
    }

    /**
     * Generates a search result on places matching the search string
     * 
     * @param act the SonyMap activity as parent to the dialog
     * @param search the search query
     */
    public ShowPlaceSearchDialogHelper(SonyMapActivity act, String search) {
        this(act);
        // The query is issued before launch builds the dialog; the adapter already exists, so
        // results that arrive before the list is wired still land in it.
        MapCacheHandler.getInstance(mAct).handleQueryBuildings(act, this, search,
                MapCacheHandler.MatchType.PREDICT, 0);
        launch(search);
    }

    private void launch(String search) {
        GATracker.trackScreen(mAct, "/SonyMap/ShowPlaceSearchDialogHelper");
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        DivLayout divLayout = (DivLayout) mMainView
                .findViewById(R.id.place_search_dialog_header_div);
        // The header holds a fixed places label followed by the query text as a disabled chip,
        // both with no click callback.
        DivLayoutUtils.addDiv(divLayout, mAct.getLayoutInflater(), mAct
                .getString(R.string.sonymap_search_place_dialog_places), DivLayoutUtils.DivColor.PLACE,
                null);
        DivLayoutUtils.addDiv(divLayout, mAct.getLayoutInflater(), search, DivLayoutUtils.DivColor.TAG_DISABLED,
                null);
        ListView list = (ListView) mMainView
                .findViewById(R.id.place_search_dialog_result_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row view's tag is expected to hold its SearchData, set by PoiSearchAdapter.
                SearchData searchData = (SearchData) view.getTag();
                showPlaceOnMap(searchData);
            }

        });
        list.setAdapter(mAdapter);

        builder.setView(mMainView);

        mDialog = builder.create();
        mDialog.show();
    }

    public static void launchNewShowPlaceSearchDialog(SonyMapActivity act,
            String search) {
        new ShowPlaceSearchDialogHelper(act, search);
    }

    private void onLoading(boolean loading) {
        mMainView.findViewById(R.id.place_search_dialog_progress)
                .setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * This method should run on the UI thread.
     */
    private void showPlaceOnMap(SearchData searchData) {
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(PubSubMessage.MessageType.PLACE_CLICKED, searchData));
        PubSubMessenger.getInstance().offerMessage(new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
        mDialog.dismiss();
    }

    @Override
    public void onDataListingResult(List<SearchData> resultList, int requestId, boolean isBuildingList) {
        mAdapter.setListData(resultList, isBuildingList ? PoiSearchAdapter.SearchListType.BUILDINGS
                : PoiSearchAdapter.SearchListType.POIS);
        onLoading(false);
    }

    @Override
    public void onSearchResultList(List<MapCacheSearchResult> resultList, int requestId, boolean isBuildingList) {
        // Unwraps each match to its SearchData so both callbacks feed the adapter the same element
        // type.
        ArrayList<SearchData> data = new ArrayList<SearchData>();
        for (MapCacheSearchResult result : resultList) {
            data.add(result.getSearchData());
        }
        mAdapter.setListData(data, isBuildingList ? PoiSearchAdapter.SearchListType.BUILDINGS
                : PoiSearchAdapter.SearchListType.POIS);
        // Hides the spinner only after the adapter has its data, so an empty list and a pending
        // one look different.
        onLoading(false);
    }

}
