/*
 * Edits the signed-in user's profile: name, profile image, location sharing and desk position,
 * plus sign-out. On creation it asks UpdateProfileService to refresh the profile. A loader then
 * delivers the stored profile to bindData, which fills the views and records the current name and
 * whether an image exists. Each user change is sent to UpdateProfileService rather than written to
 * the views here, so the views are refreshed only when the loader delivers data again. A new image
 * goes through a chooser dialog, an activity result, a crop step and a second activity result
 * before it is uploaded.
 */
package com.velnenor.sonymap.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.profile.ImageChooserDialogFragment;
import com.velnenor.sonymap.profile.ImagePicker;
import com.velnenor.sonymap.profile.MyProfile;
import com.velnenor.sonymap.profile.MyProfileLoader;
import com.velnenor.sonymap.profile.ProfileStore;
import com.velnenor.sonymap.profile.ProfileUtils;
import com.velnenor.sonymap.profile.UpdateProfileService;
import com.velnenor.sonymap.ui.UiUtils;
import com.velnenor.sonymap.ui.widgets.AddProfileImageDrawable;
import com.velnenor.sonymap.ui.widgets.ProfileImageDrawable;
import com.velnenor.sonymap.utils.DateUtils;
import com.velnenor.sonymap.utils.FeedbackDialog;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

import java.io.File;

public class EditProfileFragment extends Fragment implements ImageChooserDialogFragment.Listener {

    /**
     * Request code for the image chooser intent; onActivityResult matches it to pass the chosen
     * image to onProfileImagePicked.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Result code set on the host activity when the user chooses to place their desk, just before
     * the activity finishes.
     */
    public static final int RESULT_SET_DESK_POSITION = 1;

    private EditText mProfileName;
    private Switch mLocationVisible;
    private TextView mLocationVisibleSummary;
    private ImageButton mProfileImage;
    private TextView mDeskPositionSummary;

    /**
     * Becomes true once setDeskPositionStatus parses a desk URI; showHomeAreaDialog then adds the
     * Clear button.
     */
    private boolean mDeskPositionSet = false;

    private final NetworkExecutor mNetworkExecutor = NetworkExecutor.getInstance();

    /**
     * Last name received from the profile, null when unset; the focus listener compares against it
     * so an unchanged name is not sent again.
     */
    private String mCurrentName = null;
    /**
     * Decides whether the image chooser offers a remove option.
     */
    private boolean mHasProfileImage = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GATracker.trackScreen(getActivity(), "/SonyMap/Profile");
        // Requests a profile refresh as soon as the fragment is created, before the loader is set
        // up in onActivityCreated.
        UpdateProfileService.updateProfile(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same id that onActivityFinish destroys; each delivery rebinds every
        // profile view.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<ProfileStore.MyProfileData>() {
            @Override
            public Loader<ProfileStore.MyProfileData> onCreateLoader(int id, Bundle args) {
                return new MyProfileLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<ProfileStore.MyProfileData> loader, ProfileStore.MyProfileData myProfileData) {
                // The data is dereferenced directly, so the loader must not deliver null.
                bindData(myProfileData.getMyProfile());
            }

            @Override
            public void onLoaderReset(Loader<ProfileStore.MyProfileData> loader) {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.edit_profile, container, false);

        final String email = getEmail(getContext());

        mProfileImage = (ImageButton)root.findViewById(R.id.profile_image);
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Remove is offered only when the last bound profile had an image URL.
                    pickProfileImage(getActivity(), mHasProfileImage);
                }
            }
        });
        // Shows the profile drawable with no bitmap until the loader delivers the profile.
        setProfileImage(null);

        // The whole location-sharing section is hidden when the current domain does not enable the
        // locateUsers feature.
        if (!DomainCacheHandler.getCurrent().isFeatureEnabled("locateUsers")) {
            root.findViewById(R.id.location_wrapper).setVisibility(View.GONE);
        }

        View deskPosition = root.findViewById(R.id.desk);
        mDeskPositionSummary = (TextView) root.findViewById(R.id.desk_summary);
        deskPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHomeAreaDialog();
            }
        });

        mProfileName = (EditText)root.findViewById(R.id.profile_name);
        mProfileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The name is saved only when the field loses focus. An empty field becomes null,
                // so clearing the text clears the name; text equal to mCurrentName is not sent,
                // e.g. leaving the field without editing does nothing.
                if (!hasFocus) {
                    String name = mProfileName.getText().toString();
                    name = TextUtils.isEmpty(name) ? null : name;
                    if (!TextUtils.equals(mCurrentName, name)) {
                        updateProfileName(name);
                    }
                }
            }
        });
        // The hint shows a name derived from the account email for when no name is set.
        mProfileName.setHint(StringUtils.niceifyName(email));

        View locationVisibleContainer = root.findViewById(R.id.location_visible);
        mLocationVisible = (Switch)root.findViewById(R.id.location_visible_switch);
        locationVisibleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the surrounding row forwards to the switch, so both paths run the
                // switch's click listener.
                mLocationVisible.performClick();
            }
        });
        mLocationVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when this runs, so isChecked is the new value; it
                // is saved, explained in a dialog and shown in the summary.
                if (getActivity() != null) {
                    boolean isChecked = mLocationVisible.isChecked();
                    updateProfileLocationVisible(isChecked);
                    locationVisibleInfo(isChecked);
                    updateLocationVisibleSummary(isChecked);
                }
            }
        });
        mLocationVisibleSummary = (TextView)root.findViewById(R.id.location_visible_summary);
        // Null disables the switch and clears its summary until the loader delivers real data.
        setLocationVisible(null);

        TextView accountDomain = (TextView)root.findViewById(R.id.account_domain);
        TextView accountEmail = (TextView)root.findViewById(R.id.account_email);
        accountDomain.setText(DomainCacheHandler.getCurrent().getDomain().getName());
        accountEmail.setText(email);

        Button signOutButton = (Button) root.findViewById(R.id.account_sign_out);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = EditProfileFragment.this.getActivity();
                if (context != null) {
                    confirmSignOut(context);
                }
            }
        });

        return root;
    }

    /**
     * Asks for confirmation through FeedbackDialog with confirm and cancel labels; only the
     * confirm action has a callback, and it signs out.
     */
    private void confirmSignOut(Context context) {
        Runnable runPositive = new Runnable() {
            @Override
            public void run() {
                // Verify that the activity is available, just to be sure.
                if (getActivity() != null) {
                    signOut();
                }
            }
        };
        FeedbackDialog.show(context,
            context.getString(R.string.confirm_sign_out_title),
            context.getString(R.string.confirm_sign_out_message),
            context.getString(R.string.confirm_sign_out_positive),
            null,
            context.getString(R.string.sonymap_cancel),
            runPositive,
            null,
            null,
            null,
            null,
            false);
    }

    private void signOut() {
        // Sign-out is started asynchronously and the activity finishes right away without waiting
        // for it to complete.
        mNetworkExecutor.signOutFromCloudAsync(getAppContext());
        GATracker.trackEvent(getActivity(), GATracker.GACategory.CLOUD, GATracker.GAAction.SIGN_OUT, "user-initiated");
        getActivity().finish();
    }

    private String getEmail(Context context) {
        Credentials cred = Credentials.getCredentials(context);
        return cred.getEmail();
    }

    /**
     * Null means the visibility is unknown and clears the summary; otherwise the enabled or
     * disabled text is shown.
     */
    private void updateLocationVisibleSummary(Boolean nullableValue) {
        if (nullableValue == null) {
            mLocationVisibleSummary.setText(null);
        } else {
            int summaryId;
            summaryId = (nullableValue) ?
                    R.string.edit_profile_share_location_summary_enabled :
                    R.string.edit_profile_share_location_summary_disabled;
            mLocationVisibleSummary.setText(summaryId);
        }
    }

    /**
     * Each direction has its own title, message and preference key, all passed to FeedbackDialog.
     */
    private void locationVisibleInfo(boolean enable) {
        int titleId;
        int messageId;
        String showPref;
        if (enable) {
            titleId = R.string.location_status_enable_title;
            messageId = R.string.location_status_enable_message;
            showPref = "ShowShareLocationEnableDialog";
        } else {
            titleId = R.string.location_status_disable_title;
            messageId = R.string.location_status_disable_message;
            showPref = "ShowShareLocationDisableDialog";
        }
        FeedbackDialog.show(getActivity(), titleId, messageId, showPref, false, null, null);
    }

    private void bindData(MyProfile myProfile) {
        mProfileName.setText(myProfile.userName());
        mCurrentName = myProfile.userName();
        // A null image URL means no image, which removes the remove option from the chooser and
        // shows the add-photo drawable.
        mHasProfileImage = myProfile.imageUrl() != null;

        setLocationVisible(myProfile.locationVisible());
        setDeskPositionStatus(myProfile.deskUrl());
        setImage(getActivity(), myProfile.imageUrl());
    }

    private void setLocationVisible(Boolean nullableValue) {
        // The switch is enabled only when visibility is known; null is treated as unchecked.
        mLocationVisible.setEnabled(nullableValue != null);
        boolean newValue = nullableValue != null && nullableValue;
        // The checked state is changed only when it differs, and the drawables jump to their end
        // state so the switch snaps instead of animating.
        if (newValue != mLocationVisible.isChecked()) {
            mLocationVisible.setChecked(nullableValue != null && nullableValue);
            mLocationVisible.jumpDrawablesToCurrentState();
        }
        updateLocationVisibleSummary(nullableValue);
    }

    private void setImage(Context context, String imageUrl) {
        if (imageUrl == null) {
            setAddPhotoImage();
        } else {
            // The bitmap arrives later through a callback and replaces the placeholder drawable.
            ProfileUtils.loadMyProfileImage(context, imageUrl,
                    new ProfileUtils.OnProfileImage() {
                        @Override
                        public void onCompleted(Bitmap result) {
                            setProfileImage(result);
                        }
                    });
        }
    }

    /**
     * Both image setters wrap their drawable with UiUtils.makeSelectable and use it as the button
     * background.
     */
    private void setAddPhotoImage() {
        Drawable drawable = new AddProfileImageDrawable(mProfileImage.getContext());
        mProfileImage.setBackground(
                UiUtils.makeSelectable(mProfileImage.getContext(), drawable, null));
    }

    private void setProfileImage(Bitmap profileImage) {
        Drawable drawable;
        drawable = new ProfileImageDrawable(mProfileImage.getResources(), profileImage);
        mProfileImage.setBackground(
                UiUtils.makeSelectable(mProfileImage.getContext(), drawable, null));
    }

    private void updateProfileName(String name) {
        UpdateProfileService.setProfileName(getActivity(), name);
    }

    private void updateProfileLocationVisible(boolean locationVisible) {
        UpdateProfileService.setProfileLocationVisible(getActivity(), locationVisible);
    }

    private void pickProfileImage(Context context, boolean showRemove) {
        // The chooser is given the uncropped file as its target; onProfileImagePicked reads the
        // same file back.
        File dst = ImagePicker.getUncroppedFile(context);
        ImageChooserDialogFragment.forFragment(context, getFragmentManager(), dst, showRemove, this);
    }

    @Override
    public void onIntentChosen(Intent intent) {
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onRemoveImageChosen() {
        UpdateProfileService.setProfileImage(getContext(), null);
    }

    /**
     * finishIntent handles the returned intent with the uncropped file, and only when it reports
     * success is the crop started from that file into the cropped file.
     */
    private void onProfileImagePicked(Intent intent) {
        Context context = getActivity();
        File src = ImagePicker.getUncroppedFile(context);
        File dst = ImagePicker.getCroppedFile(context);

        if (ImagePicker.finishIntent(context, intent, src)) {
            ImagePicker.startCrop(context, src, dst, this);
        }
    }

    private void onProfileImageCropped(Intent intent) {
        Context context = getActivity();

        // cleanup runs whether or not decoding succeeded; a null bitmap shows an error dialog and
        // nothing is uploaded.
        Bitmap img = ImagePicker.handleCropResult(context, intent);

        ImagePicker.cleanup(context);

        if (img != null) {
            updateProfileImage(img);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Invalid image")
                    .setMessage("The selected image could not be read. "
                            + "Please try again with a different image.")
                    .show();
        }
    }

    private void updateProfileImage(Bitmap profileImage) {
        UpdateProfileService.setProfileImage(getActivity(), profileImage);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code and only RESULT_OK is acted on; request code 6709 is
        // handled as a crop result, and any other code is ignored.
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    onProfileImagePicked(data);
                }
                break;
            case 6709:
                if (resultCode == Activity.RESULT_OK) {
                    onProfileImageCropped(data);
                }
                break;
        }
    }

    /**
     * Called by the host when finishing, to stop the profile loader started under id 0 in
     * onActivityCreated.
     */
    public void onActivityFinish() {
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private ApplicationContext getAppContext() {
        Activity act = getActivity();
        // Returns null once the fragment is detached from its activity, so callers have to check
        // the result.
        return act != null ? new ApplicationContext(act) : null;
    }

    /**
     * <p>Shows a dialog for setting where the user sits.
     */
    private void showHomeAreaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.sonymap_settings_desk_location)
                .setMessage(R.string.sonymap_settings_desk_location_pupup);
        builder.setPositiveButton(R.string.sonymap_settings_desk_location_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Placing the desk is left to the caller: the activity closes with
                // RESULT_SET_DESK_POSITION and no data.
                getActivity().setResult(RESULT_SET_DESK_POSITION, null);
                getActivity().finish();
            }
        });
        // Clear is added only when a desk URI was parsed, and it sends a null desk URL to the
        // service.
        if (mDeskPositionSet) {
            builder.setNeutralButton(R.string.sonymap_settings_desk_location_clear, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ApplicationContext context =  getAppContext();
                    if (context != null) {
                        UpdateProfileService.setProfileDeskUrl(context, null);
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * <p>Sets the status about if a users desk position is set or not.</p><p>If the desk position
     * is set, answer the floor name (and the time it was set) where the desk is located.</p>
     *
     * @param deskUri (nullable)
     */
    private void setDeskPositionStatus(String deskUri) {
        String deskPositionSummary;
        Context context = getActivity();
        // Nothing is updated while the fragment is detached.
        if (context != null) {
            LocationUri deskLoc = LocationUri.fromUri(deskUri);
            // Three outcomes: no parsable location or no geo point gives the not-set text, a floor
            // missing from the domain cache gives the unknown text, otherwise the building and
            // floor names plus how long ago it was set.
            if (deskLoc == null || deskLoc.geoPoint() == null) {
                deskPositionSummary = getString(R.string.sonymap_settings_desk_location_not_set);
            } else {
                String location;
                Floor floor = DomainCacheHandler.getCurrent().floorById(deskLoc.geoPoint().getFloorId());
                if (floor != null) {
                    location = getString(R.string.building_floor_location_text, floor.getBuilding().getName(), floor.getName());
                    deskPositionSummary = context.getString(R.string.sonymap_settings_desk_location_summary,
                            location, DateUtils.howLongAgo(context, deskLoc.date()));
                } else {
                    deskPositionSummary = getString(R.string.sonymap_settings_desk_location_unknown);
                }
            }
            // Based on the parsed URI alone, so a URI without a geo point still counts as set and
            // enables Clear.
            mDeskPositionSet = deskLoc != null;
            mDeskPositionSummary.setText(deskPositionSummary);
        }
    }
}
