package com.ericsson.android.indoormaps.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

    private final String storageDirectory;

    public FileHelper(Context c) {
	storageDirectory = getDataDirectory(c);
    }

    /**
     * Constructs the local path of the downloaded image from its url
     * 
     */
    public String getFilePath(String url) {
	return Uri.encode(storageDirectory + "/" + url.replace("http://", "").replace("https://", ""), "./");
    }

    public Bitmap readDownloadedImage(Resources res, String url) {
	Bitmap bitmap;
	// Asset URLs are read from the APK through the AssetManager; every other URL is looked up in
	// the download directory.
	if (url.startsWith("file:///android_asset")) {
	    Uri uri = Uri.parse(url);
	    InputStream is = null;
	    try {
		is = res.getAssets().open(uri.getPath().replace("/android_asset/", ""));
		// decodeStream returns null for data it cannot decode, so callers get null both for a
		// missing asset and for a bad image.
		bitmap = BitmapFactory.decodeStream(is);
	    } catch (IOException e) {
		bitmap = null;
	    } finally {
		if (is != null) {
		    try {
			is.close();
		    } catch (IOException e) {
		    }
		}
	    }
	} else {
	    // decodeFile returns null when the file is absent or undecodable.
	    bitmap = BitmapFactory.decodeFile((getFilePath(url)));
	}
	return bitmap;
    }

    /**
     * @return the images directory inside the data directory of this application.
     */
    private String getDataDirectory(Context c) {
	// Find the high-level data directory for this app, as that's
	// where we store our images.
	return c.getApplicationInfo().dataDir + "/images";
    }
}
