/*
 * A sprite configured through chained builder calls. In onCreate it resolves its drawable from a
 * resource ID or a given instance, optionally mutates it, and positions it with a SpritePos. It
 * then clips drawing to that span and can render the drawable once into a cached bitmap. draw
 * paints the cached bitmap when one exists, otherwise the drawable itself.
 */
package com.velnenor.sonymap.startup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;

/**
 * T is the concrete subclass, so chained setters keep that type; the unchecked casts rely on
 * subclasses passing themselves as T.
 */
public class StaticSprite<T extends StaticSprite> extends Sprite {
    private int mResId = -1;
    protected Drawable mDrawable;
    private boolean mMutate;
    private boolean mCacheBitmap;

    protected SpritePos mPos;

    private Bitmap mCachedDrawable;

    public StaticSprite() {
        setVisible(true);
    }

    public T pos(SpritePos pos) {
        mPos = pos;
        return (T) this;
    }

    public T drawable(Drawable d) {
        mDrawable = d;
        return (T) this;
    }

    public T resId(int resId) {
        mResId = resId;
        return (T) this;
    }

    public T mutate() {
        mMutate = true;
        return (T) this;
    }

    public T cacheBitmap() {
        mCacheBitmap = true;
        return (T) this;
    }

    /**
     * A resource ID overrides any drawable set directly. pos() must be called beforehand, since
     * mPos is dereferenced here, and mutation happens before bounds are set.
     */
    @Override
    public void onCreate(StripView host) {
        if (mResId != -1) {
            mDrawable = AppCompatDrawableManager.get().getDrawable(host.getContext(), mResId);
        }

        if (mDrawable == null) {
            throw new IllegalStateException("set a drawable, either with drawable() or resid()");
        }
        if (mMutate) {
            mDrawable = mDrawable.mutate();
        }

        Rect bounds = mPos.getBounds(host, mDrawable);
        mDrawable.setBounds(bounds);

        // Limits drawing to the horizontal span of the drawable's bounds.
        setClipBounds(bounds.left, bounds.right); // Clip non-visible areas.
        if (mCacheBitmap) {
            mCachedDrawable = StartupUtil.cacheVectorDrawable(mDrawable);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The cached bitmap is drawn scaled into the drawable's current bounds, so changes to the
        // drawable after onCreate are not shown.
        if (mCachedDrawable != null) {
            canvas.drawBitmap(mCachedDrawable, null, mDrawable.getBounds(), null);
        } else {
            mDrawable.draw(canvas);
        }
    }
}
