/*
 * Sets up the pick-location flow for sharing the user's location with one person, at the ACTION
 * level. It supplies the pin icon, the prompt text, the confirm label and, optionally, an
 * out-of-office cancel label. On confirm, the picked geo point is sent through the map fragment to
 * the target user id and email. On cancel, it reports the user as not available only when that
 * option is enabled.
 */
package com.velnenor.sonymap.actionlayer;

import com.ericsson.indoormaps.model.GeoPoint;
import com.ericsson.indoormaps.model.Point;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

public class ShareLocationActionLayer extends PickLocationActionLayer {

    private final String mToUserId;
    private final String mToName;
    private final String mToEmail;
    private final boolean mShowNotAvailableOption;

    public ShareLocationActionLayer(String userId, String name, String email,
                                    boolean showNotAvailableOption) {
        mToUserId = userId;
        mToName = name;
        mToEmail = email;
        mShowNotAvailableOption = showNotAvailableOption;
    }

    @Override
    public int getIndicatorResId() {
        return R.drawable.person_pin;
    }

    @Override
    public CharSequence getMessageText() {
        String text;
        // The name is used only when an email is also present. A name without an email falls
        // through to the generic text with no recipient.
        if(mToName != null && mToEmail != null) {
            text = getContext().getString(
                    R.string.sonymap_share_location_with_button_text, StringUtils.niceifyName(mToName));
        }
        else if(mToEmail != null) {
            text = getContext().getString(
                    R.string.sonymap_share_location_with_button_text, StringUtils.niceifyName(mToEmail));
        }
        else {
            text = getContext().getString(
                    R.string.sonymap_share_location_button_text);
        }

        return text;
    }

    @Override
    public CharSequence getConfirmText() {
        return getContext().getString(R.string.sonymap_info_share);
    }

    @Override
    public CharSequence getCancelText() {
        // With the option on, cancel is relabelled as an out-of-office prompt, and onCancelled
        // then sends the not-available notice; with it off, the default label is used and
        // cancelling sends nothing.
        if(mShowNotAvailableOption) {
            return getContext().getString(R.string.sonymap_click_here_if_ooo);
        } else {
            return super.getCancelText();
        }
    }

    @Override
    public void onConfirmed(Point p, SearchData searchData, GeoPoint geoPoint) {
        // Only the picked geo point is passed on; the point and search data are not used here.
        getMapViewFragment().shareLocationWith(geoPoint, mToUserId, mToEmail);
    }

    @Override
    public void onCancelled() {
        if(mShowNotAvailableOption) {
            getMapViewFragment().shareLocationNotAvailableWith(mToUserId);
        }
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }
}
