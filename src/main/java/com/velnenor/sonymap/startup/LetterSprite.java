/*
 * Animates a letter dropping into an envelope on page 2. When leaving that page forward, it stuffs
 * the letter in, closes the envelope flap and lifts the whole group. onCreate positions both
 * drawables from SpritePos pages and derives the drop distance, clip rect and offsets that the
 * animations later use. Each animator id feeds one field in onAnimationUpdate. draw then composes
 * the envelope back, the clipped and offset letter, and the envelope front under one shared
 * translation.
 */
package com.velnenor.sonymap.startup;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;

import io.incubation.smartoffice.R;

public class LetterSprite extends Sprite
            implements AnimationTrigger.Listener {

    private static final int ID_LETTER_DROP = 1;
    private static final int ID_LETTER_STUFF = 2;
    private static final int ID_ENVELOPE_CLOSE = 3;
    private static final int ID_TRANSLATE = 4;

    private final SpritePos.Page mEnvelopePos = SpritePos.Page
            .create(2, 0.5f, 0.9f, 0.5f, 1.f, 0.45f);

    private final SpritePos.Page mLetterPos = SpritePos.Page
            .create(2, 0.5f, 0.88f, 0.5f, 1.f, 0.35f);

    private float mLetterDropMax;
    private float mLetterStuffMax;
    private float mLetterDropDy;
    private float mLetterStuffDy;
    private EnvelopeDrawable mEnvelope;
    private Drawable mLetter;
    private Rect mLetterClip;
    private float mTranslationMax;
    private float mTranslationY;

    public LetterSprite() {
        super();
    }

    @Override
    public void onCreate(final StripView view) {
        final AppCompatDrawableManager mgr = AppCompatDrawableManager.get();
        mLetter = mgr.getDrawable(view.getContext(), R.drawable.sprite_letter);
        mEnvelope = new EnvelopeDrawable();

        applyBounds(view, mEnvelope, mEnvelopePos);
        applyBounds(view, mLetter, mLetterPos);

        // The letter starts 1.4 letter heights above its resting place, so a letter 100 px tall
        // begins 140 px higher.
        mLetterDropMax = mLetter.getBounds().height() * 1.4f;
        // The letter is visible only inside this rect. It runs from the top of the raised start
        // position down to a quarter of the envelope height above the envelope bottom, so the
        // letter vanishes into the envelope as it is stuffed.
        mLetterClip = mEnvelope.copyBounds();
        mLetterClip.top = (int) (mLetter.getBounds().top - mLetterDropMax - 0.5f);
        mLetterClip.bottom -= 0.25 * (mEnvelope.getBounds().height());

        // This is the distance that moves the letter top down to the envelope's vertical middle;
        // for example, letter top 200 and envelope top 250 with height 100 give 100.
        mLetterStuffMax = -mLetter.getBounds().top + mEnvelope.getBounds().top
                + mEnvelope.getBounds().height() * 0.5f;

        // The value is negative, so the group moves up by 8% of the view height.
        mTranslationMax = -view.getHeight() * 0.08f;

        addAnimationTrigger(new EnterTrigger(this, 2, EnterTrigger.Mode.BOTH));
        resetAnimations();
    }

    @Override
    public void onRunAnimation() {
        doEnterAnimation();
    }

    @Override
    public void onSkipAnimation() {
        skipEnterAnimation();
    }

    @Override
    public void onReset() {
        resetAnimations();
    }

    @Override
    public void onPageSettled(final int page) {
        super.onPageSettled(page);
        // Settling beyond page 2 returns everything to the initial state, with the letter raised
        // and the envelope open.
        if (page > 2) {
            resetAnimations();
        }
    }

    private void applyBounds(final StripView view, final Drawable drawable, final SpritePos.Page pos) {
        drawable.setBounds(pos.getBounds(view, drawable));
    }

    @Override
    public long onPageLeaving(final int src, final int dst) {
        long delay = super.onPageLeaving(src, dst);

        // Only a forward leave from page 2 runs the closing sequence. The entry is first snapped
        // to its end state, so the letter rests in place before it is stuffed.
        if (src == 2 && dst > 2) {
            cancelAllAnimations();
            skipEnterAnimation();

            delay = Math.max(delay, doPostAnimation());
        }
        return delay;
    }

    private void doEnterAnimation() {
        final Animator anim1 = animate(ID_LETTER_DROP, -mLetterDropMax, 0f);
        anim1.setInterpolator(new DecelerateInterpolator());
        anim1.setDuration(350L);
        anim1.start();
    }

    private long doPostAnimation() {
        final Animator stuffAnim = animate(ID_LETTER_STUFF, 0f, mLetterStuffMax);
        stuffAnim.setInterpolator(new AnticipateOvershootInterpolator());
        stuffAnim.setDuration(400L);
        stuffAnim.start();

        final Animator closeAnim = animate(ID_ENVELOPE_CLOSE, 0f, 1f);
        closeAnim.setDuration(350L);
        closeAnim.setStartDelay(250L);
        closeAnim.start();

        final Animator translateAnim = animate(ID_TRANSLATE, 0, mTranslationMax);
        translateAnim.setDuration(350L);
        translateAnim.setStartDelay(150L);
        translateAnim.start();

        // Returns a fixed 1200 ms delay, longer than the 600 ms at which the delayed close
        // animation ends.
        return (400L + 500L + 300L);
    }

    private void skipEnterAnimation() {
        resetAnimations();
        // After the reset raises the letter, this puts it back at rest with no drop offset.
        onAnimationUpdate(ID_LETTER_DROP, 0f);
    }

    private void resetAnimations() {
        mLetterDropDy = -mLetterDropMax;
        mLetterStuffDy = 0;
        mEnvelope.setClosed(0f);
        mTranslationY = 0.f;
        mTranslationY = 0;
    }

    @Override
    protected void onAnimationUpdate(final int id, final float value) {
        switch (id) {
            case ID_LETTER_DROP:
                mLetterDropDy = value;
                break;
            case ID_LETTER_STUFF:
                mLetterStuffDy = value;
                break;
            case ID_ENVELOPE_CLOSE:
                mEnvelope.setClosed(value);
                break;
            case ID_TRANSLATE:
                mTranslationY = value;
                break;
            default:
                break;
        }
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        final int saveFlags = Canvas.MATRIX_SAVE_FLAG;
        final int sc = canvas.save(saveFlags);

        canvas.translate(0, mTranslationY);

        mEnvelope.drawBack(canvas);

        // A separate save makes the clip and the letter offset apply only to the letter, not to
        // the envelope front drawn over it afterwards.
        final int scLetter = canvas.save(Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG);
        canvas.clipRect(mLetterClip);
        canvas.translate(0f, mLetterDropDy + mLetterStuffDy);
        mLetter.draw(canvas);
        canvas.restoreToCount(scLetter);

        mEnvelope.drawFront(canvas);

        canvas.restoreToCount(sc);
    }
}
