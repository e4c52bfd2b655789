/*
 * After inflation the layout finds its base_fragment_view_wrap child. fitToInsets then applies
 * window insets to that child as padding.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import io.incubation.smartoffice.R;

public class SonyMapBaseLayout extends RelativeLayout {

    private View mViewWrap;

    public SonyMapBaseLayout(Context context) {
        super(context);
    }

    public SonyMapBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A missing child fails here, at inflation, rather than later in fitToInsets.
        mViewWrap = nullCheck(findViewById(R.id.base_fragment_view_wrap));
    }

    private static <T> T nullCheck(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public void fitToInsets(Rect insets) {
        // Replaces the child's existing padding on all four sides with the inset values.
        mViewWrap.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

}
