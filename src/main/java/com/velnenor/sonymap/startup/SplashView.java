/*
 * Plays a two-second splash in which frame lines grow across the view, then furniture drawables
 * slide, drop, unfold or spring into their resting places. Any size change makes setupSprites
 * rebuild the sprite list for the current orientation and size each drawable's bounds. onDraw
 * renders lines and sprites for the shared value mProgress. startAnimation drives mProgress from 0
 * to 1 through the setProgress property. Each sprite maps its own slice of progress to a local
 * value, eases it, and applies the remaining part of its transform around its anchor point.
 */
package com.velnenor.sonymap.startup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that plays a splash animation of office furniture drawables and frame lines.
 */
public class SplashView extends View {

    /**
     * The width of the lines that makes up the frame of the office
     */
    private float LINE_WIDTH_DP = 5f;

    /**
     * Holds a list of drawables that are drawn during the animation.
     */
    private List<SimpleSprite> mSprites = new ArrayList<>();

    /**
     * Current progress of the animation. From 0 to 1. Animated by animator.
     */
    private float mProgress = 1f;

    /**
     * The animator responsible for the animation.
     */
    private ObjectAnimator mAnimator;

    /**
     * A helper class that wraps a drawable that is to be animated.
     */
    private static class SimpleSprite {
        Drawable drawable;

        /**
         * Fractions of the view's width and height where the drawable's anchor point is placed; in
         * pixels this is also the pivot for skew, scale and rotation.
         */
        PointF pos;
        /**
         * Point of the drawable, as fractions of its own width and height, that lands on pos:
         * (0.5, 1) puts the bottom centre there.
         */
        PointF anchor;
        /**
         * Fraction of the view's smaller side that sets the drawable's height in landscape or its
         * width in portrait; the other side follows the intrinsic aspect ratio.
         */
        float smallestWidthScale;

        /**
         * Describes the pose the sprite starts from; applySpriteTransform reads it and its
         * interval on every draw, so both must be set.
         */
        SpriteTransform transform;

        public SimpleSprite pos(float x, float y) {
            this.pos = new PointF(x,y);
            return this;
        }

        public SimpleSprite anchor(float x, float y) {
            this.anchor = new PointF(x,y);
            return this;
        }

        public SimpleSprite smallestWidthScale(float scale) {
            this.smallestWidthScale = scale;
            return this;
        }

        public SimpleSprite drawable(Context context, int res) {
            this.drawable = AppCompatDrawableManager.get().getDrawable(context, res);
            return this;
        }

        public SimpleSprite transform(SpriteTransform transform) {
            this.transform = transform;
            return this;
        }
    }

    /**
     * A helper class that encapsulates transformations applied to a Sprite
     */
    private static class SpriteTransform {

        /**
         * Reused for every sprite and reset by setTranslate at the start of each transform call,
         * so nothing carries over between sprites or frames.
         */
        private final Matrix mMatrix = new Matrix();

        private Interpolator mInterpolator;

        /**
         * Two-element {start, stop} slice of overall progress; it must be set through interval
         * before drawing, because applySpriteTransform indexes it.
         */
        private float [] mStartStop;

        /**
         * Translation as fractions of the view's width and height, applied in full at the start,
         * e.g. 0.5 means half the view width.
         */
        private float mTx;
        private float mTy;
        private float mRotation;
        /**
         * Scale factors at the start of the animation: 1 leaves that axis unchanged, and 0
         * flattens it onto the pivot.
         */
        private float mScaleX = 1f;
        private float mScaleY = 1f;
        private float mSkewX = 0f;
        private float mSkewY = 0f;

        public SpriteTransform translate(float x, float y) {
            mTx = x;
            mTy = y;
            return this;
        }

        public SpriteTransform rotate(float degrees) {
            mRotation = degrees;
            return this;
        }

        public SpriteTransform scale(float xs, float ys) {
            mScaleX = xs;
            mScaleY = ys;
            return this;
        }

        public SpriteTransform skew(float xs, float ys) {
            mSkewX = xs;
            mSkewY = ys;
            return this;
        }

        public SpriteTransform interpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }

        /**
         * Set start/stop time for the animation. Both `start' and `stop' shall be within
         * the range [0,1].
         * @param start
         * @param stop
         */
        public SpriteTransform interval(float start, float stop) {
            mStartStop = new float [] {start, stop};
            return this;
        }


        /**
         * Apply this transform.
         * @param canvas
         * @param sprite
         * @param t
         */
        public void transform(Canvas canvas, SimpleSprite sprite, float t, int w, int h) {
            // setupSprites placed the anchor point on pos, so the pivot is that anchor in pixels;
            // a bottom-anchored sprite therefore grows upward from its base.
            final float px = sprite.pos.x*w;
            final float py = sprite.pos.y*h;

            // t is the remaining amount: 1 gives the full start pose and 0 the identity. The
            // pre-calls compose so points are rotated, scaled and skewed first, then translated in
            // screen pixels, e.g. translate(-0.5, 0) with w = 1080 and t = 1 shifts by -540 px.
            mMatrix.setTranslate(mTx*w*t, mTy*h*t);
            mMatrix.preSkew(mSkewX*t, mSkewY*t, px, py);
            // Blends from the start factor to 1: scale(1, 0) at t = 0.25 gives a vertical factor
            // of 0*0.25 + 0.75 = 0.75. A negative t from spring overshoot pushes the factor past
            // 1.
            mMatrix.preScale(mScaleX*t + (1f-t) , mScaleY*t + (1f-t), px, py);
            mMatrix.preRotate(mRotation*t, px, py);
            // Concatenates onto the canvas's current matrix, so the caller must save and restore
            // around each sprite.
            canvas.concat(mMatrix);
        }
    }

    /**
     * Default constructor.
     */
    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The frame-line paint gets its stroke width and colour on this path, after the view is
        // inflated from XML.
        setupLines(getContext());
    }

    private void setupLines(Context context) {
        // Converts the dp value to pixels with the display density, e.g. 5 dp at density 2.0 gives
        // a 10 px stroke.
        mLinePaint.setStrokeWidth(LINE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        mLinePaint.setColor(Color.WHITE);
    }

    /**
     * Declared after setupLines, but as a field initializer it is built before any constructor
     * body or onFinishInflate runs.
     */
    private final Paint mLinePaint = new Paint();

    /**
     * Shared by most sprites; it holds only two final constants. It goes from 0 to 1 and
     * overshoots 1 in between, e.g. at t = 0.4 it returns 1 − e^(−2.4)·cos(π) ≈ 1.09.
     */
    private final Interpolator mSpringInterpolator = new SpringInterpolator();

    /**
     * Portrait layout, used when width is not greater than height. Each sprite settles within a
     * slice between 0.45 and 0.95, after the frame lines, whose last slice ends at 0.45.
     */
    void loadSpritesVertical(Context context) {
        // Anchored at its bottom centre, the screen starts with zero height and a skew, then
        // springs up from its base between progress 0.5 and 0.8.
        mSprites.add(new SimpleSprite().pos(0.25f, 0.35f).anchor(0.5f, 1f).drawable(context, R.drawable.screen)
                .smallestWidthScale(0.25f)
                .transform(new SpriteTransform().interval(0.5f, 0.8f).scale(1f, 0f).skew(-1f, 0f).interpolator(mSpringInterpolator)));
        // Hangs from the top edge (anchor y = 0), starts 0.35 of the view height higher and drops
        // in with a bounce.
        mSprites.add(new SimpleSprite().pos(0.62f, 0f).anchor(0.5f, 0f).drawable(context, R.drawable.lamp)
                .smallestWidthScale(0.13f)
                .transform(new SpriteTransform().interval(.45f, .95f).translate(0f, -0.35f).interpolator(new BounceInterpolator())));
        mSprites.add(new SimpleSprite().pos(0.75f, 0.35f).anchor(1f, 1f).drawable(context, R.drawable.books)
                .smallestWidthScale(0.2f)
                .transform(new SpriteTransform().interval(0.55f, 0.8f).translate(0f, 0f).rotate(15).scale(1f, 0f).interpolator(mSpringInterpolator)));
        // Starts 0.2 of the view width to the right of its place.
        mSprites.add(new SimpleSprite().pos(0.95f, 0.35f).anchor(1f, 1f).drawable(context, R.drawable.binders)
                .smallestWidthScale(0.1f)
                .transform(new SpriteTransform().interval(0.7f, 0.9f).translate(0.2f, 0f).interpolator(mSpringInterpolator)));

        // Slides in from half a view width to the left, while the drawers below slide in from the
        // right.
        mSprites.add(new SimpleSprite().pos(0.25f, 0.52f).anchor(0.5f, 0.5f).drawable(context, R.drawable.swivel_chair)
                .smallestWidthScale(0.2f)
                .transform(new SpriteTransform().interval(.5f, .85f).translate(-0.5f, 0f).interpolator(mSpringInterpolator)));
        mSprites.add(new SimpleSprite().pos(0.75f, 0.52f).anchor(0.5f, 0.5f).drawable(context, R.drawable.drawers)
                .smallestWidthScale(0.16f)
                .transform(new SpriteTransform().interval(.5f, .85f).translate(0.5f, 0f).interpolator(mSpringInterpolator)));

        mSprites.add(new SimpleSprite().pos(0.25f, 0.8333333f).anchor(0.5f, 0.5f).drawable(context, R.drawable.cabinet)
                .smallestWidthScale(0.3f)
                .transform(new SpriteTransform().interval(.55f, .9f).translate(-0.5f, 0).interpolator(mSpringInterpolator)));
        // Rises into place from half a view height below.
        mSprites.add(new SimpleSprite().pos(0.75f, 0.8333333f).anchor(0.5f, 0.5f).drawable(context, R.drawable.arm_chair)
                .smallestWidthScale(0.2f)
                .transform(new SpriteTransform().interval(.5f, .8f).translate(0f, 0.5f).interpolator(mSpringInterpolator)));
    }

    /**
     * Landscape layout, chosen when width exceeds height, with the same kinds of motion laid out
     * in a wider row.
     */
    void loadSpritesHorizontal(Context context) {
        // scale unit is a fraction from 0 to 1 of the view's smaller dimension
        mSprites.add(new SimpleSprite().pos(0.17f, 0.49f).anchor(0.5f, 1f).drawable(context, R.drawable.screen)
                .smallestWidthScale(0.3f)
                .transform(new SpriteTransform().interval(0.5f, 0.8f).scale(1f, 0f).skew(-1f, 0f).interpolator(mSpringInterpolator)));
        mSprites.add(new SimpleSprite().pos(0.46f, 0f).anchor(0.5f, 0f).drawable(context, R.drawable.lamp)
                .smallestWidthScale(0.32f)
                .transform(new SpriteTransform().interval(.45f, .95f).translate(0f, -0.5f).interpolator(new BounceInterpolator())));

        // rotate(0) leaves only the vertical unfolding from the bottom-right anchor.
        mSprites.add(new SimpleSprite().pos(0.52f, 0.49f).anchor(1f, 1f).drawable(context, R.drawable.books)
                .smallestWidthScale(0.07f)
                .transform(new SpriteTransform().interval(0.55f, 0.8f).scale(1f, 0f).rotate(0).interpolator(mSpringInterpolator)));
        mSprites.add(new SimpleSprite().pos(0.64f, 0.49f).anchor(1f, 1f).drawable(context, R.drawable.binders)
                .smallestWidthScale(0.2f)
                .transform(new SpriteTransform().interval(0.5f, 0.7f).translate(0.46f, 0).interpolator(mSpringInterpolator)));

        mSprites.add(new SimpleSprite().pos(0.83f, 0.49f).anchor(0.5f, 1f).drawable(context, R.drawable.arm_chair)
                .smallestWidthScale(0.3f)
                .transform(new SpriteTransform().interval(0.6f, 0.9f).translate(0.5f, 0.f).interpolator(mSpringInterpolator)));

        mSprites.add(new SimpleSprite().pos(0.17f, 0.75f).anchor(0.5f, 0.5f).drawable(context, R.drawable.swivel_chair)
                .smallestWidthScale(0.3f)
                .transform(new SpriteTransform().interval(.5f, .85f).translate(-0.5f, 0f).interpolator(mSpringInterpolator)));
        mSprites.add(new SimpleSprite().pos(.5f, 0.75f).anchor(0.5f, 0.5f).drawable(context, R.drawable.drawers)
                .smallestWidthScale(0.3f)
                .transform(new SpriteTransform().interval(.5f, .85f).translate(0.f, 0.5f).interpolator(mSpringInterpolator)));
        mSprites.add(new SimpleSprite().pos(0.83f, 0.75f).anchor(0.5f, 0.5f).drawable(context, R.drawable.cabinet)
                .smallestWidthScale(0.25f)
                .transform(new SpriteTransform().interval(.55f, .9f).translate(0.5f, 0.f).interpolator(mSpringInterpolator)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Positions and sizes depend on both dimensions and on which is larger, so every resize,
        // including rotation, rebuilds the sprites.
        setupSprites(w, h);
    }

    private void setupSprites(int w, int h) {
        // Clearing first keeps the list from growing on each resize.
        mSprites.clear();
        // A square view (w == h) takes the portrait layout.
        if (w>h) {
            loadSpritesHorizontal(getContext());
        } else {
            loadSpritesVertical(getContext());
        }

        for (SimpleSprite sprite : mSprites) {
            // Intrinsic sizes must be above zero because they feed the integer divisions below.
            final int iw = sprite.drawable.getIntrinsicWidth();
            final int ih = sprite.drawable.getIntrinsicHeight();

            final int bw, bh;
            // The size comes from the smaller view side, and the other side follows the aspect
            // ratio in integer arithmetic, e.g. portrait w = 1080 with scale 0.25 gives bw = 270,
            // and a 200 × 150 drawable gets bh = 270*150/200 = 202.
            if (w>h) {
                bh = (int) (sprite.smallestWidthScale*h);
                bw = bh*iw/ih;
            } else {
                bw = (int) (sprite.smallestWidthScale*w);
                bh = bw*ih/iw;
            }

            // Shifts the box so its anchor lands on pos. Continuing with h = 1920, pos (0.25,
            // 0.35) and anchor (0.5, 1): left = 270 − 135 = 135 and top = 672 − 202 = 470, so the
            // bottom edge sits at 672.
            final int left = (int) (sprite.pos.x*w - sprite.anchor.x*bw);
            final int top = (int) (sprite.pos.y*h - sprite.anchor.y*bh);

            sprite.drawable.setBounds(left, top, left + bw, top + bh);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines are drawn first, so sprites paint over them.
        drawLines(canvas, mProgress);
        drawSprites(canvas, mProgress);
    }

    private void drawLines(Canvas canvas, float t) {
        // Uses the same width > height test as setupSprites, so lines and sprites share one
        // layout.
        if (getWidth()>getHeight()) {
            drawLinesHorizontal(canvas, t);
        } else {
            drawLinesVertical(canvas, t);
        }
    }

    private void drawLinesHorizontal(Canvas canvas, float t) {
        // Slices of progress in which each line grows, one after another, ending at 0.45, where
        // the earliest sprite slice begins.
        final float[] [] intervals = new float [] [] {
                {0, 0.1f},
                {0.15f, 0.25f},
                {0.3f, 0.45f}
        };

        // The strict test skips a line until progress passes its slice's start, so at progress 0
        // no line is drawn.
        if (t>intervals[0][0]) {
            final float x = 0.33f;
            final float y0 = 0.5f;
            final float y1 = 1f;
            float p = StartupUtil.clampInterpolate(y0, y1, intervals[0][0], intervals[0][1], t);
            // A vertical line at a third of the width, its lower end p moving from the middle
            // toward the bottom edge.
            drawLine(canvas, x, y0, x, p);
        }

        if (t>intervals[1][0]) {
            final float x = 0.66f;
            final float y0 = 0.5f;
            final float y1 = 1f;
            // Start and end values are swapped, so this line grows upward from the bottom edge
            // toward the middle.
            float p = StartupUtil.clampInterpolate(y1, y0, intervals[1][0], intervals[1][1], t);
            drawLine(canvas, x, p, x, y1);
        }

        if (t>intervals[2][0]) {
            final float y = 0.5f;
            final float x0 = 0f;
            final float x1 = 1f;
            float p = StartupUtil.clampInterpolate(x0, x1, intervals[2][0], intervals[2][1], t);
            // A line across the middle, its right end moving from the left edge toward the right.
            drawLine(canvas, x0, y, p, y);
        }
    }

    private void drawLinesVertical(Canvas canvas, float t) {
        final float[] [] intervals = new float [] [] {
                {0, 0.1f},
                {0.15f, 0.25f},
                {0.3f, 0.45f}
        };

        if (t>intervals[0][0]) {
            final float x = .46f;
            final float y0 = 0.36f;
            final float y1 = 0.67f;
            // Grows upward from y = 0.67 toward 0.36 at x = 0.46.
            float p = StartupUtil.clampInterpolate(y1, y0, intervals[0][0], intervals[0][1], t);
            drawLine(canvas, x, p, x, y1);
        }

        if (t>intervals[1][0]) {
            // Grows outwards in both directions from x0.
            final float y = 0.67f;
            final float x0 = .46f;
            final float x1 = 1f;
            // px is a 0–1 fraction: the left end moves from x0 to 0 and the right end from x0 to 1
            // together, e.g. px = 0.5 gives 0.23 to 0.73.
            final float px = StartupUtil.clampInterpolate(0f, 1f, intervals[1][0], intervals[1][1], t);
            drawLine(canvas, x0*(1f-px), y, x0+(x1-x0)*px, y);
        }

        if (t>intervals[2][0]) {
            final float y = 0.36f;
            final float x0 = 0f;
            final float x1 = 1f;
            float p = StartupUtil.clampInterpolate(x0, x1, intervals[2][0], intervals[2][1], t);
            // Upper divider at y = 0.36, growing left to right.
            drawLine(canvas, x0, y, p, y);
        }
    }

    private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        final int w = getWidth();
        final int h = getHeight();

        // Endpoints are fractions of the view size, converted to pixels on each draw, so lines
        // follow the current size.
        canvas.drawLine(x1*w, y1*h, x2*w, y2*h, mLinePaint);
    }

    /**
     * Draws all sprites that makes up the splash animation.
     *
     * @param canvas
     * @param progress The current progress in the range 0-1.
     */
    private void drawSprites(Canvas canvas, float progress) {
        final int w = getWidth();
        final int h = getHeight();

        for (SimpleSprite sprite : mSprites) {
            // Saving before and restoring after each sprite keeps one sprite's matrix from
            // applying to the next.
            final int count = canvas.save(Canvas.MATRIX_SAVE_FLAG);

            applySpriteTransform(canvas, sprite, progress, w, h);

            sprite.drawable.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    /**
     * Applies a transform to `canvas' based on `sprite' and current progress in animation.
     * @param canvas
     * @param sprite
     * @param progress
     */
    private void applySpriteTransform(Canvas canvas, SimpleSprite sprite, float progress, int w, int h) {
        // Map interval of `progress' to [0,1] as specified by `sprite'.transform.mStartStop.
        float t = StartupUtil.clampInterpolate(0f, 1f, sprite.transform.mStartStop[0], sprite.transform.mStartStop[1], progress);

        // With no interpolator, t stays linear in progress. Spring easing can push t above 1,
        // making the remaining amount negative, so the sprite briefly overshoots its resting pose.
        if (sprite.transform.mInterpolator!= null) {
            // Apply interpolator.
            t = sprite.transform.mInterpolator.getInterpolation(t);
        }
        // Execute transform with the remaining amount `1-t'
        sprite.transform.transform(canvas, sprite, 1f-t, w, h);
    }

    /**
     * Bean property used by animator.
     * @param progress
     */
    public void setProgress(float progress) {
        // The ObjectAnimator finds this setter by the property name "progress", so renaming it
        // breaks the animation; invalidate schedules onDraw with the new value.
        mProgress = progress;
        invalidate();
    }

    public void startAnimation() {
        // Cancelling the previous animator keeps two animators from writing progress at once when
        // this is called again.
        if (mAnimator!=null) {
            mAnimator.cancel();
        }

        // mProgress starts at 1, which shows the finished picture; resetting it to 0 now shows the
        // start pose during the 300 ms delay.
        setProgress(0f);

        mAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
        mAnimator.setDuration(2000);
        mAnimator.setStartDelay(300);
        // Linear timing keeps progress proportional to time, so a slice from 0.5 to 0.8 of 2000 ms
        // runs 1000–1600 ms after the delay, that is 1300–1900 ms after this call.
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.start();
    }
}
