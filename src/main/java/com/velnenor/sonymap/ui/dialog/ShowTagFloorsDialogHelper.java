/*
 * Shows a dialog of the floors that carry a given tag and hands a chosen floor to the map. A
 * TagEmailCompositeHelper built with the tag reports loading state and the floor list back through
 * the callback interface, and a list of exactly one floor skips the choice. The chosen floor and
 * the full list go out as a SHOW_TAGS_ON_MAP message, then the dialog is dismissed, and the
 * dismiss listener destroys the composite helper.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.FloorTaggedData;
import com.velnenor.sonymap.ui.TagEmailCompositeHelper;
import com.velnenor.sonymap.ui.adapter.FloorTaggedAdapter;
import com.velnenor.sonymap.ui.layout.DivLayout;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

import java.util.List;

public class ShowTagFloorsDialogHelper implements TagEmailCompositeHelper.OnTagFloorsListCallback {

    private final SonyMapActivity mActivity;

    private final FloorTaggedAdapter mAdapter;

    private AlertDialog mDialog;
    private final View mMainView;
    private final String mTag;
    /**
     * Latest list from onTagFloorList, sent with every map message alongside the chosen floor.
     */
    private List<FloorTaggedData> mList;
    private TagEmailCompositeHelper mTagEmailCompositeHelper;

    /**
     * Payload of SHOW_TAGS_ON_MAP: the whole floor list, the tag, and the building and floor ids
     * of the chosen entry.
     */
    public static class TagFloorMessageData {
        public final List<FloorTaggedData> mList;
        public final String mTag;
        public final int mBuildingId;
        public final int mFloorId;

        public TagFloorMessageData(List<FloorTaggedData> list, String tag, int buildingId, int floorId) {
            mList = list;
            mTag = tag;
            mBuildingId = buildingId;
            mFloorId = floorId;
        }
    }

    public ShowTagFloorsDialogHelper(SonyMapActivity activity, String tag) {
        mActivity = activity;
        mMainView = mActivity.getLayoutInflater().inflate(R.layout.floors_tagged_dialog_list, null);
        mAdapter = new FloorTaggedAdapter(mActivity);
        mTag = tag;
        // Created before the dialog, with this helper as its callback; it is destroyed from the
        // dismiss listener.
        mTagEmailCompositeHelper = new TagEmailCompositeHelper(mActivity, tag, this);
        GATracker.trackScreen(mActivity, "/SonyMap/ShowTagFloorsDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        DivLayout divLayout = (DivLayout) mMainView.findViewById(R.id.floors_tagged_result_header_div);
        // The header reads as a floors label, a tag label and then the tag itself as a disabled
        // chip.
        DivLayoutUtils.addDiv(divLayout, mActivity.getLayoutInflater(),
                mActivity.getString(R.string.sonymap_tag_floors), DivLayoutUtils.DivColor.PLACE,
                null);
        DivLayoutUtils.addDiv(divLayout, mActivity.getLayoutInflater(),
                mActivity.getString(R.string.sonymap_tag_tag), DivLayoutUtils.DivColor.INFO,
                null);
        DivLayoutUtils.addDiv(divLayout, mActivity.getLayoutInflater(), tag,
                DivLayoutUtils.DivColor.TAG_DISABLED, null);
        ListView list = (ListView) mMainView.findViewById(R.id.floors_tagged_result_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on FloorTaggedAdapter storing each row's FloorTaggedData as the view tag.
                FloorTaggedData fd = (FloorTaggedData) view.getTag();
                showTagsOnMap(fd);
            }

        });
        list.setAdapter(mAdapter);

        builder.setView(mMainView);
        DialogUtil.setOnDismissListenerV17Api(builder, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                onDestroy();
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Opens the tag-floors dialog; the new helper is not returned and stays reachable through the
     * dialog's listeners.
     */
    public static void launchNewShowPeopleWithTagDialog(
            SonyMapActivity activity, String tag) {
        new ShowTagFloorsDialogHelper(activity, tag);
    }

    /**
     * The null check makes repeated dismissals harmless; the composite helper is destroyed once
     * and then dropped.
     */
    private void onDestroy() {
        if (mTagEmailCompositeHelper != null) {
            mTagEmailCompositeHelper.destroy();
            mTagEmailCompositeHelper = null;
        }
    }

    @Override
    public void onLoading(boolean loading) {
        // INVISIBLE keeps the progress view's space in the layout.
        mMainView.findViewById(R.id.floors_tagged_progress)
                .setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onTagFloorList(List<FloorTaggedData> list) {
        mList = list;
        // Example: one floor goes straight to the map and closes the dialog; zero, several or a
        // null list goes to the adapter.
        if (list != null && list.size() == 1) {
            showTagsOnMap(list.get(0));
        } else {
            mAdapter.setList(list);
        }
    }

    private void showTagsOnMap(FloorTaggedData fd) {
        // Both the message and the dismissal happen here, so a row tap and the single-floor
        // shortcut end the same way.
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(PubSubMessage.MessageType.SHOW_TAGS_ON_MAP, new TagFloorMessageData(mList, mTag,
                        fd.mBuildingId, fd.mFloorId)));
        mDialog.dismiss();
    }

}
