/*
 * Helpers for filling TextViews in action-layer views: one turns a range of text into a click
 * target drawn without an underline, the other puts a tinted icon at the start edge of a TextView.
 */
package com.velnenor.sonymap.actionlayer;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ActionLayerUtil {

    public static void setTextLink(final TextView tv, final String text, final View.OnClickListener listener) {
        // Links the whole string, from 0 to its length; an empty string gives a zero-length span.
        setTextLink(tv, text, 0, text.length(), listener);
    }


    public static void setTextLink(final TextView tv, final String text, final int linkStart, final int linkEnd, final View.OnClickListener listener) {
        final SpannableString ss = new SpannableString(text);

        // The span forwards clicks to the listener; updateDrawState keeps the default link styling
        // from super and then turns off only the underline.
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(final View textView) {
                listener.onClick(textView);
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link; for "Sign in
        // now" with range 0 to 7 only "Sign in" is clickable, and a range outside the text makes
        // setSpan throw.
        ss.setSpan(clickableSpan, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ss);
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan, so the
        // listener would never be called.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void addTintedDrawable(final TextView textView,
            final Drawable drawable, final @ColorInt int color) {
        final Drawable drawableCompat = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawableCompat, color);
        // The relative start slot follows layout direction (left in LTR, right in RTL), intrinsic
        // bounds give the icon its own size, and the other three slots are cleared.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableCompat, null, null, null);
    }
}
