/*
 * Places an image view at a fixed map point, reports the view as scaled, and forwards taps on it
 * to a listener together with that point. getView inflates the view and stores it, and setEnabled
 * changes that stored view, so setEnabled works only after getView has run.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.ViewOverlay;

import io.incubation.smartoffice.R;

public class MyDeskOverlay extends ViewOverlay {

    public interface OnMyDeskListener {
        void onMyDeskClicked(MyDeskOverlay mMyDeskOverlay, PointF point);
    }

    private PointF mPoint;
    private ImageView mView;
    private OnMyDeskListener mOnMyDeskListener;

    public MyDeskOverlay(PointF point, OnMyDeskListener listener) {
        mPoint = point;
        mOnMyDeskListener = listener;
    }

    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
        // A disabled view draws its image at alpha 32 of 255, so it looks faded.
        mView.setImageAlpha(enabled ? 255 : 32);
    }

    @Override
    public boolean isScaled() {
        return true;
    }

    @Override
    public float onComputeScale(float pxToMapUnits, float normFactor) {
        // The scale rises with normFactor; a normFactor of 0.5 gives 1.0.
        return 0.5f + normFactor;
    }

    @Override
    public PointF getPoint() {
        return mPoint;
    }

    @Override
    public View getView(Context context, MapView mapView) {
        mView = (ImageView) LayoutInflater.from(context).inflate(R.layout.my_desk_overlay, mapView, false);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnMyDeskListener.onMyDeskClicked(MyDeskOverlay.this, mPoint);
            }
        });
        return mView;
    }
}
