/*
 * On every touch-down that lands outside the profile_name child, the layout takes focus itself and
 * hides the soft keyboard. It then returns the superclass's decision, so the touch still reaches
 * its target. The child is looked up once after inflation, and the hit test reuses one Rect.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import io.incubation.smartoffice.R;

public class EditProfileLinearLayout extends LinearLayout {

    /**
     * Reused on every touch-down so no Rect is allocated per event.
     */
    private final Rect mTmpRect = new Rect();
    private View mEditText;

    public EditProfileLinearLayout(Context context) {
        super(context);
    }

    public EditProfileLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain profile_name, or the first touch-down fails in getHitRect.
        mEditText = findViewById(R.id.profile_name);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!isInsideDescendant(mEditText, ev)) {
                requestFocus();
                hideSoftInput();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private boolean isInsideDescendant(View descendant, MotionEvent ev) {
        final Rect r = mTmpRect;
        // The hit rect is in the parent's coordinates. The next line converts it into this
        // layout's coordinates so it can be compared with the event position, which is relative to
        // this view.
        descendant.getHitRect(r);
        offsetDescendantRectToMyCoords((View) descendant.getParent(), r);
        return r.contains((int) ev.getX(), (int) ev.getY());
    }

}
