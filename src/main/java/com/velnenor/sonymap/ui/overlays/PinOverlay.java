/*
 * Shows a fixed image resource at a map point, with no scaling and a vertical anchor of 1 at the
 * pin's tip. Each getView call builds a new ImageView from the resource id.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.ViewOverlay;

public class PinOverlay extends ViewOverlay {

    private final PointF mPoint;
    private final int mResId;

    public PinOverlay(PointF point, int resId) {
        mPoint = point;
        mResId = resId;
    }

    @Override
    public boolean isScaled() {
        return false;
    }

    @Override
    public float onComputeScale(float pxToMapUnits, float normFactor) {
        // Together with isScaled returning false, this fixed scale of 1 means zoom does not resize
        // the pin.
        return 1;
    }

    @Override
    public PointF getPoint() {
        return mPoint;
    }

    @Override
    public float getAnchorY(View view) {
        //Anchor at the tip of the pin:
        return 1;
    }

    @Override
    public View getView(Context context, MapView mapView) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(mResId);
        return imageView;
    }
}
