package com.velnenor.sonymap.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.ui.CompositeData;
import com.velnenor.sonymap.ui.FloorTaggedData;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the floors where a tag occurs: the floor's name and the people tagged there. Each row's
 * view tag is the {@link FloorTaggedData} it shows.
 */
public class FloorTaggedAdapter extends BaseAdapter {

    private final SonyMapActivity mAct;
    private List<FloorTaggedData> mList = new ArrayList<FloorTaggedData>();

    public FloorTaggedAdapter(SonyMapActivity act) {
        mAct = act;
    }

    public void setList(List<FloorTaggedData> list) {
        mList = list != null ? list : new ArrayList<FloorTaggedData>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public FloorTaggedData getItem(int position) {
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
        FloorTaggedData data = mList.get(position);
        List<String> names = new ArrayList<String>();
        for (CompositeData person : data.mCompositeData) {
            names.add(person.mDisplayName);
        }
        ((TextView) view.findViewById(R.id.text1)).setText(data.mFloorName);
        ((TextView) view.findViewById(R.id.text2)).setText(TextUtils.join(", ", names));
        view.setTag(data);
        return view;
    }
}
