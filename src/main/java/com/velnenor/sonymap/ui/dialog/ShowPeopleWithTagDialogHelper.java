/*
 * Shows a dialog listing the people linked to one tag, using a CompositeAdapter fed by a cursor
 * loader on the tag-user join URI for that tag. Two content observers, one for user info and one
 * for tag links, each drive a Loading object, and a progress indicator stays visible while either
 * one reports loading. Tapping a person closes the dialog and hands the tap to the shared
 * people-search click action. "Show on map" opens the tag's floors dialog and publishes
 * SEARCH_COMPLETE. Both that button and the dismiss listener destroy the loader and unregister the
 * observers.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.provider.ProviderContract;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.ItemClickActions;
import com.velnenor.sonymap.ui.adapter.CompositeAdapter;
import com.velnenor.sonymap.ui.layout.DivLayout;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.LoadingNotifier;

import io.incubation.smartoffice.R;

public class ShowPeopleWithTagDialogHelper
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id used for restart, destroy and the switch in the loader callbacks.
     */
    private final static int SHOW_PEOPLE_WITH_TAG_ID = 2;

    private final SonyMapActivity mAct;
    private View mMainView;
    private ContentObserver mUserInfoObs;
    private ContentObserver mTagLinksObs;
    private final String mTag;
    private AlertDialog mDialog;
    private final CompositeAdapter mCompositeAdapter;

    /**
     * Both Loading objects call loadingUpdated, which reads the state of both, so a change in
     * either one recomputes the shared progress indicator.
     */
    private final LoadingNotifier.Loading mUserInfoLoading = new LoadingNotifier.Loading() {
        @Override
        public void onLoadingChanged() {
            loadingUpdated();
        }
    };
    private final LoadingNotifier.Loading mTagLinksLoading = new LoadingNotifier.Loading() {
        @Override
        public void onLoadingChanged() {
            loadingUpdated();
        }
    };

    public ShowPeopleWithTagDialogHelper(final SonyMapActivity activity, String tag) {
        mAct = activity;
        mTag = tag;
        mMainView = mAct.getLayoutInflater().inflate(R.layout.tagged_contacts_dialog_list, null);

        // The adapter has no cursor until onLoadFinished swaps one in.
        mCompositeAdapter = new CompositeAdapter(mAct);

        mUserInfoObs = LoadingNotifier.registerContentObserver(mAct,
                LoadingNotifier.Notifiers.USERINFO_URI, mUserInfoLoading);

        mTagLinksObs = LoadingNotifier.registerContentObserver(mAct,
                LoadingNotifier.Notifiers.TAGLINKS_URI, mTagLinksLoading);

        GATracker.trackScreen(mAct, "/SonyMap/ShowPeopleWithTagDialog");
        // The loader needs no args because the tag is read from mTag, which is already set at this
        // point.
        mAct.getLoaderManager().restartLoader(SHOW_PEOPLE_WITH_TAG_ID, null, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        // The header shows the "tagged" label followed by the tag itself as a non-clickable div.
        DivLayout headerDivs = (DivLayout) mMainView.findViewById(R.id.composite_result_header_div);
        DivLayoutUtils.addDiv(headerDivs, mAct.getLayoutInflater(), mAct.getString(R.string.sonymap_tag_tagged),
                DivLayoutUtils.DivColor.INFO, null);
        DivLayoutUtils.addDiv(headerDivs, mAct.getLayoutInflater(), tag,
                DivLayoutUtils.DivColor.TAG_DISABLED, null);

        final ListView compositeListView =
                (ListView) mMainView.findViewById(R.id.composite_result_list);
        compositeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {
                // The dialog is closed before the shared list action runs. mDialog is already set,
                // because the list can only be tapped after show().
                mDialog.dismiss();
                ItemClickActions.getPeopleSearchListClickListener(mAct)
                        .onItemClick(parent, itemView, position, id);
            }
        });
        compositeListView.setAdapter(mCompositeAdapter);

        builder.setView(mMainView);

        builder.setPositiveButton("Show on map", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ShowTagFloorsDialogHelper.launchNewShowPeopleWithTagDialog(mAct, mTag);
                PubSubMessenger.getInstance().offerMessage(new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
                // The loader is released here before the observers are unregistered. The dismiss
                // that follows the button press repeats both steps.
                mAct.getLoaderManager().destroyLoader(SHOW_PEOPLE_WITH_TAG_ID);
                onDestroy();
            }
        });

        // Only set on API 17 and up, so on older versions closing the dialog by back or cancel
        // skips this cleanup.
        DialogUtil.setOnDismissListenerV17Api(builder, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                mAct.getLoaderManager().destroyLoader(SHOW_PEOPLE_WITH_TAG_ID);
                onDestroy();
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }

    public static void launchNewShowPeopleWithTagDialog(SonyMapActivity activity, String tag) {
        GATracker.trackEvent(activity, GATracker.GACategory.CLOUD, GATracker.GAAction.TAG, "tag_clicked_" + tag);
        new ShowPeopleWithTagDialogHelper(activity, tag);
    }

    /**
     * Each observer is set to null after it is unregistered, so repeated calls (button plus
     * dismiss) unregister it only once.
     */
    private void onDestroy() {
        if (mTagLinksObs != null) {
            mAct.getContentResolver().unregisterContentObserver(mTagLinksObs);
            mTagLinksObs = null;
        }
        if (mUserInfoObs != null) {
            mAct.getContentResolver().unregisterContentObserver(mUserInfoObs);
            mUserInfoObs = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case SHOW_PEOPLE_WITH_TAG_ID:
                loader = new CursorLoader(mAct,
                        ProviderContract.TagUserJoin.URI.buildUpon().appendPath(mTag).build(),
                        null, null, null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case SHOW_PEOPLE_WITH_TAG_ID:
                // A null cursor leaves the list unchanged. A non-null one makes the list visible
                // and replaces the adapter's data.
                if (cursor != null) {
                    mMainView.findViewById(R.id.composite_result_list).setVisibility(View.VISIBLE);
                    mCompositeAdapter.swapCursor(cursor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    /**
     * The indicator stays visible until neither observer reports loading. For example, if tag
     * links have finished but user info is still loading, it stays shown.
     */
    private void loadingUpdated() {
        final boolean anyLoading = mTagLinksLoading.isLoading() || mUserInfoLoading.isLoading();
        mMainView.findViewById(R.id.composite_progress).setVisibility(
                anyLoading ? View.VISIBLE : View.INVISIBLE);
    }
}
