/*
 * A horizontally scrolling strip view that lays five section drawables side by side, each scaled
 * to the view height, and draws a list of sprites over them. The host drives it with a fractional
 * page value: pageToPos turns the page into a section position, posToPx turns that into strip
 * pixels, and the result becomes mScrollX, which centers the page and is passed to every sprite.
 * Sections are rendered into bitmaps (Slab) only while visible at the target position, and freeing
 * is held back during scrolls. onSizeChanged rebuilds slabs, offsets and sprites, so the page and
 * scroll events expect a laid-out view.
 */
package com.velnenor.sonymap.startup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.View;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

public class StripView extends View {

    /**
     * Number of slabs, and the loop bound for all slab arrays; mSlabX has one extra entry for the
     * strip's right end.
     */
    private static final int SECTIONS = 5;

    /**
     * Width-to-height ratio for the preferred height, e.g. width 715 gives height 500.
     */
    private static final float MIN_PREFERRED_ASPECT = 1.43f;

    private Slab[] mSlab = new Slab[SECTIONS];

    /**
     * Left edge of each slab in strip pixels, filled by initSlabs; the last entry is the total
     * strip width. Example: slab widths 1000, 500, 1000 give 0, 1000, 1500, 2500.
     */
    private int[] mSlabX = new int[SECTIONS+1];

    private List<Sprite> mSprites = new ArrayList<Sprite>();

    /**
     * mPagePos is the raw page passed to setScrollPos, mSectionPos is the same value minus 0.5,
     * and mScrollX is the strip pixel at the view's left edge; mIsScrolling stops ensureSlabs from
     * freeing bitmaps.
     */
    private float mPagePos;
    private float mSectionPos;
    private int mScrollX;
    private boolean mIsScrolling;

    // Constructors ---------------------------------------------------------------------------------------------------

    public StripView(Context context) {
        super(context);
        init(context);
    }

    public StripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

    }

    // Size measurement -----------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes whatever the parent offers, with a zero minimum, and height is derived from
        // it.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = measureHeight(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int width, int measureSpec) {
        int height = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                height = (int) (width / MIN_PREFERRED_ASPECT);
                break;
            case MeasureSpec.AT_MOST:
                int preferredHeight = (int) (width / MIN_PREFERRED_ASPECT);
                // AT_MOST keeps the aspect-derived height unless the parent's limit is smaller.
                height = Math.min(preferredHeight, specSize);
                break;
            case MeasureSpec.EXACTLY:
                height = specSize;
                break;
        }

        return height;
    }

    // Drawing --------------------------------------------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Slabs must be built first: ensureSlabs reads mSlab and mSlabX, which initSlabs fills for
        // the new size.
        initSlabs();
        initSprites();
        ensureSlabs(mScrollX + w / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Translating by -mScrollX lets slabs and sprites draw in strip coordinates; slabs go
        // first so sprites paint over them, in list order.
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);

        canvas.translate(-mScrollX, 0);

        for (int i=0; i<SECTIONS; i++) {
            Slab s = mSlab[i];
            // Slabs without a bitmap are skipped, leaving that stretch undrawn.
            if (s.isCached()) {
                s.draw(canvas, mSlabX[i]);
            }
        }

        for (Sprite s : mSprites) {
            if (s.isVisible() && !s.quickReject(canvas)) {
                s.draw(canvas);
            }
        }

        canvas.restoreToCount(save);
    }

    private void initSlabs() {
        int x = 0;
        for (int i=0; i<SECTIONS; i++) {
            mSlabX[i] = x;

            Drawable d = getDrawable(i);
            // Each slab is sized from the current view dimensions, and x accumulates its width
            // into the next offset.
            mSlab[i] = new Slab(d, getWidth(), getHeight());
            x += mSlab[i].getPxWidth();
        }
        mSlabX[SECTIONS] = x;
    }

    private Drawable getDrawable(int sectionIndex) {
        switch (sectionIndex) {
            case 0:
                return AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.section1);
            case 1:
                return AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.section2);
            case 2:
                return AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.section3);
            case 3:
                return AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.section4);
            case 4:
                return AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.section5);
            default:
                // Any index outside 0 to 4 gets a generated placeholder drawable.
                return new DebugDrawable(sectionIndex);
        }
    }

    private void ensureSlabs(int centerX) {
        // Converts the requested center into the left edge of a view-wide window.
        int scrollX = centerX - getWidth() / 2;
        for (int i=0; i<SECTIONS; i++) {
            boolean wasCached = mSlab[i].isCached();
            if (slabVisibleAt(i, scrollX)) {
                if (!wasCached) {
                    mSlab[i].cache();
                }
            } else {
                // While a scroll runs, off-target slabs keep their bitmaps; onScrollEnded calls
                // this again with the flag cleared to release them.
                if (wasCached && !mIsScrolling) {
                    mSlab[i].free();
                }
            }
        }
    }

    private boolean slabVisibleAt(int index, int scrollX) {
        // Half-open overlap test between the slab's span and the window [scrollX, scrollX +
        // width).
        return mSlabX[index] < scrollX + getWidth()
            && scrollX < mSlabX[index] + mSlab[index].getPxWidth();
    }

    /**
     * Page n maps to section position n - 0.5, so page 1 is the middle of section 0.
     */
    private float pageToPos(int page) {
        return page - 0.5f;
    }

    /**
     * Linear blend between neighbouring pages, e.g. page 2.25 gives 1.5 * 0.75 + 2.5 * 0.25 =
     * 1.75.
     */
    float pageToPos(float page) {
        int pageBase = (int) page;
        float pageFract = page - pageBase;
        return pageToPos(pageBase) * (1 - pageFract) + pageToPos(pageBase + 1) * pageFract;
    }

    /**
     * The integer part of pos picks a section and the fraction is scaled by that section's width.
     * Outside 0 to SECTIONS, view-wide virtual sections extend the strip. Example with width 1000:
     * pos -0.5 gives -1000 + 500 = -500, and pos 5.5 gives mSlabX[5] + 500.
     */
    int posToPx(float pos) {
        int offset;
        float nominalWidth;
        float nominalFraction;
        if (pos < 0) {
            offset = ((int) Math.floor(pos)) * getWidth();
            nominalWidth = getWidth();
            nominalFraction = pos - (float) Math.floor(pos);
        } else if (pos >= SECTIONS) {
            offset = mSlabX[SECTIONS];
            nominalWidth = getWidth();
            nominalFraction = pos - SECTIONS;
        } else {
            int index = (int) pos;
            offset = mSlabX[index];
            nominalWidth = mSlabX[index + 1] - mSlabX[index];
            nominalFraction = pos - index;
        }
        return (int)(offset + nominalWidth * nominalFraction);
    }

    private void initSprites() {
        // Cleared so a repeated size change does not stack duplicate sprites.
        mSprites.clear();

        mSprites.add(new FadeBackgroundSprite().pos(SpritePos.Section.create(0,   0.000f, 0.000f, 0.0f, 0.0f, 1.000f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.section1_hollow));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.264f, 0.139f, 0.5f, 0.5f, 0.047f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_square1).startDelay(500));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.209f, 0.318f, 0.5f, 0.5f, 0.040f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_circle1).startDelay(500));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.234f, 0.599f, 0.5f, 0.5f, 0.066f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_square2).startDelay(500));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.630f, 0.820f, 0.5f, 0.5f, 0.170f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_position).startDelay(500));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.453f, 0.829f, 1.0f, 0.0f, 0.069f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_tetris).startDelay(500));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.747f, 0.651f, 0.5f, 0.5f, 0.035f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_rectangle).startDelay(500));
        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(0,      0.792f, 0.348f, 0.5f, 0.5f, 0.040f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_circle1).mutate().startDelay(500));

        mSprites.add(new LogoSprite().pos(SpritePos.Page.create(1, 0.5f, 0.5f, 0.5f, 0.5f, 0.6f))
                .enter(1, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_launcher));
        mSprites.add(new LetterSprite());

        // Back and front letterbox layers share one position so they line up, and the envelope
        // added between them draws sandwiched in between.
        SpritePos letterboxPos = SpritePos.Page.create(3, 0.53f, 0.987f, 0.5f, 1f, 0.6f);
        mSprites.add(new StaticSprite().pos(letterboxPos).resId(R.drawable.sprite_letterbox_back));
        mSprites.add(new SlideInSprite()
                .pos(SpritePos.Page.create(3, 0.4f, 0.5f, 0.5f, 0.54f, 0.3f))
                .drawable(new EnvelopeDrawable(1f))
                .enter(3, EnterTrigger.Mode.BOTH)
                .fromLeft()
                .startDelay(0));
        mSprites.add(new StaticSprite().pos(letterboxPos).resId(R.drawable.sprite_letterbox_front));
        mSprites.add(new FlagSprite().pos(SpritePos.Page.create(3, 0.53f, 0.5f, 0.5f, 1f, 0.2f))
                .resId(R.drawable.sprite_letterbox_flag).page(3).cacheBitmap());

        mSprites.add(new SlideInSprite()
                .pos(SpritePos.Section.create(3, 0.270f, 0.390f, 0.5f, 0.300f, 0.360f))
                .enter(4, EnterTrigger.Mode.FORWARD).fromLeft().resId(R.drawable.sprite_form)
                .startDelay(0));
        mSprites.add(new SlideInSprite()
                .pos(SpritePos.Section.create(3, 0.720f, 0.982f, 0.5f, 1f, 0.780f))
                .enter(4, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_person)
                .startDelay(300));

        mSprites.add(new RocketSprite().pos(SpritePos.Page.create(5, 0.5f, 0.5f, 0.5f, 0.5f, 0.6f))
                .resId(R.drawable.sprite_rocket).cacheBitmap());

        // Overlay at the left edge of the last section.
        mSprites.add(new StaticSprite().pos(SpritePos.Section.create(4, 0.000f, 0.000f, 0.0f, 0.0f, 1.000f))
                .resId(R.drawable.section5_dust_clip));

        mSprites.add(new FadeInSprite().pos(SpritePos.Section.create(4, 0.950f, 0.000f, 1.0f, 0.0f, 0.180f))
                .enter(5, EnterTrigger.Mode.FORWARD).resId(R.drawable.sprite_stars).startDelay(1100));

        // Create sprites.
        for (Sprite s : mSprites) {
            // Each sprite is created only after the whole list is built, and receives this view.
            s.create(this);
        }
    }

    // Events ---------------------------------------------------------------------------------------------------------

    public void onPagePrepare(int page, long transitionDuration) {
        // Forwarded to every sprite in list order.
        for (Sprite s : mSprites) {
            s.onPagePrepare(page, transitionDuration);
        }
    }

    public void onPageSettled(int page) {
        for (Sprite s : mSprites) {
            s.onPageSettled(page);
        }
    }

    /**
     * Returns the longest duration any sprite reports, or 0 when there are no sprites, so the
     * caller can wait for the slowest.
     */
    public long onPageLeaving(int srcPage, int dstPage) {
        long duration = 0;
        for (Sprite s : mSprites) {
            duration = Math.max(duration, s.onPageLeaving(srcPage, dstPage));
        }
        return duration;
    }

    public void onScrollPrepare(int dstPage, float overshoot) {
        // The overshoot is added in section units before conversion to pixels.
        float destPos = pageToPos(dstPage);

        // Set before ensureSlabs so slabs already shown are not freed while the destination ones
        // are cached.
        mIsScrolling = true;
        ensureSlabs(posToPx(destPos + overshoot));

        for (Sprite s : mSprites) {
            s.onScrolling(true);
        }

        // Redraws so newly cached slabs appear.
        invalidate();
    }

    public void setScrollPos(float page) {
        float pos = pageToPos(page);

        mPagePos = page;
        mSectionPos = pos;
        // Centers the page position in the view; if slab 0 is exactly view-wide, page 1 gives 500
        // - 500 = 0 for width 1000.
        mScrollX = posToPx(pos) - getWidth() / 2;

        for (Sprite s : mSprites) {
            s.onScroll(mPagePos, mSectionPos, mScrollX);
        }

        invalidate();
    }

    public void onScrollEnded() {
        // Cleared first so the following ensureSlabs can free slabs that are now out of view.
        mIsScrolling = false;
        ensureSlabs(mScrollX + getWidth() / 2);

        for (Sprite s : mSprites) {
            s.onScrolling(false);
        }
    }

    public void onJumpToPage(int page) {
        float destPos = pageToPos(page);

        // Caches the destination's slabs without touching mIsScrolling, so stale ones are freed
        // unless a scroll is in progress.
        ensureSlabs(posToPx(destPos));

        for (Sprite s : mSprites) {
            s.onJumpToPage(page);
        }
    }

    // Tools ----------------------------------------------------------------------------------------------------------

    private static class Slab {

        /**
         * Viewport size is fixed at construction; onSizeChanged replaces every Slab instead of
         * resizing it.
         */
        private final Drawable mDrawable;
        private final int mViewportWidth;
        private final int mViewportHeight;
        private Bitmap mCache;

        public Slab(Drawable drawable, int viewportWidth, int viewportHeight) {
            mDrawable = drawable;
            mViewportWidth = viewportWidth;
            mViewportHeight = viewportHeight;
        }

        public int getPxWidth() {
            // Scales the drawable to the view height, keeping its aspect ratio; e.g. 200x100
            // intrinsic at height 600 gives 1200. Without a positive intrinsic size, the slab is
            // one view wide.
            int iw = mDrawable.getIntrinsicWidth();
            int ih = mDrawable.getIntrinsicHeight();
            return (iw > 0 && ih > 0)
                ? mViewportHeight * iw / ih
                : mViewportWidth;
        }

        public void draw(Canvas canvas, int startX) {
            if (mCache != null) {
                canvas.drawBitmap(mCache, startX, 0, null);
            }
        }

        public void cache() {
            int pxWidth = getPxWidth();
            mDrawable.setBounds(0, 0, pxWidth, mViewportHeight);
            // A full ARGB bitmap of the slab, so memory grows with slab width times view height.
            mCache = Bitmap.createBitmap(pxWidth, mViewportHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mCache);
            mDrawable.draw(c);
        }

        public boolean isCached() {
            return mCache != null;
        }

        public void free() {
            // Only drops the reference; draw then does nothing until cache runs again.
            mCache = null;
        }
    }

    /**
     * Placeholder section: a colored rect, or a circle for index 4, with the index printed in the
     * middle.
     */
    private static class DebugDrawable extends Drawable {

        private final Paint mPaint;
        private final int mIndex;

        public DebugDrawable(int index) {
            mPaint = new Paint();
            mIndex = index;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(b.left, b.top);

            float w = b.width();
            float h = b.height();
            Paint p = mPaint;
            p.setAntiAlias(true);

            // Hue steps 50 degrees per index, e.g. index 2 gives 180; color2 has the same hue with
            // zero saturation.
            int color1 = Color.HSVToColor(new float[] { (mIndex * 50 + 80) % 360, 1, 0.9f });
            int color2 = Color.HSVToColor(new float[] { (mIndex * 50 + 80) % 360, 0, 0.95f });

            mPaint.setColor(color1);

            if (mIndex == 4) {
                canvas.drawCircle(0, h, Math.max(w, h), p);
            } else {
                canvas.drawRect(0, 0, w, h, p);
            }

            p.setStyle(Paint.Style.FILL);
            p.setColor(color2);
            canvas.drawCircle(w / 2, h / 2, h / 5, p);

            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(color1);
            p.setTextSize(160);
            canvas.drawText(String.valueOf(mIndex), w / 2, h / 2 + 55, p);

            p.setStrokeWidth(10);
            p.setColor(color2);
            canvas.drawLine(0, h / 8, w, h / 8, p);

            canvas.restoreToCount(save);
        }

        @Override
        public int getIntrinsicHeight() {
            // Index 0 reports no height, so Slab falls back to the view width; index 1 is 50x100,
            // giving half the view height.
            return mIndex == 0 ? -1 : 100;
        }

        @Override
        public int getIntrinsicWidth() {
            return mIndex == 1 ? 50 : 100;
        }

        /**
         * Alpha and color filters are ignored by this drawable.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
