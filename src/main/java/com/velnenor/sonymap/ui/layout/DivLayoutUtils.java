/*
 * Inflates tag-like text items into a DivLayout. Each item is coloured from DivColor, can be
 * truncated to a pixel width, and can be clickable with a typed data value. The addDiv overloads
 * fill in defaults and funnel into the last one, which builds the view and appends it to the
 * layout.
 */
package com.velnenor.sonymap.ui.layout;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.incubation.smartoffice.R;

public class DivLayoutUtils {

    public interface DivClickCallbacks<T> {
        void onDivClickDone(View v, T data);
    }

    /**
     * Each constant carries an ARGB text color, applied with setTextColor.
     */
    public enum DivColor {

        TAG_CLICKABLE(0xFF19A186),
        TAG_DISABLED(0xFF606060),

        EMAIL(0xFF777777),
        INFO(0xFF000000),
        PERSON(0xFFFF6B40),
        PLACE(0xFF3C9DD0);

        final int mFgColor;

        DivColor(final int fg) {
            mFgColor = fg;
        }

        public int getColor() {
            return mFgColor;
        }

    }

    /**
     * Fixes the item's text view to exactly maxWidth pixels; the item must contain a view with id
     * div_text.
     */
    public static void constrainDiv(View div, int maxWidth, TextUtils.TruncateAt where) {
        TextView addedText = (TextView) div.findViewById(R.id.div_text);
        addedText.setWidth(maxWidth);
    }

    public static View addDiv(DivLayout divLayout, LayoutInflater inf, String data, DivColor c,
                              DivClickCallbacks<String> listener) {
        // The displayed string is also passed as the callback data.
        return addDiv(divLayout, inf, data, data, c, listener);
    }

    public static <T> View addDiv(DivLayout divLayout, LayoutInflater inf, String text, T data, DivColor c,
                                  DivClickCallbacks<T> listener) {
        // -1 means no truncation width, so the text is shown in full.
        return addDiv(divLayout, inf, text, -1, null, data, c, listener);
    }

    public static <T> View addDiv(DivLayout divLayout, LayoutInflater inf, String text, int textMaxWidth,
                                  TextUtils.TruncateAt ellipse, T data, DivColor c,
                                  DivClickCallbacks<T> listener) {
        return addDiv(divLayout, inf, R.layout.div_item_general, text, textMaxWidth, ellipse, data, c, listener);
    }

    /**
     * The item is inflated without attaching so it gets layout params from its own layout, then
     * appended as the DivLayout's last child. With textMaxWidth 0 or more, the text is
     * pre-ellipsized at the given position to fit that many pixels using the view's paint, and the
     * view's own ellipsizing is switched off. Color and data are tagged on the text view, not on
     * the returned root, and the click callback receives that text view.
     */
    public static <T> View addDiv(DivLayout divLayout, LayoutInflater inf, int layout, CharSequence text,
                                  int textMaxWidth, TextUtils.TruncateAt ellipse, final T data, DivColor c,
                                  final DivClickCallbacks<T> listener) {
        View v = inf.inflate(layout, divLayout, false);

        TextView tv = (TextView) v.findViewById(R.id.div_text);

        if (textMaxWidth > -1) {
            text = TextUtils.ellipsize(text, tv.getPaint(), textMaxWidth, ellipse);
            tv.setEllipsize(null);
        }

        tv.setTextColor(c.mFgColor);

        tv.setTag(R.id.div_color_tag, c);
        tv.setText(text);

        if (listener != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDivClickDone(view, data);
                }
            });
        } else {
            tv.setClickable(false);
        }

        tv.setTag(R.id.div_data_tag, data);

        divLayout.addView(v);

        return v;
    }
}
