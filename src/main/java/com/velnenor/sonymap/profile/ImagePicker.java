/*
 * Supports choosing a profile photo: building intents to pick an existing image or take one with
 * the camera, copying a picked content URI into a local file, starting a square crop, and turning
 * the crop into a small square bitmap. All working files sit in one folder under the app cache
 * dir. handleCropResult reads the cropped file but takes its rotation from the uncropped file's
 * EXIF data. For the rotation to apply, the crop must run from getUncroppedFile to getCroppedFile.
 * cleanup then deletes those two working files.
 */
package com.velnenor.sonymap.profile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.ui.UiUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    public static final String FILE_PROFILE_PENDING = "pending";
    /**
     * Name of the folder under the cache dir that holds the uncropped, cropped, cached and
     * report-error files.
     */
    public static final String DIR_PICKED_IMAGES = "picked-images";
    public static final String FILE_PROFILE_UNCROPPED = "uncropped";
    public static final String FILE_PROFILE_CROPPED = "cropped";
    public static final String FILE_REPORT_ERROR = "report-error";
    /**
     * The file name of the current profile image in the app specific storage.
     */
    public static final String FILE_PROFILE_CACHED = "cached";

    private ImagePicker() {

    }

    /**
     * The camera app writes its photo straight into the given file through a FileProvider content
     * URI, so no copy step is needed afterwards.
     */
    public static Intent getCaptureIntent(Context context, File uncropped) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // FileProvider only builds a URI when this authority matches a declared provider and the
        // file lies under one of the paths it exposes; otherwise it throws
        // IllegalArgumentException.
        Uri outputImagePath = FileProvider
                .getUriForFile(context, "io.incubation.smartoffice.fileprovider", uncropped);
        // Android applies the read/write grant flags to the intent's data and ClipData, not to
        // extras, so the URI is also placed here to let the camera app write to it.
        captureIntent.setClipData(ClipData.newRawUri(null, outputImagePath));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputImagePath);

        return captureIntent;
    }

    public static Intent getPickIntent(Context context) {
        Intent intent = new Intent();
        intent.setType("image/*");
        // From KitKat the storage access framework's ACTION_OPEN_DOCUMENT is used; older releases
        // fall back to ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        return intent;
    }

    /**
     * Index 0 is the pick intent and index 1 the capture intent, which targets the given file.
     */
    public static Intent[] getIntents(Context context, File uncropped) {
        return new Intent[] {
                getPickIntent(context),
                getCaptureIntent(context, uncropped)
        };
    }

    public static File getPickedDir(Context context) {
        File dir = new File(context.getCacheDir(), DIR_PICKED_IMAGES);
        // mkdirs also returns false when the folder already exists, so its result is ignored; if
        // creation really failed, the returned folder does not exist and later file writes fail.
        if (!dir.mkdirs()) {
            // perhaps dir exists
        }
        return dir;
    }

    public static File getUncroppedFile(Context context) {
        return new File(getPickedDir(context), FILE_PROFILE_UNCROPPED);
    }

    public static File getCroppedFile(Context context) {
        return new File(getPickedDir(context), FILE_PROFILE_CROPPED);
    }

    public static File getReportErrorFile(Context context) {
        return new File(getPickedDir(context), FILE_REPORT_ERROR);
    }

    /**
     * Get location of the custom profile image in app specific storage.
     *
     * @param context The Context of the application.
     * @return File where profile image should be stored.
     */
    public static File getCachedImageFile(Context context) {
        return new File(getPickedDir(context), FILE_PROFILE_CACHED);
    }

    /**
     * Copies the content behind the result's data URI into copyTo. When there is no intent or no
     * URI it copies nothing and still returns true. It returns false when the resolver gives no
     * stream or when copying throws.
     */
    public static boolean finishIntent(Context context, Intent data, File copyTo) {
        if (data == null || data.getData() == null) {
            return true;
        }
        InputStream input = null;
        OutputStream output = null;
        boolean copied;
        try {
            ContentResolver resolver = context.getContentResolver();
            input = resolver.openInputStream(data.getData());
            if (input == null) {
                return false;
            }
            // Opening the output this way truncates any earlier file at copyTo; if copying fails
            // partway, the partial file stays on disk.
            output = new FileOutputStream(copyTo);
            copyStream(output, input);
            copied = true;
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(ImagePicker.class, "failed to copy " + data.getData(), e);
            }
            copied = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return copied;
    }

    public static void startCrop(Context context, File src, File dst, Fragment target) {
        Uri srcUri = Uri.fromFile(src);
        Uri dstUri = Uri.fromFile(dst);
        Crop.of(srcUri, dstUri).asSquare().start(context, target);
    }

    public static void startCrop(File src, File dst, Activity activity) {
        Uri srcUri = Uri.fromFile(src);
        Uri dstUri = Uri.fromFile(dst);
        Crop.of(srcUri, dstUri).asSquare().start(activity);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Undefined, normal and
     * mirrored orientations give 0, and so does a read error, which is logged.
     */
    private static int getExifRotation(File image) {
        int degrees = 0;
        if (image == null) {
            return 0;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(image.getAbsolutePath());
            switch (exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Debug.D.logE(ImagePicker.class, "Error getting Exif data", e);
        }
        return degrees;
    }

    /**
     * Copies in 10240-byte chunks until read returns -1; it neither flushes nor closes, so the
     * caller must close both streams.
     */
    private static void copyStream(OutputStream output, InputStream input) throws IOException {
        byte[] buffer = new byte[10240];
        for (int len = input.read(buffer); len != -1; len = input.read(buffer)) {
            output.write(buffer, 0, len);
        }
    }

    /**
     * Returns a square bitmap PREFERRED_PROFILE_IMAGE_SIZE pixels wide, or null when the cropped
     * file cannot be opened or decoded.
     */
    public static Bitmap handleCropResult(Context context, Intent data) {
        // Stays null when the cropped file is missing (FileNotFoundException) or cannot be decoded
        // as an image.
        Bitmap scaledImage = null;
        File croppedFile = getCroppedFile(context);
        File uncroppedFile =getUncroppedFile(context);
        int degrees = getExifRotation(uncroppedFile);

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(croppedFile);
            Bitmap croppedBitmap = BitmapFactory.decodeStream(inputStream);
            if (croppedBitmap != null) {
                scaledImage = scalePickedImage(croppedBitmap, degrees);
            }

        } catch (FileNotFoundException e) {
            Debug.D.logE(ImagePicker.class, "failed to read crop result", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return scaledImage;
    }

    private static final int PREFERRED_PROFILE_IMAGE_SIZE = 330;

    /**
     * Draws the bitmap into a new 330x330 ARGB_8888 canvas using the matrix that
     * UiUtils.computeCenterCrop fills for that size. The rotation is then added about the centre
     * (165, 165). For example, an EXIF value of 90 turns the scaled crop a quarter turn in place,
     * so the square output keeps its bounds. Filtering smooths the down-scaling.
     */
    private static Bitmap scalePickedImage(Bitmap bitmap, int rotation) {
        int size = PREFERRED_PROFILE_IMAGE_SIZE;
        Bitmap scaled = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        UiUtils.computeCenterCrop(size, size, bitmap, matrix);
        matrix.postRotate(rotation, size / 2f, size / 2f);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, matrix, paint);
        return scaled;
    }

    /**
     * Deletes only the uncropped and cropped working files; the cached profile image and the
     * report-error file are kept. A failed delete, such as for a file never written, is ignored.
     */
    public static void cleanup(Context context) {
        if (!getUncroppedFile(context).delete()) {
            // perhaps not yet written
        }
        if (!getCroppedFile(context).delete()) {
            // perhaps not yet written
        }
    }
}
