/*
 * Turns raw touch events into map gestures: taps, long presses, double taps, flings, and a
 * continuous translate/scale/rotate gesture built from at most two tracked pointers. onTouchEvent
 * updates the Tracker's pointer pair, reports down and up, feeds a VelocityTracker and then hands
 * the event to TapCheck, a state machine that uses Handler-delayed runnables. Tracker keeps a
 * start segment and a current segment, and computes every Gesture relative to the start. Every
 * callback goes through a SloppinessFilter, which holds back the gesture start until movement
 * passes a slop, classifies the gesture, and calls resetCurrent so values restart from that point.
 */
package com.velnenor.sonymap.mapview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture detector designed for the MapView.
 * <p/>
 * Having an gesture listener with callbacks for more specific gestures. Having single touch separat
 * from multi-touch.
 * <p/>
 * Filtering out invalid gestures like a single finger dragging that has rotation or scale value.
 */
public class MapGestureDetector {

    /**
     * Receives every event as the last step of onTouchEvent, after the pointer pair and tracker
     * state for that event are already updated.
     */
    private final TapCheck mTapCheck = new TapCheck();
    private final Context mContext;
    private final OnGestureListener mListener;

    /**
     * The same instance is refilled and passed on every change report, so a listener that keeps
     * the reference sees later values overwrite it.
     */
    private final Gesture mTmpGesture = new Gesture();

    /**
     * Keeps track of pointers and their original/current position.
     */
    private final Tracker mTracker;

    /**
     * Squared thresholds are compared with squared distances, so no square root is needed per
     * event.
     */
    private final float mTapSlopSquare;
    private final float mDoubleTapSlopSquare;
    private final float mMinimumFlingVelocity;
    private final float mMaximumFlingVelocity;

    private VelocityTracker mVelocityTracker;

    public MapGestureDetector(Context context, OnGestureListener listener) {
        mContext = context;

        ViewConfiguration conf = ViewConfiguration.get(context);
        float density = context.getResources().getDisplayMetrics().density;

        // The tap slop is 5 dp squared; at density 2 that is 10 px, giving 100.
        mTapSlopSquare = SloppinessFilter.scaledTapSlopSquared(density);
        mDoubleTapSlopSquare = conf.getScaledDoubleTapSlop() * conf.getScaledDoubleTapSlop();
        // A fling needs three times the platform minimum speed, and velocities are clamped to a
        // third of the platform maximum.
        mMinimumFlingVelocity = conf.getScaledMinimumFlingVelocity() * 3f;
        mMaximumFlingVelocity = conf.getScaledMaximumFlingVelocity() / 3f;

        // All report methods call this filter, not the caller's listener; its constructor reads
        // getContext, so mContext must already be assigned above.
        mListener = new SloppinessFilter(this, listener);
        // The quick-scale doubling distance is converted from dp to pixels here.
        mTracker = new Tracker(context.getResources().getDisplayMetrics().density);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Manages {@link com.velnenor.sonymap.mapview.MapGestureDetector.Tracker} which finger
     * represents the pointer. Signals start end end of active gesture.
     */
    private void updatePointerIds(MotionEvent event) {
        // -1 means no pointer; actions not handled below (UP, CANCEL) keep both at -1, which ends
        // tracking.
        int pid0 = -1;
        int pid1 = -1;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int[] ids = new int[]{-1, -1};
                // Takes the first two pointers by index and stops, so a third or later finger is
                // ignored.
                for (int i = 0, x = 0, n = 2; x < n && i < event.getPointerCount(); i += 1) {
                    ids[x++] = event.getPointerId(i);
                }
                pid0 = ids[0];
                pid1 = ids[1];
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // The lifting pointer is still in the event, so its index is skipped; with three
                // pointers and index 0 lifting, the ids at indices 1 and 2 become the pair.
                int up = event.getActionIndex();
                int[] ids = new int[]{-1, -1};
                for (int i = 0, x = 0, n = 2; x < n && i < event.getPointerCount(); i += 1) {
                    if(i != up) {
                        ids[x++] = event.getPointerId(i);
                    }
                }
                pid0 = ids[0];
                pid1 = ids[1];
                break;
            }
        }

        // Only a changed pair restarts the gesture: the old one completes, start and current are
        // seeded at the same positions so the new gesture begins at zero change, then it starts.
        if (mTracker.pointerId0 != pid0 || mTracker.pointerId1 != pid1) {
            if (mTracker.isTracking()) {
                reportGestureComplete();
            }
            mTracker.setPointerIds(pid0, pid1);
            if (pid0 >= 0) {
                int pidx0 = event.findPointerIndex(pid0);
                mTracker.src.p0.set(event.getX(pidx0), event.getY(pidx0));
                mTracker.dst.p0.set(event.getX(pidx0), event.getY(pidx0));

                // With one pointer, p1 duplicates p0, so the midpoint is the finger and the
                // segment has zero length.
                int pidx1 = pidx0;
                if (pid1 >= 0) {
                    pidx1 = event.findPointerIndex(pid1);
                }
                mTracker.src.p1.set(event.getX(pidx1), event.getY(pidx1));
                mTracker.dst.p1.set(event.getX(pidx1), event.getY(pidx1));
            }
            if (mTracker.isTracking()) {
                reportGestureStarted();
            }
        }
    }

    /**
     * Resets the current pointer data, to the new position. So new {@link
     * com.velnenor.sonymap.mapview.MapGestureDetector.OnGestureListener#onGestureChanged(com.velnenor.sonymap.mapview.MapGestureDetector.Gesture)}
     * calls uses this new position as the base to calculate the new gesture data.
     */
    public void resetCurrent() {
        // Copies current into start, so later updates measure change from here; SloppinessFilter
        // calls this once it classifies a gesture.
        if (mTracker.isTracking()) {
            mTracker.src.p0.set(mTracker.dst.p0);
            mTracker.src.p1.set(mTracker.dst.p1);
        }
    }

    private void reportGestureStarted() {
        if (mListener != null) {
            mListener.onGestureStarted();
        }
    }

    private void reportGestureChanged() {
        if (mListener != null) {
            // Fills the shared mTmpGesture from start and current before handing it on.
            mTracker.update(mTmpGesture);
            mListener.onGestureChanged(mTmpGesture);
        }
    }

    private void reportGestureComplete() {
        if (mListener != null) {
            mListener.onGestureComplete();
        }
    }

    private void reportDown(MotionEvent event) {
        if (mListener != null) {
            mListener.onDown(event.getX(), event.getY());
        }
    }

    private void reportUp(MotionEvent event) {
        if (mListener != null) {
            mListener.onUp(event.getX(), event.getY());
        }
    }

    private void reportTap(MotionEvent event) {
        if (mListener != null) {
            mListener.onTap(event.getX(), event.getY());
        }
    }

    private void reportLongPress(MotionEvent event) {
        if (mListener != null) {
            mListener.onLongPress(event.getX(), event.getY());
        }
    }

    private void reportDoubleTap(MotionEvent event) {
        if (mListener != null) {
            mListener.onDoubleTap(event.getX(), event.getY());
        }
    }

    private void reportFling(float velX, float velY) {
        if (mListener != null) {
            mListener.onFling(velX, velY);
        }
    }

    /**
     * Obtained once per touch sequence; a repeated DOWN reuses an existing tracker.
     */
    private void velocityStart() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void velocityAdd(MotionEvent event) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }
    }

    private void velocityEnd() {
        if (mVelocityTracker != null) {
            // Units of 1000 give pixels per second, capped at the maximum; a fling is reported if
            // either axis reaches the minimum, then the tracker is released so velocityAdd ignores
            // events until the next DOWN.
            mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
            float velocityX = mVelocityTracker.getXVelocity();
            float velocityY = mVelocityTracker.getYVelocity();
            if (Math.abs(velocityX) >= mMinimumFlingVelocity
                    || Math.abs(velocityY) >= mMinimumFlingVelocity) {
                reportFling(velocityX, velocityY);
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Dropping the history when a pointer lifts means a fling after a multi-finger gesture is
     * measured only from moves after the last pointer change.
     */
    private void velocityClear() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
    }

    /**
     * inhibitGestureEnd suppresses onDown/onUp and tap detection but not gesture tracking or
     * fling; every event is reported as consumed.
     */
    public boolean onTouchEvent(MotionEvent event, boolean inhibitGestureEnd) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updatePointerIds(event);
                if (!inhibitGestureEnd) {
                    reportDown(event);
                }
                velocityStart();
                break;
            case MotionEvent.ACTION_UP:
                updatePointerIds(event);
                if (!inhibitGestureEnd) {
                    reportUp(event);
                }
                velocityAdd(event);
                velocityEnd();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                updatePointerIds(event);
                velocityClear();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                updatePointerIds(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE never changes the pair; it updates only the current segment, so each change
                // report is cumulative since the gesture start or the last resetCurrent.
                if (mTracker.isTracking()) {
                    int pidx0 = event.findPointerIndex(mTracker.pointerId0);
                    mTracker.dst.p0.set(event.getX(pidx0), event.getY(pidx0));

                    int pidx1 = pidx0;
                    if (mTracker.pointerId1 >= 0) {
                        pidx1 = event.findPointerIndex(mTracker.pointerId1);
                    }
                    mTracker.dst.p1.set(event.getX(pidx1), event.getY(pidx1));

                    reportGestureChanged();
                }
                break;
            // Both ids become -1, so an active gesture completes; no fling is computed because
            // velocityEnd is not called.
            case MotionEvent.ACTION_CANCEL:
                updatePointerIds(event);
                break;
        }

        // This runs after the switch. ACTION_DOWN is therefore recorded in the freshly obtained
        // tracker, while ACTION_UP is added in its case, before velocityEnd releases the tracker.
        velocityAdd(event);
        // TapCheck runs after updatePointerIds, so a startQuickScale it requests on this DOWN
        // comes after the reset in setPointerIds and is kept.
        mTapCheck.onTouchEvent(event, inhibitGestureEnd);

        return true;
    }

    private enum TapState {
        /** Waiting for finger down. */
        INITIAL,
        /** Finger is down; waiting for finger up (tap) or the long press timeout. */
        DOWN,
        /** Waiting for finger down for a possible double tap. */
        UP,
        /** Waiting for finger up to send a double tap event. */
        DOUBLE_DOWN
    }

    /**
     * Used to detect single tap, long press and double tap.
     */
    private class TapCheck {

        /**
         * Created with the constructing thread's looper, so the tap and long-press runnables run
         * on that thread.
         */
        private final Handler mTapHandler = new Handler();
        /**
         * A private copy taken with MotionEvent.obtain, because incoming events are reused;
         * clearLastDown recycles it.
         */
        MotionEvent mLastDown;
        TapState mState = TapState.INITIAL;

        /**
         * Runs only if no second DOWN arrives within the double-tap timeout, which confirms a
         * single tap.
         */
        private final Runnable mTapRunnable = new Runnable() {
            @Override
            public void run() {
                reportTap(mLastDown);
                mState = TapState.INITIAL;
                clearLastDown();
            }
        };

        /**
         * Fires if the finger stays down within slop for the long-press timeout; afterwards the
         * state is INITIAL, so the later lift produces no tap.
         */
        private final Runnable mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                reportLongPress(mLastDown);
                mState = TapState.INITIAL;
                clearLastDown();
            }
        };

        public void onTouchEvent(MotionEvent event, boolean inhibitGestureEnd) {
            switch (event.getActionMasked()) {
                // A DOWN in DOWN or DOUBLE_DOWN hits the default branch and changes no state, but
                // mLastDown is still replaced below.
                case MotionEvent.ACTION_DOWN:
                    switch (mState) {
                        case INITIAL:
                            if (!inhibitGestureEnd) {
                                mState = TapState.DOWN;
                                mTapHandler.postDelayed(mLongPressRunnable,
                                        ViewConfiguration.getLongPressTimeout());
                            }
                            break;
                        case UP:
                            // A second DOWN within the timeout cancels the pending single tap and
                            // is then judged by its distance from the first DOWN.
                            mTapHandler.removeCallbacks(mTapRunnable);
                            float delta = getDeltaSquared(mLastDown, event);
                            if (delta < mDoubleTapSlopSquare) {
                                mState = TapState.DOUBLE_DOWN;
                                // Dragging this second touch now zooms; Tracker accepts it only
                                // while exactly one pointer is tracked.
                                mTracker.startQuickScale();
                            } else {
                                // Too far away for a double tap: the first tap is reported at once
                                // and this DOWN starts a fresh sequence.
                                reportTap(mLastDown);
                                mState = TapState.INITIAL;
                                if (!inhibitGestureEnd) {
                                    mState = TapState.DOWN;
                                    mTapHandler.postDelayed(mLongPressRunnable,
                                            ViewConfiguration.getLongPressTimeout());
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Replaced only after the branches above, which still need the previous DOWN.
                    clearLastDown();
                    mLastDown = MotionEvent.obtain(event);
                    break;
                case MotionEvent.ACTION_UP:
                    switch (mState) {
                        case DOWN:
                            // A lift within tap slop waits for a possible second tap; the pending
                            // long press is cancelled after this switch.
                            float delta = getDeltaSquared(mLastDown, event);
                            if (delta < mTapSlopSquare && !inhibitGestureEnd) {
                                mState = TapState.UP;
                                mTapHandler.postDelayed(mTapRunnable,
                                        ViewConfiguration.getDoubleTapTimeout());
                            } else {
                                mState = TapState.INITIAL;
                                clearLastDown();
                            }
                            break;
                        case DOUBLE_DOWN:
                            delta = getDeltaSquared(mLastDown, event);
                            // The double tap is reported at the second DOWN's position only if
                            // that finger lifted near where it landed; a longer drag acted only as
                            // a quick scale.
                            if (delta < mTapSlopSquare && !inhibitGestureEnd) {
                                reportDoubleTap(mLastDown);
                            }
                            mState = TapState.INITIAL;
                            clearLastDown();
                            break;
                        default:
                            break;
                    }
                    // Any lift cancels a pending long press, whatever the state.
                    mTapHandler.removeCallbacks(mLongPressRunnable);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    // A second finger or a cancel drops the whole tap sequence, including a single
                    // tap that was still waiting to be reported.
                    mTapHandler.removeCallbacks(mTapRunnable);
                    mTapHandler.removeCallbacks(mLongPressRunnable);
                    mState = TapState.INITIAL;
                    clearLastDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (mState) {
                        case DOWN:
                            // Only in DOWN does drift beyond tap slop cancel tap and long press;
                            // moves in DOUBLE_DOWN are left to the quick scale.
                            float delta = getDeltaSquared(mLastDown, event);
                            if (delta >= mTapSlopSquare) {
                                mState = TapState.INITIAL;
                                clearLastDown();

                                mTapHandler.removeCallbacks(mLongPressRunnable);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        /**
         * Squared distance between two events; from (0,0) to (3,4) gives 25.
         */
        private float getDeltaSquared(MotionEvent e1, MotionEvent e2) {
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            return dx * dx + dy * dy;
        }

        private void clearLastDown() {
            if (mLastDown != null) {
                mLastDown.recycle();
                mLastDown = null;
            }
        }
    }

    /**
     * Focus is the start midpoint, translation is how far the midpoint moved, scale is a length
     * ratio, and rotation is in degrees within (-180, 180].
     */
    public static class Gesture {
        public float focusX;
        public float focusY;

        public float rotation; //<- degree
        public float scale;
        public float translationX;
        public float translationY;

        @Override
        public String toString() {
            return "focus=" + focusX + "," + focusY
                    + "  scale=" + scale
                    + "  translation=" + translationX + "," + translationY
                    + "  rotation=" + rotation;
        }

        public void copyTo(Gesture o) {
            o.focusX = focusX;
            o.focusY = focusY;
            o.translationX = translationX;
            o.translationY = translationY;
            o.scale = scale;
            o.rotation = rotation;
        }

        /**
         * Sets scale to 0, not to the identity value 1.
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

    /**
     * Holds both tracked finger positions; with one finger both ends hold the same point.
     */
    private static class Segment {
        final PointF p0 = new PointF();
        final PointF p1 = new PointF();

        @Override
        public String toString() {
            return "{ p0=" + p0 + ", p1=" + p1 + " }";
        }
    }

    private static class Tracker {
        /**
         * src holds positions at gesture start or the last resetCurrent; dst holds the latest
         * positions.
         */
        Segment src = new Segment();
        Segment dst = new Segment();
        int pointerId0 = -1;
        int pointerId1 = -1;

        /**
         * Cleared on every pointer change, so quick scale lasts only while the same single finger
         * stays down.
         */
        boolean quickScale = false;
        float mQuickScale2x;
        /**
         * Vertical drag, in dp, that doubles or halves the scale.
         */
        private final static float QUICK_SCALE_2X_DP = 200f;

        Tracker(float density) {
            mQuickScale2x = QUICK_SCALE_2X_DP * density;
        }

        boolean isTracking() {
            return pointerId0 >= 0;
        }

        void startQuickScale() {
            if (pointerId0 >= 0 && pointerId1 < 0) {
                quickScale = true;
            }
        }

        void setPointerIds(int pointerId0, int pointerId1) {
            this.pointerId0 = pointerId0;
            this.pointerId1 = pointerId1;
            quickScale = false;
        }

        void update(Gesture out) {
            if (quickScale) {
                // In quick-scale mode the focus is reported as -1,-1 instead of a midpoint.
                out.focusX = -1;
                out.focusY = -1;
                out.translationX = 0;
                out.translationY = 0;

                // vertical drag distance of the single finger drives the scale
                float dY = dst.p0.y - src.p0.y;
                // Scale is 2 raised to drag over the doubling distance; at density 2 that distance
                // is 400 px, so dY 400 gives 2, -400 gives 0.5 and 0 gives 1.
                out.scale = (float) Math.pow(2.0, dY / mQuickScale2x);
                out.rotation = 0;
            } else {
                // With start points (0,0),(100,0) and current points (10,10),(110,10), the focus
                // is (50,0) and the translation is (10,10).
                out.focusX = (src.p0.x + src.p1.x) * 0.5f;
                out.focusY = (src.p0.y + src.p1.y) * 0.5f;

                out.translationX = (dst.p0.x + dst.p1.x) * 0.5f - out.focusX;
                out.translationY = (dst.p0.y + dst.p1.y) * 0.5f - out.focusY;

                if (pointerId1 >= 0) {
                    float sDx = src.p1.x - src.p0.x;
                    float sDy = src.p1.y - src.p0.y;

                    float dDx = dst.p1.x - dst.p0.x;
                    float dDy = dst.p1.y - dst.p0.y;

                    float sLen = (float) Math.sqrt(sDx * sDx + sDy * sDy);
                    float dLen = (float) Math.sqrt(dDx * dDx + dDy * dDy);

                    // Scale is the current finger distance over the start distance, so spreading
                    // the fingers from 100 px to 200 px gives 2.
                    out.scale = dLen / sLen;

                    double sIncl = Math.atan2(sDy, sDx);
                    double dIncl = Math.atan2(dDy, dDx);

                    // The angle difference is wrapped into (-π, π]; a start of 170° and a current
                    // angle of -170° give -340°, which becomes 20°.
                    double angle = dIncl - sIncl;
                    double MP2 = Math.PI * 2.0;
                    angle = (MP2 + angle) % MP2;
                    if (angle > Math.PI) {
                        angle -= MP2;
                    }

                    // Because screen y grows downward, a positive angle is a clockwise turn on
                    // screen.
                    out.rotation = (float) (angle * 180.0 / Math.PI);
                } else {
                    // One finger can only translate, so scale and rotation stay neutral.
                    out.scale = 1f;
                    out.rotation = 0;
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
     * Various values useful to filter invalid multi-touch gestures.
     */
    public static class SloppinessFilter implements OnGestureListener {
        /** Min gesture drag in DP before it's considered to be a drag. */
        public static final float TRANSLATE_SLOP_DP = 5f;
        /** Minimal scale factor (bigger or smaller than 1) before it's considered to be a scale. */
        public static final float SCALE_SLOP = 0.95f;
        /** Minimal rotation (in degrees) before it's considered to be a rotation. */
        public static final float ROTATE_SLOP = 2f;

        /**
         * Used to rebase the start positions whenever a gesture is classified.
         */
        private final MapGestureDetector mDetector;
        private final OnGestureListener mListener;

        private final float mDensity;

        /**
         * Set to IDENTIFYING by onGestureStarted, which the detector calls before any change
         * report for a new pointer pair.
         */
        private SloppinessFilter.State mState;

        /**
         * Filtering of invalid multi-touch gestures for {@link
         * com.velnenor.sonymap.mapview.MapGestureDetector.OnGestureListener#onGestureChanged}.
         *
         * @param detector the gesture detector that this filter is used for and belongs to.
         * @param listener the gesture listener that should receive the filtered
         * onGestureChanged(Gesture)
         */
        public SloppinessFilter(MapGestureDetector detector, OnGestureListener listener) {
            mDetector = detector;
            mListener = listener;

            Resources res = detector.getContext().getResources();
            mDensity = res.getDisplayMetrics().density;
        }

        /**
         * Rotation is zeroed in every state but FREE; scale is left untouched.
         */
        private void filter(Gesture gesture) {
            switch (mState) {
                case IDENTIFYING:
                case TRANSLATE:
                case RIGID:
                    gesture.rotation = 0;
                    break;
                case FREE:
                    break;
            }
        }

        private boolean isTranslation(Gesture g) {
            float transX = g.translationX;
            float transY = g.translationY;
            float dist = transX * transX + transY * transY;
            // Uses the same 5 dp squared threshold as tap detection.
            return dist > scaledTapSlopSquared(mDensity);
        }

        private boolean isScale(Gesture gesture) {
            // Outside the band from 0.95 to about 1.0526 counts as scaling.
            return gesture.scale < SCALE_SLOP || (1f / SCALE_SLOP < gesture.scale);
        }

        private boolean isRotation(Gesture gesture) {
            return Math.abs(gesture.rotation) > ROTATE_SLOP;
        }

        /**
         * Returns true when this change must be swallowed: while still identifying, or on the
         * change that triggers a classification. Translation is checked first, then scale, then
         * rotation. A single finger always reports scale 1 and rotation 0, so it can only become
         * TRANSLATE. RIGID and FREE never change until the next start. A switch out of TRANSLATE
         * completes the outer gesture and starts a new one. resetCurrent makes the next forwarded
         * change begin near zero, so the slop distance is not applied as a jump.
         */
        private boolean identify(Gesture gesture) {

            boolean ret = false;
            switch (mState) {
                case FREE:
                    break;
                case IDENTIFYING:
                    if (isTranslation(gesture)) {
                        mState = SloppinessFilter.State.TRANSLATE;
                        mListener.onGestureStarted();
                        ret = true;
                    } else if (isScale(gesture)) {
                        mState = SloppinessFilter.State.RIGID;
                        mListener.onGestureStarted();
                        ret = true;
                    } else if (isRotation(gesture)) {
                        mState = SloppinessFilter.State.FREE;
                        mListener.onGestureStarted();
                        ret = true;
                    }
                    break;
                case RIGID:
                    break;
                case TRANSLATE:
                    if (isScale(gesture)) {
                        mState = SloppinessFilter.State.RIGID;
                        mListener.onGestureComplete();
                        mListener.onGestureStarted();
                        ret = true;
                    } else if (isRotation(gesture)) {
                        mState = SloppinessFilter.State.FREE;
                        mListener.onGestureComplete();
                        mListener.onGestureStarted();
                        ret = true;
                    }
                    break;
            }
            if (ret) {
                mDetector.resetCurrent();
            }
            return mState == State.IDENTIFYING || ret;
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
            // The start is held back; the outer listener gets onGestureStarted only from identify,
            // once the gesture is classified.
            mState = SloppinessFilter.State.IDENTIFYING;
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
        public void onFling(float velX, float velY) {
            mListener.onFling(velX, velY);
        }

        @Override
        public void onGestureChanged(Gesture gesture) {
            // Changes are forwarded only after classification, and then with rotation filtered by
            // state.
            if (!identify(gesture)) {
                filter(gesture);
                mListener.onGestureChanged(gesture);
            }
        }

        @Override
        public void onGestureComplete() {
            // Skipped while still identifying, since the outer listener never got a matching
            // start.
            if (mState != State.IDENTIFYING) {
                mListener.onGestureComplete();
            }
        }

        private enum State {
            IDENTIFYING,
            TRANSLATE,
            RIGID,
            FREE
        }

        /**
         * @return square of minimal gesture drag value.
         */
        public static float scaledTapSlopSquared(float density) {
            // At density 1.5 the slop is 7.5 px, so the squared value is 56.25.
            float dp = TRANSLATE_SLOP_DP * density;

            return dp * dp;
        }
    }

    /**
     * Executes gesture callbacks. NOTE all x,y positions are in screen coordinates.
     */
    public interface OnGestureListener {
        /**
         * Short finger touch.
         *
         * @param x screen coordinates
         * @param y screen coordinates
         */
        void onTap(float x, float y);

        /**
         * Finger touch held for the long press timeout.
         *
         * @param x screen coordinates
         * @param y screen coordinates
         */
        void onLongPress(float x, float y);

        /**
         * Two short finger touches within the double tap timeout.
         *
         * @param x screen coordinates
         * @param y screen coordinates
         */
        void onDoubleTap(float x, float y);

        /**
         * First multi-touch gesture call, before {@link #onGestureChanged(Gesture) }.
         */
        void onGestureStarted();

        /**
         * Single finger down.
         *
         * @param x screen coordinates
         * @param y screen coordinates
         */
        void onDown(float x, float y);
        /**
         * Single finger is up.
         * @param x screen coordinates
         * @param y screen coordinates
         */
        void onUp(float x, float y);
        /**
         * Happens when the last finger is lifted with a speed above some threshold.
         *
         * @param velocityX pixels per second
         * @param velocityY pixels per second
         */
        void onFling(float velocityX, float velocityY);

        /**
         * All (multi-touch) gesture data is in screen coordinates, and represent the overall
         * change since {@link #onGestureStarted()} was last called.
         * @param gesture gesture data in screen coordinates
         */
        void onGestureChanged(Gesture gesture);

        /**
         * When the tracked pointers change or are lifted, the gesture is over.
         */
        void onGestureComplete();
    }
}
