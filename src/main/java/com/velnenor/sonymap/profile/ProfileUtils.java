/*
 * Loads profile images and builds placeholder text for users without one. Other users' avatars are
 * fetched through UserService; the response body is decoded into a bitmap and passed to an
 * OnProfileImage callback, with null on any failure. The returned ProfileImageRequest lets the
 * caller cancel that call. The current user's image is decoded synchronously from a local file.
 */
package com.velnenor.sonymap.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.UserService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileUtils {

    private static final Class<?> TAG = ProfileUtils.class;

    /**
     * Returned for every name, so all placeholder bubbles share one color.
     */
    private static final int STATIC_BUBBLE_COLOR = 0xFF4C4D48;

    private ProfileUtils() {
        // Prevent instantiation
    }

    public static ProfileImageRequest loadProfileImage(Context context, String imageUrl,
                                                       final OnProfileImage callback) {

        ApplicationContext appContext = new ApplicationContext(context);
        UserService userService = UserService.getInstance(appContext);

        // The callback gets exactly one result: the decoded bitmap, or null for an HTTP error, an
        // IOException, undecodable bytes or a transport failure.
        Call<ResponseBody> avatar = userService.getAvatarImage(imageUrl, new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Bitmap bitmap = null;
                try {
                    if (response.isSuccessful()) {
                        InputStream stream = response.body().byteStream();
                        bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } else {
                        // An unsuccessful response's error body is closed so OkHttp can release
                        // the connection.
                        response.errorBody().close();
                    }
                } catch (IOException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(TAG, e);
                    }
                }
                callback.onCompleted(bitmap);
            }

            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onCompleted(null);
            }
        });

        return new ProfileImageRequest(avatar);
    }

    /**
     * Exposes only cancellation of the avatar call, so callers cannot touch the Retrofit Call
     * itself.
     */
    public static class ProfileImageRequest {
        private final Call<ResponseBody> mCall;
        
        ProfileImageRequest(Call<ResponseBody> call) {
            mCall = call;
        }

        public void cancel() {
            mCall.cancel();
        }
    }

    public interface OnProfileImage {
        public void onCompleted(Bitmap bitmap);
    }

    /**
     * Runs on the calling thread and calls the callback before returning. A file URI is decoded
     * from its path. Any other scheme falls back to the cached image file in ImagePicker's folder.
     * decodeFile gives null when the file is missing, so the callback can receive null.
     */
    public static void loadMyProfileImage(Context context, String imageUrl, OnProfileImage callback) {

        Uri imageUri = Uri.parse(imageUrl);
        Bitmap myBitmap;
        if ("file".equals(imageUri.getScheme())) {
            myBitmap = BitmapFactory.decodeFile(imageUri.getPath());
        } else {
            File file = ImagePicker.getCachedImageFile(context);
            myBitmap = BitmapFactory.decodeFile(file.getPath());
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "current user has unexpected avatarUrl=" + imageUrl);
            }
        }
        callback.onCompleted(myBitmap);
    }

    /**
     * Two words or more give the first letters of the first and last words, for example "ada de
     * lovelace" gives "AL". A single word gives its first two characters taken from the original
     * input, not the upper-cased copy, so "bob" gives "bo".
     */
    public static String getInitials(String name) {
        String userNameUpperCase = name.trim().toUpperCase(Locale.getDefault());
        String textImage;
        // Splitting on runs of whitespace after trim means no piece is empty when there are two or
        // more words, so charAt(0) cannot fail there.
        String[] splitName = userNameUpperCase.split("\\s+", 0);

        if (splitName.length == 1) {
            if (name.length() > 2) {
                textImage = name.substring(0, 2);
            } else {
                textImage = name;
            }
        } else {
            char textImageFirstChar = splitName[0].charAt(0);
            char textImageSecondChar = splitName[splitName.length - 1].charAt(0);
            textImage = "" + textImageFirstChar + textImageSecondChar;
        }

        return textImage;
    }

    /**
     * The argument is ignored.
     */
    public static int getColorForName(String text) {
        return STATIC_BUBBLE_COLOR;
    }
}
