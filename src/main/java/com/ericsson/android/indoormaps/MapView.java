/*
 * Shows an indoor map as four stacked layers: an OpenGL texture view that renders the map scene,
 * POI icon views, a canvas for custom overlays, and positioned view overlays. Touch events go
 * through MapGestureDetector to GestureListenerImpl, which changes the shared mCamera. Every
 * camera change ends in onCameraUpdated, which repositions the POI and overlay views, redraws, and
 * notifies the MapViewListener. Animations interpolate from a snapshot taken at their start
 * (mAnimationStartCamera) into mCamera through a ValueAnimator. Zoom limits and overlay scaling
 * are measured against a default scale, which is computed from the map bounds once the view has a
 * size. The GL scene is rebuilt lazily on the next render after invalidateScene sets a flag.
 */
package com.ericsson.android.indoormaps;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ericsson.android.indoormaps.MapGestureDetector.Gesture;
import com.ericsson.android.indoormaps.MapGestureDetector.OnGestureListener;
import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.android.indoormaps.data.ProximityInfo;
import com.ericsson.android.indoormaps.data.ProximityInfo.Status;
import com.ericsson.android.indoormaps.renderer.BlockingGLTextureView;
import com.ericsson.android.indoormaps.renderer.Camera;
import com.ericsson.android.indoormaps.renderer.MapRenderer;
import com.ericsson.android.indoormaps.renderer.MapScene;
import com.ericsson.android.indoormaps.renderer.PolyBase;
import com.ericsson.android.indoormaps.renderer.PolyFill;
import com.ericsson.android.indoormaps.renderer.PolyLine;
import com.ericsson.android.indoormaps.renderer.Vec2;
import com.ericsson.android.indoormaps.renderer.Vec3;
import com.ericsson.indoormaps.model.Bounds;
import com.ericsson.indoormaps.model.DroppedPin;
import com.ericsson.indoormaps.model.MapItem;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.POI;
import com.ericsson.indoormaps.model.Point;
import com.ericsson.indoormaps.model.RefPoint;
import com.ericsson.indoormaps.model.Way;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {

    /** The maximum zoom level, relative to the default scale. */
    public static final float ZOOM_LEVEL_MAX = 20f;

    /** The minimum zoom level, relative to the default scale. */
    public static final float ZOOM_LEVEL_MIN = 0.5f;

    /** Snap threshold. */
    private static final float SNAP_THRESHOLD = 4.0f;  // px

    /** Tolerance around the default scale within which a double-tap zooms in. */
    private static final float TOGGLE_ZOOM_SLOP = 0.90f; // 90% or 110% of default scale

    /** When toggling zoom from default, increase to this factor. */
    private static final float TOGGLE_ZOOM_SCALE = 3.0f;

    /** Rotations within this many degrees of a multiple of SNAP_ROTATION_MULTIPLE snap to it. */
    private static final float SNAP_ROTATION_THRESHOLD = 4f;

    /** Rotation is snapped to multiples of this many degrees. */
    private static final float SNAP_ROTATION_MULTIPLE = 90f;

    private static final float SNAP_TO_STEP = 90f / 1f;
    /**
     * Size of each POI ImageView. poiScale also uses the pixel value of this size to decide when
     * icons first appear.
     */
    private static final float POI_SIZE_APPEAR_DP = 25.0f; // size (dp) at which POI icons appear
    private static final float POI_SIZE_SCALE_FACTOR = 1f / 4f; // scale growth from POI_SIZE_APPEAR_DP
    /**
     * World extent that must cover POI_SIZE_APPEAR_DP on screen before POI icons appear; see
     * poiScale.
     */
    private static final float POI_SIZE_APPEAR_WORLD = 3.8f; // world units
    /**
     * Multiplier applied to a way style's line width when scanSegment builds wall lines.
     */
    private static final float LINE_WIDTH_TO_DP = 1f / 3f;

    /** Marker point meaning the center of the view. Convenience constant used when
     * positioning {@link ViewOverlay}s.
     */
    public static final Point SCREEN_CENTER = new Point(-1, -1);

    /** Defines the Z-levels for overlays. */
    public enum OverlayLevel {
        /**
         * Declaration order is z-order. drawCustomOverlays and createViewOverlays walk values() in
         * ascending order, so later constants end up on top. The tap, down and up handlers walk
         * reverseValues(), so the topmost overlay sees an event first.
         */
        MY_LOCATION,
        MY_DESK,
        AP_OVERLAY,
        TAGS_OVERLAY,
        DROPPED_PIN,
        CURRENT_LOCATION,
        CURRENT_PLACE,
        PULSE_OVERLAY;
        /**
         * Equals the constant's position in the declaration order above.
         */
        int mLevel = ordinal();

        static final OverlayLevel[] sReverse;
        public int level() {
            return mLevel;
        }
        static {
            // values() returns a fresh array, and Arrays.asList is a view over it, so
            // Collections.reverse reverses that array in place without touching the declaration
            // order.
            OverlayLevel[] values = OverlayLevel.values();
            Collections.reverse(Arrays.asList(values));
            sReverse = values;
        }
        public static OverlayLevel[] reverseValues() {
            // Returns a copy so that callers cannot reorder the shared reversed array.
            return sReverse.clone();
        }
    }

    /**
     * onCameraChanged fires from onCameraUpdated, which includes every animation frame.
     * onMapItemSelected receives null when a tap hits nothing selectable.
     */
    public interface MapViewListener {
        void onCameraChanged(Camera camera);
        void onMapItemSelected(MapItem mapItem);
    }

    /** Child view for POIs. */
    private final FrameLayout mPoiContainer;

    /** CustomOverlays are drawn here. */
    private final CustomOverlayContainer mCustomOverlayContainer;

    /** ViewOverlays are positioned here. */
    private final FrameLayout mViewOverlayContainer;

    /** Child view for the OpenGL map renderer. */
    private final InnerMapView mInnerMapView;

    /** Renderer. */
    private final MapRenderer mMapRenderer;

    /** Map styles, etc. */
    private final MapController mMapController;

    /** Background data updates. */
    private final UpdateManager mUpdateManager;

    /** Rotating, panning, zooming, scaling, etc. */
    private final MapGestureDetector mGestureDetector;

    /** Clamped and locally updated within the onGesture callbacks. */
    private final Camera mCamera;

    /** Set before a user gesture starts. */
    private final Camera mGestureStartCamera;

    /** Set before animations start. */
    private final Camera mAnimationStartCamera;

    /** For converting between ground and screen. */
    private Projection mMapProjection;

    /** Points and areas etc. */
    private MapData mMapData;

    /**
     * Optional; every call site checks it for null before use.
     */
    private MapViewListener mMapViewListener;
    /**
     * True from onGestureStarted until onGestureComplete. onInterceptTouchEvent returns it, so
     * child views stop receiving touches once a pan, zoom or rotate has begun.
     */
    private boolean mGestureInProgress;
    /**
     * Inverse of the NDC-to-world scale of a camera fitted to the map bounds with 10% padding.
     * Zoom limits, toggleZoom and normFactor are all relative to it. It is 0 until
     * calculateDefaultScale first runs.
     */
    private float mDefaultWorldToNdcScale;
    /**
     * Holds the running animation, if any. startAnimation cancels it before starting another, so
     * only one camera animation runs at a time.
     */
    private ValueAnimator mAnimator;
    /**
     * POI_SIZE_APPEAR_DP converted to pixels with the display density.
     */
    private final float mPoiSizeAppearPx; // dp, but in px

    /** Set by {@link #setProximityData(Map)}. */
    private Map<MapItem, ProximityInfo> mProximityData = null;

    /** Triggered on tap. */
    private final View.OnClickListener mPoiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // createPoiViews sets each POI as the tag of its view.
            POI poi = (POI) view.getTag();
            // Only an explicit "false" focusable tag blocks selection; a missing tag counts as
            // focusable.
            if (!"false".equals(poi.getTags().get("focusable"))) {
                setSelectedMapItem(poi);
            }
        }
    };

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Children are added bottom to top: GL map, POI icons, custom overlay canvas, view
        // overlays. FrameLayout draws later children over earlier ones, so view overlays cover
        // everything else.
        mInnerMapView = new InnerMapView(context);
        addView(mInnerMapView);

        mPoiContainer = new FastInvalidateFrameLayout(context);
        addView(mPoiContainer);

        mCustomOverlayContainer = new CustomOverlayContainer(context);
        addView(mCustomOverlayContainer);

        mViewOverlayContainer = new FastInvalidateFrameLayout(context);
        addView(mViewOverlayContainer);

        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        // For example, a density of 2 gives 25 * 2 = 50 px.
        mPoiSizeAppearPx = POI_SIZE_APPEAR_DP * density;

        GestureListenerImpl listener = new GestureListenerImpl();
        mGestureDetector = new MapGestureDetector(getContext(), listener);

        // Three separate cameras: the live one, a snapshot at gesture start, and a snapshot at
        // animation start. The snapshots let gestures and animations be reapplied from a fixed
        // base on every update.
        mCamera = new Camera();
        mGestureStartCamera = new Camera();
        mAnimationStartCamera = new Camera();
        mMapRenderer = new MapRenderer(context);
        mInnerMapView.setRenderer(mMapRenderer);

        mMapProjection = new Projection();
        mMapData = new MapData();

        mMapController = new MapController(context, this);
        mUpdateManager = new UpdateManager(context);
    }

    /**
     * Set the listener to be called with map events.
     */
    public void setMapViewListener(final MapViewListener mapViewListener) {
        mMapViewListener = mapViewListener;
    }

    /** Returns true if the map has been loaded. */
    private boolean hasMapData() {
        // The map counts as loaded once it has at least one building; until then touch handling is
        // skipped.
        boolean hasData = mMapData.getBuildings().size() > 0;
        return hasData;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (hasMapData()) {
            // The true flag marks events seen during interception; onTouchEvent passes false for
            // the same detector.
            mGestureDetector.onTouchEvent(event, true);
        }
        // Returning true once a gesture is in progress makes FrameLayout route the remaining
        // events to onTouchEvent instead of the children.
        return mGestureInProgress;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean consumed = false;
        if (hasMapData()) {
            consumed = mGestureDetector.onTouchEvent(event, false);
        }
        return consumed;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout because the fitted default scale depends on the current view size.
        calculateDefaultScale();

        if (changed) {
            // The previous px-to-world scale is read before resizing the viewport and restored
            // afterwards, so the zoom stays the same in pixel terms when the view changes size.
            // The camera is then clamped against the new size.
            float oldScale = mCamera.getPxToWorldScale();
            mCamera.setViewportSize(getWidth(), getHeight());
            mCamera.setPxToWorldScale(oldScale);
            clampCamera(mCamera);
        }

        updatePoiViews();
        updateViewOverlays();
    }

    /** Positions and scales the POI views for the current camera. */
    private void updatePoiViews() {
        final int count = mPoiContainer.getChildCount();
        // Computed once per pass, because all POI icons share the same scale for a given zoom.
        float poiScale = poiScale();
        for (int i = 0; i < count; i++) {
            View view = mPoiContainer.getChildAt(i);
            POI poi = (POI) view.getTag();
            Point center = poi.getCenter();
            // Anchors at 0.5, 0.5 centre the icon on the POI's centre. POI views ignore the
            // overlay visibility rules and are hidden only when poiScale is 0 or the point does
            // not project.
            updateViewTransform(view, true, poiScale, center, 0.5f, 0.5f);
        }
    }

    /**
     * Updates everything related to the ViewOverlays added by
     * {@link #setExtraViewOverlay(ViewOverlay, OverlayLevel)}
     */
    private void updateViewOverlays() {
        float pxToWorld = mCamera.getPxToWorldScale();
        final float normFactor = normFactor();
        final int count = mViewOverlayContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = mViewOverlayContainer.getChildAt(i);
            ViewOverlay overlay = (ViewOverlay) view.getTag();
            final boolean visible = overlay.isVisible(pxToWorld);
            // Overlays that are not scaled stay at scale 1. Scaled overlays get a factor computed
            // from the current px-to-world scale and normFactor.
            final float scale = overlay.isScaled() ? overlay.onComputeScale(pxToWorld, normFactor) : 1f;
            final Point center = overlay.getPoint();
            final float offsetX = overlay.getAnchorX(view);
            final float offsetY = overlay.getAnchorY(view);
            updateViewTransform(view, visible, scale, center, offsetX, offsetY);
        }
    }

    /**
     * Places the view so its anchor lands on the point's screen position, pivoting scale about
     * that anchor. Example: a 40x40 view with anchors 0.5, 0.5 over screen position (100, 200)
     * gets pivot (20, 20) and translation (80, 180). SCREEN_CENTER is matched by identity, so a
     * different Point holding (-1, -1) is projected like any model point. A point that does not
     * project (null) hides the view.
     */
    private void updateViewTransform(final View view, final boolean visible, final float scale,
            final Point point, final float offsetX, final float offsetY) {
        Vec2 modelPos;
        if (point == SCREEN_CENTER) {
            modelPos = new Vec2(getWidth() / 2f, getHeight() / 2f);
        } else {
            modelPos = mCamera.mapModelToScreen2D(point);
        }

        if (visible && scale > 0f && modelPos != null) {
            float dx = view.getWidth() * offsetX;
            float dy = view.getHeight() * offsetY;
            float x = modelPos.values[0] - dx;
            float y = modelPos.values[1] - dy;
            view.setPivotX(dx);
            view.setPivotY(dy);
            view.setTranslationX(x);
            view.setTranslationY(y);
            view.setScaleX(scale);
            view.setScaleY(scale);
            if (view.getVisibility() != VISIBLE) {
                view.setVisibility(VISIBLE);
            }
        } else {
            if (view.getVisibility() != INVISIBLE) {
                view.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // render passes mCamera to the renderer and rebuilds the scene if flagged. It runs before
        // the children are drawn so the child layers paint over the current map frame.
        mInnerMapView.render();

        super.dispatchDraw(canvas);
    }

    /**
     * Called from CustomOverlayContainer.onDraw. Walking levels in ascending order draws higher
     * levels on top; null or invisible overlays are skipped.
     */
    private void drawCustomOverlays(final Canvas canvas) {
        final float normFactor = normFactor();
        for (OverlayLevel level: OverlayLevel.values()) {
            Overlay overlay = mMapData.getExtraOverlay(level);
            if (overlay != null && overlay.isVisible()) {
                overlay.draw(canvas, this, mCamera, mMapProjection, normFactor);
            }
        }
    }

    @Override
    public void addOnLayoutChangeListener(final OnLayoutChangeListener listener) {
        super.addOnLayoutChangeListener(listener);
    }

    /**
     * Sets and applies the camera to the MapView. The camera is only processed once the view
     * has been laid out.
     */
    public void setCamera(final Camera camera) {
        // With no size yet, the camera is stored without the processing flag and onCameraUpdated
        // is not called, because view positions cannot be computed at zero size.
        if (getWidth() != 0 && getHeight() != 0) {
            // We have layout; let's do processing.
            mCamera.set(camera, false, true);
            onCameraUpdated();
        } else {
            // Layout not done; just set the camera without any processing.
            mCamera.set(camera, false, false);
        }
    }

    public void setDefaultCamera() {
        // Fits the whole map bounds without going through clampCamera, then refreshes views and
        // listeners.
        fitToBoundsWithPadding(mCamera, mMapData.getBounds());
        onCameraUpdated();
    }

    private void fitToBoundsWithPadding(final Camera camera, final Bounds b) {
        // A factor of 1.10 leaves a 10% margin around the bounds.
        float padding = 1.10f;
        camera.fitModelRect(b.getLeft(), b.getTop(), b.getRight(), b.getBottom(), padding);
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Single refresh point after any camera change. Views are repositioned first so the redraw and
     * the listener see the updated layout.
     */
    private void onCameraUpdated() {
        updatePoiViews();
        updateViewOverlays();
        invalidate();
        mCustomOverlayContainer.invalidate();
        if (mMapViewListener != null) {
            mMapViewListener.onCameraChanged(mCamera);
        }
    }

    private void calculateDefaultScale() {
        // A temporary camera is used so that measuring the fitted scale does not disturb mCamera.
        // For example, a fitted NDC-to-world scale of 0.01 gives a default of 100.
        Camera tmp = new Camera();
        tmp.setViewportSize(getWidth(), getHeight());
        fitToBoundsWithPadding(tmp, mMapData.getBounds());
        mDefaultWorldToNdcScale = 1.0f / tmp.getNdcToWorldScale();
    }

    /** Returns the scale factor for point-of-interest view overlays. */
    private float poiScale() {
        // Icons appear once one world unit spans more than mPoiSizeAppearPx / 3.8 pixels, and then
        // grow a quarter as fast as the zoom. Example: at 50 px the threshold is about 13.16 px
        // per world unit; at 26.32 the scale is 1 + (26.32 - 13.16) / 13.16 * 0.25 = 1.25. At or
        // below the threshold the scale is 0, which hides the icons.
        float worldToNdc = 1.0f / mCamera.getPxToWorldScale();
        float rolloffWorldPx = mPoiSizeAppearPx / POI_SIZE_APPEAR_WORLD;
        float scale;
        if (worldToNdc > rolloffWorldPx) {
            scale = 1.0f + (worldToNdc - rolloffWorldPx) / rolloffWorldPx * POI_SIZE_SCALE_FACTOR;
        } else {
            scale = 0.0f;
        }
        return scale;
    }

    /** Returns the current zoom relative to the maximum zoom (1 at max zoom). */
    private float normFactor() {
        // At ZOOM_LEVEL_MIN this gives 0.5 / 20 = 0.025. Scaled overlays and custom overlays use
        // it to size themselves with zoom.
        float worldToNdc = 1.0f / mCamera.getNdcToWorldScale();
        // The result is 1 at maximum zoom and 0.05 at the default scale.
        float maxZoom = mDefaultWorldToNdcScale * ZOOM_LEVEL_MAX;
        float normFactor = worldToNdc / maxZoom;
        return normFactor;
    }

    /** Centres the map on map reference coordinates. */
    @SuppressWarnings("unused")
    public void snapTo(final float mapX, final float mapY) {
        // Uses the view centre as the target position, so this needs a laid-out view to centre
        // correctly.
        snapTo(mapX, mapY, getWidth() / 2.0f, getHeight() / 2.0f);
    }

    /** Moves map reference coordinate to view position (vx,vy). */
    private void snapTo(final float mapX, final float mapY, final float vx, final float vy) {
        // Moves the camera directly, then clamps and refreshes; no animation is involved.
        mCamera.snapToModelPos(mapX, mapY, vx, vy);
        clampCamera(mCamera);
        onCameraUpdated();
    }

    /**
     * The target is built on a copy of the current camera and clamped before animating, so the 350
     * ms animation ends inside the allowed bounds and zoom.
     */
    public void animateTo(final Point p) {
        Camera targetCamera = new Camera();
        targetCamera.set(mCamera);
        targetCamera.snapToModelPos(p.getX(), p.getY(), getWidth() / 2.0f, getHeight() / 2.0f);
        clampCamera(targetCamera);
        startCameraAnimation(targetCamera, 350);
    }

    /**
     * Sets the rotation directly, without clamping or rotation snapping.
     */
    public void setAzimuth(final float azimuth) {
        mCamera.setWorldRotationZ(azimuth);
        onCameraUpdated();
    }

    public void animateAzimuthTo(final float azimuth) {
        MapGestureDetector.Gesture g = new MapGestureDetector.Gesture();
        g.focusX = getWidth() / 2.0f;
        g.focusY = getHeight() / 2.0f;
        g.scale = 1.0f;
        // The gesture rotation is the difference between target and current azimuth. For example,
        // from 30 to 90 it rotates by 60 about the view centre, with no pan or zoom.
        g.rotation = -mCamera.getWorldRotationZ() + azimuth;
        startGestureAnimation(g, 350);
    }

    /**
     * zoomFactor is the current zoom divided by the default. Outside 0.9 to about 1.11 it animates
     * back to the default scale centred on the map bounds; inside that band it zooms 3x toward the
     * tapped point. Example: a default of 100 and a current of 300 give a factor of 3, so the
     * scale is 100 / 300 to return to default. A current of 95 gives 0.95, which zooms in.
     */
    private void toggleZoom(final float vx, final float vy) {
        float ndcToWorld = mCamera.getNdcToWorldScale();
        float trueZoom = 1.0f / ndcToWorld;
        float zoomFactor = trueZoom / mDefaultWorldToNdcScale;

        MapGestureDetector.Gesture g = new MapGestureDetector.Gesture();
        if (zoomFactor < TOGGLE_ZOOM_SLOP || zoomFactor > 1 / TOGGLE_ZOOM_SLOP) {
            // Snap to default scale/position.
            Bounds bounds = mMapData.getBounds();
            Point center = new Point(bounds.getCenterX(), bounds.getCenterY());
            Vec2 screen = mCamera.mapModelToScreen2D(center);
            // If the bounds centre cannot be projected to the screen, no animation starts.
            if (screen != null) {
                final float xPos = screen.values[0];
                final float yPos = screen.values[1];
                g.focusX = xPos;
                g.focusY = yPos;
                // The translation moves the focus point to the view centre while scaling about it.
                g.translationX = getWidth() / 2f - xPos;
                g.translationY = getHeight() / 2f - yPos;
                g.scale = mDefaultWorldToNdcScale / trueZoom;
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "mapModelToScreen2D failed at center=" + center);
                }
                return;
            }
        } else {
            // Zoom into the given view position.
            g.focusX = vx;
            g.focusY = vy;
            g.translationX = getWidth() / 2f - vx;
            g.translationY = getHeight() / 2f - vy;
            g.scale = TOGGLE_ZOOM_SCALE;
        }
        startGestureAnimation(g, 350);
    }

    private void startGestureAnimation(final Gesture gesture, final long duration) {
        // Each frame rebuilds the camera from the start snapshot plus a partial gesture, so
        // interpolation never accumulates error. Scale lerps from 1 and translation and rotation
        // from 0. onComplete then runs snapToBounds, which may start a 250 ms corrective
        // animation.
        startAnimation(new BaseAnimation() {
            // Reused on every frame of this animation instead of allocating a new Gesture.
            final Gesture mTmpGesture = new Gesture();

            @Override
            public void onUpdate(final Camera camera, final Camera originalCamera, final float t) {
                Gesture g = mTmpGesture;
                g.focusX = gesture.focusX;
                g.focusY = gesture.focusY;
                g.translationX = lerp(0f, gesture.translationX, t);
                g.translationY = lerp(0f, gesture.translationY, t);
                g.scale = lerp(1f, gesture.scale, t);
                g.rotation = lerp(0f, gesture.rotation, t);

                camera.set(originalCamera);
                // Null bounds and zero limits are passed here; clamping for gesture animations is
                // left to snapToBounds in onComplete.
                camera.applyGesture(g, null, 0.0f, 0.0f);
            }

            @Override
            public void onComplete(final Camera camera, final Camera originalCamera) {
                snapToBounds();
            }

            protected float lerp(final float a, final float b, final float t) {
                return (1.0f - t) * a + t * b;
            }
        }, duration);
    }

    private void startCameraAnimation(final Camera targetCamera, final long duration) {
        // Interpolates straight between the snapshot and the target and has no onComplete step.
        // Every caller (animateTo, onFling, snapToBounds) clamps the target first.
        startAnimation(new BaseAnimation() {
            public void onUpdate(final Camera camera, final Camera originalCamera, final float t) {
                camera.lerp(originalCamera, targetCamera, t);
            }
        }, duration);
    }

    private void startAnimation(final BaseAnimation animation, final long duration) {
        // Cancelling first and only then taking the snapshot means the new animation starts from
        // wherever the previous one stopped.
        cancelAnimation();
        mAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mAnimationStartCamera.set(mCamera);
        mAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                // t has already passed through the DecelerateInterpolator, so it moves from 0 to 1
                // quickly at first and then slows.
                final float t = (Float) animator.getAnimatedValue();
                animation.onUpdate(mCamera, mAnimationStartCamera, t);
                onCameraUpdated();
            }
        });
        mAnimator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                // Do nothing.
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
                // Do nothing.
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                // Android also dispatches onAnimationEnd after cancel(), so onComplete runs for
                // cancelled animations too.
                animation.onComplete(mCamera, mAnimationStartCamera);
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                // Do nothing.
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

    /** @return True if camera position, rotation or scaling were clamped. */
    private boolean clampCamera(final Camera camera) {
        // Uses |= rather than ||, so all three clamps run even if an earlier one already changed
        // the camera.
        boolean changed = false;
        changed |= camera.clampToModelBounds(mMapData.getBounds());
        // Limits are passed as inverse world-to-NDC values. With a default of 100, the bounds are
        // 1 / 2000 (20x zoom) and 1 / 50 (0.5x zoom).
        changed |= camera.clampScale(1f / (mDefaultWorldToNdcScale * ZOOM_LEVEL_MAX), // inverse
                                     1f / (mDefaultWorldToNdcScale * ZOOM_LEVEL_MIN));  // inverse
        // Rotation within 4 degrees of a multiple of 90 snaps to that multiple.
        changed |= camera.snapRotation(SNAP_ROTATION_MULTIPLE, SNAP_ROTATION_THRESHOLD);
        return changed;
    }

    /**
     * When gestures are finished, we have various things to finalise, including
     * snapping the position back into bounds, clamping the zoom levels, and snapping
     * the rotation.
     */
    private void snapToBounds() {
        // Clamps a copy and animates only when something actually changed, so a camera that is
        // already in range causes no animation.
        Camera targetCamera = new Camera();
        targetCamera.set(mCamera);
        if (clampCamera(targetCamera)) {
            startCameraAnimation(targetCamera, 250);
        }
    }

    /** Holds and manages styles etc. */
    public MapController getMapController() {
        return mMapController;
    }

    /** Rebuilds the scene and views after a style change. */
    public void onStyleChanged() {
        mInnerMapView.invalidateScene();
        // POI views are rebuilt because their bitmaps come from the MapController's current style.
        createPoiViews(mMapData.getAllPOIs());
        createViewOverlays();
    }

    /**
     * The default scale needs a size, so without one it is deferred; requestLayout leads to
     * onLayout, which recalculates it anyway. The scene, POI views and view overlays are all
     * rebuilt from the new data, and the projection then takes the new reference points.
     */
    protected void setData(final MapData mapData) {
        mMapData = mapData;

        if (getWidth() != 0 && getHeight() != 0) {
            // We already have layout. Calculate the default scale.
            calculateDefaultScale();
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "no layout yet");
            }
            // We're not laid out. We will figure out the default scale in onLayout.
        }
        mInnerMapView.invalidateScene();
        createPoiViews(mMapData.getAllPOIs());
        createViewOverlays();
        requestLayout();

        Collection<RefPoint> refPoints = mapData.getReferencePoints();
        mMapProjection.setRefPoints(refPoints);
    }

    private void createPoiViews(final List<POI> pois) {
        // Clears the previous views first, so calling this again replaces the icons rather than
        // adding duplicates.
        mPoiContainer.removeAllViews();
        for (POI poi: pois) {
            Bitmap bitmap = mMapController.getBitmap(poi);
            ImageView view = new ImageView(getContext());
            view.setImageBitmap(bitmap);
            view.setTag(poi);
            // The pixel size is rounded to the nearest integer; for example, 37.5 + 0.5 gives 38.
            int size = (int) (mPoiSizeAppearPx + 0.5f);
            mPoiContainer.addView(view, new LayoutParams(size, size));
            view.setOnClickListener(mPoiClickListener);
        }
    }

    private void createViewOverlays() {
        mViewOverlayContainer.removeAllViews();
        // Views are added in level order, so overlays for later levels are drawn above earlier
        // ones. Each view is tagged with its ViewOverlay so updateViewOverlays can position it.
        for (OverlayLevel level: OverlayLevel.values()) {
            ViewOverlay viewOverlay = mMapData.getExtraViewOverlay(level);
            if (viewOverlay != null) {
                View view = viewOverlay.getView(getContext(), this);
                view.setTag(viewOverlay);
                if (view.getLayoutParams() == null) {
                    // Views that have no layout params get WRAP_CONTENT in both directions.
                    view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
                mViewOverlayContainer.addView(view);
            }
        }
    }

    public UpdateManager getUpdateManager() {
        return mUpdateManager;
    }

    /**
     * A null item is passed through to the listener, which then means nothing is selected.
     */
    void setSelectedMapItem(MapItem mapItem) {
        if (mMapViewListener != null) {
            mMapViewListener.onMapItemSelected(mapItem);
        }
        invalidate();
    }

    /** Update proximity information for items. */
    public void setProximityData(final Map<MapItem, ProximityInfo> items) {
        // Marks the scene for rebuild so that room fills pick up the new status colours on the
        // next render.
        mProximityData = items;
        mInnerMapView.invalidateScene();
        invalidate();
    }

    /**
     * Adds an Overlay to the map. If an Overlay already is associated with {@code overlayLevel} it
     * will be replaced. The overlay's default position and event handler is below any custom
     * ViewOverlay.
     */
    protected void setExtraOverlay(Overlay overlay, OverlayLevel overlayLevel) {
        // A null overlay clears the level. A non-null overlay gets the container as its invalidate
        // listener, so it can request its own redraw.
        mMapData.setExtraOverlay(overlay, overlayLevel);
        if (overlay != null) {
            overlay.setInvalidateListener(mCustomOverlayContainer);
        }
        mCustomOverlayContainer.invalidate();
    }

    /**
     * Adds a ViewOverlay to the map. If a ViewOverlay already is associated with
     * {@code overlayLevel} it will be replaced. The ViewOverlay is placed above any Overlay.
     */
    protected void setExtraViewOverlay(ViewOverlay viewOverlay, OverlayLevel overlayLevel) {
        mMapData.setExtraViewOverlay(viewOverlay, overlayLevel);
        // All view overlays are rebuilt, not just the one for this level.
        createViewOverlays();
    }

    public Projection getProjection() {
        return mMapProjection;
    }

    /**
     * Projects the view centre to the model. Throws if it cannot be projected, or if the result
     * lies more than 0.1 off the ground plane.
     */
    public Point getCenterWorldPoint() {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        Vec3 model = mCamera.screenToModel(x, y);
        if (model == null) {
            throw new IllegalStateException("screenToModel returned null "
                    + mCamera + ", screen=" + getWidth() + "x" + getHeight());
        }
        if (Math.abs(model.values[2]) > .1f) {
            throw new IllegalStateException("screenToModel mapped to a non-ground model point? "
                    + mCamera + ", screen=" + getWidth() + "x" + getHeight() + ", result=" + model);
        }
        return new Point(model.values[0], model.values[1]);
    }

    public MapData getMapData() {
        return mMapData;
    }

    private class GestureListenerImpl implements OnGestureListener {

        /**
         * A fling's translation is velocity * 0.3 / 2, the distance covered when decelerating
         * linearly to zero over that time. For example, a velocity of 1000 moves 150.
         */
        private static final float FLING_DECELERATION_TIME = 0.3f;

        /**
         * Topmost level first, so the overlay drawn on top gets the first chance to handle an
         * event.
         */
        OverlayLevel[] mReverseOverlayLevel = OverlayLevel.reverseValues();

        @Override
        public void onTap(final float screenX, final float screenY) {
            clearAnimation();
            boolean handled = false;
            // The first overlay that reports the tap as handled stops the search. If none does,
            // the map itself is hit-tested.
            for (OverlayLevel overlayLevel: mReverseOverlayLevel) {
                Overlay o = mMapData.getExtraOverlay(overlayLevel);
                if (o != null) {
                    if (o.onSingleTapUp(mMapData, mCamera, mMapProjection, screenX, screenY)) {
                        handled = true;
                        break;
                    }
                }
            }
            if (!handled) {
                setSelectedMapItem(singleTap(screenX, screenY));
            }
        }

        /**
         * Areas are checked before rooms, and rooms under the "blocked" key are skipped. The order
         * within each group follows the key order of the maps MapData returns.
         */
        private MapItem singleTap(final float screenX, final float screenY) {
            // Finds the first focusable area, then room (except blocked ones), containing the
            // tapped model point.
            Vec3 model = mCamera.screenToModel(screenX, screenY);
            if (model == null) {
                return null;
            }
            float mapX = model.values[0];
            float mapY = model.values[1];

            // Areas
            for (String key : mMapData.getAllAreas().keySet()) {
                List<Way> areas = mMapData.getAllAreas().get(key);
                for (Way value : areas) {
                    if (value.withinPolygon(new Node(mapX, mapY))) {
                        if (!"false".equals(value.getTags().get("focusable"))) {
                            return value;
                        }
                    }
                }
            }
            // Rooms
            for (String key : mMapData.getAllRooms().keySet()) {
                if("blocked".equals(key)){
                    continue;
                }
                List<Way> walls = mMapData.getAllRooms().get(key);
                for (Way value : walls) {
                    if (value.withinPolygon(new Node(mapX, mapY))) {
                        if (!"false".equals(value.getTags().get("focusable"))) {
                            return value;
                        }
                    }
                }
            }
            // nothing was selected
            return null;
        }

        @Override
        public void onLongPress(float screenX, float screenY) {
            // Haptic feedback fires even if the press point cannot be projected; in that case no
            // pin is dropped.
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            Vec3 model = mCamera.screenToModel(screenX, screenY);
            if (model != null) {
                Point p = new Point(model.values[0], model.values[1]);
                DroppedPin droppedPin = new DroppedPin(p);
                setSelectedMapItem(droppedPin);
            }
        }

        @Override
        public void onDoubleTap(float screenX, float screenY) {
            toggleZoom(screenX, screenY);
        }

        @Override
        public void onDown(float screenX, float screenY) {
            // Touching down stops any running camera animation. Overlays then get the event
            // top-down until one consumes it.
            cancelAnimation();
            for (OverlayLevel level: mReverseOverlayLevel) {
                Overlay o = mMapData.getExtraOverlay(level);
                if (o != null) {
                    if (o.onDown(mMapData, mCamera, mMapProjection, screenX, screenY)) {
                        break;
                    }
                }
            }
        }

        @Override
        public void onUp(float screenX, float screenY) {
            // Unlike onDown, every overlay receives the up event, whatever the others return.
            for (OverlayLevel level: mReverseOverlayLevel) {
                Overlay o = mMapData.getExtraOverlay(level);
                if (o != null) {
                    o.onActionUp(mMapData, mCamera, mMapProjection, screenX, screenY);
                }
            }
        }

        @Override
        public void onFling(final float velocityScreenX, final float velocityScreenY) {
            Gesture gesture = new Gesture();
            gesture.translationX = FLING_DECELERATION_TIME * velocityScreenX / 2.0f;
            gesture.translationY = FLING_DECELERATION_TIME * velocityScreenY / 2.0f;
            gesture.scale = 1.0f;
            Camera targetCamera = new Camera();
            targetCamera.set(mCamera);
            targetCamera.applyGesture(gesture, null, 0.0f, 0.0f);
            clampCamera(targetCamera);
            startCameraAnimation(targetCamera, 350);
        }

        @Override
        public void onGestureStarted() {
            // The snapshot taken here is the base that onGestureChanged reapplies the gesture to.
            cancelAnimation();
            mGestureStartCamera.set(mCamera);
            mGestureInProgress = true;
        }

        @Override
        public void onGestureChanged(final Gesture gesture) {
            Bounds bounds = mMapData.getBounds();
            float minScale = mDefaultWorldToNdcScale * ZOOM_LEVEL_MIN;
            float maxScale = mDefaultWorldToNdcScale * ZOOM_LEVEL_MAX;
            // The gesture is applied to the start snapshot on every event instead of to the live
            // camera. When applyGesture reports true, the detector's accumulated gesture is reset
            // and the snapshot is moved to the current camera, so later events apply from this new
            // base.
            mCamera.set(mGestureStartCamera);
            if (mCamera.applyGesture(gesture, bounds, minScale, maxScale)) {
                mGestureDetector.resetCurrent();
                mGestureStartCamera.set(mCamera);
            }
            onCameraUpdated();
        }

        @Override
        public void onGestureComplete() {
            // Clamping and rotation snapping are animated only after the fingers lift.
            snapToBounds();
            mGestureInProgress = false;
        }
    }

    /**
     * Implementations receive the live camera, the snapshot taken at start, and t from 0 to 1.
     * They must write the whole camera state for that t into the live camera.
     */
    public static abstract class BaseAnimation {
        public abstract void onUpdate(Camera camera, Camera originalCamera, float t);

        public void onComplete(final Camera camera, final Camera originalCamera) {
            // Do nothing by default.
        }
    }

    /**
     * Draws the custom overlays for all levels onto a single canvas. It implements the overlays'
     * invalidate callback, so any overlay can trigger a redraw.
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

    /** Similar to {@link FrameLayout} but with {@code invalidateChildFast} calls
     * turned into no-ops. */
    private static class FastInvalidateFrameLayout extends FrameLayout {
        public FastInvalidateFrameLayout(Context context) {
            super(context);
        }
        public void invalidateChildFast(View child, Rect dirty) {
        }
    }

    /**
     * GL texture view that renders the map scene.
     */
    protected class InnerMapView extends BlockingGLTextureView {

        /**
         * Set by invalidateScene and cleared in render once the scene has been rebuilt.
         */
        private boolean mUpdateScene = false;

        public InnerMapView(final Context context) {
            super(context);
        }

        /** Marks the scene as invalid. It will be rebuilt on next render. */
        private void invalidateScene() {
            // Without style data the flag stays unset, so no scene is built before styles are
            // ready.
            if (mMapData.isStyleDataSet()) { // don't create if not ready
                mUpdateScene = true;
            }
        }

        private void updateScene() {
            // A fresh scene is built each time: buildings, then areas, then rooms with their
            // proximity status, then walls as outlines only. The finished scene replaces the
            // renderer's current one.
            MapScene scene = new MapScene();
            scene.setBackgroundColor(mMapData.getBackgroundColor());

            for (Way way: mMapData.getBuildings()) {
                wayToPolyFill(scene, way, null);
                wayToPolyLines(scene, way);
            }

            for (Way way: mMapData.getAllAreasList()) {
                wayToPolyFill(scene, way, null);
                wayToPolyLines(scene, way);

            }

            for (Way way: mMapData.getAllRoomsList()) {
                wayToPolyFill(scene, way, roomStatus(way));
                wayToPolyLines(scene, way);
            }

            for (Way way: mMapData.getWalls()) {
                wayToPolyLines(scene, way);
            }

            mMapRenderer.setScene(scene);
        }

        private Status roomStatus(final Way way) {
            Status status = null;
            // Returns null when there is no proximity data or no status for this way; the fill
            // then falls back to the style colour.
            if (mProximityData != null) {
                ProximityInfo pi = mProximityData.get(way);
                if (pi != null && pi.status != null) {
                    status = pi.status;
                }
            }
            return status;
        }

        /**
         * A closed way repeats its first node at the end, and that duplicate is dropped. For
         * example, nodes A B C D A become four points A B C D with the closed flag set. Ways with
         * fewer than two nodes throw.
         */
        private void addOutline(final PolyBase p, final Way way) {
            ArrayList<Node> nodes = way.getNodes();
            if (nodes.size() <= 1) {
                throw new IllegalArgumentException("degenerate way, nodes=" + nodes.size());
            }
            boolean closed = wayClosed(nodes);
            p.setClosed(closed);
            int nodeCount = closed ? nodes.size() - 1 : nodes.size();
            for (int i = 0; i < nodeCount; i++) {
                Node n = nodes.get(i);
                p.addPoint(new PointF(n.getX(), n.getY()));
            }
        }

        private boolean wayClosed(final ArrayList<Node> nodes) {
            Node first = nodes.get(0);
            Node last = nodes.get(nodes.size() - 1);
            // A way counts as closed when its first and last nodes are equal under Node.equals.
            return first.equals(last);
        }

        private void wayToPolyFill(final MapScene scene, final Way way, final Status status) {
            PolyFill p = new PolyFill();
            addOutline(p, way);

            int fillColor;
            // A proximity status overrides the style fill colour; MAYBE and any status other than
            // FREE share the same colour.
            if (status != null) {
                switch (status) {
                case FREE:
                    fillColor = 0xFFADF26D; // green
                    break;
                case MAYBE:
                    fillColor = 0xFFFFBD66;
                    break;
                default:
                    fillColor = 0xFFFFBD66;
                }
            } else {
                fillColor = way.getStyle().getFillColor();
            }
            p.setFillColor(fillColor);
            scene.addPolyFill(p);
        }

        /**
         * Splits the outline into polylines that skip door segments. Example: closed A B C D A
         * with a door on B-C. The scan start moves to B, the first pass finds the door immediately
         * and yields nothing, and the next pass draws C D A B, leaving B-C open. With no door, A B
         * C D comes out as a single closed line.
         */
        private void wayToPolyLines(final MapScene scene, final Way way) {
            // Walls are split into separate lines at doors.
            ArrayList<Node> nodes = way.getNodes();
            int nodeCount = nodes.size();
            if (nodeCount <= 1) {
                throw new IllegalArgumentException("degenerate way, nodes=" + nodes.size());
            }
            boolean closed = wayClosed(nodes);
            if (closed) {
                nodeCount--; // overlap
            }
            int ofs = 0;
            // For closed ways, start scanning at a door.
            if (closed) {
                // Finds the first door segment, so that each line starts just past a door and does
                // not break the outline in the middle.
                while (ofs < nodeCount) {
                    Node p0 = nodes.get(ofs + 0);
                    Node p1 = nodes.get((ofs + 1) % nodeCount);
                    if (mMapData.isDoor(p0, p1)) {
                        break;
                    }
                    ofs++;
                }
            }
            // If no door was found, ofs equals nodeCount, and this wraps it back to 0.
            ofs = ofs % nodeCount;
            int rofs = ofs;
            // Each scan returns the index to continue from; the loop stops once a full pass of
            // nodeCount nodes has been covered.
            while (rofs - ofs < nodeCount) {
                rofs = scanSegment(scene, nodes, nodeCount, rofs, closed, way);
            }
        }

        private int scanSegment(final MapScene scene, final List<Node> nodes, final int nodeCount,
                final int startOfs, final boolean closed, final Way way) {
            int rofs = startOfs;
            while (true) {
                // Scan for a doorway.
                int maxSegs = closed ? nodeCount : nodeCount - 1 - startOfs;
                while (rofs - startOfs < maxSegs) {
                    Node p0 = nodes.get((rofs + 0) % nodeCount);
                    Node p1 = nodes.get((rofs + 1) % nodeCount);
                    if (mMapData.isDoor(p0, p1)) {
                        break;
                    }
                    rofs++;
                }
                // A door right at the start gives an empty run, and nothing is added.
                if (rofs - startOfs <= 0) {
                    break; // empty
                }
                // The line is closed only when the whole closed loop was scanned without meeting a
                // door. rofs is then reduced by one so the start node is not added twice.
                boolean polyClosed = closed && rofs - startOfs == nodeCount;
                PolyLine p = new PolyLine();
                p.setClosed(polyClosed);
                if (polyClosed) {
                    rofs--;
                }
                for (int ofs = startOfs; ofs <= rofs; ofs++) {
                    Node n = nodes.get(ofs % nodeCount);
                    p.addPoint(new PointF(n.getX(), n.getY()));
                }
                // Without a style the polyline keeps the renderer's default width and colour.
                if (way.getStyle() != null) {
                    p.setLineWidth(way.getStyle().getLineWidth() * LINE_WIDTH_TO_DP);
                    p.setLineColor(way.getStyle().getLineColor());
                }
                scene.addPolyLine(p);
                break;
            }
            // Returns the node just past the last one included, so the door segment itself is
            // never drawn.
            return rofs + 1;
        }

        @Override
        public void render() {
            // The current camera is handed to the renderer before each frame, so the frame matches
            // the latest gesture or animation state.
            mMapRenderer.setCamera(mCamera);
            if (mUpdateScene) {
                updateScene();
                mUpdateScene = false;
            }
            super.render();
        }

    }

}
