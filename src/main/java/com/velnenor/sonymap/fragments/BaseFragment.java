package com.velnenor.sonymap.fragments;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.ui.layout.SonyMapBaseLayout;
import com.velnenor.sonymap.ui.layout.SonyMapDrawerLayout;

import io.incubation.smartoffice.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link Fragment} implementation intended to be used within SonyMap.
 */
public abstract class BaseFragment extends Fragment {

    /** Defines what layout mode this fragment needs. */
    public enum LayoutMode {
        /** Full map. */
        MAP,
        /** Drawer under a search bar. */
        BELOW_SEARCH_BAR,
        /** Drawer under normal action bar. */
        NORMAL,
    }

    private SonyMapBaseLayout mFragmentView;
    /**
     * Only NORMAL and BELOW_SEARCH_BAR fit to insets; MAP ignores them. Left and top insets are
     * dropped, so insets (0, 24, 0, 48) become (0, 0, 0, 48).
     */
    private SonyMapDrawerLayout.OnInsetsChangedListener mInsetsChangedListener = new SonyMapDrawerLayout.OnInsetsChangedListener() {
        @Override
        public void onInsetsChanged(Rect insets) {
            switch (getLayoutMode()) {
                case NORMAL:
                case BELOW_SEARCH_BAR:
                    // The view may not exist yet or already be gone when the drawer reports
                    // insets.
                    if (mFragmentView != null && insets != null) {
                        Rect adj = new Rect(0, 0, insets.right, insets.bottom);
                        mFragmentView.fitToInsets(adj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public SonyMapActivity getSonyMapActivity() {
        return (SonyMapActivity) getActivity();
    }

    /**
     * Get the static level used when sorting fragments.
     *
     * @return The static level of this fragment.
     */
    public int getStaticLevel() {
        // Default level; subclasses override it to change their position in sortByStaticLevel.
        return 0;
    }

    /**
     * Sorts a list of BaseFragment according to the result of {@link #getStaticLevel()}.
     *
     * @param data, the {@link List} of <code>BaseFragment</code> to be sorted
     */
    public static void sortByStaticLevel(List<BaseFragment> data) {
        // Sorts ascending by static level. Collections.sort is stable, so fragments with equal
        // levels keep their list order.
        Collections.sort(data, new Comparator<BaseFragment>() {
            @Override
            public int compare(BaseFragment f1, BaseFragment f2) {
                return f1.getStaticLevel() - (f2.getStaticLevel());
            }
        });
    }

    /**
     * Subclasses must override this or getBackgroundColor; the default path ends in the exception
     * thrown there.
     */
    public Drawable getBackgroundDrawable() {
        return new ColorDrawable(getBackgroundColor());
    }

    public int getBackgroundColor() {
        throw new IllegalStateException("override either getBackgroundDrawable or getBackgroundColor");
    }

    /**
     * Returns the layout mode requested by the inheriting fragment.
     *
     * @return The layout mode.
     */
    public abstract LayoutMode getLayoutMode();

    /**
     * Tells whether the background covers the system UI. If so, the background is set on the
     * base layout instead of the inflated content view.
     *
     * @return true if backgroundColor covers the system UI, false if not
     */
    protected boolean backgroundCoversSystemUI() {
        return false;
    }

    /**
     * Called to let the fragment potentially change theme/specific overlay.
     *
     * @param inflater the default inflater
     * @return the inflater to be used
     */
    protected LayoutInflater doThemeOverlay(LayoutInflater inflater) {
        return inflater;
    }

    /**
     * Final so every fragment gets the same base layout; subclasses supply content through
     * getLayoutResource and onViewCreated. The content is inflated and its background set before
     * onViewCreated runs, and the insets listener is registered last.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root of base_fragment must be a SonyMapBaseLayout or this cast throws.
        SonyMapBaseLayout fragmentView = (SonyMapBaseLayout) doThemeOverlay(inflater).inflate(R.layout.base_fragment, container, false);
        // Kept so the insets listener can resize the view later.
        mFragmentView = fragmentView;

        ViewStub stub = (ViewStub) fragmentView.findViewById(R.id.base_fragment_view_stub);
        stub.setLayoutResource(getLayoutResource());
        View v = stub.inflate();

        // A background that covers the system UI goes on the base layout, since the content view
        // does not extend under it.
        if (backgroundCoversSystemUI()) {
            fragmentView.setBackground(getBackgroundDrawable());
        } else {
            v.setBackground(getBackgroundDrawable());
        }
        // This is the one-argument abstract hook, not the framework's onViewCreated(View, Bundle).
        onViewCreated(v);

        // Requires a SonyMapActivity host with a drawer_layout; this registration is undone in
        // onDestroyView.
        SonyMapDrawerLayout drawerLayout = (SonyMapDrawerLayout) getSonyMapActivity().findViewById(R.id.drawer_layout);
        drawerLayout.addOnInsetsChangedListener(mInsetsChangedListener);

        return mFragmentView;
    }

    /**
     * Called when the child fragment should demand title update in the parent activity.
     */
    public abstract void refreshTitle();

    /**
     * Called after this fragment's view has been inflated.
     * @param view the inflated view, guaranteed not null.
     */
    public abstract void onViewCreated(View view);

    /**
     * Returns the resource that should be inflated into this fragment's view.
     * Will be called in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     *
     * @return the layout resource
     */
    public abstract int getLayoutResource();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the drawer no longer calls into this fragment once its view is destroyed.
        SonyMapDrawerLayout drawerLayout = (SonyMapDrawerLayout) getSonyMapActivity().findViewById(R.id.drawer_layout);
        drawerLayout.removeOnInsetsChangedListener(mInsetsChangedListener);
    }
}
