/*
 * Builds an error report about a map location and sends it by email through a chooser.
 * createIntent packs building, floor, coordinates and a location string into extras, and the
 * private getters read them back. onCreate fills the form and flags an empty description as the
 * user types. A photo goes through a warning dialog, ImageChooserDialogFragment and
 * onActivityResult into onPickedPhoto, which renames the picked file by its MIME type and shows a
 * scaled thumbnail. mPhotoFile is the one photo the activity owns: its path survives recreation
 * through the saved instance state, and it is deleted when replaced or when the activity finishes.
 * createEmail turns the form and extras into the message text, a map link and an attached photo.
 */
package com.velnenor.sonymap.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.velnenor.sonymap.domain.DomainCacheHandler;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.profile.ImageChooserDialogFragment;
import com.velnenor.sonymap.profile.ImagePicker;
import com.velnenor.sonymap.utils.FeedbackDialog;

import io.incubation.smartoffice.R;

import java.io.File;
import java.util.Locale;

public class ReportErrorActivity extends AppCompatActivity implements ImageChooserDialogFragment.Listener {

    private static final String KEY_BUILDING_NAME = "building";
    private static final String KEY_BUILDING_ID = "building-id";
    private static final String KEY_FLOOR_NAME = "floor";
    private static final String KEY_FLOOR_ID = "floor-id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LOCATION = "location";

    /**
     * Bundle key for the photo path, so a photo taken before a rotation survives the activity
     * being recreated.
     */
    private static final String KEY_INSTANCE_STATE_PHOTO_FILE = "photo-file";

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int SEND_EMAIL_ACTIVITY_REQUEST_CODE = 200;

    /**
     * The photo that belongs to this report. setPhotoFile and onPickedPhoto delete the earlier
     * file before replacing it, and onDestroy deletes it when the activity finishes.
     */
    private File mPhotoFile = null;

    private TextInputLayout mDescrLayout;

    public static Intent createIntent(Context context, String location, Floor floor, GeoPoint gp) {
        // With no floor, both names are stored as empty strings, not null, so the BUILDING and
        // FLOOR lines still appear in the email.
        String buildingName = floor == null ? "" : floor.getBuilding().getName();

        String floorName = floor == null ? "" : floor.getName();

        Intent intent = new Intent(context, ReportErrorActivity.class);

        // Ids and coordinates are stored only when a GeoPoint is given; without one the getters
        // return null or the sentinel below.
        if (gp != null) {
            intent.putExtra(KEY_BUILDING_ID, gp.getBuildingId());
            intent.putExtra(KEY_FLOOR_ID, gp.getFloorId());
            intent.putExtra(KEY_LATITUDE, gp.getLatitude());
            intent.putExtra(KEY_LONGITUDE, gp.getLongitude());
        }

        intent.putExtra(KEY_BUILDING_NAME, buildingName);
        intent.putExtra(KEY_FLOOR_NAME, floorName);
        intent.putExtra(KEY_LOCATION, location);

        return intent;
    }

    private String getBuildingName() {
        Intent in = getIntent();
        return in.getStringExtra(KEY_BUILDING_NAME);
    }

    private String getBuildingId() {
        Intent in = getIntent();
        return in.getStringExtra(KEY_BUILDING_ID);
    }

    private String getFloorName() {
        Intent in = getIntent();
        return in.getStringExtra(KEY_FLOOR_NAME);
    }

    private String getFloorId() {
        Intent in = getIntent();
        return in.getStringExtra(KEY_FLOOR_ID);
    }

    private double getLatitude() {
        Intent in = getIntent();
        // -Float.MAX_VALUE is a sentinel meaning no latitude was passed; createEmail compares
        // against the same value before using it.
        return in.getDoubleExtra(KEY_LATITUDE, -Float.MAX_VALUE);
    }

    private double getLongitude() {
        Intent in = getIntent();
        return in.getDoubleExtra(KEY_LONGITUDE, -Float.MAX_VALUE);
    }

    private String getLocation() {
        Intent in = getIntent();
        return in.getStringExtra(KEY_LOCATION);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_error);

        if (getLocation() != null) {
            EditText editText = (EditText) findViewById(R.id.location);
            editText.setText(getLocation());
        }

        View picButton = findViewById(R.id.add_photo);
        picButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhotoWithWarning(ReportErrorActivity.this);
            }
        });

        mDescrLayout = (TextInputLayout) findViewById(R.id.description_layout);
        EditText descrEdit = (EditText) findViewById(R.id.description);
        // Error display is enabled before the watcher is attached, because the watcher's
        // constructor reports the initial state at once.
        mDescrLayout.setErrorEnabled(true);
        // mDescrLayout must be assigned before this line, since EmptyTextWatcher calls
        // onEmptyChanged from its constructor and the override uses the field.
        descrEdit.addTextChangedListener(new EmptyTextWatcher(descrEdit) {
            @Override
            public void onEmptyChanged(boolean isEmpty) {
                if (isEmpty) {
                    mDescrLayout.setError(getString(R.string.report_error_description_required));
                } else {
                    mDescrLayout.setError(null);
                }
            }
        });

        setTitle(getString(R.string.report_error_title));

        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Restores the photo saved by onSaveInstanceState. The new instance has no photo yet, so
        // setPhotoFile deletes nothing here.
        if (savedInstanceState != null) {
            String filePath = savedInstanceState.getString(KEY_INSTANCE_STATE_PHOTO_FILE, null);
            if (filePath != null) {
                setPhotoFile(new File(filePath));
                setThumbnail(getPhotoFile());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            outState.putString(KEY_INSTANCE_STATE_PHOTO_FILE, mPhotoFile.getPath());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_error_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here makes onDestroy see isFinishing() and delete any photo.
                finish();
                break;
            case R.id.send:
                createEmail();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a real finish deletes the photo; a recreation for a configuration change keeps the
        // file, whose path was saved in onSaveInstanceState.
        if (isFinishing()) {
            deletePhotoFile();
        }
    }

    private void deletePhotoFile() {
        if (mPhotoFile != null) {
            if (!mPhotoFile.delete()) {
                // couldn't delete it? Oh well.
            }
            mPhotoFile = null;
        }
    }

    private File getPhotoFile() {
        return mPhotoFile;
    }

    private void setPhotoFile(File photo) {
        // Deleting first means replacing a photo never leaves the earlier file behind.
        deletePhotoFile();
        mPhotoFile = photo;
    }

    /**
     * When FeedbackDialog.show returns false, the photo flow starts at once. Otherwise the neutral
     * action starts it later, and only if the activity has not begun finishing by then.
     */
    private void takePhotoWithWarning(final Context context) {
        int titleId = R.string.report_error_photo_warning_title;
        int messageId = R.string.report_error_photo_warning_message;
        String showPref = "ShowReportErrorPhotoWarningDialog";
        Runnable neutral = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    takePhoto(ReportErrorActivity.this);
                }
            }
        };
        Runnable negative = null;

        if (!FeedbackDialog.show(context, titleId, messageId, showPref, false, neutral, negative)) {
            takePhoto(context);
        }
    }

    private void takePhoto(Context context) {
        File dst = ImagePicker.getReportErrorFile(context);
        ImageChooserDialogFragment.forActivity(this, getSupportFragmentManager(), dst, false);
    }

    @Override
    public void onIntentChosen(Intent intent) {
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onRemoveImageChosen() {
        // do nothing
    }

    /**
     * Runs only for a successful capture result. The earlier photo is deleted first; then, once
     * ImagePicker.finishIntent succeeds, the file gets an extension from its MIME type,
     * "image/png" giving ".png", and "image/jpeg" is assumed when no type is known. If the rename
     * fails, mPhotoFile stays null and no thumbnail appears.
     */
    private void onPickedPhoto(Intent data) {
        deletePhotoFile();
        File reportErrorFile = ImagePicker.getReportErrorFile(this);
        if (ImagePicker.finishIntent(this, data, reportErrorFile)) {
            String mimeType;
            if (data != null && data.getData() != null) {
                mimeType = getContentResolver().getType(data.getData());
                if (mimeType == null) {
                    mimeType = "image/jpeg";
                }
            } else {
                // For now, default to "image/jpeg"
                mimeType = "image/jpeg";
            }
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            File f = new File(reportErrorFile.getPath() + "." + ext);

            if (reportErrorFile.renameTo(f)) {
                setPhotoFile(f);
                setThumbnail(f);
            }
        }
    }

    /**
     * Decodes the bounds first, then doubles inSampleSize until the image fits the screen. A
     * 4000x3000 photo on a 1080x1920 screen tries 1 and 2, both too wide, and stops at 4, decoding
     * about 1000x750. A file whose bounds cannot be read leaves the sizes at 0 and the loop at 1.
     */
    private void setThumbnail(File photoFile) {
        ImageView thumbnailImage = (ImageView) findViewById(R.id.thumbnail);
        if (photoFile != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoFile.getPath(), opts);
            int reqWidth = getResources().getDisplayMetrics().widthPixels;
            int reqHeight = getResources().getDisplayMetrics().heightPixels;
            opts.inSampleSize = 1;
            while (opts.outWidth / opts.inSampleSize > reqWidth
                    || opts.outHeight / opts.inSampleSize > reqHeight) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            Bitmap thumbnailBitmap = BitmapFactory.decodeFile(photoFile.getPath(), opts);
            thumbnailImage.setImageDrawable(new BitmapDrawable(getResources(), thumbnailBitmap));
        } else {
            thumbnailImage.setImageDrawable(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera or picker result is handled; the result of the email chooser is ignored.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onPickedPhoto(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createEmail() {
        EditText editText = (EditText) findViewById(R.id.location);
        // getText().toString() never returns null, so the LOCATION and DESCRIPTION lines are
        // always present, even when empty.
        String location = editText.getText().toString();

        EditText descr = (EditText) findViewById(R.id.description);
        String description = descr.getText().toString();

        // The address comes from the current domain cache and falls back to a string resource when
        // none is set there.
        String errorEmail = DomainCacheHandler.getCurrent().getAuxIndex().getErrorEmail();
        if (errorEmail == null) {
            errorEmail = getString(R.string.report_error_sonymap_email_address);
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{errorEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.report_error_title));

        String text = "";
        if (location != null) {
            text += "LOCATION: " + location + "\n";
        }
        if (getBuildingName() != null) {
            text += "BUILDING: " + getBuildingName() + "\n";
        }
        if (getFloorName() != null) {
            text += "FLOOR: " + getFloorName() + "\n";
        }
        if (getLatitude() != -Float.MAX_VALUE) {
            text += "LATITUDE: " + roundLatLon(getLatitude()) + "\n";
        }
        if (getLongitude() != -Float.MAX_VALUE) {
            text += "LONGITUDE: " + roundLatLon(getLongitude()) + "\n";
        }
        if (description != null) {
            text += "DESCRIPTION: " + description + "\n";
        }

        // The map link needs all four geo values, so it is left out when the intent carried no
        // GeoPoint.
        if (getBuildingId() != null && getFloorId() != null
                && getLatitude() != -Float.MAX_VALUE
                && getLongitude() != -Float.MAX_VALUE) {
            GeoPoint gp = new GeoPoint(getLatitude(), getLongitude(),
                    getBuildingId(), getFloorId());
            Uri uri = LocationUri.builder().setType(LocationUri.Type.SHOW)
                .setGeoPoint(gp).build().toUri("http", "maps.example");

            text += "LINK: " + uri.toString() + "\n";
        }

        // Lets the receiving mail app read the FileProvider content URI of the attached photo.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        if (getPhotoFile() != null) {
            Uri photoUri = FileProvider.getUriForFile(this,
                    "io.incubation.smartoffice.fileprovider",
                    getPhotoFile());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
        }
        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.report_error_title)),
                SEND_EMAIL_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Locale.US keeps a '.' decimal separator whatever the device locale, and six decimal places
     * are kept, so 59.32932 becomes "59.329320".
     */
    private String roundLatLon(double l) {
        final int DIGITS = 6;
        String rv = String.format(Locale.US, "%." + DIGITS + "f", l);
        return rv;
    }

    /**
     * Reports only changes between empty and non-empty text, not every keystroke; whitespace-only
     * text counts as empty. The constructor reports the starting state once, so the subclass's
     * onEmptyChanged runs before the watcher is even attached.
     */
    private static abstract class EmptyTextWatcher implements TextWatcher {
        private boolean mIsEmpty = false;

        public EmptyTextWatcher(EditText edit) {
            mIsEmpty = isEmpty(edit.getText());
            onEmptyChanged(mIsEmpty);
        }

        private boolean isEmpty(Editable editable) {
            return editable == null || editable.toString().trim().isEmpty();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean wasEmpty = mIsEmpty;
            mIsEmpty = isEmpty(s);
            if (mIsEmpty != wasEmpty) {
                onEmptyChanged(mIsEmpty);
            }
        }

        public abstract void onEmptyChanged(boolean isEmpty);
    }

}
