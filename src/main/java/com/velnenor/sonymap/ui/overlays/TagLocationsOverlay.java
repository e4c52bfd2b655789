/*
 * Draws a filled circle for each person tag on the floor currently shown, and turns touches on
 * those circles into a highlight or a person dialog. draw picks the first FloorTaggedData entry
 * whose building and floor ids match the map data. It projects each CompositeData geo point to
 * screen space through the Projection and Camera, paints it, and records the norm factor so the
 * touch handlers test against the same radius. onDown selects the touched tag and onActionUp
 * clears it, each forcing a redraw, while onSingleTapUp opens the person dialog.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Overlay;
import com.ericsson.android.indoormaps.Projection;
import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.android.indoormaps.renderer.Camera;
import com.ericsson.android.indoormaps.renderer.Vec2;
import com.ericsson.indoormaps.model.Location;
import com.ericsson.indoormaps.model.Point;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.ui.CompositeData;
import com.velnenor.sonymap.ui.FloorTaggedData;
import com.velnenor.sonymap.ui.dialog.ShowPersonDialogHelper;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Tag locations overlay. which will show fellow employee tags etc.
 */
public class TagLocationsOverlay extends Overlay {

    /**
     * Base radius of a tag circle, scaled by norm factor and density
     */
    private static final float DIV_CIRCLE_RADIUS = 62.0f;

    /**
     * Reference to host activity
     */
    private final SonyMapActivity mAct;

    /**
     * List of tags to draw
     */
    private final List<FloorTaggedData> mTags;

    /**
     * tags painter
     */
    private static Paint sTagPaint = new Paint();

    /**
     * selected tag painter
     */
    private static Paint sSelectedTagPaint = new Paint();

    /**
     * text
     */
    private String mTagText;

    /**
     * scaled density of this device
     */
    private float mScaledDensity;

    /**
     * Current normalized factor
     */
    private float mCurrentNormFactor = 1.0f;

    /**
     * Currently selected (clicked) user, null otherwise
     */
    private volatile CompositeData mSelectedUser;

    static {
        // Both paints are static, so every overlay instance shares them; they differ only in
        // colour.
        sTagPaint.setColor(DivLayoutUtils.DivColor.PERSON.getColor());
        sTagPaint.setStyle(Paint.Style.FILL);
        sTagPaint.setAntiAlias(true);

        sSelectedTagPaint.setColor(DivLayoutUtils.DivColor.TAG_CLICKABLE.getColor());
        sSelectedTagPaint.setStyle(Paint.Style.FILL);
        sSelectedTagPaint.setAntiAlias(true);
    }

    /**
     * Creates the overlay
     *
     * @param mapView fragment hosting the map
     * @param tags tags to draw
     * @param tagText tag text
     */
    public TagLocationsOverlay(MapViewFragment mapView, List<FloorTaggedData> tags, String tagText) {
        super();
        mAct = mapView.getSonyMapActivity();
        // The caller's list is kept by reference, and getTagsList hands back that same list.
        mTags = tags;

        // Scaled density multiplies the circle radius in drawing and in hit tests, so circles
        // scale with the display.
        Resources res = mAct.getResources();
        mTagText = tagText;
        if (tagText != null) {
            DisplayMetrics dm = res.getDisplayMetrics();
            mScaledDensity = dm.scaledDensity;
        } else {
            mScaledDensity = res.getDisplayMetrics().scaledDensity;
        }
    }

    /**
     * Get the tag text
     *
     * @return String with tag text
     */
    public String getTagText() {
        return mTagText;
    }

    /**
     * Get the tags
     *
     * @return list of floor tagged data tags
     */
    public List<FloorTaggedData> getTagsList() {
        return mTags;
    }

    /**
     * Hit-tests the press against each tag on the current floor; a hit selects that tag so draw
     * paints it in the selected colour, and returns true to consume the press, otherwise false.
     */
    @Override
    public boolean onDown(MapData mapData, Camera camera, Projection proj, float clickx, float clicky) {
        List<FloorTaggedData> tags = mTags;
        // Uses the norm factor saved by the last draw, which is 1.0 before any draw, so the touch
        // area matches the circle on screen: 62 × 1.0 × density 2.0 gives 124 pixels.
        float radius = DIV_CIRCLE_RADIUS * mCurrentNormFactor * mScaledDensity;

        int building = mapData.getBuilding().getBuildingId();
        int floor = mapData.getFloorId();

        List<CompositeData> cData = null;

        // Only the first entry matching both building and floor is used; later entries for the
        // same floor are ignored.
        for (FloorTaggedData fData : tags) {
            if (fData.mBuildingId == building && fData.mFloorId == floor) {
                cData = fData.mCompositeData;
                break;
            }
        }

        if (cData != null) {
            for (CompositeData cd : cData) {
                Location l = proj.getLocation(cd.mGeoPoint);
                Point p = l.getPoint();
                Vec2 centerXY = camera.mapModelToScreen2D(p);
                // Tags the camera cannot map to the screen yield null and are neither hit-tested
                // nor drawn.
                if (centerXY != null) {
                    float midX = centerXY.values[0];
                    float midY = centerXY.values[1];

                    float midXpr = midX + radius;
                    float midXmr = midX - radius;
                    float midYpr = midY + radius;
                    float midYmr = midY - radius;

                    // The test is a square box of half-width radius with strict bounds, not the
                    // circle: with radius 124 and centre (300, 400), a click hits only for x in
                    // (176, 424) and y in (276, 524), so box corners outside the circle still
                    // count.
                    if (clickx < midXpr && clickx > midXmr && clicky < midYpr && clicky > midYmr) {
                        // The first matching tag in list order wins; invalidate redraws to show
                        // the highlight.
                        mSelectedUser = cd;
                        invalidate();
                        return true;
                    }
                }
            }

        }
        return false;
    }

    @Override
    public void onActionUp(MapData mapData, Camera camera, Projection proj, float clickx, float clicky) {
        // Clears the highlight whenever the touch ends, whatever was pressed.
        mSelectedUser = null;
        invalidate();
    }

    /**
     * Same floor lookup and square hit test as onDown, but a hit opens the person dialog with the
     * tag's user id, display name and email instead of selecting it.
     */
    @Override
    public boolean onSingleTapUp(MapData mapData, Camera camera, Projection proj, float clickx, float clicky) {
        List<FloorTaggedData> tags = mTags;
        float radius = DIV_CIRCLE_RADIUS * mCurrentNormFactor * mScaledDensity;

        int building = mapData.getBuilding().getBuildingId();
        int floor = mapData.getFloorId();

        List<CompositeData> cData = null;

        for (FloorTaggedData fData : tags) {
            if (fData.mBuildingId == building && fData.mFloorId == floor) {
                cData = fData.mCompositeData;
                break;
            }
        }

        if (cData != null) {
            for (CompositeData cd : cData) {
                Location l = proj.getLocation(cd.mGeoPoint);
                Point p = l.getPoint();
                Vec2 centerXY = camera.mapModelToScreen2D(p);
                if (centerXY != null) {
                    float midX = centerXY.values[0];
                    float midY = centerXY.values[1];

                    float midXpr = midX + radius;
                    float midXmr = midX - radius;
                    float midYpr = midY + radius;
                    float midYmr = midY - radius;

                    if (clickx < midXpr && clickx > midXmr && clicky < midYpr && clicky > midYmr) {
                        ShowPersonDialogHelper.launchPersonDialog(mAct, cd.mUserId,
                                cd.mDisplayName, cd.mEmail);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, Camera camera, Projection proj, float normFactor) {
        List<FloorTaggedData> tags = mTags;
        // Stored for the touch handlers, which receive no norm factor of their own.
        mCurrentNormFactor = normFactor;

        int building = mapView.getMapData().getBuilding().getBuildingId();
        int floor = mapView.getMapData().getFloorId();

        // Truncated to whole pixels here, while the hit tests keep the float value.
        int radius = (int) (DIV_CIRCLE_RADIUS * normFactor * mScaledDensity);

        List<CompositeData> cData = null;

        for (FloorTaggedData fData : tags) {
            if (fData.mBuildingId == building && fData.mFloorId == floor) {
                cData = fData.mCompositeData;
                break;
            }
        }

        if (cData != null) {
            for (CompositeData cd : cData) {
                Location l = proj.getLocation(cd.mGeoPoint);
                Point p = l.getPoint();
                Vec2 centerXY = camera.mapModelToScreen2D(p);
                if (centerXY != null) {

                    float midX = centerXY.values[0];
                    float midY = centerXY.values[1];

                    // Reference comparison: only the exact CompositeData object stored by onDown
                    // gets the selected colour.
                    if (cd == mSelectedUser) {
                        canvas.drawCircle(midX, midY, radius, sSelectedTagPaint);
                    } else {
                        canvas.drawCircle(midX, midY, radius, sTagPaint);
                    }
                }
            }
        }
    }

}
