package com.ericsson.android.indoormaps.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.ericsson.android.indoormaps.utils.FileHelper;
import com.ericsson.indoormaps.style.Style;
import com.velnenor.debug.Debug;

import java.util.HashMap;

/**
 * Holding nodes bitmap images.
 * 
 */
public class IconData {
    
    /**
     * One shared instance, created lazily by getInstance().
     */
    private static IconData mInstance = null;
    private HashMap<String, Bitmap> mImages;
    private Bitmap mDefaultIcon = null;
    
    private IconData() {
        // reset() replaces only the image map. The default icon set earlier is kept.
        reset();
    }
    
    /**
     * Get singleton instance
     * @return
     */
    public static IconData getInstance() {
        if (mInstance == null) {
            mInstance = new IconData();
        }
        return mInstance;
    }
    
    public void reset() {
        mImages = new HashMap<String, Bitmap>();
    }
    
    /**
     * Get bitmap for looked up image url key. If not found return default bitmap.
     * @param imageKey
     * @return
     */
    public Bitmap getBitmap(final String imageKey) {
        Bitmap bitmap = mImages.get(imageKey);
        
        if (bitmap == null) {
            // This is still null if setDefaultIcon() was never called.
            bitmap = mDefaultIcon;
        }
        
        return bitmap;
    }
    
    /**
     * @param style The style to use
     * @param context An android context
     * @return Bitmap The bitmap for the style.
     */
    public Bitmap getBitmap(final Style style, final Context context) {
        Bitmap bitmap = null;
        if (style != null) {
            // First check if the icon url is available
            String imageUrl = style.getTags().get("icon_url");
            if (imageUrl != null) {
                bitmap = mImages.get(imageUrl);
                // If no icon is cached try to read a previously downloaded image
                if (bitmap == null && context != null) {
                    FileHelper fileHelper = new FileHelper(context);
                    bitmap = fileHelper.readDownloadedImage(context.getResources(), imageUrl);
                    // Only successful reads are cached, so a missing file is looked for again on
                    // every call.
                    if (bitmap != null) {
                        // Save icon on success
                        mImages.put(imageUrl, bitmap);
                        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "IconData.getBitmap() read image from SD card! url: " + imageUrl);   
                    }
                }
            } 
            // If failure, check if there is an icon stored for the style key
            if (bitmap == null) {
                bitmap = mImages.get(style.getKey());
            }
        }
        // If failure, use the default icon
        if (bitmap == null) {
            bitmap = mDefaultIcon;
        }
        return bitmap;
    }
    
    /**
     * Add new bitmap icon with icon url key.
     * @param key icon url
     * @param pin icon bitmap
     */
    public void addBitmap(final String key, final Bitmap pin) {      
        mImages.put(key, pin);      
    }
    
    /**
     * Check if an icon is stored for key
     * @param key icon url
     * @return
     */
    public boolean contains(String key) {
        return mImages.containsKey(key);
    }
    
    /**
     * Set custom default bitmap for image tags that were not downloaded
     * @param bitmap default icon image
     */
    public void setDefaultIcon(Bitmap bitmap) {
        mDefaultIcon = bitmap;
    }
    
    /**
     * Get current custom default icon
     * @return bitmap custom default icon
     */
    public Bitmap getDefaultIcon() {
        return mDefaultIcon;
    }

}
