/*
 * Draws a rocket that flies along a curved path onto page PAGE of the strip, then wobbles while
 * white beams extend down from it and dust streaks sweep down the screen. onCreate builds the
 * path, the dust segments and the beams from the drawable bounds and host size, so it must run
 * before any animation. Each animation id writes one shared field (mMatrix, mBeamProgress or
 * mDustDy) in onAnimationUpdate, and draw reads all three. Settling on PAGE plays the sequence,
 * jumping to it shows the end state, and any other page hides the sprite.
 */
package com.velnenor.sonymap.startup;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class RocketSprite extends StaticSprite<RocketSprite> {

    private static final int ID_SLIDE  = 1;
    private static final int ID_JIGGLE = 2;
    private static final int ID_BEAMS  = 3;
    private static final int ID_DUST   = 4;

    /**
     * Dust is a set of vertical streaks generated once, laid out in a field ten view heights tall
     * below the view.
     */
    private static final int DUST_COLOR = 0xFFD0D0D0;
    private static final int DUST_COUNT = 30;
    private static final float DUST_FIELD_HEIGHT = 10.0f;

    private static final float PAGE = 5;

    private PathMeasure mPathMeasure;
    private Path mPath;
    private final Matrix mMatrix = new Matrix();
    private int mAnchorX, mAnchorY;
    private float mLaunchStartY;

    private Beam[] mBeams;
    private Paint mDebugPaint;
    private float mBeamProgress;
    private Paint mBeamPaint;

    private Paint mDustPaint;
    private float[] mDust;
    private float mDustHeight;
    private float mDustDy;

    @Override
    public void onCreate(StripView host) {
        super.onCreate(host);

        Rect bounds = mDrawable.getBounds();

        // Page centre minus half the host width is the page's left edge; subtracting the
        // drawable's larger side then starts the rocket fully left of the page.
        int rocketStartX = host.posToPx(host.pageToPos(PAGE));
        rocketStartX -= host.getWidth() / 2;
        // The dust field starts at the left edge of the page.
        int dustLeft = rocketStartX;
        rocketStartX -= Math.max(bounds.width(), bounds.height());

        // Path coordinates are offsets from the drawable's centre; ly is the offset that would put
        // that centre at 80% of the host height.
        float lx = rocketStartX - bounds.centerX();
        float ly = 0.8f * host.getHeight() - bounds.centerY();
        Path path = new Path();
        path.moveTo(lx, 0.5f * ly);
        path.quadTo(-0.0f * lx, 2.5f * ly, 0.0f, -0.36f * ly);
        mPath = path;
        mPathMeasure = new PathMeasure();

        // Matches the path's end point (0, -0.36 * ly), so the jiggle translation starts exactly
        // where the slide ends.
        mLaunchStartY = -0.36f*ly;

        mDustHeight = generateDust(dustLeft, host.getWidth(), host.getHeight());
        mDustPaint = new Paint();
        mDustPaint.setColor(DUST_COLOR);
        mDustPaint.setStrokeWidth(host.getHeight() * 0.01f);

        mAnchorX = bounds.centerX();
        mAnchorY = bounds.centerY();

        mBeams = new Beam[4];
        mBeams[0] = createBeam(bounds, 0.15f, 0.7f, host.getHeight());
        mBeams[1] = createBeam(bounds, 0.75f, 0.7f, host.getHeight());
        mBeams[2] = createBeam(bounds, 0.25f, 0.7f, host.getHeight());
        mBeams[3] = createBeam(bounds, 0.85f, 0.7f, host.getHeight());
        mBeamPaint = new Paint();
        mBeamPaint.setColor(0xFFF4F5F5);
        mBeamPaint.setStrokeWidth(host.getHeight() * 0.012f);
        mDebugPaint = new Paint();
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setColor(0xFFFF4080);
        mDebugPaint.setStrokeWidth(10.0f);

        reset();
    }

    private float generateDust(int left, int width, int height) {
        float step = height * 0.02f;
        float dustHeight;
        // Each streak is one line segment of four floats (x, bottom y, x, top y), which is the
        // layout Canvas.drawLines reads, so 30 streaks need 120 floats.
        mDust = new float[2 * DUST_COUNT * 2];
        int index = 0;
        for (int i = 0; i < DUST_COUNT; i++) {
            float x = left + 0.1f * width + random() * 0.8f * width;
            float y = height + random() * DUST_FIELD_HEIGHT * height;
            float dust = (1.0f + random() * 2.0f) * step;
            mDust[index++] = x;
            mDust[index++] = y + dust;
            mDust[index++] = x;
            mDust[index++] = y;
        }
        // The height covers the field plus the longest streak (3 steps) and one spare step.
        // Translated by minus this height, the lowest streak end sits at -step, above the view,
        // and at zero translation every top is at or below the view's bottom, so the dust sweeps
        // fully across the view.
        dustHeight = height * (1.0f + DUST_FIELD_HEIGHT) + 4.0f * step;
        return dustHeight;
    }

    private float random() {
        return (float)Math.random();
    }

    /**
     * The beam starts at a point given as fractions of the drawable bounds and ends straight below
     * it at the host's bottom edge.
     */
    private Beam createBeam(Rect bounds, float rx, float ry, int heightPh) {
        Point src = relativePoint(bounds, rx, ry);
        Point dst = new Point(src.x, heightPh);
        return new Beam(src, dst);
    }

    private Point relativePoint(Rect bounds, float rx, float ry) {
        int x = (int)(bounds.left + bounds.width() * rx);
        int y = (int)(bounds.top + bounds.height() * ry);
        return new Point(x, y);
    }

    @Override
    public void onPageSettled(int page) {
        if (page == PAGE) {
            enter();
        } else {
            reset();
        }
    }

    @Override
    public void onJumpToPage(int page) {
        if (page == PAGE) {
            skip();
        } else {
            reset();
        }
    }

    private void reset() {
        setVisible(false);
    }

    private void enter() {
        setVisible(true);

        // Sets every start value right away, so frames drawn during the start delays already show
        // the start state.
        onAnimationUpdate(ID_SLIDE, 0.0f);
        onAnimationUpdate(ID_JIGGLE, 0.0f);
        onAnimationUpdate(ID_BEAMS, 0.0f);
        onAnimationUpdate(ID_DUST, -mDustHeight);

        ValueAnimator slideAnimator = animate(ID_SLIDE, 0.0f, 1.0f);
        slideAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float t) {
                return (float)Math.sin(t * Math.PI / 2.0);
            }
        });
        // Slide runs 0 to 1200 ms with a sine ease-out; jiggle starts as it ends and runs 4800 ms,
        // while beams (1000 ms) and dust (3500 ms) both start at 1400 ms.
        slideAnimator.setDuration(1200).start();

        slideAnimator = animate(ID_JIGGLE, 0.0f, 1.0f);
        slideAnimator.setInterpolator(new LinearInterpolator());
        slideAnimator.setDuration(1200 * 4);
        slideAnimator.setStartDelay(1200);
        slideAnimator.start();

        slideAnimator = animate(ID_BEAMS, 0.0f, 1.0f);
        slideAnimator.setInterpolator(new LinearInterpolator());
        slideAnimator.setDuration(1000);
        slideAnimator.setStartDelay(1400);
        slideAnimator.start();

        slideAnimator = animate(ID_DUST, -mDustHeight, 0.0f);
        slideAnimator.setInterpolator(new AccelerateInterpolator());
        slideAnimator.setDuration(3500);
        slideAnimator.setStartDelay(1400);
        slideAnimator.start();
    }

    /**
     * At these values the jiggle yields a zero translation (k1 = 1, k2 = 0) and overwrites the
     * slide matrix, so the rocket rests at its drawable bounds with beams full length and dust
     * gone.
     */
    private void skip() {
        cancelAllAnimations();
        setVisible(true);
        onAnimationUpdate(ID_SLIDE, 1.0f);
        onAnimationUpdate(ID_JIGGLE, 1.0f);
        onAnimationUpdate(ID_BEAMS, 1.0f);
        onAnimationUpdate(ID_DUST, 0.0f);
    }

    @Override
    protected void onAnimationUpdate(int id, float progress) {
        switch (id) {
            case ID_SLIDE:
                mPathMeasure.setPath(mPath, false);
                transformByPath(mPathMeasure, mMatrix, progress,
                        PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
            break;
            case ID_JIGGLE:
                // Both slide and jiggle replace mMatrix, so whichever updated last decides the
                // rocket's transform.
                applyJiggle(progress, mMatrix, 0.15f);
            break;
            case ID_BEAMS:
                mBeamProgress = progress;
            break;
            case ID_DUST:
                mDustDy = progress;
            break;
        }
        invalidate();
    }

    private void applyJiggle(float progress, Matrix matrix, float slideStop) {
        float dx = 0.0f;
        float dy = 0.0f;
        // k1 eases from 0 to 1 over the first slideStop of progress and stays 1, moving dy from
        // mLaunchStartY to 0.
        float k1 = 0.5f * (1.0f - (float)Math.cos(Math.PI * Math.min(progress, slideStop) / slideStop));
        dy += (1.0f - k1) * mLaunchStartY;

        // k2 rises from 0 to 1 at progress 0.5 and falls back to 0 at 1, so the wobble peaks
        // midway; at progress 0.25, k2 = 0.5 and dx = 5 * cos(2.25 pi), about 3.5 px.
        float k2 = 0.5f * (1.0f - (float)Math.cos(Math.PI * progress * 2.0));
        float deviation = 10.0f;
        float jiggleX = 9.0f;
        float jiggleY = 7.0f;
        dx += k2 * deviation * (float)Math.cos(Math.PI * progress * jiggleX);
        dy += k2 * deviation * (float)Math.cos(Math.PI * progress * jiggleY);
        matrix.setTranslate(dx, dy);
    }

    private void transformByPath(PathMeasure pathMeasure, Matrix matrix, float progress, int flags) {
        float length = pathMeasure.getLength();
        // Distance along the path is clamped to its length for progress above 1.
        pathMeasure.getMatrix(length * Math.min(1.0f, progress), matrix, flags);

        if ((flags & PathMeasure.TANGENT_MATRIX_FLAG) != 0) {
            mMatrix.preRotate(90);
        }

        // Translating by the negative anchor before and the anchor after maps the drawable's
        // centre to the path point and pivots the tangent rotation around that centre.
        matrix.postTranslate(mAnchorX, mAnchorY);
        matrix.preTranslate(-mAnchorX, -mAnchorY);
    }

    @Override
    public void draw(Canvas canvas) {
        // Dust is drawn first so it stays behind the rocket.
        drawDust(canvas);
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.concat(mMatrix);
        super.draw(canvas);
        canvas.restoreToCount(save);

        // Beams are drawn outside the rocket's matrix: only their start points are mapped through
        // it, so each stays a vertical line ending at the unmapped host bottom.
        drawBeams(canvas, mMatrix);
    }

    private void drawBeams(Canvas canvas, Matrix matrix) {
        if (mBeamProgress > 0.0f) {
            for (Beam b : mBeams) {
                float[] src = new float[] {
                        b.src.x, b.src.y
                };
                matrix.mapPoints(src);
                mBeamPaint.setColor(0xFFFFFFFF);
                // The beam's lower end grows from the mapped start y to the host bottom as
                // mBeamProgress goes from 0 to 1.
                float y = StartupUtil.lerp(src[1], b.dst.y, mBeamProgress);
                canvas.drawLine(src[0], src[1], src[0], y, mBeamPaint);
            }
        }
    }

    private void drawDust(Canvas canvas) {
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(0.0f, mDustDy);
        canvas.drawLines(mDust, mDustPaint);
        canvas.restoreToCount(save);
    }

    private void drawPath(Canvas canvas) {
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(mAnchorX, mAnchorY);
        canvas.drawPath(mPath, mDebugPaint);
        canvas.restoreToCount(save);
    }

    private static class Beam {
        public Point src;
        public Point dst;

        public Beam(Point s, Point d) {
            src = s;
            dst = d;
        }
    }
}
