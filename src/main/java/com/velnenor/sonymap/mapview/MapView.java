/*
 * Shows a floor plan as a stack of four children: a GL texture view that renders the map, a layer
 * of POI icon views, a canvas layer for drawn overlays, and a layer of view-based overlays. All
 * four layers follow one shared camera. Touch input goes through a gesture detector whose
 * callbacks change that camera directly or start short ValueAnimator animations toward a clamped
 * target camera. After any camera change, onCameraUpdated repositions the child views, redraws the
 * layers and notifies the listener. Camera requests made before the view has a size are held until
 * the next layout, and setData replaces the floor plan, bounds and render data together.
 */
package com.velnenor.sonymap.mapview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.RoomStatus;
import com.velnenor.sonymap.floorplan.DroppedPin;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.floorplan.Poi;
import com.velnenor.sonymap.floorplan.RefPoint;
import com.velnenor.sonymap.floorplan.Way;
import com.velnenor.sonymap.renderer.BlockingGLTextureView;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.renderer.DynamicData;
import com.velnenor.sonymap.renderer.MapRenderer;
import com.velnenor.sonymap.renderer.RenderData;
import com.velnenor.sonymap.renderer.RenderNode;
import com.velnenor.sonymap.renderer.Vec2;
import com.velnenor.sonymap.renderer.Vec3;
import com.velnenor.sonymap.renderer.Vec4;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {

    /**
     * Rotation in degrees. Within this distance of a multiple of SNAP_ROTATION_MULTIPLE (relative
     * to the floor plan rotation), clampCamera snaps the rotation onto that multiple.
     */
    private static final float SNAP_ROTATION_THRESHOLD = 4;

    private static final float SNAP_ROTATION_MULTIPLE = 90f;


    /**
     * Zoom limits are multiples of mDefaultWorldToNdcScale, the zoom at which the whole floor plan
     * fits the view. So 0.5 means half the fitted zoom, and 10 means ten times it.
     */
    public static final float ZOOM_LEVEL_MIN = 0.5f;

    public static final float ZOOM_LEVEL_MAX = 10f;

    /**
     * A double tap near the default zoom zooms in by this factor. TOGGLE_ZOOM_SLOP sets how near
     * counts as "near", as a ratio band of roughly 0.9 to 1.11.
     */
    private static final float TOGGLE_ZOOM_SCALE = 3.0f;

    private static final float TOGGLE_ZOOM_SLOP = 0.9f;


    /**
     * POI icons grow by a quarter of their size for each additional threshold's worth of pixels
     * per world unit beyond the point where they appear; see poiScale.
     */
    private static final float POI_SIZE_SCALE_FACTOR = 0.25f;

    /**
     * A POI becomes visible once this model distance spans POI_SIZE_APPEAR_DP on screen.
     */
    private static final float POI_SIZE_APPEAR_MODEL = 3.8f;

    private static final float POI_SIZE_APPEAR_DP = 25;

    /**
     * Sentinel recognized by reference identity in updateViewTransform. Only this exact instance
     * means "place at view center"; a separate PointF(-1, -1) would be projected as an ordinary
     * map point.
     */
    public static final PointF SCREEN_CENTER = new PointF(-1, -1);

    /**
     * Shared empty map used instead of null, so DynamicData.create always receives a map.
     */
    private static final Map<String, RoomStatus> EMPTY_ROOM_STATUS = Collections.emptyMap();


    /**
     * The ordinal doubles as the index into the overlay arrays. Later constants are drawn later
     * and therefore on top, and the reversed order is used to offer taps and downs to the topmost
     * overlay first.
     */
    public enum OverlayLevel {
        MY_LOCATION,
        MY_DESK,
        AP_OVERLAY,
        SETUP_OVERLAY,
        SHOW_DEBUG_HISTORY_OVERLAY,
        DROPPED_PIN,
        CURRENT_LOCATION,
        CURRENT_PLACE,
        PULSE_OVERLAY;

        int mLevel = ordinal();

        public int level() {
            return mLevel;
        }

        /**
         * values() returns a fresh array. Arrays.asList is a view backed by that array, so
         * reversing the list below reverses sReverse in place without changing the order seen
         * through values().
         */
        static final OverlayLevel sReverse[] = values();

        static {
            List<OverlayLevel> tmp = Arrays.asList(sReverse);
            Collections.reverse(tmp);
        }

        /**
         * Returns a copy so callers cannot reorder the shared reversed array.
         */
        public static OverlayLevel[] reverseValues() {
            return sReverse.clone();
        }
    }

    /**
     * onUpdate receives the live camera to write into, the snapshot taken when the animation
     * started, and the eased fraction t, which runs from 0 to 1.
     */
    public abstract static class BaseAnimation {
        public abstract void onUpdate(Camera camera, Camera originalCamera, float t);

        public void onComplete(Camera camera, Camera originalCamera) { }
    }

    public interface MapViewListener {
        /**
         * Called when the map item has changed.
         *
         * @param mapItem the new active map item or null if no map item is selected
         */
        void onMapItemSelected(MapItem mapItem);

        /**
         * Called when the camera changes.
         *
         * @param camera the camera
         */
        void onCameraChanged(Camera camera);
    }

    /**
     * The GL view that draws the floor plan. Both flags start true, so the first render pushes the
     * render data and the room status into the renderer.
     */
    protected class InnerMapView extends BlockingGLTextureView {

        private boolean mUpdateRenderData = true;

        private boolean mUpdateDynamicData = true;

        public InnerMapView(Context context) {
            super(context);
        }

        private void invalidateRenderData() {
            mUpdateRenderData = true;
        }

        public void invalidateDynamicData() {
            mUpdateDynamicData = true;
        }

        /**
         * Called from MapView.dispatchDraw on every frame. The camera is pushed every time, but
         * render data and dynamic data are pushed only after they have been flagged as changed,
         * and the flag is cleared once consumed.
         */
        @Override
        public void render() {
            mMapRenderer.setCamera(mCamera);

            if (mUpdateRenderData) {
                mMapRenderer.setRenderData(mRenderData);
                mUpdateRenderData = false;
            }

            if (mUpdateDynamicData) {
                // DynamicData is rebuilt from the whole current room-status map, not from a diff.
                mMapRenderer.applyDynamicData(DynamicData.create(mRoomStatus));
                mUpdateDynamicData = false;
            }

            super.render();
        }
    }

    private static class FastInvalidateFrameLayout extends FrameLayout {
        public FastInvalidateFrameLayout(Context context) {
            super(context);
        }

        public void invalidateChildFast(View child, Rect dirty) {
            // Child invalidations are ignored.
        }
    }

    /**
     * Canvas layer for Overlay objects. An overlay that calls invalidateOverlay causes this view
     * to redraw, which draws every visible overlay again.
     */
    private class CustomOverlayContainer extends View implements Overlay.InvalidateListener {
        public CustomOverlayContainer(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawCustomOverlays(canvas);
        }

        @Override
        public void invalidateOverlay() {
            invalidate();
        }
    }

    private final InnerMapView mInnerMapView;

    private final FrameLayout mPoiContainer;

    private final CustomOverlayContainer mCustomOverlayContainer;

    private final FrameLayout mViewOverlayContainer;

    private final float mPoiSizeAppearPx;

    /**
     * Indexed by OverlayLevel.level(); a null slot means no overlay at that level.
     */
    private final Overlay mExtraOverlays[] = new Overlay[OverlayLevel.values().length];

    private final ViewOverlay mExtraViewOverlays[] = new ViewOverlay[OverlayLevel.values().length];

    private final MapGestureDetector mGestureDetector;

    private final Camera mCamera;

    /**
     * Stays false until setCamera or setDefaultCamera has actually applied a camera, including
     * when that application was deferred to layout.
     */
    private boolean mCameraValid;

    /**
     * Snapshot taken when a gesture starts. Each gesture update rebuilds mCamera from this
     * snapshot, so the deltas do not accumulate frame by frame.
     */
    private final Camera mGestureStartCamera;

    /**
     * Snapshot taken when an animation starts; onUpdate interpolates away from it.
     */
    private final Camera mAnimationStartCamera;

    /**
     * Set while a multi-touch or drag gesture is active. onInterceptTouchEvent returns it to take
     * touch events away from the child views.
     */
    private boolean mGestureInProgress;

    private FloorPlan mFloorPlan;

    private MapViewListener mMapViewListener;

    private RenderData mRenderData = RenderData.EMPTY;

    private final MapRenderer mMapRenderer;

    /**
     * Axis-aligned world-space box around the floor plan's model bounds; the camera is clamped to
     * it.
     */
    private final RectF mWorldBounds = new RectF();

    /**
     * World-to-NDC scale of a camera fitted to the whole floor plan with padding. It serves as the
     * reference zoom, level 1.
     */
    private float mDefaultWorldToNdcScale;

    private ValueAnimator mAnimator;

    private Map<String, RoomStatus> mRoomStatus = EMPTY_ROOM_STATUS;

    private Projection mMapProjection;

    /**
     * Holds only the most recent camera request made before layout; a later call replaces an
     * earlier one.
     */
    private Runnable mPendingCameraRunnable;

    /**
     * Children are added in drawing order: GL map, POI icons, canvas overlays, then view overlays.
     * FrameLayout draws later children above earlier ones.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInnerMapView = new InnerMapView(context);
        addView(mInnerMapView);

        mPoiContainer = new FastInvalidateFrameLayout(context);
        addView(mPoiContainer);

        mCustomOverlayContainer = new CustomOverlayContainer(context);
        addView(mCustomOverlayContainer);

        mViewOverlayContainer = new FastInvalidateFrameLayout(context);
        addView(mViewOverlayContainer);

        // Converts 25 dp to pixels. For example, a density of 2 gives 50 px.
        mPoiSizeAppearPx = POI_SIZE_APPEAR_DP
                * context.getResources().getDisplayMetrics().density;

        MapGestureDetector.OnGestureListener listener = new GestureListenerImpl();

        mGestureDetector = new MapGestureDetector(getContext(), listener);
        mCamera = new Camera();
        mCameraValid = false;
        mGestureStartCamera = new Camera();
        mAnimationStartCamera = new Camera();

        mMapRenderer = new MapRenderer(new ApplicationContext(context));
        mInnerMapView.setRenderer(mMapRenderer);

        mMapProjection = new Projection();

        mFloorPlan = FloorPlan.EMPTY;
        mRenderData = RenderData.EMPTY;

        // Runs against FloorPlan.EMPTY and RenderData.EMPTY until setData supplies real data.
        calculateWorldBounds();
    }

    /**
     * Sets the map view listener that will receive map view listener callbacks.
     *
     * @param mapViewListener the map view listener that will receive callbacks, or null if no
     *        callbacks should be sent.
     */
    public void setMapViewListener(MapViewListener mapViewListener) {
        mMapViewListener = mapViewListener;
    }

    /**
     * A floor plan with no buildings counts as no data, and all touch handling is skipped.
     */
    private boolean hasMapData() {
        return mFloorPlan.getBuildings().size() > 0;
    }

    /**
     * The detector sees every event in intercept mode, but children keep receiving events until a
     * gesture starts and mGestureInProgress turns true.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (hasMapData()) {
            mGestureDetector.onTouchEvent(ev, true);
        }
        return mGestureInProgress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return hasMapData() && mGestureDetector.onTouchEvent(event, false);
    }

    /**
     * Repositions all child views from the camera on every layout pass, not only when the size
     * changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed on every pass because the fitted zoom depends on the view size as well as on
        // the floor plan.
        calculateDefaultScale(); // Depends on width/height

        if (changed) {
            if (mCamera.hasViewportSize()) {
                // Captures the camera state before the viewport resize and reapplies it
                // afterwards, so a size change keeps the user's position, zoom and rotation.
                Camera.State state = Camera.State.ofCamera(mCamera);
                mCamera.setViewportSize(getWidth(), getHeight());
                state.applyTo(mCamera);
            } else {
                // No viewport yet, this is the initial setup.
                mCamera.setViewportSize(getWidth(), getHeight());
            }

            clampCamera(mCamera);
        }

        // If there is a pending camera update, run it now
        if (mPendingCameraRunnable != null) {
            // Runs only after the viewport has been set, so a deferred default camera can fit the
            // floor plan to the real view size.
            mPendingCameraRunnable.run();
            mPendingCameraRunnable = null;
        }

        // This recalculates all view positions, ignoring their current location.
        updatePoiViews();
        // The deferred path never calls onCameraUpdated, so these calls also cover the views'
        // positions and the listener notification for a camera that was just applied.
        updateViewOverlays();
        dispatchCameraChanged();
    }

    /**
     * Each child's tag is the Poi it represents. All POIs share the same zoom-dependent scale and
     * are centred on their point, with anchor 0.5 and 0.5.
     */
    private void updatePoiViews() {
        int count = mPoiContainer.getChildCount();
        float scale = poiScale();
        for (int i = 0; i < count; i++) {
            View view = mPoiContainer.getChildAt(i);
            Poi poi = (Poi) view.getTag();
            PointF mapPos = poi.getCenter();
            updateViewTransform(view, true, scale, mapPos, 0.5f, 0.5f);
        }
    }

    /**
     * Each child's tag is its ViewOverlay. The overlay decides visibility and scale from the
     * current metres-per-pixel and the normalized zoom, and picks its own anchor.
     */
    private void updateViewOverlays() {
        float metersPerPixel = mCamera.getPxToWorldScale();
        float normFactor = normFactor();
        int count = mViewOverlayContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mViewOverlayContainer.getChildAt(i);
            ViewOverlay overlay = (ViewOverlay) view.getTag();

            boolean visible = overlay.isVisible(metersPerPixel);
            float scale = overlay.isScaled() ? overlay.onComputeScale(metersPerPixel, normFactor)
                    : 1.0f;
            PointF mapPos = overlay.getPoint();

            float anchorX = overlay.getAnchorX(view);
            float anchorY = overlay.getAnchorY(view);

            updateViewTransform(view, visible, scale, mapPos, anchorX, anchorY);
        }
    }

    /**
     * Places the view so that the point at fractions anchorX and anchorY of its size sits on the
     * projected map point, and scales it around that same point. For example, a 40x40 view with
     * anchors of 0.5 projected to (100, 200) gets a pivot of (20, 20) and a translation of (80,
     * 180).
     */
    private void updateViewTransform(View view, boolean visible, float scale, PointF mapPos,
            float anchorX, float anchorY) {

        Vec2 screenPos;
        if (mapPos == SCREEN_CENTER) {
            screenPos = new Vec2(getWidth()/2.f, getHeight()/2.f);
        } else {
            screenPos = mapModelToScreen2D(mapPos);
        }

        // The test !(scale > 0) also hides the view when the scale is NaN. A null screen position
        // means the point could not be projected. Visibility is changed only when it differs, to
        // avoid needless view updates.
        if (!visible || !(scale > 0) || screenPos == null) {
            if (view.getVisibility() != View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
            return;
        }

        float pivotX = view.getWidth() * anchorX;
        float pivotY = view.getHeight() * anchorY;

        float x = screenPos.values[0] - pivotX;
        float y = screenPos.values[1] - pivotY;

        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        view.setTranslationX(x);
        view.setTranslationY(y);
        view.setScaleX(scale);
        view.setScaleY(scale);

        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The GL view receives the current camera before the child layers draw, so the map and its
     * overlays show the same frame.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        mInnerMapView.render();

        super.dispatchDraw(canvas);
    }

    /**
     * Draws in ascending level order, so higher levels appear above lower ones.
     */
    private void drawCustomOverlays(Canvas canvas) {
        float normFactor = normFactor();

        for (OverlayLevel level : OverlayLevel.values()) {
            Overlay overlay = getOverlay(level);
            if (overlay != null && overlay.isVisible()) {
                overlay.draw(canvas, this, mCamera, mMapProjection, normFactor);
            }
        }
    }

    private Overlay getOverlay(OverlayLevel overlayLevel) {
        return mExtraOverlays[overlayLevel.level()];
    }

    private void setOverlay(Overlay overlay, OverlayLevel overlayLevel) {
        if (mExtraOverlays[overlayLevel.level()] != overlay) {
            mExtraOverlays[overlayLevel.level()] = overlay;
        }
    }

    private ViewOverlay getViewOverlay(OverlayLevel overlayLevel) {
        return mExtraViewOverlays[overlayLevel.level()];
    }

    private void setViewOverlay(ViewOverlay viewOverlay, OverlayLevel overlayLevel) {
        if (mExtraViewOverlays[overlayLevel.level()] != viewOverlay) {
            mExtraViewOverlays[overlayLevel.level()] = viewOverlay;
        }
    }

    /**
     * Sets the extra overlay to use.
     *
     * @param overlay the overlay to use at this level, null to remove overlay.
     * @param overlayLevel the overlay level.
     */
    public void setExtraOverlay(Overlay overlay, OverlayLevel overlayLevel) {
        setOverlay(overlay, overlayLevel);
        if (overlay != null) {
            overlay.setInvalidateListener(mCustomOverlayContainer);
        }
        mCustomOverlayContainer.invalidate();
    }

    /**
     * Sets an extra view overlay to be used, these are always drawn on top of the other overlays.
     *
     * @param viewOverlay the view overlay to use at this level, null to remove view overlay.
     * @param overlayLevel the overlay level.
     */
    public void setExtraViewOverlay(ViewOverlay viewOverlay, OverlayLevel overlayLevel) {
        setViewOverlay(viewOverlay, overlayLevel);
        createViewOverlays();
    }

    /**
     * Sets the camera position on this view.
     * @param state a camera state
     */
    public void setCamera(final Camera.State state) {
        setCameraWithLayout(new Runnable() {
            @Override
            public void run() {
                mCameraValid = true;
                state.applyTo(mCamera);
            }
        });
    }

    /**
     * Sets the default camera position on this view.
     */
    public void setDefaultCamera() {
        setCameraWithLayout(new Runnable() {
            @Override
            public void run() {
                mCameraValid = true;
                setupDefaultCamera(mCamera);
            }
        });
    }

    /**
     * Sets the camera with a viewport initialized - This is delayed until the view has been
     * layed out if the view isn't initialized yet.
     * @param runnable the action to run to set the camera, it is run immediately if the
     *                 view is already initialized, or delayed until the next layout
     *                 request if the view isn't initialized yet.
     */
    private void setCameraWithLayout(Runnable runnable) {
        if (getWidth() != 0 && getHeight() != 0) {
            runnable.run();
            onCameraUpdated();
        } else {
            // No layout / viewport yet, delay until layout.
            mPendingCameraRunnable = runnable;
        }
    }

    /**
     * Fits the floor plan's model bounds, enlarged by 10 percent, to the camera, rotated to match
     * the floor plan. For example, 100x50 model units at a model-to-world scale of 1 become a
     * world rectangle of 110x55.
     */
    private void setupDefaultCamera(Camera camera) {
        RectF modelBounds = mFloorPlan.getBounds();
        float padding = 1.1f;

        Vec4 worldCenter = modelToWorld(modelBounds.centerX(), modelBounds.centerY());

        float worldWidth = modelToWorldScale() * modelBounds.width() * padding;
        float worldHeight = modelToWorldScale() * modelBounds.height() * padding;
        float worldRotation = modelToWorldRotation();

        camera.fitWorldRect(worldCenter, worldWidth, worldHeight, worldRotation);
    }

    public boolean isCameraValid() {
        return mCameraValid;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * The common path after any camera change. It repositions the overlay views, redraws the GL
     * view and the canvas overlays, then notifies the listener.
     */
    private void onCameraUpdated() {
        updatePoiViews();
        updateViewOverlays();

        invalidate();
        mCustomOverlayContainer.invalidate();

        dispatchCameraChanged();
    }

    private void dispatchCameraChanged() {
        if (mMapViewListener != null) {
            mMapViewListener.onCameraChanged(mCamera);
        }
    }

    /**
     * Fits a throwaway camera of the current view size to the floor plan, so the live camera is
     * not disturbed. The inverse of that camera's NDC-to-world scale becomes the reference zoom.
     */
    private void calculateDefaultScale() {
        Camera camera = new Camera();
        camera.setViewportSize(getWidth(), getHeight());
        setupDefaultCamera(camera);

        mDefaultWorldToNdcScale = 1 / camera.getNdcToWorldScale();
    }

    /**
     * worldToPx is the number of pixels per world unit. The threshold is the worldToPx at which a
     * POI_SIZE_APPEAR_MODEL distance spans mPoiSizeAppearPx. Example: 50 px and a world size of
     * 3.8 give a threshold of about 13.16. At 26.32 px per unit the scale is 1 + 1 × 0.25 = 1.25.
     * Below the threshold the result is 0, which hides the icons.
     */
    private float poiScale() {
        float worldToPx = 1.0f / mCamera.getPxToWorldScale();
        float poiSizeWorld = POI_SIZE_APPEAR_MODEL * modelToWorldScale();
        float poiSizePxAppear = mPoiSizeAppearPx / poiSizeWorld;

        if (worldToPx > poiSizePxAppear) {
            return 1 + (worldToPx - poiSizePxAppear) / poiSizePxAppear * POI_SIZE_SCALE_FACTOR;
        } else {
            return 0;
        }
    }

    /**
     * Current zoom as a fraction of the maximum zoom. It is 1 at ZOOM_LEVEL_MAX, 0.1 at the
     * default zoom and 0.05 at ZOOM_LEVEL_MIN.
     */
    private float normFactor() {
        float worldToNdc = 1 / mCamera.getNdcToWorldScale();
        float max = mDefaultWorldToNdcScale * ZOOM_LEVEL_MAX;
        return worldToNdc / max;
    }

    public void snapTo(float x, float y) {
       snapTo(x, y, getWidth() / 2.f, getHeight() / 2.f);
    }

    /**
     * Moves the model point (x, y) to the screen pixel (focusX, focusY) immediately, without
     * animation, then clamps the result.
     */
    private void snapTo(float x, float y, float focusX, float focusY) {
        Vec4 world = modelToWorld(x, y);
        mCamera.snapToWorldPos(world.toVec3(), focusX, focusY);

        clampCamera(mCamera);

        onCameraUpdated();
    }

    /**
     * Builds the target on a copy of the camera, centres p in the view, clamps it, and animates
     * there by interpolating between the cameras.
     */
    public void animateTo(PointF p) {
        Camera targetCamera = new Camera();
        targetCamera.set(mCamera);
        Vec4 world = modelToWorld(p.x, p.y);
        targetCamera.snapToWorldPos(world.toVec3(), getWidth() / 2.f, getHeight() / 2.f);
        clampCamera(targetCamera);
        startCameraAnimation(targetCamera, 350);
    }

    /**
     * Sets the world rotation directly. Unlike gestures, this path does not clamp or snap the
     * camera.
     */
    public void setAzimuth(float azimuthDegrees) {
        mCamera.setWorldRotationZ(azimuthDegrees);
        onCameraUpdated();
    }

    /**
     * Calculates the default rotation from our floor plan's rotation
     *
     */
    public float getDefaultRotation() {
        return modelToWorldRotation();
    }

    /**
     * Sets the rotation to the one calculated from floor plan's rotation
     */
    public void setDefaultRotation() {
        // The delta from the current rotation to the floor plan rotation is wrapped, so the turn
        // takes the short way. For example, a current rotation of 350 and a target of 10 give
        // -340, which wraps to 20.
        MapGestureDetector.Gesture g = new MapGestureDetector.Gesture();
        g.focusX = getWidth() / 2.f;
        g.focusY = getHeight() / 2.f;
        g.scale = 1.0f; // No scale, only rotation
        g.rotation = modAngle(-mCamera.getWorldRotationZ() + modelToWorldRotation());
        startGestureAnimation(g, 350);
    }

    /**
     * Converts an angle in degree to -180/180 space (Inputs 10 and 350 will be converted to 10 and
     * -10 respectivly).
     */
    private float modAngle(float value) {
        // Passing the angle through sin and cos, then atan2, folds any number of full turns into
        // the range -180 to 180.
        double radians = Math.toRadians(value);
        return (float) Math.toDegrees(Math.atan2(Math.sin(radians), Math.cos(radians)));
    }

    /**
     * rel is the current zoom relative to the default zoom. Outside the band from about 0.9 to
     * 1.11, the scale is the ratio back to the default zoom; for example, rel 3 gives a scale of
     * 1/3. Inside the band, the map zooms in by 3. The translation moves the tapped point toward
     * the view centre.
     */
    private void toggleZoom(float x, float y) {
        float worldToNdc = 1 / mCamera.getNdcToWorldScale();
        float rel = worldToNdc / mDefaultWorldToNdcScale;

        MapGestureDetector.Gesture g = new MapGestureDetector.Gesture();
        g.focusX = x;
        g.focusY = y;
        g.translationX = getWidth() / 2.0f - x;
        g.translationY = getHeight() / 2.0f - y;

        if (rel < TOGGLE_ZOOM_SLOP || rel > 1 / TOGGLE_ZOOM_SLOP) {
            g.scale = mDefaultWorldToNdcScale / worldToNdc;
        } else {
            g.scale = TOGGLE_ZOOM_SCALE;
        }

        startGestureAnimation(g, 350);
    }

    /**
     * On each frame the camera is reset to the start snapshot and the interpolated gesture is
     * applied once. A frame therefore depends only on t, not on earlier frames.
     */
    private void startGestureAnimation(final MapGestureDetector.Gesture gesture,
            long duration) {
        BaseAnimation animation = new BaseAnimation() {
            final MapGestureDetector.Gesture mTmpGesture = new MapGestureDetector.Gesture();

            @Override
            public void onUpdate(Camera camera, Camera originalCamera, float t) {
                MapGestureDetector.Gesture g = mTmpGesture;
                g.focusX = gesture.focusX;
                g.focusY = gesture.focusY;
                g.translationX = lerp(0.0f, gesture.translationX, t);
                g.translationY = lerp(0.0f, gesture.translationY, t);
                g.scale = lerp(1.0f, gesture.scale, t);
                g.rotation = lerp(0.0f, gesture.rotation, t);

                camera.set(originalCamera);
                // Null bounds and zero limits are passed, so the camera is not clamped during the
                // animation. onComplete clamps it afterwards.
                camera.applyGesture(g, null, 0.0f, 0.0f);
            }

            protected float lerp(float a, float b, float t) {
                return (1.0f - t) * a + t * b;
            }

            @Override
            public void onComplete(Camera camera, Camera originalCamera) {
                // Animates back inside the bounds and zoom limits if the gesture's end state broke
                // them.
                snapToBounds();
            }
        };

        startAnimation(animation, duration);
    }

    private void startCameraAnimation(final Camera targetCamera, long duration) {
        BaseAnimation animation = new BaseAnimation() {
            @Override
            public void onUpdate(Camera camera, Camera originalCamera, float t) {
                camera.lerp(originalCamera, targetCamera, t);
            }
        };

        startAnimation(animation, duration);
    }

    private void startAnimation(final BaseAnimation animation, long duration) {
        // ValueAnimator.cancel() also delivers onAnimationEnd, but a cancelled animation skips
        // its onComplete.
        cancelAnimation();

        // mAnimationStartCamera is shared by all animations. The previous animator is cancelled
        // first, so it cannot keep writing to the camera after this snapshot is taken.
        mAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mAnimationStartCamera.set(mCamera);

        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float t = (Float) animator.getAnimatedValue();

                animation.onUpdate(mCamera, mAnimationStartCamera, t);
                onCameraUpdated();
            }
        });

        mAnimator.addListener(new Animator.AnimatorListener() {
            // Belongs to this one listener, so cancelling one animator does not affect the
            // completion of the next.
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!mCancelled) {
                    animation.onComplete(mCamera, mAnimationStartCamera);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    /**
     * All three clamps run, because the results are combined with |= rather than ||. The camera's
     * NDC-to-world scale is limited to the inverse of the zoom limits, so ZOOM_LEVEL_MAX gives the
     * smallest allowed value. Returns true if bounds, scale or rotation changed.
     */
    private boolean clampCamera(Camera camera) {
        float azimuth = modelToWorldRotation();

        boolean changed;
        changed = camera.clampToWorldBounds(mWorldBounds);

        changed |= camera.clampScale(1.0f / (mDefaultWorldToNdcScale * ZOOM_LEVEL_MAX),
                1.0f / (mDefaultWorldToNdcScale * ZOOM_LEVEL_MIN));

        changed |= camera.snapRotation(azimuth, SNAP_ROTATION_MULTIPLE, SNAP_ROTATION_THRESHOLD);
        return changed;
    }

    /**
     * Works on a copy and animates only when clamping actually changed something. A camera that is
     * already valid therefore starts no animation.
     */
    private void snapToBounds() {
        Camera targetCamera = new Camera();
        targetCamera.set(mCamera);
        if (clampCamera(targetCamera)) {
            startCameraAnimation(targetCamera, 250);
        }
    }

    /**
     * Order matters here: the world bounds and default scale need the new floor plan, and the
     * renderer flags make the next frame upload the new data. requestLayout then repositions
     * everything and recomputes the scale if it was skipped above.
     */
    public void setData(FloorPlanData floorPlanData) {
        mFloorPlan = floorPlanData.getFloorPlan();
        mRenderData = floorPlanData.getRenderData();

        // The width and height stay zero until the first layout, which calls calculateDefaultScale
        // itself.
        calculateWorldBounds(); // Depends on floor plan

        if (getWidth() != 0 && getHeight() != 0) {
            // Only needed once the view has a size; otherwise the layout pass does it.
            calculateDefaultScale(); // Depends on floor plan and width/height
        }

        mInnerMapView.invalidateRenderData();
        mInnerMapView.invalidateDynamicData();

        // Rebuilds all POI icon views from scratch for the new floor plan.
        createPoiViews(mFloorPlan.getPois());
        createViewOverlays();

        requestLayout();

        Collection<RefPoint> referencePoints = mFloorPlan.getRefPoints();
        mMapProjection.setRefPoints(referencePoints);
    }

    private RenderNode getFloorPlanNode() {
        return mRenderData.nodeForObject(mFloorPlan);
    }

    /**
     * Uses w = 1, so the node's translation applies and the result is a position.
     * modelToWorldRotation uses w = 0 to transform a direction instead.
     */
    private Vec4 modelToWorld(float mapX, float mapY) {
        return getFloorPlanNode().modelToWorld(mapX, mapY, 1.0f);
    }

    /**
     * Return the model-to-world scale for the current floor plan.
     */
    public float modelToWorldScale() {
        return 1.0f / getFloorPlanNode().worldToModelScale();
    }

    /**
     * Return the rotation angle representing the floor plan.
     */
    private float modelToWorldRotation() {
        // Transforms the model x axis as a direction and takes its angle in the world XY plane.
        // For example, a world vector of (0, 1) gives 90 degrees.
        Vec4 worldXAxis = getFloorPlanNode().modelToWorld(1.0f, 0.0f, 0.0f);
        float x = worldXAxis.values[0];
        float y = worldXAxis.values[1];
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    public Vec3 screenToModel(float x, float y) {
        return getFloorPlanNode().screenToModel(mCamera, x, y);
    }

    public Vec2 mapModelToScreen2D(PointF position) {
        return getFloorPlanNode().mapModelToScreen2D(mCamera, position);
    }

    /**
     * Writes the axis-aligned world box of the floor plan bounds into mWorldBounds, which
     * clampCamera and gesture handling read.
     */
    private void calculateWorldBounds() {
        RectF modelBounds = mFloorPlan.getBounds();
        getFloorPlanNode().modelToWorldAABB(modelBounds, mWorldBounds);
    }

    /**
     * POIs whose style has no icon, shown as -1, get no view. Each view is a square
     * mPoiSizeAppearPx wide, rounded to whole pixels, and scaling is left to updatePoiViews.
     */
    private void createPoiViews(List<Poi> pois) {
        mPoiContainer.removeAllViews();
        for (Poi poi : pois) {
            int icon = mFloorPlan.getStyle().getIconResId(poi);
            if (icon != -1) {
                ImageView view = new ImageView(getContext());
                view.setImageResource(icon);
                view.setTag(poi);
                int poiSizePx = (int) (mPoiSizeAppearPx + 0.5f);
                mPoiContainer.addView(view, new FrameLayout.LayoutParams(poiSizePx, poiSizePx));
            }
        }
    }

    /**
     * Removes every overlay view and re-adds the non-null overlays in level order, so higher
     * levels stack above lower ones. A view without layout params gets WRAP_CONTENT, so its own
     * content decides its size.
     */
    private void createViewOverlays() {
        mViewOverlayContainer.removeAllViews();

        for (OverlayLevel overlayLevel : OverlayLevel.values()) {
            ViewOverlay overlay = getViewOverlay(overlayLevel);
            if (overlay != null) {
                View view = overlay.getView(getContext(), this);
                view.setTag(overlay);
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                }
                mViewOverlayContainer.addView(view);
            }
        }
    }

    /**
     * Only notifies the listener and redraws; the view itself stores no selection.
     */
    public void setSelectedMapItem(MapItem mapItem) {
        if (mMapViewListener != null) {
            mMapViewListener.onMapItemSelected(mapItem);
        }

        invalidate();
    }

    /**
     * A null map is treated as empty. The new statuses reach the renderer on the next render
     * through the dynamic-data flag.
     */
    public void setRoomStatus(Map<String, RoomStatus> items) {
        mRoomStatus = (items != null) ? items : EMPTY_ROOM_STATUS;

        mInnerMapView.invalidateDynamicData();
        invalidate();
    }

    public Projection getProjection() {
        return mMapProjection;
    }

    /**
     * Returns the model-space x and y under the view centre. It throws if the centre cannot be
     * projected, or if the projected point lies more than 0.1 off the model ground plane (z = 0).
     */
    public PointF getCenterWorldPoint() {
        Vec3 model = getFloorPlanNode().screenToModel(mCamera, getWidth() / 2.0f, getHeight() / 2.0f);
        if (model == null) {
            throw new IllegalStateException("screenToModel returned null " + mCamera + ", screen="
                    + getWidth() + "x" + getHeight());
        }
        if (Math.abs(model.values[2]) > 0.1f) {
            throw new IllegalStateException("screenToModel mapped to a non-ground model point? "
                    + mCamera + ", screen=" + getWidth() + "x" + getHeight() + ", result=" + model);
        }
        return new PointF(model.values[0], model.values[1]);
    }

    public FloorPlan getFloorPlan() {
        return mFloorPlan;
    }

    private class GestureListenerImpl implements MapGestureDetector.OnGestureListener {
        private static final float FLING_DECELERATION_TIME = 0.3f;
        /**
         * Reversed level order, so the topmost overlay is offered touch events first.
         */
        OverlayLevel mReverseOverlayLevel[] = OverlayLevel.reverseValues();

        /**
         * Overlays get the first chance at a tap. Only when none consumes it does the floor plan
         * hit test run, and its result (possibly null) becomes the selection.
         */
        @Override
        public void onTap(float x, float y) {
            clearAnimation();
            if (!overlayTap(x, y)) {
                MapItem mapItem = singleTap(x, y);
                setSelectedMapItem(mapItem);
            }
        }

        private boolean overlayTap(float x, float y) {
            for (OverlayLevel overlayLevel : mReverseOverlayLevel) {
                Overlay overlay = getOverlay(overlayLevel);
                if (overlay != null && overlay.onSingleTapUp(MapView.this, x, y)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Projects the tap into model space, then tests areas before rooms and returns the first
         * selectable match in list order. It returns null when the projection fails or nothing
         * matches.
         */
        private MapItem singleTap(float x, float y) {
            MapItem mapItem = null;
            Vec3 result = getFloorPlanNode().screenToModel(mCamera, x, y);
            if (result != null) {
                float tappedX = result.values[0];
                float tappedY = result.values[1];
                PointF tappedPoint = new PointF(tappedX,tappedY);

                // First try the areas

                for (Way area : mFloorPlan.getAreas()) {
                    if (wayTap(area, tappedPoint)) {
                        mapItem = area;
                        return mapItem;
                    }
                }

                for (Way room : mFloorPlan.getRooms()) {
                    if (wayTap(room, tappedPoint)) {
                        mapItem = room;
                        return mapItem;
                    }
                }
            }
            return mapItem;
        }

        private boolean wayTap(Way way, PointF tappedPoint) {
            if (way.withinPolygon(tappedPoint)) {
                if (!isValidTapTarget(way)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * A way counts as a tap target only when it is marked selectable and has either a uuid or
         * a non-empty name.
         */
        private boolean isValidTapTarget(Way way) {
            if (!way.getSelectable()
                    // Only tap on things that possess a uuid or user-visible name
                    || (way.getUuid() == null && TextUtils.isEmpty(way.getName()))) {
                return false;
            }
            return true;
        }

        /**
         * Haptic feedback fires even when the press cannot be projected onto the floor plan and no
         * pin is dropped.
         */
        @Override
        public void onLongPress(float x, float y) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            Vec3 result = getFloorPlanNode().screenToModel(mCamera, x, y);
            if (result != null) {
                PointF point = new PointF(result.values[0], result.values[1]);
                DroppedPin droppedPin = DroppedPin.create(point);
                setSelectedMapItem(droppedPin);
            }
        }

        @Override
        public void onDoubleTap(float x, float y) {
            toggleZoom(x, y);
        }

        /**
         * Stops any running fling or animation as soon as a finger touches down. Overlays then see
         * the down event, topmost first, until one consumes it.
         */
        @Override
        public void onDown(float x, float y) {
            cancelAnimation();

            for (OverlayLevel overlayLevel : mReverseOverlayLevel) {
                Overlay overlay = getOverlay(overlayLevel);
                if (overlay != null && overlay.onDown(MapView.this, x, y)){
                    break;
                }
            }
        }

        /**
         * Every overlay receives the up event, regardless of which one consumed the down.
         */
        @Override
        public void onUp(float x, float y) {
            for (OverlayLevel overlayLevel : mReverseOverlayLevel) {
                Overlay overlay = getOverlay(overlayLevel);
                if (overlay != null){
                    overlay.onActionUp(MapView.this, x, y);
                }
            }
        }

        /**
         * The distance covered while decelerating linearly from the fling velocity to zero over
         * 0.3 seconds is velocity × 0.3 / 2. For example, a velocity of 2000 gives a travel of
         * 300. The target is clamped before the animation starts.
         */
        @Override
        public void onFling(float velocityX, float velocityY) {
            MapGestureDetector.Gesture gesture;
            gesture = new MapGestureDetector.Gesture();
            gesture.translationX = FLING_DECELERATION_TIME * velocityX / 2;
            gesture.translationY = FLING_DECELERATION_TIME * velocityY / 2;
            gesture.scale = 1;

            Camera targetCamera = new Camera();
            targetCamera.set(mCamera);
            targetCamera.applyGesture(gesture, null, 0.0f, 0.0f);
            clampCamera(targetCamera);

            startCameraAnimation(targetCamera, 350);
        }

        /**
         * The snapshot and the flag must be set before the first onGestureChanged, which rebuilds
         * the camera from mGestureStartCamera.
         */
        @Override
        public void onGestureStarted() {
            cancelAnimation();

            mGestureStartCamera.set(mCamera);
            mGestureInProgress = true;
        }

        @Override
        public void onGestureChanged(MapGestureDetector.Gesture gesture) {
            // Here the limits are world-to-NDC zoom values, the inverse of the NDC-to-world limits
            // used in clampCamera.
            float min = mDefaultWorldToNdcScale * ZOOM_LEVEL_MIN;
            float max = mDefaultWorldToNdcScale * ZOOM_LEVEL_MAX;

            // A negative focus point falls back to the view center.
            if (gesture.focusX < 0 || gesture.focusY < 0) {
                // Substitutes the view centre when the detector reports a negative focus point.
                gesture.focusX = getWidth() * 0.5f;
                gesture.focusY = getHeight() * 0.5f;
            }

            mCamera.set(mGestureStartCamera);
            // The full gesture is applied to the start snapshot each time. When applyGesture
            // reports that it had to adjust the camera against the bounds or limits, the
            // detector's accumulated gesture is reset and the snapshot rebased. Later movement
            // then continues from the adjusted camera instead of replaying the part that was cut
            // off.
            if (mCamera.applyGesture(gesture, mWorldBounds, min, max)) {
                // Restart the gesture from the adjusted camera.
                mGestureDetector.resetCurrent();
                mGestureStartCamera.set(mCamera);
            }

            onCameraUpdated();
        }

        /**
         * Settles the camera into the bounds and limits with an animation, then lets child views
         * receive touches again.
         */
        @Override
        public void onGestureComplete() {
            snapToBounds();
            mGestureInProgress = false;
        }
    }
}
