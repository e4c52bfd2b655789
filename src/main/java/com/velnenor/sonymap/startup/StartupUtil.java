/*
 * Static helpers for clamped linear interpolation and for drawing a drawable once into a bitmap.
 */
package com.velnenor.sonymap.startup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class StartupUtil {

    private StartupUtil() { // static util methods only
    }

    /**
     * Example: from 0 to 100 over t in [0.2, 0.6] with t=0.4 gives (0.4-0.2)/0.4 = 0.5, so 50.
     */
    public static float clampInterpolate(float from, float to, float min, float max, float t) {
        if (t <= min) {
            return from;
        } else if (t >= max) {
            return to;
        } else {
            return lerp(from, to, (t - min) / (max - min));
        }
    }

    public static float lerp(float from, float to, float t) {
        return from * (1f - t) + to * t;
    }

    /**
     * The bitmap is as large as the bounds, and the translate maps the bounds' top-left to the
     * bitmap origin. Empty bounds make createBitmap throw IllegalArgumentException.
     */
    public static Bitmap cacheVectorDrawable(Drawable drawable) {
        Rect bounds = drawable.getBounds();
        final Bitmap bm = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        canvas.translate(-bounds.left, -bounds.top);
        drawable.draw(canvas);
        return bm;
    }
}
