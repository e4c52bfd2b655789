/*
 * Shows the result of a tag search at the ACTION level. The card has a circled label icon, the tag
 * text as a link, and a line giving the tag count with either a single floor name or a link to the
 * floor list. Both links pass the tag text to their own listener. While the layer is started, the
 * supplied tag overlay is installed on the map at the TAGS_OVERLAY level, and it is cleared on
 * stop. A private drawable draws the icon centered on a grey disc.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ericsson.android.indoormaps.MapView;
import com.velnenor.sonymap.ui.FloorTaggedData;
import com.velnenor.sonymap.ui.dialog.ShowTagFloorsDialogHelper;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.ui.overlays.TagLocationsOverlay;

import io.incubation.smartoffice.R;

public class TagLocationsActionLayer extends ActionLayer {

    private final TagLocationsOverlay mOverlay;
    private final ShowTagFloorsDialogHelper.TagFloorMessageData mData;
    private final DivLayoutUtils.DivClickCallbacks<String> mFloorsListener;
    private final DivLayoutUtils.DivClickCallbacks<String> mTagListener;

    public TagLocationsActionLayer(TagLocationsOverlay overlay,
                                   ShowTagFloorsDialogHelper.TagFloorMessageData data,
                                   DivLayoutUtils.DivClickCallbacks<String> floorsListener,
                                   DivLayoutUtils.DivClickCallbacks<String> tagListener) {
        mOverlay = overlay;
        mFloorsListener = floorsListener;
        mTagListener = tagListener;
        mData = data;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.tag_locations_action_layer, container, false);

        ImageView icon = (ImageView)view.findViewById(com.velnenor.nlp.R.id.icon);
        setTagImage(icon);

        // floorsCount is the number of floors, while tagsCount sums the tagged items over all
        // floors; for example, two floors with 3 and 4 items give 7.
        int floorsCount = mData.mList.size();
        int tagsCount = countTags(mData);

        final String tagText = mData.mTag;
        TextView text1 = (TextView)view.findViewById(R.id.text1);
        ActionLayerUtil.setTextLink(text1, tagText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTagListener.onDivClickDone(v, tagText);
            }
        });

        TextView text2 = (TextView)view.findViewById(com.velnenor.nlp.R.id.text2);

        Context c = getContext();
        // With several floors, only the trailing floors phrase becomes the link. Its range runs
        // from the text length minus the phrase length to the end: for example, a 30-character
        // text with a 9-character phrase links characters 21 to 30. This relies on the formatted
        // string ending with that phrase.
        if (floorsCount > 1) {
            String floorsText = c.getString(R.string.tags_multiple_floors);
            String text2Text = c.getString(R.string.nbr_tags_at_location,  tagsCount, floorsText);
            int start = text2Text.length() - floorsText.length();
            int end = text2Text.length();
            ActionLayerUtil.setTextLink(text2, text2Text, start, end, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFloorsListener.onDivClickDone(v, tagText);
                }
            });
        } else if (floorsCount == 1) {
            String floorName = mData.mList.get(0).mFloorName;
            String text2Text = c.getString(R.string.nbr_tags_at_location,  tagsCount, floorName);
            text2.setText(text2Text);
        }

        Button close = (Button)view.findViewById(R.id.close);
        Resources res = getContext().getResources();
        ActionLayerUtil.addTintedDrawable(close,
                res.getDrawable(R.drawable.ic_clear_white_18dp),
                res.getColor(R.color.sony_map_accent));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    private void setTagImage(ImageView icon) {
        Resources resources = getContext().getResources();
        Drawable drawable = resources.getDrawable(R.drawable.ic_label);
        icon.setImageDrawable(new IconCircleDrawable(drawable));
    }

    private int countTags(ShowTagFloorsDialogHelper.TagFloorMessageData data) {
        int count = 0;
        for(FloorTaggedData floorData : data.mList) {
            // Each floor contributes the size of its mCompositeData to the total count.
            count += floorData.mCompositeData.size();
        }
        return count;
    }

    @Override
    public void onStart() {
        // This is paired with onStop, which clears the same overlay level.
        getMapController().setExtraOverlay(mOverlay, MapView.OverlayLevel.TAGS_OVERLAY);
    }

    @Override
    public void onStop() {
        getMapController().setExtraOverlay(null, MapView.OverlayLevel.TAGS_OVERLAY);
    }

    /**
     * Draws a filled grey circle that fits the shorter side of its bounds, with the wrapped icon
     * centered at its intrinsic size. setAlpha and setColorFilter ignore their arguments.
     */
    private static class IconCircleDrawable extends Drawable {
        private static final int BACKGROUND = 0xFFA0A0A0;

        private Drawable mIcon;
        private Paint mPaint;

        public IconCircleDrawable(Drawable icon) {
            mIcon = icon;
            mPaint = new Paint();
            mPaint.setColor(BACKGROUND);
            mPaint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The radius is half the shorter side; for example, 48×40 bounds give a radius of 20.
            float r = Math.min(bounds.width(), bounds.height()) / 2.0f;
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), r, mPaint);

            int width = mIcon.getIntrinsicWidth();
            int height = mIcon.getIntrinsicHeight();
            // The icon keeps its intrinsic size and is centered by integer division. For example,
            // a center x of 24 and an icon width of 24 give a left edge of 12. An icon larger than
            // the bounds extends past them.
            int left = bounds.centerX() - width / 2;
            int top = bounds.centerY() - height / 2;
            mIcon.setBounds(left, top, left + width, top + height);
            mIcon.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Translucent is reported because the area outside the circle is left undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
