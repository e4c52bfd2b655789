/*
 * Shows a dialog listing room names, and tapping a row starts a search for that room. Constructing
 * the helper does all the work: it inflates the list layout, wraps the names in an adapter and
 * calls launch, which builds and shows the dialog. The adapter stores each row's room name as its
 * view tag. The click listener reads that tag, posts a SEARCH_FOR_MULTIPLE_ROOMS_WITH_UI message
 * carrying it through the PubSubMessenger singleton, then closes the dialog.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

/**
 * Opens a dialog listing the given room names.
 * Upon selection, a search is started for the selected room.
 */
public class ShowSelectRoomDialogHelper {

    private final SonyMapActivity mAct;
    private final View mMainView;
    private final RoomNameAdapter mAdapter;
    /**
     * Assigned in launch before the dialog is shown, so it is already set by the time any row can
     * be tapped.
     */
    private AlertDialog mDialog;

    /**
     * There is no separate show call; creating an instance shows the dialog at once.
     */
    public ShowSelectRoomDialogHelper(MapViewFragment fragment, String[] roomNames) {
        mAct = fragment.getSonyMapActivity();
        mMainView = mAct.getLayoutInflater()
                .inflate(R.layout.select_room_dialog_list, (ViewGroup) mAct.findViewById(R.id.drawer_layout), false);
        mAdapter = new RoomNameAdapter(mAct, roomNames);
        launch();
    }

    private void launch() {
        GATracker.trackScreen(mAct, "/SonyMap/ShowSelectRoomDialogHelper");

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);

        final ListView list = (ListView) mMainView.findViewById(R.id.select_room_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name comes from the tag that getView sets, not from the adapter by position.
                String roomName = (String) view.getTag();
                PubSubMessenger.getInstance().offerMessage(
                        new PubSubMessage(
                                PubSubMessage.MessageType.SEARCH_FOR_MULTIPLE_ROOMS_WITH_UI,
                                roomName));
                // Each tap sends exactly one search message, then closes the dialog.
                mDialog.dismiss();
            }
        });
        list.setAdapter(mAdapter);

        builder.setView(mMainView);

        mDialog = builder.create();
        mDialog.show();
    }

    private static class RoomNameAdapter extends BaseAdapter {

        private final String[] mRoomNames;
        private final LayoutInflater mInflater;

        public RoomNameAdapter(Context ctx, String[] roomNames) {
            mRoomNames = roomNames;
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return mRoomNames.length;
        }

        @Override
        public Object getItem(int position) {
            return mRoomNames[position];
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply the row positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as it is; a new row is inflated only when none is offered.
            if (view == null) {
                view = mInflater.inflate(R.layout.select_room_dialog_list_item, parent, false);
            }

            TextView roomView = (TextView) view
                    .findViewById(R.id.select_room_text);
            roomView.setText(mRoomNames[position]);
            // The tag is rewritten on every bind because a recycled row still carries the previous
            // row's name.
            view.setTag(mRoomNames[position]);
            return view;
        }
    }
}
