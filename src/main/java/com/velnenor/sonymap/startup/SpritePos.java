/*
 * Computes pixel bounds for a drawable on a StripView, with the height taken from the host's
 * height and the width keeping the drawable's intrinsic aspect ratio. Section places the drawable
 * within the span between the pixel positions of one section and the next. Page places it in a
 * view-wide window centred on a page's pixel position. In both, the vertical position is a
 * fraction of the view height. The Drawable overload reads the intrinsic size and passes it to the
 * subclass's overload.
 */
package com.velnenor.sonymap.startup;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class SpritePos {

    public static class Section extends SpritePos {
        private int section;
        private float sectionX;
        private float sectionY;
        private float pivotX;
        private float pivotY;
        private float heightScale;

        public static Section create(int section, float sectionX, float sectionY, float pivotX, float pivotY, float heightScale) {
            Section s = new Section();
            s.section = section;
            s.sectionX = sectionX;
            s.sectionY = sectionY;
            s.pivotX = pivotX;
            s.pivotY = pivotY;
            s.heightScale = heightScale;
            return s;
        }

        @Override
        public Rect getBounds(StripView host, int iw, int ih) {
            final int h = host.getHeight();
            final int left = host.posToPx(section);
            final int right = host.posToPx(section+1);
            // The section's width is the pixel gap between this section and the next, as given by
            // host.posToPx.
            final int w = right-left;

            final int bh = (int) (heightScale*h);
            // Integer arithmetic, so the intrinsic height must be above zero, e.g. h = 1000 and
            // heightScale 0.3 give bh = 300, and a 200 × 100 drawable gets bw = 600.
            final int bw = bh*iw/ih;

            // Puts the pivot at sectionX across the section: with left = 2000, w = 1000 and
            // sectionX = pivotX = 0.5, x = 500 − 300 + 2000 = 2200; sectionY = pivotY = 1 gives y
            // = 700, so the result is (2200, 700, 2800, 1000).
            final int x = (int) (sectionX * w - pivotX * bw) + left;
            final int y = (int) (sectionY * h - pivotY * bh);

            return new Rect(x, y, x+bw, y+bh);
        }
    }

    public static class Page extends SpritePos {
        private int page;
        private float viewX;
        private float viewY;
        private float pivotX;
        private float pivotY;
        private float heightScale;

        public static Page create(int page, float viewX, float viewY, float pivotX, float pivotY, float heightScale) {
            Page p = new Page();
            p.page = page;
            p.viewX = viewX;
            p.viewY = viewY;
            p.pivotX = pivotX;
            p.pivotY = pivotY;
            p.heightScale = heightScale;
            return p;
        }

        @Override
        public Rect getBounds(StripView host, int iw, int ih) {
            final int h = host.getHeight();
            final int w = host.getWidth();
            // Left edge of a view-wide window centred on the page's pixel position, so viewX = 0.5
            // puts the pivot on that centre.
            final int left = host.posToPx(host.pageToPos(page)) - w/2;
            final int bh = (int) (heightScale*h);
            final int bw = bh*iw/ih;

            final int x = (int) (viewX * w - pivotX * bw) + left;
            final int y = (int) (viewY * h - pivotY * bh);

            return new Rect(x, y, x+bw, y+bh);
        }
    }

    public Rect getBounds(StripView host, Drawable d) {
        final int iw = d.getIntrinsicWidth();
        final int ih = d.getIntrinsicHeight();
        return getBounds(host, iw, ih);
    }

    public abstract Rect getBounds(StripView host, int iw, int ih);
}
