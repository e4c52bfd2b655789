/*
 * A RelativeLayout that keeps RelativeLayout's own measuring and placement, with constructors for
 * code and for inflation with attributes.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SonyMapMapLayout extends RelativeLayout {

    public SonyMapMapLayout(Context context) {
        super(context);
    }

    public SonyMapMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fitToInsets(Rect insets, int toolbarHeight) {
    }
}
