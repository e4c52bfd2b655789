package com.velnenor.ui.support;

import android.view.View;

/**
 * Stand-in for a vendor UI helper (not served): collects system UI visibility flags for a view
 * and applies them with View.setSystemUiVisibility. The vendor's translucent background opacity
 * is not part of the platform, so it is reported as unsupported.
 */
public class SystemUiVisibilityWrapper {
    private final View mView;
    private int mFlags;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mFlags = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean set) {
        mFlags = set ? (mFlags | flag) : (mFlags & ~flag);
        return this;
    }

    public boolean supportsTranslucentBackgroundOpacity(int opacity) {
        return false;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        return this;
    }

    public void apply() {
        mView.setSystemUiVisibility(mFlags);
    }
}
