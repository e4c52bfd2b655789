/*
 * Builds an error-report form for a map location and sends it as an e-mail through an app chooser.
 * newInstance packs the building and floor ids and names and the coordinates into the arguments,
 * and onCreate unpacks them into fields, where -1 and -Float.MAX_VALUE mean unknown. The photo
 * button starts ImagePicker. The result comes back through onActivityResult to onPickedPhoto,
 * which renames the image file with an extension taken from its MIME type and shows it as a
 * thumbnail. createEmail reads the form, picks the recipient, builds the body and attaches the
 * photo through a FileProvider. The photo file is deleted in onDestroy.
 */
package com.velnenor.sonymap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.ericsson.indoormaps.model.GeoPoint;
import com.koushikdutta.ion.Ion;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.profile.ImagePicker;
import com.velnenor.sonymap.utils.LocationShareUtils;

import io.incubation.smartoffice.R;

import java.io.File;

/**
 * Lets the user fill out and e-mail an error report for a map location.
 */
public class ReportErrorFragment extends BaseFragment {

    /** The location argument key in input bundles. */
    private static final String REPORT_ERROR_EXTRA_LOCATION = "LOCATION";
    /** The building argument key in input bundles. */
    private static final String REPORT_ERROR_EXTRA_BUILDING_NAME = "BUILDING";
    /**
     * Read back with a default of -1, which marks an unknown building.
     */
    private static final String REPORT_ERROR_EXTRA_BUILDING_ID = "BUILDINGID";
    /** The floor argument key in input bundles. */
    private static final String REPORT_ERROR_EXTRA_FLOOR_NAME = "FLOOR";
    /**
     * Read back with a default of -1, which marks an unknown floor.
     */
    private static final String REPORT_ERROR_EXTRA_FLOOR_ID = "FLOORID";
    /** The latitude argument key in input bundles. */
    private static final String REPORT_ERROR_EXTRA_LATITUDE = "LATITUDE";
    /** The longitude argument key in input bundles. */
    private static final String REPORT_ERROR_EXTRA_LONGITUDE = "LONGITUDE";

    private static final String IMAGE_FILENAME = "SonyMapErrorImage.jpg";

    /**
     * Filled from the LOCATION argument; when it is null, the location field keeps its layout
     * text.
     */
    private String mLocationString = null;

    private String mBuilding = null;
    private String mFloor = null;
    private int mBuildingId = -1;
    private int mFloorId = -1;
    /**
     * -Float.MAX_VALUE is widened to double here and at every comparison, so the sentinel checks
     * in createEmail match exactly.
     */
    private double mLatitude = -Float.MAX_VALUE;
    private double mLongitude = -Float.MAX_VALUE;
    /**
     * The renamed image, or null when there is no photo or the rename failed. The fragment owns it
     * and deletes it in onDestroy.
     */
    private File mPhotoFile = null;

    /**
     * Lets onActivityResult tell picker results apart; results for the e-mail chooser fall through
     * to the default branch.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int SEND_EMAIL_ACTIVITY_REQUEST_CODE = 200;

    /**
     * Latitude and longitude are rounded to this many decimal places before they go into the body
     * and the link.
     */
    private static final int REPORT_ERROR_NUMBER_OF_DECIMALS = 6;

    /**
     * @param searchData The SearchData object that contains information about the current search
     * @param geoPoint The GeoPoint that contains information about the position
     * @return a new instance of this class
     */
    public static ReportErrorFragment newInstance(final SearchData searchData, final GeoPoint geoPoint) {
        // A null geoPoint gives -1 ids and -Float.MAX_VALUE coordinates. A null searchData gives
        // empty names, while a SearchData without a building gives "No building" through its own
        // getter.
        int bId = geoPoint == null ? -1 : geoPoint.getBuildingId();
        int fId = geoPoint == null ? -1 : geoPoint.getFloorId();
        double lat = geoPoint == null ? -Float.MAX_VALUE : geoPoint.getLatitude();
        double lng = geoPoint == null ? -Float.MAX_VALUE : geoPoint.getLongitude();
        String buildingName = searchData == null ? "" : searchData.getBuildingName();
        String floorName = searchData == null ? "" : searchData.getFloorName();
        return newInstance(bId, buildingName, fId, floorName, lat, lng);
    }

    /**
     * Creates a new instance, with values to be filled into the corresponding input fields.
     *
     * @param buildingName Name of the building.
     * @param floorName    Name of the floor.
     * @param buildingId    Id of the building of the displayed map.
     * @param floorId       Id of the displayed floor.
     * @param latitude      Latitude of the current location.
     * @param longitude     Longitude of the current location.
     * @return a new ReportErrorFragment
     */
    public static ReportErrorFragment newInstance(final int buildingId, final String buildingName, final int floorId, final String floorName, final double latitude, final double longitude) {
        // Only the arguments survive the fragment being recreated; onCreate restores the fields
        // from them.
        Bundle args = new Bundle();
        args.putInt(REPORT_ERROR_EXTRA_BUILDING_ID, buildingId);
        args.putString(REPORT_ERROR_EXTRA_BUILDING_NAME, buildingName);
        args.putInt(REPORT_ERROR_EXTRA_FLOOR_ID, floorId);
        args.putString(REPORT_ERROR_EXTRA_FLOOR_NAME, floorName);
        args.putDouble(REPORT_ERROR_EXTRA_LATITUDE, latitude);
        args.putDouble(REPORT_ERROR_EXTRA_LONGITUDE, longitude);

        ReportErrorFragment fragment = new ReportErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through newInstance, so the arguments bundle exists.
        Bundle args = getArguments();
        mBuilding = args.getString(REPORT_ERROR_EXTRA_BUILDING_NAME);
        mFloor = args.getString(REPORT_ERROR_EXTRA_FLOOR_NAME);
        mBuildingId = args.getInt(REPORT_ERROR_EXTRA_BUILDING_ID, -1);
        mFloorId = args.getInt(REPORT_ERROR_EXTRA_FLOOR_ID, -1);
        // The defaults are the same sentinels newInstance uses, so missing and unknown values
        // behave alike.
        mLatitude = args.getDouble(REPORT_ERROR_EXTRA_LATITUDE, -Float.MAX_VALUE);
        mLongitude = args.getDouble(REPORT_ERROR_EXTRA_LONGITUDE, -Float.MAX_VALUE);
        mLocationString = args.getString(REPORT_ERROR_EXTRA_LOCATION);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.NORMAL;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.report_error;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getResources().getColor(R.color.sony_map_fragment_background_color);
    }

    @Override
    public void onViewCreated(final View fragmentView) {
        if (mLocationString != null) {
            final EditText editLocation  = (EditText) fragmentView.findViewById(R.id.location);
            editLocation.setText(mLocationString);
        }

        final View takePhotoButton = fragmentView.findViewById(R.id.take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // getActivity returns null if the fragment was detached by the time of the click,
                // and the click is then ignored.
                Context context = getActivity();
                if (context != null) {
                    takePhoto(context);
                }
            }
        });

        final View createEmailButton = fragmentView.findViewById(R.id.create_email);
        createEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                createEmail();
            }
        });
    }

    @Override
    public void refreshTitle() {
        getSonyMapActivity().setTitle(getString(R.string.report_error_title));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPhotoFile != null) {
            // Removes the temporary photo when the fragment goes away; a failed delete is ignored.
            if (!mPhotoFile.delete()) {
                // Nothing to do  here
            }
        }
    }

    private void takePhoto(final Context context) {
        // The same getReportErrorFile location is used here and in onPickedPhoto, so the finished
        // pick is looked for where the picker was told to write it.
        Intent intent = ImagePicker.getPickIntent(context, ImagePicker.getReportErrorFile(context));
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void onPickedPhoto(final Intent data) {
        Context context = getActivity();
        // Cleared first, so a failed pick or rename also clears the thumbnail and drops the
        // attachment.
        mPhotoFile = null;

        File defaultImageFile = ImagePicker.getReportErrorFile(context);

        if (ImagePicker.finishPickIntent(context, data, defaultImageFile)) {
            String mimeType;
            // Takes the type of a returned content URI from the resolver. It falls back to
            // image/jpeg when no URI comes back or the resolver does not know the type.
            if (data != null && data.getData() != null) {
                mimeType = context.getContentResolver().getType(data.getData());
                if (mimeType == null) {
                    mimeType = "image/jpeg";
                }
            } else {
                mimeType = "image/jpeg";
            }

            // For example, image/png gives "png", and the file becomes the default path plus
            // ".png".
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            File imageFile = new File(defaultImageFile.getPath() + "." + ext);

            // If the rename fails, mPhotoFile stays null, so no image is attached and the
            // thumbnail is cleared.
            boolean res = defaultImageFile.renameTo(imageFile);
            if (res) {
                mPhotoFile = imageFile;
            }

        }
        setThumbnail(mPhotoFile != null ? Uri.fromFile(mPhotoFile) : null);
    }

    private void setThumbnail(final Uri imageFile) {
        final View view = getView();
        if (view != null) {
            ImageButton photoButton = (ImageButton) view.findViewById(R.id.take_photo);
            if (imageFile != null) {
                // noCache keeps Ion from showing an earlier image cached under the same path,
                // because each new pick reuses the same file name.
                Ion.with(photoButton.getContext())
                        .load(imageFile.toString())
                        .noCache()
                        .intoImageView(photoButton);
            } else {
                photoButton.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
                // A cancelled pick leaves the earlier photo and its thumbnail as they were.
                if (resultCode == Activity.RESULT_OK) {
                    onPickedPhoto(data);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void createEmail() {
        final View view = getView();
        if (view != null) {
            EditText editLocation = (EditText) view.findViewById(R.id.location);
            String location = editLocation.getText().toString();
            EditText editDescription = (EditText) view.findViewById(R.id.description);
            String description = editDescription.getText().toString();
            Spinner spinner = (Spinner) view.findViewById(R.id.problem_spinner);
            Object selectedItem = spinner.getSelectedItem();
            // "none" is used when the spinner has no selection.
            String problemType = "none";
            if (selectedItem != null) {
                problemType = selectedItem.toString();
            }

            String emailAddress = getString(R.string.report_error_sonymap_email_address);
            // Compares the selected item id with the last position, so this relies on the
            // adapter's ids matching positions. Choosing the last entry keeps the app's own
            // address.
            if (spinner.getSelectedItemId() == spinner.getCount() - 1) {
                // Don't look in the map cache if the last problem type is selected
            } else {
                MapCacheHandler cacheHandler = MapCacheHandler.getInstance(getActivity());
                // -1 ids can find no cached data, and the default address is then kept.
                // getErrorEmail also keeps the default when there is no building or its error
                // e-mail is empty.
                SearchData floorSearchData = cacheHandler.getSearchDataFromBuildingAndFloor(mBuildingId, mFloorId);
                if (floorSearchData != null) {
                    emailAddress = floorSearchData.getErrorEmail(emailAddress);
                }
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");

            // EXTRA_EMAIL takes an array of recipients, here holding a single address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_error_title));

            // The body holds one "KEY: value" line per known field, for example "PROBLEM TYPE:
            // none", then "BUILDING: ...", and so on.
            String bodyText = "PROBLEM TYPE: " + problemType + "\n";

            if (location != null) {
                bodyText += "LOCATION: " + location + "\n";
            }
            if (mBuilding != null) {
                bodyText += "BUILDING: " + mBuilding + "\n";
            }
            if (mFloor != null) {
                bodyText += "FLOOR: " + mFloor + "\n";
            }
            if (mLatitude != -Float.MAX_VALUE) {
                // Stores the rounded value back in the field; rounding it again on a later send
                // leaves it unchanged.
                mLatitude = LocationShareUtils.round(mLatitude, REPORT_ERROR_NUMBER_OF_DECIMALS);
                bodyText += "LATITUDE: " + Double.toString(mLatitude) + "\n";
            }
            if (mLongitude != -Float.MAX_VALUE) {
                mLongitude = LocationShareUtils.round(mLongitude, REPORT_ERROR_NUMBER_OF_DECIMALS);
                bodyText += "LONGITUDE: " + Double.toString(mLongitude) + "\n";
            }
            if (description != null) {
                bodyText += "DESCRIPTION: " + description + "\n";
            }

            // The share link is added only when both ids and both coordinates are known.
            if (mBuildingId != -1 && mFloorId != -1 && mLatitude != -Float.MAX_VALUE && mLongitude != -Float.MAX_VALUE) {
                String link = LocationUri.getShareUrl("http://", mLocationString, mBuildingId, mFloorId, mLatitude, mLongitude, null);
                bodyText += "LINK: " + link + "\n";
            }

            // Lets the app that receives the mail read the FileProvider URI of the attached photo.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            if (mPhotoFile != null) {
                // The authority string must equal the one the FileProvider is registered under, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(view.getContext(), "io.incubation.smartoffice.fileprovider", mPhotoFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // The chooser result comes back with SEND_EMAIL_ACTIVITY_REQUEST_CODE and is not acted
            // on.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.report_error_title)),
                    SEND_EMAIL_ACTIVITY_REQUEST_CODE);
        }
    }
}
