package com.velnenor.sonymap.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.data.SearchData;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a place search: buildings, or rooms with their floor and building. Each row's view tag
 * is the {@link SearchData} it shows.
 */
public class PoiSearchAdapter extends BaseAdapter {

    public enum SearchListType {
        BUILDINGS, POIS
    }

    private final SonyMapActivity mAct;
    private List<SearchData> mList = new ArrayList<SearchData>();
    private SearchListType mType = SearchListType.POIS;

    public PoiSearchAdapter(SonyMapActivity act) {
        mAct = act;
    }

    public void setListData(List<SearchData> list, SearchListType type) {
        mList = list != null ? list : new ArrayList<SearchData>();
        mType = type;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SearchData getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mAct.getLayoutInflater().inflate(R.layout.search_list_item, parent, false);
        SearchData data = mList.get(position);
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        if (mType == SearchListType.BUILDINGS) {
            text1.setText(data.getBuildingName());
            text2.setText(data.getBuildingDescription());
        } else {
            text1.setText(data.getRoomName());
            text2.setText(data.getFloorName() + ", " + data.getBuildingName());
        }
        view.setTag(data);
        return view;
    }
}
