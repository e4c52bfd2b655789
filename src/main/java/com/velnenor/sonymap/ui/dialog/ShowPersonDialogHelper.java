/*
 * Builds and shows a person's action dialog, then fills it in as background work finishes. The
 * constructor starts a profile loader (id 3) and a tag-links loader (id 4) on the activity's
 * support LoaderManager, draws the name bubble from the given name, wires the share and request
 * buttons and shows the dialog. A loaded profile can replace the name, fetch an avatar bitmap and
 * start a background desk lookup whose result reveals the home-area button. Each action button and
 * tag chip posts PubSub messages or opens another dialog and then dismisses this one, and the
 * dismiss listener destroys both loaders.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.ericsson.indoormaps.model.GeoPoint;
import com.koushikdutta.async.future.FutureCallback;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.profile.Profile;
import com.velnenor.sonymap.profile.ProfileLoader;
import com.velnenor.sonymap.profile.ProfileUtils;
import com.velnenor.sonymap.provider.ProviderContract;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.layout.DivLayout;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.ui.widgets.UserBubbleDrawable;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.LoadingNotifier;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

import java.util.Locale;

public class ShowPersonDialogHelper implements DivLayoutUtils.DivClickCallbacks<String> {

    /**
     * Null until GetDeskLocation finishes with a parsed desk; while null the home-area button is
     * hidden and a spacer takes its place.
     */
    private DeskData mDeskData;

    /**
     * Desk URI paired with a readable floor name; the URI is forwarded with SHOW_HOME_AREA and the
     * name becomes the button label.
     */
    private static class DeskData {
        final Uri uri;
        final String location;

        DeskData(Uri deskUri, String deskLocation) {
            uri = deskUri;
            location = deskLocation;
        }
    }

    /**
     * Forwards loading changes to loadingUpdated, which toggles the progress view.
     */
    private final LoadingNotifier.Loading mTagLinksLoading = new LoadingNotifier.Loading() {
        @Override
        public void onLoadingChanged() {
            ShowPersonDialogHelper.this.loadingUpdated();
        }
    };

    private final SonyMapActivity mAct;
    /**
     * Assigned only at the end of the constructor, after both loaders have been started; onDestroy
     * dereferences it.
     */
    private AlertDialog mDialog;
    private final View mMainView;
    private final String mUserId;
    private final String mEmail;
    /**
     * Starts as the tidied name passed in and is replaced by the profile's full name once loaded;
     * the bubble's initials and color are derived from it.
     */
    private String mName;
    /**
     * Last avatar URL requested, so a repeated profile delivery with the same URL does not fetch
     * the image again.
     */
    private String mAvatarUrl;
    /**
     * Null until the image fetch completes; while null the bubble shows initials on a name-derived
     * color.
     */
    private Bitmap mAvatarImage;

    /**
     * Loaders are restarted rather than initialized, so any earlier loader with id 3 or 4 in this
     * activity, such as one left by another person dialog, is replaced and its results go to this
     * instance's callbacks.
     */
    public ShowPersonDialogHelper(SonyMapActivity act, String userId, String name, String email) {
        mAct = act;
        mMainView = mAct.getLayoutInflater().inflate(R.layout.person_action_dialog, null);
        mUserId = userId;
        // Lowercased with the root locale before it goes into the share message and the
        // tag-links URI. A null email throws here.
        mEmail = email.toLowerCase(Locale.ROOT);
        mName = StringUtils.niceifyName(name);
        restartProfileLoader();
        restartTagsLoader();
        GATracker.trackScreen(mAct, "/SonyMap/ShowPersonDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setView(mMainView);
        DialogUtil.setOnDismissListenerV17Api(builder, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Same ids as the restartLoader calls; destroying them stops results from reaching
                // this helper's views after the dialog is gone.
                mAct.getSupportLoaderManager().destroyLoader(3);
                mAct.getSupportLoaderManager().destroyLoader(4);
            }
        });

        // The first render uses only the given name, since the profile has not loaded yet.
        updateUserInfo();

        DivLayout divLayout = ((DivLayout) mMainView.findViewById(R.id.info_tag_div));
        divLayout.setCenterJustify(true);

        mMainView.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // In each button handler the action message is offered first, then
                // SEARCH_COMPLETE, and the dialog is dismissed last.
                PubSubMessenger.getInstance().offerMessage(
                        new PubSubMessage(PubSubMessage.MessageType.SHARE_A_LOCATION, mUserId, mName, mEmail));
                PubSubMessenger.getInstance().offerMessage(
                        new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
                onDestroy();
            }
        });

        mMainView.findViewById(R.id.button_request).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Unlike share, the request goes through the activity rather than a PubSub
                // message.
                mAct.requestALocation(mUserId);
                PubSubMessenger.getInstance().offerMessage(
                        new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
                onDestroy();
            }
        });

        // mDeskData is still null here, so this shows the spacer; GetDeskLocation calls it again
        // when the desk lookup finishes.
        showDeskButton();

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Re-run after each change to mName or mAvatarImage; a loaded bitmap wins over the initials
     * bubble, and a null bitmap, for example from a failed fetch, falls back to initials.
     */
    private void updateUserInfo() {
        String initials = ProfileUtils.getInitials(mName);
        int nameColor = ProfileUtils.getColorForName(mName);
        ((TextView) mMainView.findViewById(R.id.name)).setText(mName);

        ImageView image = (ImageView) mMainView.findViewById(com.velnenor.nlp.R.id.image);

        if (mAvatarImage != null) {
            image.setImageDrawable(new UserBubbleDrawable(mAct.getResources(), mAvatarImage));
        } else {
            image.setImageDrawable(new UserBubbleDrawable(mAct.getResources(), nameColor, initials));
        }
    }

    /**
     * Swaps between the home-area button and a spacer in the same slot; the click handler reads
     * mDeskData when clicked, not when wired.
     */
    private void showDeskButton() {
        Button homeArea = (Button) mMainView.findViewById(R.id.button_home_area);
        Space spacer = (Space) mMainView.findViewById(R.id.no_home_area_spacer);
        if (mDeskData != null) {
            spacer.setVisibility(View.GONE);
            homeArea.setText(mDeskData.location);
            homeArea.setVisibility(View.VISIBLE);
            homeArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    PubSubMessenger.getInstance().offerMessage(
                            new PubSubMessage(PubSubMessage.MessageType.SHOW_HOME_AREA, mUserId, mName, mEmail,
                                    mDeskData.uri));
                    PubSubMessenger.getInstance().offerMessage(
                            new PubSubMessage(PubSubMessage.MessageType.SEARCH_COMPLETE));
                    onDestroy();
                }
            });
        } else {
            spacer.setVisibility(View.VISIBLE);
            homeArea.setVisibility(View.GONE);
        }
    }

    /**
     * The helper is not returned; the dialog and its listeners keep it reachable while shown.
     */
    public static void launchPersonDialog(SonyMapActivity act, String userId, String recipientName,
            String email) {
        new ShowPersonDialogHelper(act, userId, recipientName, email);
    }

    /**
     * Delivers a ProfileData; a null profile inside it is ignored, leaving the initial name and
     * bubble as they are.
     */
    private void restartProfileLoader() {
        mAct.getSupportLoaderManager().restartLoader(3, null,
                new LoaderManager.LoaderCallbacks<ProfileLoader.ProfileData>() {

                    @Override
                    public void onLoaderReset(Loader<ProfileLoader.ProfileData> arg0) {
                    }

                    @Override
                    public void onLoadFinished(Loader<ProfileLoader.ProfileData> loader,
                            ProfileLoader.ProfileData data) {
                        Profile profile = data.getProfile();
                        if (profile != null) {
                            onProfileLoaded(profile);
                        }
                    }

                    @Override
                    public Loader<ProfileLoader.ProfileData> onCreateLoader(int id, Bundle args) {
                        return new ProfileLoader(mAct, mUserId);
                    }
                });
    }

    /**
     * Queries tag links by the lowercased email and rebuilds the chip row from the cursor's tag
     * column.
     */
    public void restartTagsLoader() {
        mAct.getSupportLoaderManager().restartLoader(4, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {

                    @Override
                    public void onLoaderReset(Loader<Cursor> arg0) {
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                        if (data != null) {
                            LayoutInflater inf = LayoutInflater.from(mAct);
                            DivLayout divLayout = (DivLayout) mMainView
                                    .findViewById(R.id.info_tag_div);
                            // Cleared first so a later delivery replaces the chips instead of
                            // appending to them.
                            divLayout.removeAllViews();
                            // Column index looked up once; each row then becomes one clickable
                            // chip whose click comes back to onDivClickDone.
                            int tagIdx = data.getColumnIndex("tag");
                            while (data.moveToNext()) {
                                String str = data.getString(tagIdx);
                                DivLayoutUtils.addDiv(divLayout, inf, str,
                                        DivLayoutUtils.DivColor.TAG_CLICKABLE,
                                        ShowPersonDialogHelper.this);
                            }
                        }
                    }

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        return new CursorLoader(mAct, ProviderContract.TagLinks.getPersonLinksUri(mEmail), null,
                                null, null, null);
                    }
                });
    }

    /**
     * Only dismisses; loader cleanup happens in the dismiss listener set in the constructor.
     */
    private void onDestroy() {
        mDialog.dismiss();
    }

    /**
     * The desk lookup is started first and runs independently of the name and avatar updates
     * below; any field that is null leaves the current display unchanged.
     */
    private void onProfileLoaded(Profile profile) {
        String fullName = profile.getFullName();
        String avatarUrl = profile.getAvatarUrl();
        String desk = profile.getDeskUrl();
        if (desk != null) {
            // Uses the thread pool executor, so the blocking cache wait in doInBackground runs
            // beside other AsyncTasks instead of queueing on the default serial executor.
            new GetDeskLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Uri.parse(desk));
        }

        if (fullName != null) {
            mName = fullName;
            updateUserInfo();
        }
        if (avatarUrl != null && !TextUtils.equals(mAvatarUrl, avatarUrl)) {
            mAvatarUrl = avatarUrl;
            // The callback stores whatever result it gets, including null with an exception, and
            // re-renders.
            ProfileUtils.loadProfileImage(mAct, avatarUrl, new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    mAvatarImage = result;
                    updateUserInfo();
                }
            });
        }
    }

    /**
     * Resolves a desk URI into DeskData off the main thread; returns null when the URI does not
     * parse or has no geo point, which keeps the button hidden.
     */
    private class GetDeskLocation extends AsyncTask<Uri, Void, DeskData> {

        @Override
        protected DeskData doInBackground(Uri... params) {
            Uri deskUri = params[0];
            DeskData result = null;
            LocationUri.ParsedLocationUri parsed = LocationUri.ParsedLocationUri.parse(deskUri);
            if (parsed != null) {
                if (parsed.mGeoPoint != null) {
                    GeoPoint deskPoint = parsed.mGeoPoint;
                    MapCacheHandler mapCacheHandler = MapCacheHandler.getInstance(mAct);
                    // Blocks this worker thread until the map cache is ready so the building and
                    // floor lookup below can find the floor.
                    mapCacheHandler.waitForCacheReady();
                    SearchData searchData = mapCacheHandler.getSearchDataFromBuildingAndFloor(
                            deskPoint.getBuildingId(), deskPoint.getFloorId());
                    String locationString;
                    // Example: a desk point on a floor missing from the cache still yields a
                    // button, labeled with the unknown-location string.
                    if (searchData != null) {
                        locationString = searchData.getFloorName();
                    } else {
                        locationString = mAct.getString(R.string.sonymap_settings_desk_location_unknown);
                    }

                    result = new DeskData(deskUri, locationString);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DeskData data) {
            mDeskData = data;
            showDeskButton();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the progress view's space so the layout does not shift.
     */
    private void loadingUpdated() {
        boolean loading = mTagLinksLoading.isLoading();
        mMainView.findViewById(R.id.info_progress).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDivClickDone(View divView, String tag) {
        ShowPeopleWithTagDialogHelper.launchNewShowPeopleWithTagDialog(mAct, tag);
        onDestroy();
    }
}
