/*
 * Runs a multi-page onboarding flow: legal acceptance, email entry, key entry, profile
 * personalization and a final map-download page. Button clicks are forwarded to a StartupData
 * fragment, which is kept in the FragmentManager under the "startup-data" tag so the same instance
 * is found again after the activity is recreated. StartupData reports page changes and the results
 * of the email, key and download operations back through its Listener callbacks. Entering a page
 * runs startPage to prepare its widgets, and leaving it runs stopPage to stop the profile loader
 * or the pending finish. A profile image is set by going through a chooser dialog, an activity
 * result and a crop step, and the result is passed to UpdateProfileService.
 */
package com.velnenor.sonymap.startup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.ForcedUpdateManager;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloud.RegisterEmailResult;
import com.velnenor.sonymap.cloud.TokenResult;
import com.velnenor.sonymap.cloud.forcedupdate.ForcedUpdateResponse;
import com.velnenor.sonymap.fragments.FragmentUtil;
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
import com.velnenor.sonymap.utils.GATracker;

import io.incubation.smartoffice.R;

import java.io.File;

/**
 * Implements three listener interfaces so that one instance receives page and result callbacks
 * from StartupData, the forced-update outcome, and the choice made in the image chooser dialog.
 */
public class StartupActivity extends AppCompatActivity implements StartupData.Listener,
    ForcedUpdateManager.Listener, ImageChooserDialogFragment.Listener {

    /**
     * Request code for the chooser intent; onActivityResult matches it to route the picked image
     * into the crop step.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Milliseconds between the snackbar fading in and the posted fade-out.
     */
    private static final long SNACKBAR_DURATION = 4000;

    private StartupLayout mStartupLayout;
    private View mSnackbar;
    private TextView mSnackbarText;
    private Button mSnackbarButton;
    private Button mLegalSignInButton;
    private EditText mEmailAddressEditText;
    private TextView mEmailErrorText;
    private Button mSendEmailButton;
    private EmailChecker mEmailChecker;
    private TextView mKeySentText;
    private EditText mEnterKeyEditText;
    private ProgressBar mEnterKeyProgressBar;
    private Button mEnterKeyDoneButton;
    private KeyChecker mKeyChecker;
    private ProgressBar mEmailProgressBar;
    private Drawable mEditTextBackgroundNormal;
    /**
     * Error-tinted copy of the normal email background, built once in setupView and swapped in by
     * showEmailError.
     */
    private Drawable mEditTextBackgroundError;
    private ImageButton mProfileImage;
    private EditText mProfileName;
    private ImageView mDoneIcon;
    private DownloadProgressDrawable mDownloadProgressDrawable;

    private StartupData mData;

    /**
     * The send button is enabled only while both flags are true: this one is cleared while a
     * request is in flight, and mSendEmailInputValid tracks whether the trimmed input is
     * non-empty.
     */
    private boolean mSendEmailButtonClickable = false;
    private boolean mSendEmailInputValid = false;
    /**
     * Name last bound from the loaded profile, with null meaning no name; the focus listener
     * compares against it so an unchanged name starts no update.
     */
    private String mCurrentProfileName = null;
    /**
     * Passed to the chooser dialog so it knows whether an existing image can be removed.
     */
    private boolean mHasProfileImage = false;

    /**
     * Enables the Done button only for a non-empty trimmed key, so input made only of spaces
     * counts as empty.
     */
    private class KeyChecker extends TextWatcherAdapter {
        @Override
        public void afterTextChanged(Editable s) {
            String key = s.toString().trim();
            if (!TextUtils.isEmpty(key)) {
                mEnterKeyDoneButton.setEnabled(true);
            } else {
                mEnterKeyDoneButton.setEnabled(false);
            }
        }
    }

    /**
     * Reports input validity instead of enabling the button directly, so updateSendEmailButton can
     * combine it with the in-flight flag.
     */
    private class EmailChecker extends TextWatcherAdapter {
        @Override
        public void afterTextChanged(Editable s) {
            String key = s.toString().trim();
            if (!TextUtils.isEmpty(key)) {
                setSendEmailInputValid(true);
            } else {
                setSendEmailInputValid(false);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setupView must run before setupData, because setupData jumps to a page and may call
        // startPage, which uses the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        setupView();
        setupData(getSupportFragmentManager());
        ForcedUpdateManager.checkUpdateStatusAsync(this);
    }

    private void setupData(FragmentManager fm) {
        // Finding the existing fragment by tag after recreation keeps the current page and any
        // request that is still running.
        mData = (StartupData) fm.findFragmentByTag("startup-data");
        if (mData == null) {
            mData = new StartupData();
            fm.beginTransaction().add(mData, "startup-data").commit();
            // First launch: start on page 0 with the splash animation.
            mStartupLayout.jumpToPage(0);
            mStartupLayout.doSplashAnimation();
        } else {
            // Restored: jump to the saved page without animation and run startPage again, because
            // the recreated widgets are empty.
            StartupData.Page page = mData.getPage();
            mStartupLayout.jumpToPage(page.pageNumber());
            startPage(page);
        }
        mData.setAppContext(new ApplicationContext(this));
        // The listener is attached in both branches; onDestroy removes it again.
        mData.addListener(this);
    }

    private void setupView() {
        mStartupLayout = (StartupLayout) findViewById(R.id.startup);

        mSnackbar = findViewById(R.id.snackbar);
        mSnackbarText = (TextView) findViewById(com.velnenor.nlp.R.id.snackbar_text);
        mSnackbarButton = (Button) findViewById(R.id.snackbar_button);
        hideSnackBar();

        TextView agreeText = (TextView) findViewById(R.id.startup_legal_notice);
        // Needed so that links inside the legal notice text respond to taps.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        mLegalSignInButton = (Button) findViewById(R.id.startup_sign_in_button);
        mLegalSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suppressRippleOut(v);
                mData.acceptLegal();
            }
        });

        mEmailProgressBar = (ProgressBar) findViewById(R.id.startup_email_sign_in_progress_bar);

        mEmailAddressEditText = (EditText) findViewById(R.id.startup_register_email_edittext);


        mEmailErrorText = (TextView) findViewById(R.id.startup_register_email_error);
        mSendEmailButton = (Button) findViewById(R.id.startup_send_email_button);

        mEmailErrorText.setVisibility(View.INVISIBLE);
        mSendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onConfirmEmail reports a failure or the EMAIL
                // page is entered again.
                setSendEmailButtonClickable(false);
                showEmailError(false);
                mEmailProgressBar.setVisibility(View.VISIBLE);
                mData.confirmEmail(mEmailAddressEditText.getText().toString().trim());
                hideSoftInput();
            }
        });

        mEditTextBackgroundNormal = mEmailAddressEditText.getBackground();
        // mutate() gives the field's background its own state, and newDrawable() makes a separate
        // copy of it, so tinting the copy leaves the normal background unchanged.
        Drawable clone = mEditTextBackgroundNormal.mutate().getConstantState().newDrawable();
        clone = DrawableCompat.wrap(clone);
        DrawableCompat.setTint(clone, getResources().getColor(R.color.startup_error_color));
        mEditTextBackgroundError = clone;

        mEmailChecker = new EmailChecker();
        mEmailAddressEditText.addTextChangedListener(mEmailChecker);

        mKeySentText = (TextView) findViewById(R.id.startup_key_sent_text);

        mEnterKeyEditText = (EditText) findViewById(R.id.startup_enter_key_edittext);
        mEnterKeyEditText.setTransformationMethod(null); // for visible password

        mEnterKeyProgressBar = (ProgressBar) findViewById(R.id.startup_enter_key_progress_bar);

        mEnterKeyDoneButton = (Button) findViewById(R.id.startup_enter_key_done);
        mEnterKeyDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnterKeyDoneButton.setEnabled(false);
                mEnterKeyProgressBar.setVisibility(View.VISIBLE);
                mData.confirmKey(mEnterKeyEditText.getText().toString().trim());
                hideSoftInput();
            }
        });

        mKeyChecker = new KeyChecker();
        mEnterKeyEditText.addTextChangedListener(mKeyChecker);

        mProfileImage = (ImageButton) findViewById(R.id.profile_image);
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickProfileImage(StartupActivity.this);
            }
        });
        // Shows a placeholder image until the profile loader delivers the real one.
        setProfileImage(null);

        mProfileName = (EditText) findViewById(R.id.profile_name);
        // The name is saved when the field loses focus, not on each keystroke; an empty field
        // becomes null so it matches a profile with no name.
        mProfileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String name = mProfileName.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        name = null;
                    }
                    if (!TextUtils.equals(mCurrentProfileName, name)) {
                        updateProfileName(name);
                    }
                }
            }
        });
        Button personalizeDone = (Button) findViewById(R.id.startup_personalize_done);
        personalizeDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suppressRippleOut(v);
                mData.personalizeDone();

                hideSoftInput();
            }
        });

        mDoneIcon = (ImageView) findViewById(R.id.startup_done_icon);
        // The done icon shows map-download progress through this drawable, which the download
        // callbacks update.
        mDownloadProgressDrawable = new DownloadProgressDrawable(getResources());
        mDoneIcon.setImageDrawable(mDownloadProgressDrawable);
    }

    /**
     * Fades the snackbar in and posts its fade-out for SNACKBAR_DURATION milliseconds later.
     */
    private void showSnackbar(String text) {
        mSnackbarText.setText(text);
        animateAlpha(mSnackbar, true);
        mSnackbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateAlpha(mSnackbar, false);
            }
        }, SNACKBAR_DURATION);
    }

    private void hideSnackBar() {
        mSnackbar.setVisibility(View.INVISIBLE);
    }

    private void animateAlpha(final View view, boolean show) {
        // Cancelling first drops a running fade-out, so its end action cannot hide the view after
        // a new fade-in.
        view.animate().cancel();
        int visibility = view.getVisibility();
        if (show) {
            // Only a hidden view restarts from alpha 0; a view that is partly faded resumes from
            // its current alpha.
            if (visibility == View.INVISIBLE) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1.0f);
        } else {
            // Fading out only applies to a visible view; the end action then sets it INVISIBLE so
            // it stops taking touches.
            if (visibility == View.VISIBLE) {
                view.animate().alpha(0.0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Clears the pressed state and jumps the background to its current state, so no release ripple
     * plays while the page moves away.
     */
    private static void suppressRippleOut(View v) {
        v.setPressed(false);
        Drawable d = v.getBackground();
        if (d != null) {
            d.jumpToCurrentState();
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the layout's window token, which works whichever field currently holds focus.
        imm.hideSoftInputFromWindow(mStartupLayout.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mData.removeListener(this);
        mEnterKeyEditText.removeTextChangedListener(mKeyChecker);
    }

    @Override
    public void onBackPressed() {
        // navigateBack returns false when StartupData has no earlier page; the default handling
        // then finishes the activity.
        if (!mData.navigateBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageEnter(StartupData.Page page) {
        // Widgets are prepared before the animation so the incoming page already shows its
        // content.
        startPage(page);
        mStartupLayout.animateToPage(page.pageNumber());
    }

    /**
     * EMAIL puts the stored address into the field with the cursor at its end; KEY shows the
     * address and clears the field; PERSONALIZE requests a profile update and starts the loader;
     * DONE syncs the drawable with the current download status, which also covers recreation
     * during a download.
     */
    private void startPage(StartupData.Page page) {
        switch (page) {
            case EMAIL:
                setTextWithSelection(mEmailAddressEditText, mData.getEmail());
                setSendEmailButtonClickable(true);
                break;
            case KEY:
                mKeySentText.setText(getString(R.string.sonymap_startup_key_sent_to, mData.getEmail()));
                mEnterKeyEditText.setText("");
                mEnterKeyDoneButton.setEnabled(false);
                break;
            case PERSONALIZE:
                UpdateProfileService.updateProfile(this);
                startProfileLoader();
                break;
            case DONE:
                StartupData.DownloadMapsStatus status = mData.getDownloadMapsStatus();
                mDownloadProgressDrawable.reset(status.progress, status.finished);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageExit(StartupData.Page page) {
        stopPage(page);
    }

    /**
     * Undoes what startPage started; pages not listed here hold nothing that needs stopping.
     */
    private void stopPage(StartupData.Page page) {
        switch (page) {
            case PERSONALIZE:
                stopProfileLoader();
                break;
            case DONE:
                cancelFinishOk();
                break;
            default:
                break;
        }
    }

    private void scheduleFinishOk() {
        // Posted on the layout so cancelFinishOk can remove the same Runnable when the DONE page
        // is left within the 2000 ms.
        mStartupLayout.postDelayed(mFinishOk, 2000L);
    }

    private void cancelFinishOk() {
        mStartupLayout.removeCallbacks(mFinishOk);
    }

    private final Runnable mFinishOk = new Runnable() {
        @Override
        public void run() {
            // Returns RESULT_OK to the caller once onboarding is complete.
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    public void onConfirmEmail(RegisterEmailResult result) {
        mEmailProgressBar.setVisibility(View.INVISIBLE);
        // OK leaves the button disabled; INVALID_EMAIL shows the inline error; any other result is
        // treated as a connection problem, and the button is enabled again for a retry.
        switch (result) {
            case OK:
                break;
            case INVALID_EMAIL:
                showEmailError(true);
                break;
            default:
                showSnackbar(getString(R.string.sonymap_startup_no_connection));
                setSendEmailButtonClickable(true);
                break;
        }
    }

    private void showEmailError(boolean show) {
        if (show) {
            mEmailErrorText.setVisibility(View.VISIBLE);
            mEmailAddressEditText.setBackground(mEditTextBackgroundError);
        } else {
            mEmailErrorText.setVisibility(View.INVISIBLE);
            mEmailAddressEditText.setBackground(mEditTextBackgroundNormal);
        }
    }

    private void setSendEmailButtonClickable(boolean clickable) {
        mSendEmailButtonClickable = clickable;
        updateSendEmailButton();
    }

    private void setSendEmailInputValid(boolean valid) {
        mSendEmailInputValid = valid;
        updateSendEmailButton();
    }

    private void updateSendEmailButton() {
        mSendEmailButton.setEnabled(mSendEmailButtonClickable && mSendEmailInputValid);
    }

    @Override
    public void onConfirmKey(TokenResult result) {
        mEnterKeyProgressBar.setVisibility(View.INVISIBLE);
        // NOT_FOUND shows its message without enabling Done again, so a new key must be typed
        // first; NOT_VERIFIED and connection failures enable Done again right away.
        switch (result) {
            case OK:
                break;
            case NOT_FOUND:
                showSnackbar(getString(R.string.sonymap_startup_invalid_code));
                break;
            case NOT_VERIFIED:
                showSnackbar(getString(R.string.sonymap_startup_wrong_key));
                mEnterKeyDoneButton.setEnabled(true);
                break;
            default:
                showSnackbar(getString(R.string.sonymap_startup_no_connection));
                mEnterKeyDoneButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void onDownloadMapsProgress(float progress) {
        mDownloadProgressDrawable.setProgress(progress);
    }

    @Override
    public void onDownloadMaps(boolean success) {
        // Both outcomes finish after the same delay; only success completes the progress drawable,
        // while failure shows a snackbar instead.
        if (success) {
            scheduleFinishOk();
            mDownloadProgressDrawable.finish();
        } else {
            showSnackbar(getString(R.string.sonymap_map_view_could_not_download_maps_title));
            scheduleFinishOk();
        }
    }

    private static void setTextWithSelection(EditText editText, String text) {
        // Clearing the field and then appending the text leaves the cursor after the text; null
        // leaves the field empty.
        editText.setText(null);
        if (text != null) {
            editText.append(text);
        }
    }

    @Override
    public void onForcedUpdate(ForcedUpdateResponse response) {
        // When a fragment transaction is not allowed in the current activity state, the response
        // is dropped: no dialog, no sign-out and no event.
        if (FragmentUtil.isFragmentTransactionAllowed(this)) {
            ForcedUpdateManager.ForcedUpdateDialogFragment.show(getSupportFragmentManager(), response);
            NetworkExecutor.getInstance().signOutFromCloudAsync(new ApplicationContext(this));
            GATracker.trackEvent(this, GATracker.GACategory.CLOUD,
                    GATracker.GAAction.SIGN_OUT, "forced-update");
        }
    }

    private void startProfileLoader() {
        // Loader id 0 is reused, so initLoader attaches to an existing loader instead of starting
        // a new one; each delivered profile is bound to the views.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<ProfileStore.MyProfileData>() {
            @Override
            public Loader<ProfileStore.MyProfileData> onCreateLoader(int id, Bundle args) {
                return new MyProfileLoader(StartupActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<ProfileStore.MyProfileData> loader, ProfileStore.MyProfileData data) {
                bindData(data.getMyProfile());
            }

            @Override
            public void onLoaderReset(Loader<ProfileStore.MyProfileData> loader) {
            }
        });
    }

    private void stopProfileLoader() {
        // Called when the PERSONALIZE page is left, so profile changes stop reaching the views.
        getSupportLoaderManager().destroyLoader(0);
    }

    /**
     * Records the bound name and whether an image exists; the focus listener and the chooser
     * dialog depend on these.
     */
    private void bindData(MyProfile myProfile) {
        setTextWithSelection(mProfileName, myProfile.userName());
        mCurrentProfileName = myProfile.userName();
        mHasProfileImage = myProfile.imageUrl() != null;
        setImage(this, myProfile.imageUrl());
    }

    /**
     * A null URL shows the add-photo drawable right away; otherwise the image loads asynchronously
     * and is set in the callback.
     */
    private void setImage(Context context, String imageUrl) {
        if (imageUrl == null) {
            setAddPhotoImage();
        } else {
            ProfileUtils.loadMyProfileImage(context, imageUrl, new ProfileUtils.OnProfileImage() {
                @Override
                public void onCompleted(Bitmap result) {
                    setProfileImage(result);
                }
            });
        }
    }

    private void setAddPhotoImage() {
        Drawable d = new AddProfileImageDrawable(mProfileImage.getContext());
        mProfileImage.setBackground(UiUtils.makeSelectable(mProfileImage.getContext(), d, null));
    }

    private void setProfileImage(Bitmap profileImage) {
        Drawable d = new ProfileImageDrawable(mProfileImage.getResources(), profileImage);
        mProfileImage.setBackground(UiUtils.makeSelectable(mProfileImage.getContext(), d, null));
    }

    private void updateProfileName(String name) {
        UpdateProfileService.setProfileName(this, name);
    }

    private void pickProfileImage(Context context) {
        // The uncropped file is the target for the chosen image; onProfileImagePicked reads from
        // the same file later.
        File dst = ImagePicker.getUncroppedFile(context);
        ImageChooserDialogFragment.forActivity(this, getSupportFragmentManager(), dst, mHasProfileImage);
    }

    @Override
    public void onIntentChosen(Intent intent) {
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onRemoveImageChosen() {
        // Passing null asks the service to remove the profile image.
        UpdateProfileService.setProfileImage(this, null);
    }

    private void onProfileImagePicked(Intent intent) {
        File src = ImagePicker.getUncroppedFile(this);
        File dst = ImagePicker.getCroppedFile(this);
        // Cropping starts only when finishIntent returns true; otherwise the pick is dropped
        // without a message.
        if (ImagePicker.finishIntent(this, intent, src)) {
            ImagePicker.startCrop(src, dst, this);
        }
    }

    private void onProfileImageCropped(Intent intent) {
        Bitmap profileImage = ImagePicker.handleCropResult(this, intent);
        // cleanup runs whether or not a bitmap was decoded; a null bitmap shows the invalid-image
        // dialog.
        ImagePicker.cleanup(this);
        if (profileImage != null) {
            updateProfileImage(profileImage);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invalid image");
            builder.setMessage("The selected image could not be read. Please try again with a different image.");
            builder.show();
        }
    }

    private void updateProfileImage(Bitmap profileImage) {
        UpdateProfileService.setProfileImage(this, profileImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, such as a cancelled pick or crop, are ignored.
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    onProfileImagePicked(data);
                }
                break;
            // result of the crop started by ImagePicker.startCrop
            case 6709:
                if (resultCode == RESULT_OK) {
                    onProfileImageCropped(data);
                }
                break;
        }
    }

}
