package com.ericsson.android.indoormaps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects gestures on a map view with sensible defaults.
 *
 * Pinching is tracked as soon as two fingers are down, so scaling and rotation are
 * reported straight away.
 *
 * The same principles as the Android API gesture detectors apply: we use
 * the timeout setting to understand when a long click is happening, we use slop to understand
 * when a finger is truly moved rather than from the natural wiggle of a finger pressed against a
 * surface, and we fling based on the velocity settings.
 */
public class MapGestureDetector {

    private final Context mContext;

    /**
     * Squared so that distance checks can compare dx*dx + dy*dy without a square root. This is the
     * same 5 dp slop the filter uses for translation, so at density 2 it is 10 px, stored as 100.
     */
    private final float mTapSlopSquare;

    private final float mDoubleTapSlopSquare;

    private final float mMinimumFlingVelocity;

    private final float mMaximumFlingVelocity;

    private final MapGestureDetector.OnGestureListener mListener;

    private VelocityTracker mVelocityTracker;

    private final Gesture mTmpGesture = new Gesture();

    private final Tracker mTracker;

    private final TapCheck mTapCheck = new TapCheck();

    /**
     * Construct a map gesture detector for the provided context.
     *
     * @param context the context
     * @param listener the listener
     */
    public MapGestureDetector(Context context, OnGestureListener listener) {
        mContext = context;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final float density = context.getResources().getDisplayMetrics().density;
        mTapSlopSquare = SloppinessFilter.scaledTapSlopSquared(density);
        mDoubleTapSlopSquare = configuration.getScaledDoubleTapSlop()
                * configuration.getScaledDoubleTapSlop();
        // Flings are harder to trigger than the platform default. The minimum speed is tripled and
        // the cap is cut to a third, so a platform minimum of 50 px/s becomes 150 px/s.
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 3.0f;
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 3.0f;

        // For the map we apply sensible gesture slop. This is passed on to
        // the listener we are given.
        mListener = new SloppinessFilter(this, listener);

        // The quick-scale drag distance scales with density, the same as the slops.
        mTracker = new Tracker(context.getResources().getDisplayMetrics().density);
    }

    /**
     * Get the context of this map gesture detector.
     *
     * @return the context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Keeps the tracked pair as the first two pointers still down. On ACTION_POINTER_UP the
     * lifting pointer is still in the event, so it is skipped by index. Any change of pair ends
     * the current gesture and starts a new one from the current positions, so lifting a finger
     * never shows up as a jump in translation or scale.
     */
    private void updatePointerIds(MotionEvent ev) {
        int id0;
        int id1;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clear all pointers
                id0 = -1;
                id1 = -1;
                break;
            default:
                // Update pointers
                final int upIndex = (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
                                ? ev.getActionIndex() : -1;
                final int[] ids = { -1, -1 };
                int count = 0;
                // Pointers past the second are ignored. A third finger down leaves the pair
                // unchanged and does not restart the gesture.
                for (int i = 0; count < ids.length && i < ev.getPointerCount(); i++) {
                    if (i != upIndex) {
                        ids[count++] = ev.getPointerId(i);
                    }
                }
                id0 = ids[0];
                id1 = ids[1];
                break;
        }
        if (mTracker.pointerId0 != id0 || mTracker.pointerId1 != id1) {
            // Completion is reported while the old pair is still in the tracker.
            if (mTracker.isTracking()) {
                reportGestureComplete();
            }
            mTracker.setPointerIds(id0, id1);
            if (id0 >= 0) {
                int index0 = ev.findPointerIndex(id0);
                mTracker.src.point0.set(ev.getX(index0), ev.getY(index0));
                mTracker.dst.point0.set(ev.getX(index0), ev.getY(index0));
                // With a single pointer, point1 takes point0's position too. The segment midpoint
                // is then the finger itself, so a one-finger drag gives pure translation.
                if (id1 >= 0) {
                    index0 = ev.findPointerIndex(id1);
                }
                mTracker.src.point1.set(ev.getX(index0), ev.getY(index0));
                mTracker.dst.point1.set(ev.getX(index0), ev.getY(index0));
            }
            // src and dst start equal, so the first change after a restart is measured from this
            // event.
            if (mTracker.isTracking()) {
                reportGestureStarted();
            }
        }
    }

    /**
     * Call this method to cause the tracked pointer positions to be considered
     * as the starting points for the next gesture, rather than the original
     * ones from the start of the gesture.
     *
     * This is useful if, in the middle of a gesture, another action is desired.
     *
     */
    public void resetCurrent() {
        // Only src moves and dst keeps the current positions. The next reported change therefore
        // starts at zero translation and unit scale.
        if (mTracker.isTracking()) {
            mTracker.src.point0.set(mTracker.dst.point0);
            mTracker.src.point1.set(mTracker.dst.point1);
        }
    }

    private void reportGestureStarted() {
        if (mListener != null) {
            mListener.onGestureStarted();
        }
    }

    private void reportGestureChanged() {
        if (mListener != null) {
            mTracker.update(mTmpGesture);
            mListener.onGestureChanged(mTmpGesture);
        }
    }

    private void reportGestureComplete() {
        if (mListener != null) {
            mListener.onGestureComplete();
        }
    }

    private void reportDown(MotionEvent ev) {
        if (mListener != null) {
            mListener.onDown(ev.getX(), ev.getY());
        }
    }

    private void reportUp(MotionEvent ev) {
        if (mListener != null) {
            mListener.onUp(ev.getX(), ev.getY());
        }
    }

    private void reportTap(MotionEvent ev) {
        if (mListener != null) {
            mListener.onTap(ev.getX(), ev.getY());
        }
    }

    private void reportLongPress(MotionEvent ev) {
        if (mListener != null) {
            mListener.onLongPress(ev.getX(), ev.getY());
        }
    }

    private void reportDoubleTap(MotionEvent ev) {
        if (mListener != null) {
            mListener.onDoubleTap(ev.getX(), ev.getY());
        }
    }

    private void reportFling(float velocityX, float velocityY) {
        if (mListener != null) {
            mListener.onFling(velocityX, velocityY);
        }
    }

    private void velocityStart() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void velocityAdd(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
    }

    /**
     * Velocity is in pixels per second (units of 1000 ms), with each axis clipped to the reduced
     * maximum. A fling fires when either axis reaches the minimum. The tracker is recycled on
     * every up, flung or not, so the next down obtains a fresh one.
     */
    private void velocityEnd() {
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
            final float x = mVelocityTracker.getXVelocity();
            final float y = mVelocityTracker.getYVelocity();
            if (Math.abs(x) >= mMinimumFlingVelocity
                    || Math.abs(y) >= mMinimumFlingVelocity) {
                reportFling(x, y);
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Dropping history on each pointer lift stops the change of fingers from counting as velocity
     * at release.
     */
    private void velocityClear() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
    }

    /**
     * Notify the detector about a touch event.
     * <p>
     * This is where the motion event is received, and translated into a more
     * map-specific condensed series of motions.
     *
     * @param ev the motion event
     * @param intercepting true if the event is intercepted elsewhere, in which case
     *                     downs, ups and taps are not reported
     * @return true if the event was processed
     */
    public boolean onTouchEvent(MotionEvent ev, boolean intercepting) {

        // The switch must run before velocityAdd and the tap check. On ACTION_DOWN this puts the
        // down into the freshly obtained tracker. ACTION_UP is added in its case, before
        // velocityEnd recycles the tracker.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updatePointerIds(ev);
                if (!intercepting) {
                    reportDown(ev);
                }
                velocityStart();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                updatePointerIds(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracker.isTracking()) {
                    int index = ev.findPointerIndex(mTracker.pointerId0);
                    mTracker.dst.point0.set(ev.getX(index), ev.getY(index));
                    // Same single-pointer rule as updatePointerIds: point1 follows point0 when
                    // there is no second pointer.
                    if (mTracker.pointerId1 >= 0) {
                        index = ev.findPointerIndex(mTracker.pointerId1);
                    }
                    mTracker.dst.point1.set(ev.getX(index), ev.getY(index));
                    reportGestureChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
                updatePointerIds(ev);
                if (!intercepting) {
                    reportUp(ev);
                }
                velocityAdd(ev);
                velocityEnd();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                updatePointerIds(ev);
                velocityClear();
                break;
            case MotionEvent.ACTION_CANCEL:
                updatePointerIds(ev);
                break;
        }

        velocityAdd(ev);
        // This must come after updatePointerIds, because setPointerIds clears quickScale.
        // startQuickScale on a second down only sticks if it runs later in the same event.
        mTapCheck.onTouchEvent(ev, intercepting);

        // Always true, so the caller keeps receiving the rest of the event stream.
        return true;
    }

    /**
     * A listener for gestures.
     */
    public static interface OnGestureListener {

        /**
         * The user performed a click or a tap.
         *
         * @param x screen coordinate x
         * @param y screen coordinate y
         */
        void onTap(float x, float y);

        /**
         * The user performed a long click or tap and hold.
         *
         * @param x screen coordinate x
         * @param y screen coordinate y
         */
        void onLongPress(float x, float y);

        /**
         * The user performed two clicks in quick succession.
         *
         * @param x screen coordinate x
         * @param y screen coordinate y
         */
        void onDoubleTap(float x, float y);

        /**
         * Called immediately on mouse down or first finger touch. This
         * is before it is known if this is a gesture that will move the
         * map. It is also called before {@link #onGestureStarted()}.
         *
         * @param x screen coordinate x
         * @param y screen coordinate y
         */
        void onDown(float x, float y);

        /**
         * Called immediately when the last finger is lifted.
         *
         * @param x screen coordinate x
         * @param y screen coordinate y
         */
        void onUp(float x, float y);

        /**
         * Called when a touch motion event is released with a velocity
         * exceeding the minimum fling velocity.
         *
         * @param velocityX the velocity of the map motion in screen
         *                       pixels per second, x component
         * @param velocityY the velocity of the map motion in screen
         *                       pixels per second, y component
         *
         */
        void onFling(float velocityX, float velocityY);

        /**
         * Signals that a touch motion, pan or zoom, just started.
         */
        void onGestureStarted();

        /**
         * Invoked when the motion has changed.
         *
         * @param gesture the gesture providing focus point, translation, scale and rotation
         */
        void onGestureChanged(Gesture gesture);

        /**
         * Invoked when the gesture ends.
         */
        void onGestureComplete();

    }

    /**
     * Information about a change in the gesture, translation, scale and angle.
     */
    public static class Gesture {
        /** The screen X coordinate of the focus point. */
        public float focusX;

        /** The screen Y coordinate of the focus point. */
        public float focusY;

        /** Translation X.*/
        public float translationX;

        /** Translation Y.*/
        public float translationY;

        /** Scale. */
        public float scale;

        /** Rotation in degrees. */
        public float rotation;

        @Override
        public String toString() {
            return ("focus=" + focusX + "," + focusY
                   + "  scale=" + scale
                   + "  translation=" + translationX + "," + translationY
                   + "  rotation=" + rotation);
        }

        /**
         * Copy the information in this gesture to another gesture object.
         *
         * @param other the gesture object to write to
         */
        public void copyTo(Gesture other) {
            other.focusX = focusX;
            other.focusY = focusY;
            other.translationX = translationX;
            other.translationY = translationY;
            other.scale = scale;
            other.rotation = rotation;
        }

        /**
         * Reset all fields to empty movement.
         */
        public void reset() {
            focusX = 0;
            focusY = 0;
            translationX = 0;
            translationY = 0;
            scale = 0;
            rotation = 0;
        }

    }

    private static class Segment {
        final PointF point0 = new PointF();
        final PointF point1 = new PointF();

        @Override
        public String toString() {
            return "{ p0=" + point0 + ", p1=" + point1 + " }";
        }
    }

    /**
     * Holds the tracked pointer pair plus the segment between them at gesture start (src) and now
     * (dst). A pointer id of -1 means no pointer.
     */
    private static class Tracker {

        private static final float QUICK_SCALE_2X_DP = 200.0f;

        Segment src = new Segment();
        Segment dst = new Segment();

        int pointerId0 = -1;
        int pointerId1 = -1;

        boolean quickScale = false;

        float mQuickScale2x;

        /**
         * The vertical drag in pixels that doubles the scale: 200 dp, so 400 px at density 2.
         */
        Tracker(float density) {
            mQuickScale2x = density * QUICK_SCALE_2X_DP;
        }

        boolean isTracking() {
            return pointerId0 >= 0;
        }

        /**
         * Takes effect only with exactly one pointer down. It is called on the second down of a
         * double tap.
         */
        void startQuickScale() {
            if (pointerId0 >= 0 && pointerId1 < 0) {
                quickScale = true;
            }
        }

        void setPointerIds(int newPointerId0, int newPointerId1) {
            this.pointerId0 = newPointerId0;
            this.pointerId1 = newPointerId1;
            this.quickScale = false;
        }

        void update(Gesture gesture) {
            // Quick scale keeps the focus at the first touch and turns vertical drag into
            // exponential scale. At 400 px per doubling, dragging 400 px down gives 2, 400 px up
            // gives 0.5, and 200 px down gives about 1.41.
            if (quickScale) {
                gesture.focusX = src.point0.x;
                gesture.focusY = src.point0.y;
                gesture.translationX = 0.0f;
                gesture.translationY = 0.0f;
                final float dy = dst.point0.y - src.point0.y;
                gesture.scale = (float) Math.pow(2.0, dy / mQuickScale2x);
                gesture.rotation = 0.0f;
            } else {
                // Focus is the src midpoint, and translation is how far the midpoint has moved
                // since then.
                gesture.focusX = 0.5f * (src.point0.x + src.point1.x);
                gesture.focusY = 0.5f * (src.point0.y + src.point1.y);
                gesture.translationX = 0.5f * (dst.point0.x + dst.point1.x) - gesture.focusX;
                gesture.translationY = 0.5f * (dst.point0.y + dst.point1.y) - gesture.focusY;
                if (pointerId1 >= 0) {
                    final float srcDx = src.point1.x - src.point0.x;
                    final float srcDy = src.point1.y - src.point0.y;
                    final float dstDx = dst.point1.x - dst.point0.x;
                    final float dstDy = dst.point1.y - dst.point0.y;
                    final float srcLen = (float) Math.sqrt(srcDx * srcDx + srcDy * srcDy);
                    final float dstLen = (float) Math.sqrt(dstDx * dstDx + dstDy * dstDy);
                    gesture.scale = dstLen / srcLen;
                    final double srcAngle = Math.atan2(srcDy, srcDx);
                    final double dstAngle = Math.atan2(dstDy, dstDx);
                    // Rotation is wrapped into (-180, 180] degrees, so crossing the atan2 seam
                    // reads as a small turn. Going from 170 to -170 degrees gives -340 + 360 = 20
                    // degrees, not -340.
                    final double deltaRadians = (dstAngle - srcAngle + Math.PI * 2.0) % (Math.PI * 2.0);
                    final double deltaAngle = (deltaRadians > Math.PI)
                            ? deltaRadians - Math.PI * 2.0 : deltaRadians;
                    gesture.rotation = (float) (180.0 * deltaAngle / Math.PI);
                } else {
                    gesture.scale = 1.0f;
                    gesture.rotation = 0.0f;
                }
            }
        }

        @Override
        public String toString() {
            return "pid=" + pointerId0 + " " + pointerId1
                    + " src=" + src
                    + " dst=" + dst;
        }
    }

    /**
     * A filter for the internal gesture with sane sloppiness for the map.
     */
    public static class SloppinessFilter implements MapGestureDetector.OnGestureListener {

        /**
         * The pinch slop for scaling. A scale within about 5% of 1 is not
         * considered a scale.
         */
        public static final float SCALE_SLOP = 0.95f;

        /**
         * The distance slop for translation, in dp.
         */
        public static final float TRANSLATE_SLOP_DP = 5.0f;

        /**
         * The angle slop for rotation, in degrees.
         */
        public static final float ROTATE_SLOP = 2.0f;

        private final MapGestureDetector.OnGestureListener mListener;
        private final MapGestureDetector mDetector;
        private final float mDensity;
        private State mState;

        private enum State {
            IDENTIFYING, TRANSLATE, RIGID, FREE
        }

        /**
         * Construct a new filter for the specific detector.
         *
         * @param detector the originating detector
         * @param listener the client listener to pass the filtered gestures to
         */
        public SloppinessFilter(MapGestureDetector detector, MapGestureDetector.OnGestureListener listener) {
            super();
            mDetector = detector;
            mListener = listener;
            mDensity = detector.getContext().getResources().getDisplayMetrics().density;
        }

        /**
         * Rotation is passed on only in FREE. TRANSLATE and RIGID gestures get zero rotation.
         */
        private void filter(MapGestureDetector.Gesture gesture) {
            if (mState != State.FREE) {
                gesture.rotation = 0.0f;
            }
        }

        private boolean isTranslation(MapGestureDetector.Gesture gesture) {
            final float translationX = gesture.translationX;
            final float translationY = gesture.translationY;
            final float translationSquared = (translationX * translationX + translationY
                    * translationY);
            return translationSquared > scaledTapSlopSquared(mDensity);
        }

        private boolean isScale(MapGestureDetector.Gesture gesture) {
            // Scale counts only outside [0.95, about 1.053]. So 0.94 and 1.06 count, but 1.04 does
            // not.
            return gesture.scale < SCALE_SLOP || 1.0f / SCALE_SLOP < gesture.scale;
        }

        private boolean isRotation(MapGestureDetector.Gesture gesture) {
            return Math.abs(gesture.rotation) > ROTATE_SLOP;
        }

        /**
         * IDENTIFYING moves to TRANSLATE, RIGID or FREE. TRANSLATE can move on to RIGID or FREE,
         * and RIGID and FREE hold until the next start. Checks run in the order translation,
         * scale, rotation, so a pinch whose midpoint also drifts past slop starts as a translation
         * and then upgrades. Each change restarts the client's gesture and resets the detector's
         * start points.
         */
        private boolean identify(MapGestureDetector.Gesture gesture) {
            boolean changeState = false;

            switch (mState) {
                case IDENTIFYING:
                    if (isTranslation(gesture)) {
                        mState = State.TRANSLATE;
                        mListener.onGestureStarted();
                        changeState = true;
                    } else if (isScale(gesture)) {
                        mState = State.RIGID;
                        mListener.onGestureStarted();
                        changeState = true;
                    } else if (isRotation(gesture)) {
                        mState = State.FREE;
                        mListener.onGestureStarted();
                        changeState = true;
                    }
                    break;

                case TRANSLATE:
                    if (isScale(gesture)) {
                        mState = State.RIGID;
                        mListener.onGestureComplete();
                        mListener.onGestureStarted();
                        changeState = true;
                    } else if (isRotation(gesture)) {
                        mState = State.FREE;
                        mListener.onGestureComplete();
                        mListener.onGestureStarted();
                        changeState = true;
                    }
                    break;

                default:
                    break;
            }

            if (changeState) {
                mDetector.resetCurrent();
            }

            // The event that caused the change is swallowed, as are all events while still
            // identifying. The client never sees the slop-sized movement that triggered the
            // change.
            return (mState == State.IDENTIFYING) || changeState;
        }

        /**
         * This is here to reduce the finger wiggle, which is made up of
         * about +-5dp per finger.
         *
         * @param density the display density scale
         * @return the squared slop parameter for the map view
         */
        public static float scaledTapSlopSquared(float density) {
            final float slop = TRANSLATE_SLOP_DP * density;
            return slop * slop;
        }

        @Override
        public void onTap(float x, float y) {
            mListener.onTap(x, y);
        }

        @Override
        public void onLongPress(float x, float y) {
            mListener.onLongPress(x, y);
        }

        @Override
        public void onDoubleTap(float x, float y) {
            mListener.onDoubleTap(x, y);
        }

        @Override
        public void onGestureStarted() {
            // The start is passed on to the listener only once the gesture
            // has been identified
            mState = State.IDENTIFYING;
        }

        @Override
        public void onDown(float x, float y) {
            mListener.onDown(x, y);
        }

        @Override
        public void onUp(float x, float y) {
            mListener.onUp(x, y);
        }

        @Override
        public void onFling(float velocityX, float velocityY) {
            mListener.onFling(velocityX, velocityY);
        }

        @Override
        public void onGestureChanged(MapGestureDetector.Gesture gesture) {
            if (!identify(gesture)) {
                filter(gesture);
                mListener.onGestureChanged(gesture);
            }
        }

        @Override
        public void onGestureComplete() {
            // Forwarded only if a start was forwarded. A gesture that never left IDENTIFYING gives
            // the client neither a start nor a complete.
            if (mState != State.IDENTIFYING) {
                mListener.onGestureComplete();
            }
        }
    }

    /**
     * Recognises tap, double tap and long press from single-finger sequences. The Handler binds to
     * the looper of the thread that built the detector, so reports run there.
     */
    private class TapCheck {
        private final Handler mTapHandler = new Handler();
        MotionEvent mLastDown;
        TapState mState = TapState.INITIAL;

        public void onTouchEvent(MotionEvent ev, boolean intercepting) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    switch (mState) {
                        case INITIAL:
                            if (!intercepting) {
                                mState = TapState.DOWN;
                                // Fires after the platform timeout unless an up, a move past slop
                                // or a second finger cancels it.
                                mTapHandler.postDelayed(mLongPressRunnable,
                                        ViewConfiguration.getLongPressTimeout());
                            }
                            break;

                        case UP:
                            // A second down cancels the pending tap so it can become a double tap.
                            // The double-tap slop is measured between the two downs.
                            mTapHandler.removeCallbacks(mTapRunnable);
                            float deltaSquared = getDeltaSquared(mLastDown, ev);
                            if (deltaSquared < mDoubleTapSlopSquare) {
                                mState = TapState.DOUBLE_DOWN;
                                mTracker.startQuickScale();
                            } else {
                                // Too far for a double tap: the first tap is reported and this
                                // down starts a new single-tap sequence.
                                mTapRunnable.run();
                                if (!intercepting) {
                                    mState = TapState.DOWN;
                                    mTapHandler.postDelayed(mLongPressRunnable,
                                            ViewConfiguration.getLongPressTimeout());
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // Copied because the framework reuses the event object after dispatch. It is
                    // kept even when intercepting.
                    mLastDown = MotionEvent.obtain(ev);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    // Second finger down or a cancelled stream - it's not a tap
                    mTapHandler.removeCallbacks(mTapRunnable);
                    mTapHandler.removeCallbacks(mLongPressRunnable);
                    mState = TapState.INITIAL;
                    mLastDown = null;
                    break;

                case MotionEvent.ACTION_UP:
                    switch (mState) {
                        case DOWN:
                            float deltaSquared = getDeltaSquared(mLastDown, ev);
                            // The tap is delayed by the double-tap timeout so that a second down
                            // can still turn it into a double tap. When intercepting, no tap is
                            // posted and the state returns to INITIAL.
                            if (deltaSquared < mTapSlopSquare && !intercepting) {
                                mState = TapState.UP;
                                mTapHandler.postDelayed(mTapRunnable,
                                        ViewConfiguration.getDoubleTapTimeout());
                            } else {
                                mState = TapState.INITIAL;
                                mLastDown = null;
                            }
                            break;

                        case DOUBLE_DOWN:
                            deltaSquared = getDeltaSquared(mLastDown, ev);
                            // The double tap is reported at the second down's position, and only
                            // if that finger stayed within tap slop. A quick-scale drag ends here
                            // without a double tap.
                            if (deltaSquared < mTapSlopSquare) {
                                if (!intercepting) {
                                    reportDoubleTap(mLastDown);
                                }
                            }
                            mState = TapState.INITIAL;
                            mLastDown = null;
                            break;

                        default:
                            break;
                    }
                    // Any up cancels a pending long press.
                    mTapHandler.removeCallbacks(mLongPressRunnable);
                    break;

                case MotionEvent.ACTION_MOVE:
                    switch (mState) {
                        case DOWN:
                            float deltaSquared = getDeltaSquared(mLastDown, ev);
                            if (deltaSquared >= mTapSlopSquare) {
                                mState = TapState.INITIAL;
                                mLastDown = null;
                                mTapHandler.removeCallbacks(mLongPressRunnable);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        private float getDeltaSquared(MotionEvent down, MotionEvent up) {
            final float dx = up.getX() - down.getX();
            final float dy = up.getY() - down.getY();
            return (dx * dx + dy * dy);
        }

        private final Runnable mTapRunnable = new Runnable() {
            @Override
            public void run() {
                // The tap is reported at the first down's position, not at the up.
                reportTap(mLastDown);
                mState = TapState.INITIAL;
                mLastDown = null;
            }
        };

        private final Runnable mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                // State returns to INITIAL, so the following up reports no tap.
                reportLongPress(mLastDown);
                mState = TapState.INITIAL;
                mLastDown = null;
            }
        };
    }

    private enum TapState {
        INITIAL,
        DOWN,
        UP,
        DOUBLE_DOWN;
    }

}
