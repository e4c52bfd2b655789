/*
 * Receives system window insets in fitSystemWindows, keeps a copy and hands it to every registered
 * listener. On Jelly Bean and later it also turns the insets into margins: left on the drawer
 * itself, top and right on the search wrap, and top, right and bottom on the map container. A
 * listener added after insets have arrived is called at once with the stored copy, so it works
 * whether it registers before or after the first inset pass.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import io.incubation.smartoffice.R;

import java.util.ArrayList;

public class SonyMapDrawerLayout extends DrawerLayout {

    private View mSearchViewWrap;
    private View mMapViewFragmentContainer;

    private final ArrayList<OnInsetsChangedListener> mOnInsetsChangedListenerList
            = new ArrayList<>();

    /**
     * Null until the first fitSystemWindows call; it then holds the latest insets.
     */
    private Rect mInsets;

    public interface OnInsetsChangedListener {
        void onInsetsChanged(Rect insets);
    }

    public SonyMapDrawerLayout(Context context) {
        super(context);
    }

    public SonyMapDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSearchViewWrap = nullCheck(findViewById(R.id.toolbar_search_view_wrap));
        mMapViewFragmentContainer = nullCheck(findViewById(R.id.map_view_fragment_container));
    }

    public void addOnInsetsChangedListener(OnInsetsChangedListener onInsetsChangedListener) {
        mOnInsetsChangedListenerList.add(onInsetsChangedListener);
        // Gives a late subscriber the current insets straight away.
        if (mInsets != null) {
            onInsetsChangedListener.onInsetsChanged(mInsets);
        }
    }

    public void removeOnInsetsChangedListener(OnInsetsChangedListener onInsetsChangedListener) {
        // Removing a listener that was never added does nothing, since ArrayList.remove just
        // returns false.
        mOnInsetsChangedListenerList.remove(onInsetsChangedListener);
    }

    private static <T> T nullCheck(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The framework's Rect is copied so the stored value does not depend on the caller's
        // object.
        mInsets = new Rect(insets);
        // Listeners are told before any margins change, and on every SDK level.
        notifyListeners();

        // Apply the insets as margins on the drawer and its content views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup.MarginLayoutParams lp =
                    (MarginLayoutParams) getLayoutParams();
            // Only the left inset goes on the drawer itself; top, right and bottom are handled by
            // the children below.
            lp.setMargins(
                    insets.left,
                    0,
                    0,
                    0);
            setLayoutParams(lp);

            if (mSearchViewWrap != null) {
                ViewGroup.MarginLayoutParams searchLp =
                        (MarginLayoutParams) mSearchViewWrap.getLayoutParams();
                searchLp.setMargins(0, insets.top, insets.right, 0);
                mSearchViewWrap.setLayoutParams(searchLp);
            }

            if (mMapViewFragmentContainer != null) {
                ViewGroup.MarginLayoutParams mapContainerLp =
                        (MarginLayoutParams) mMapViewFragmentContainer.getLayoutParams();
                // For example, insets of top 48 and bottom 96 give the map container margins of 48
                // and 96, while the search wrap gets only the top 48.
                mapContainerLp.setMargins(0, insets.top, insets.right, insets.bottom);
                mMapViewFragmentContainer.setLayoutParams(mapContainerLp);
            }
        }

        // Returning true marks the insets as consumed, so the framework does not pass them on to
        // this view's children.
        return true;
    }

    private void notifyListeners() {
        for (OnInsetsChangedListener listener : mOnInsetsChangedListenerList) {
            listener.onInsetsChanged(mInsets);
        }
    }

}
