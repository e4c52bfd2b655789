/*
 * Static helpers for system bar setup, themed inflation, icon tinting, center-crop matrices and
 * selectable or inset drawables. The system-UI methods set flags on a SystemUiVisibilityWrapper
 * and finish with apply(); the translucency path also edits window attributes directly through
 * setWindowFlag and setSomcFullTransparency. The other helpers are independent of each other and
 * keep no state.
 */
package com.velnenor.sonymap.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import io.incubation.smartoffice.R;

public class UiUtils {

    public static void setupSystemUI(View root, SonyMapActivity activity) {
        SystemUiVisibilityWrapper apiWrapper = SystemUiVisibilityWrapper.newInstance(root);
        // Requests that content lay out behind the status and navigation bars.
        apiWrapper.setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true)
                  .setVisibilityFlag(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, true);
        apiWrapper.apply();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setSystemUITranslucent(View root, Activity activity, boolean translucent) {
        SystemUiVisibilityWrapper apiWrapper = SystemUiVisibilityWrapper.newInstance(root);
        // Lollipop and later toggle only the translucent navigation flag, KitKat toggles status
        // and navigation together, and older releases change no flags but still reach apply().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(activity, translucent, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            setSomcFullTransparency(apiWrapper, translucent);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            setWindowFlag(activity, translucent, flags);
            setSomcFullTransparency(apiWrapper, translucent);
        }
        // Force apply be called immediately
        apiWrapper.apply();
    }

    private static void setWindowFlag(Activity activity, boolean on, int flags) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Setting ORs the bits in and clearing ANDs with their complement, so other window flags
        // are kept; the attributes must be set back for the window to take the change.
        if (on) {
            winParams.flags |= flags;
        } else {
            winParams.flags &= ~flags;
        }
        win.setAttributes(winParams);
    }

    private static void setSomcFullTransparency(SystemUiVisibilityWrapper wrapper, boolean translucent) {
        // Opacity values understood by the wrapper: -1 when off, -2 when translucent.
        int translucency = -1;
        if (translucent) {
            translucency = -2;
        }
        // The opacity is set only when the wrapper reports support for that value.
        if (wrapper.supportsTranslucentBackgroundOpacity(translucency)) {
            wrapper.setTranslucentBackgroundOpacity(translucency);
        }
    }

    public static LayoutInflater getThemedLayoutInflater(LayoutInflater inflater, int theme) {
        // The inflater comes from a ContextThemeWrapper, so views it inflates use the given theme
        // over the original context.
        return (LayoutInflater) new ContextThemeWrapper(inflater.getContext(), theme)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static void setColoredIcon(View view, int resId, int color) {
        ImageView icon = (ImageView) view;
        icon.setImageResource(resId);
        // LightingColorFilter multiplies each color channel by 0 and then adds the given color, so
        // every pixel takes that color while keeping its alpha; mutate() keeps the tint off other
        // users of the same drawable resource.
        ColorFilter whiteToGray = new LightingColorFilter(0, color);
        icon.getDrawable().mutate().setColorFilter(whiteToGray);
    }

    /**
     * Fills out with a scale that covers w by h and a shift that centers the overflow. For a
     * 200x100 area and a 100x100 bitmap, sx = 2, sy = 1 and scale = 2; the scaled bitmap is 200
     * tall, and the shift (1 - 2) * 100 / 2 = -50 moves it up so its middle 100 rows show.
     */
    public static void computeCenterCrop(int w, int h, Bitmap bm, Matrix out) {
        float sx = w * 1.0f / bm.getWidth();
        float sy = h * 1.0f / bm.getHeight();
        float scale = Math.max(sx, sy);
        out.setScale(scale, scale);
        if (sx > sy) {
            float shift = sy - sx;
            out.postTranslate(0.0f, shift * bm.getHeight() / 2.0f);
        } else {
            float shift = sx - sy;
            out.postTranslate(shift * bm.getWidth() / 2.0f, 0.0f);
        }
    }

    public static Drawable makeSelectable(Context ctx, Drawable drawable, Drawable mask) {
        // On Lollipop and later the ripple uses the accent color and the mask; earlier releases
        // ignore the mask and stack the theme's selectableItemBackground over the drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList accent = ctx.getResources().getColorStateList(R.color.sony_map_accent);
            return new RippleDrawable(accent, drawable, mask);
        } else {
            int[] attrs = new int[] {
                android.R.attr.selectableItemBackground
            };
            TypedArray ta = ctx.obtainStyledAttributes(attrs);
            Drawable d = ta.getDrawable(0);
            ta.recycle();
            Drawable[] layer = new Drawable[] {
                drawable, d
            };
            LayerDrawable layerDrawable = new LayerDrawable(layer);
            return layerDrawable;
        }
    }

    public static int getThemeWindowBackgroundColor(Context ctx) {
        int[] attrs = new int[]{android.R.attr.windowBackground};
        TypedArray ta = ctx.obtainStyledAttributes(attrs);
        Drawable windowBackground = ta.getDrawable(0);
        ta.recycle();
        // A null or non-color background fails the instanceof check and throws.
        if (windowBackground instanceof ColorDrawable) {
            return ((ColorDrawable)windowBackground).getColor();
        } else {
            throw new IllegalStateException("window background is not a simple color");
        }
    }

    public static Drawable makeInsetDrawable(Context context, int drawableResId, float insetDp) {
        Drawable iconDrawable = AppCompatDrawableManager.get().getDrawable(context, drawableResId);
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, truncated to 5 px,
        // inset equally on all four sides.
        int insetPx = (int) (insetDp * context.getResources().getDisplayMetrics().density + 0.5f);
        return new InsetDrawable(iconDrawable, insetPx);
    }
}
