/*
 * Drives the map fragment's bottom action layer and the extra map overlays for each interactive
 * flow: sharing a location, returning one to a calling app, showing a received location or
 * message, moving the user's desk, reporting a map error, collecting Wi-Fi or Bluetooth samples,
 * and showing tag locations. Each flow first calls hide(ANY) to clear the previous flow, then
 * records its OverlayType in mType. It builds an ActionLayerData for the ACTION level and often
 * installs a CenterPulseOverlay pin at the map center. setActionLayerMessage stores data in one
 * slot per ActionLayerLevel, and updateActionLayerView shows the first non-empty slot in enum
 * order, sliding the bottom area in or out when the shown data changes. Button listeners read the
 * map center through the map view's Projection when tapped, not when the flow starts, so the
 * result is whatever point the user has panned under the pin.
 */
package com.velnenor.sonymap;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ericsson.android.indoormaps.MapController;
import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Overlay;
import com.ericsson.android.indoormaps.Projection;
import com.ericsson.indoormaps.model.GeoPoint;
import com.ericsson.indoormaps.model.Location;
import com.ericsson.indoormaps.model.Point;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.calendar.CalendarTimeUtil;
import com.velnenor.sonymap.calendar.NotificationInfo;
import com.velnenor.sonymap.cloudapi.LocationUri;
import com.velnenor.sonymap.data.CalendarEventsAdapter;
import com.velnenor.sonymap.data.MapCacheHandler;
import com.velnenor.sonymap.data.SearchData;
import com.velnenor.sonymap.fragments.FragmentUtil;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.fragments.ReportErrorFragment;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.ExpLinearShadow;
import com.velnenor.sonymap.ui.FloorTaggedData;
import com.velnenor.sonymap.ui.SimpleAnimatorListener;
import com.velnenor.sonymap.ui.dialog.SendLocationMessageDialogHelper;
import com.velnenor.sonymap.ui.dialog.ShowPeopleWithTagDialogHelper;
import com.velnenor.sonymap.ui.dialog.ShowPersonDialogHelper;
import com.velnenor.sonymap.ui.dialog.ShowTagFloorsDialogHelper;
import com.velnenor.sonymap.ui.layout.DivLayout;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.ui.overlays.CenterPulseOverlay;
import com.velnenor.sonymap.ui.overlays.DeskOverlay;
import com.velnenor.sonymap.ui.overlays.TagLocationsOverlay;
import com.velnenor.sonymap.ui.widgets.ImageBadgeDrawable;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.LocationShareUtils;
import com.velnenor.sonymap.utils.StringUtils;

import java.util.List;

/**
 * Handles all :Overlay related logic for SonyMap
 */
public class SonyMapOverlays {

    /**
     * Owning fragment; every map access goes through its getMapView(), so the map view must exist
     * before any flow method or button listener runs.
     */
    final private MapViewFragment mFragment;
    /**
     * Hosting activity, taken from the fragment once at construction and used for strings, layout
     * inflation, dialogs and results.
     */
    final private SonyMapActivity mAct;

    /**
     * Wraps the calendar row inside the bottom area; it is shown only when the chosen
     * ActionLayerData carries NotificationInfo.
     */
    private final CalendarItemHolder mCalendarItemHolder;

    /**
     * ANY is both the hide-everything selector for hide() and the mType of generic flows such as
     * sharing, reporting, collecting and tags; the other two values let hide() target the
     * received-location and desk-placement flows on their own.
     */
    public enum OverlayType {
        ANY, LOCATION_RECEIVED, UPDATE_DESK;
    }

    /**
     * Type of the flow that owns the action layer, or null when none does; hide() clears it and
     * each flow sets it right after its own hide(ANY) call, so setting it before that call would
     * be undone.
     */
    OverlayType mType;

    /**
     * Pin drawn at the map center while a placement flow runs; refreshDefaultOverlays() pushes it,
     * or its absence, to the PULSE_OVERLAY level.
     */
    private CenterPulseOverlay mCenterPulseOverlay;
    /**
     * Pin supplied by setReceivedLocation; it is removed from the map only by hide() with
     * LOCATION_RECEIVED or ANY.
     */
    private Overlay mCurrentLocationOverlay;
    /**
     * Desk marker kept between setMyDeskLocation calls and moved in place; it is nulled when the
     * user chooses to move the desk, so the next call builds a new one.
     */
    private DeskOverlay mMyDeskOverlay;
    /**
     * Tag overlay kept so setTagLocationsFromSaved() can reapply it; hide() drops the reference
     * whenever no flow remains.
     */
    private TagLocationsOverlay mTagLocationsOverlay;
    /**
     * Row of chips above the message; flows add chips before setting their data, and
     * updateActionLayerView empties it when the shown data does not ask for it.
     */
    private DivLayout mDivLayout;
    private Button mPositiveButton;
    private Button mNegativeButton;
    /**
     * Wrapper around both buttons, collapsed when neither is shown.
     */
    private View mActionLayerButtonsWrap;

    /**
     * Message text of the shown data; hidden when that data has no message.
     */
    private TextView mBottomInfoText;
    private View mBottomInfoArea;
    /**
     * Shown only for data with a non-zero icon and no NotificationInfo.
     */
    private FloatingActionButton mActionLayerFabButton;

    /**
     * Data currently on screen, compared with the next choice to decide whether to slide the area
     * in, slide it out, or only rebind the views.
     */
    private ActionLayerData mSelectedData;

    /**
     * Immutable description of one bottom-layer state: message, optional FAB, up to two buttons,
     * the chip row and an optional calendar item. A zero icon resource, a null text or a null
     * listener each leaves the matching part hidden.
     */
    public static class ActionLayerData {

        private final CharSequence mMessage;
        private final int mFabIconRes;
        private final View.OnClickListener mFabClickListener;
        private final CharSequence mActionPositiveText;
        private final View.OnClickListener mActionPositiveClickListener;
        private final CharSequence mActionNegativeText;
        private final View.OnClickListener mActionNegativeClickListener;
        private final View.OnClickListener mBackgroundAreaClickListener;
        private final boolean mShowDivLayout;

        private final NotificationInfo mNotificationInfo;
        /**
         * Number drawn in the calendar badge; a count of exactly 1 shows a decline icon instead of
         * a badge.
         */
        public final int mNotificationCount;

        /**
         * Creates an ActionLayerData object.
         *
         * @param message                    A message to display
         * @param backgroundAreaClickListener Sets a clickListener on the background of the bottom overlay
         * @param fabIconRes                 The resource of the icon to display on the FAB
         * @param fabClickListener           A click-listener for the fab
         * @param actionPositiveText         The text to use on the positive button
         * @param actionPositiveClickListener A click-listener for the positive button
         * @param actionNegativeText         The text to use on the negative button, or no button is shown
         * @param actionNegativeClickListener A click-listener for the negative button
         * @param showDivLayout              If the div-layout should be shown
         */
        public ActionLayerData(CharSequence message,
                               View.OnClickListener backgroundAreaClickListener,
                               int fabIconRes,
                               View.OnClickListener fabClickListener,
                               CharSequence actionPositiveText,
                               View.OnClickListener actionPositiveClickListener,
                               CharSequence actionNegativeText,
                               View.OnClickListener actionNegativeClickListener,
                               boolean showDivLayout,
                               NotificationInfo notificationInfo,
                               int notificationCount) {
            // Fields keep the references as passed and are final, so the object does not change
            // after construction.
            mMessage = message;
            mFabIconRes = fabIconRes;
            mFabClickListener = fabClickListener;
            mActionPositiveText = actionPositiveText;
            mActionPositiveClickListener = actionPositiveClickListener;
            mActionNegativeText = actionNegativeText;
            mActionNegativeClickListener = actionNegativeClickListener;
            mBackgroundAreaClickListener = backgroundAreaClickListener;
            mShowDivLayout = showDivLayout;
            mNotificationInfo = notificationInfo;
            mNotificationCount = notificationCount;
        }

        /**
         * Chips-only state with no message, icon or buttons; the tag-location flow passes true to
         * show just the chip row.
         */
        public ActionLayerData(boolean showDivLayout) {
            this(null, null, 0, null, null, null, null, null, showDivLayout, null, 0);
        }


        /**
         * Plain message with no chips, icon or buttons.
         */
        public ActionLayerData(CharSequence message) {
            this(message, null, 0, null, null, null, null, null, false, null, 0);
        }

        public ActionLayerData(CharSequence message, boolean showDivLayout) {
            this(message, null, 0, null, null, null, null, null, showDivLayout, null, 0);
        }

        /**
         * Message with a FAB; the FAB appears only if fabIconRes is non-zero.
         */
        public ActionLayerData(CharSequence message,
                               View.OnClickListener backgroundAreaClickListener,
                               int fabIconRes,
                               View.OnClickListener fabClickListener) {
            this(message, backgroundAreaClickListener, fabIconRes,
                    fabClickListener, null, null, null, null, false, null, 0);
        }

        /**
         * Message with a calendar item; because notificationInfo is set, fabIconRes and
         * fabClickListener go to the calendar item's action button rather than the FAB.
         */
        public ActionLayerData(CharSequence message,
                               View.OnClickListener backgroundAreaClickListener,
                               int fabIconRes,
                               View.OnClickListener fabClickListener,
                               NotificationInfo notificationInfo,
                               int badgeCount) {
            this(message, backgroundAreaClickListener, fabIconRes, fabClickListener, null, null,
                    null, null, false, notificationInfo, badgeCount);
        }

        /**
         * Message with one positive button; both text and listener must be non-null for the button
         * to show.
         */
        public ActionLayerData(CharSequence message,
                               CharSequence actionPositiveText,
                               View.OnClickListener actionPositiveClickListener) {
            this(message, null, 0, null, actionPositiveText, actionPositiveClickListener, null, null, false,
                    null, 0);
        }

        /**
         * Message with a positive and a negative button; a null negative text or listener hides
         * the second button, as the share flow does when out-of-office replies are off.
         */
        public ActionLayerData(CharSequence message,
                               CharSequence actionPositiveText,
                               View.OnClickListener actionPositiveClickListener,
                               CharSequence actionNegativeText,
                               View.OnClickListener actionNegativeClickListener) {
            this(message, null, 0, null, actionPositiveText, actionPositiveClickListener, actionNegativeText,
                    actionNegativeClickListener, false, null, 0);
        }

        /**
         * Equality compares only the visible text, icon and chip flag; listeners, NotificationInfo
         * and the count are ignored, so two states with the same wording are equal even if their
         * actions differ. updateActionLayerView uses this to skip the slide-in animation while
         * still rebinding the new listeners.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ActionLayerData that = (ActionLayerData)o;

            if (mFabIconRes != that.mFabIconRes) return false;
            if (mShowDivLayout != that.mShowDivLayout) return false;
            // Messages are compared through toString(), so a styled and a plain sequence with the
            // same characters are equal; the button texts use their own equals, which depends on
            // the CharSequence class passed in.
            if (mMessage != null ? !mMessage.toString().equals(
                    that.mMessage != null ? that.mMessage.toString() : null)
                    : that.mMessage != null) return false;
            if (mActionPositiveText != null ? !mActionPositiveText
                    .equals(that.mActionPositiveText) : that.mActionPositiveText != null) {
                return false;
            }
            return mActionNegativeText != null ? mActionNegativeText.equals(that.mActionNegativeText)
                    : that.mActionNegativeText == null;
        }

        /**
         * Built from the same fields as equals, with the message hashed through toString(), so
         * equal objects hash alike; for example a null message and icon 0 give 0, then 31*0+0 = 0
         * before the button texts are mixed in.
         */
        @Override public int hashCode() {
            int result = mMessage != null ? mMessage.toString().hashCode() : 0;
            result = 31 * result + mFabIconRes;
            result = 31 * result + (mActionPositiveText != null ? mActionPositiveText.hashCode() : 0);
            result = 31 * result + (mActionNegativeText != null ? mActionNegativeText.hashCode() : 0);
            result = 31 * result + (mShowDivLayout ? 1 : 0);
            return result;
        }

        /**
         * Debug text; leaves out listeners and notification data.
         */
        @Override public String toString() {
            return "ActionLayerData{ mMessage=" + mMessage + ","
                    + "\n    mFabIconRes=" + mFabIconRes + ","
                    + "\n    mActionPositiveText=" + mActionPositiveText + ","
                    + "\n    mActionNegativeText=" + mActionNegativeText + ","
                    + "\n    mShowDivLayout=" + mShowDivLayout + "}";
        }
    }

    /**
     * Priority of the bottom-layer slots: updateActionLayerView shows the first non-null slot in
     * declaration order, so ACTION beats PERSISTENT, PROMOTION and MEETING.
     */
    public enum ActionLayerLevel {
        ACTION,
        PERSISTENT,
        PROMOTION,
        MEETING,
    }

    /**
     * One slot per level, indexed by ordinal; with four levels the array has four entries, all
     * null at start.
     */
    private final ActionLayerData [] mActionLayerData
            = new ActionLayerData[ActionLayerLevel.values().length];

    /**
     * Color passed to the calendar badge drawable when the count is not 1.
     */
    private int mLocationColor;

    /**
     * Looks up every bottom-layer view once from the inflated fragment layout, so that layout must
     * contain all these ids; the calendar row starts hidden and nothing else is shown until data
     * is set.
     */
    public SonyMapOverlays(MapViewFragment frag, View fragmentView) {
        mFragment = frag;
        mAct = frag.getSonyMapActivity();

        mDivLayout = (DivLayout) fragmentView.findViewById(R.id.indicator_info_tag_div);
        mPositiveButton = (Button) fragmentView.findViewById(R.id.indicator_info_positive_click_button);
        mNegativeButton = (Button) fragmentView.findViewById(R.id.indicator_info_negative_click_button);
        mActionLayerButtonsWrap = fragmentView.findViewById(R.id.action_layer_buttons_wrap);
        setExpLinearShadow(fragmentView.findViewById(R.id.bottom_info_shadow));

        mBottomInfoArea = fragmentView.findViewById(R.id.bottom_info_area);
        mBottomInfoText = (TextView) fragmentView.findViewById(R.id.bottom_info_text);

        mActionLayerFabButton = (FloatingActionButton) fragmentView.findViewById(R.id.action_layer_fab);

        // The calendar row's child views are looked up inside its own root rather than the whole
        // fragment view.
        mCalendarItemHolder =
                new CalendarItemHolder(fragmentView.findViewById(R.id.bottom_calendar_item));
        mCalendarItemHolder.setVisibility(View.GONE);
    }

    /**
     * Replaces the background of the strip above the bottom area with an ExpLinearShadow drawable.
     */
    private void setExpLinearShadow(View view) {
        ExpLinearShadow shadow = new ExpLinearShadow(1);
        view.setBackground(shadow);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Reruns the view update so a badge on screen is rebuilt with the new color; the data is
     * unchanged, so no animation runs.
     */
    public void setLocationColor(int locationColor) {
        mLocationColor = locationColor;
        updateActionLayerView();
    }


    /**
     * Sets the current center pulse overlay (or removes it when null) on the map.
     */
    public void refreshDefaultOverlays(){
        // A null pulse overlay clears that map level, which is how hide() removes the center pin.
        MapController mapCtrl = mFragment.getMapView().getMapController();
        mapCtrl.setExtraOverlay(mCenterPulseOverlay, MapView.OverlayLevel.PULSE_OVERLAY);
    }

    /**
     * this hides any and/or selected overlays and cancels any ongoing operations.
     *
     * @param type (OverlayType) Selects which if all to hide
     */
    public void hide(OverlayType type) {
        // GATracker's default screen is set on every call, even when the type does not match and
        // nothing is hidden.
        GATracker.setDefaultGAScreen(mAct);

        // Clears the flow only when the caller names the current flow or ANY; for example
        // hide(UPDATE_DESK) while mType is LOCATION_RECEIVED skips this block.
        if (type == mType || type == OverlayType.ANY) {
            mType = null;

            mCenterPulseOverlay = null;
            refreshDefaultOverlays();

            // Emptying the ACTION slot lets a lower level show, or slides the area out if every
            // slot is empty.
            setActionLayerMessage(ActionLayerLevel.ACTION, null);

            MapController mapCtrl = mFragment.getMapView().getMapController();

            mapCtrl.setExtraOverlay(null, MapView.OverlayLevel.TAGS_OVERLAY);
        }
        // The received-location pin is tied to its own type, so hide(LOCATION_RECEIVED) removes it
        // even when another flow owns mType.
        if (type == OverlayType.LOCATION_RECEIVED || type == OverlayType.ANY) {
            if (mCurrentLocationOverlay != null) {
                MapController mapCtrl = mFragment.getMapView().getMapController();
                mapCtrl.setExtraOverlay(null, MapView.OverlayLevel.CURRENT_LOCATION);
                mCurrentLocationOverlay = null;
            }
        }
        // Runs on every call that leaves no flow, including calls that cleared nothing; the
        // fragment's showMyDeskIfSameFloor is called and the tag overlay reference is dropped, so
        // setTagLocationsFromSaved() does nothing until new tags are set.
        if (mType == null) {
            mFragment.showMyDeskIfSameFloor();
            // Now we can Release tagLocationOverlay
            // Note that in case it is deleted we need to make sure that
            // no one reuses it (catch NULL)
            mTagLocationsOverlay = null;
        }
    }

    /**
     * Checks if the action overlay is visible, either through action-level
     * data or an active overlay type.
     *
     * @return boolean true if overlay is visible
     */
    public boolean isVisible() {
        // True while the ACTION slot is filled or a flow is active; a PROMOTION or MEETING slot
        // alone does not count.
        return mActionLayerData[ActionLayerLevel.ACTION.ordinal()] != null
                || mType != null;
    }


    /**
     * Starts the share-a-location flow: the user pans the map under a pin and taps the positive
     * button to send the center point to destinationEmail through the tag dialog. With oooEnabled
     * a second button sends an out-of-office message instead.
     */
    public void setShareALocation(final String destinationName, final String destinationEmail,
                                  boolean oooEnabled) {
        hide(OverlayType.ANY);
        mType = OverlayType.ANY;

        final SonyMapActivity act = mAct;

        // Title
        CharSequence titleText = mAct.getText(R.string.sonymap_click_to_share_location_header);

        // "Save"-Button
        CharSequence actionPositiveText;
        // Label choice: with both name and email it names the person by name; with only the email
        // it uses the email; with no email it uses the generic label even if a name is given.
        if (destinationName == null || destinationEmail == null) {
            if (destinationEmail != null) {
                actionPositiveText =  act.getString(R.string.sonymap_share_location_with_button_text,
                        StringUtils.niceifyName(destinationEmail));
            } else {
                actionPositiveText = act.getString(R.string.sonymap_share_location_button_text);
            }
        } else {
            actionPositiveText =  act.getString(R.string.sonymap_share_location_with_button_text,
                    StringUtils.niceifyName(destinationName));
        }

        // Projection, map data and center are read at tap time; if any is missing no dialog opens,
        // but the flow still ends below.
        View.OnClickListener actionPositiveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do share-stuff
                MapView mapView = mFragment.getMapView();
                Projection proj = mapView.getProjection();
                if (proj != null) {

                    SearchData mapData = mFragment.getCurrentMapData();
                    Point centerOfMapView = mapView.getCenterWorldPoint();
                    if (mapData != null && centerOfMapView != null) {
                        int buildingId = mapData.getBuildingId();
                        int floorId = mapData.getFloorId();
                        // Converts the world point at the center to a geographic point on the
                        // current building and floor; a null result ends the flow at once.
                        GeoPoint geoPoint = proj.getGeoPoint(
                                new Location(centerOfMapView, buildingId, floorId));
                        if (geoPoint == null) {
                            hide(OverlayType.ANY);
                            return;
                        }
                        // Building and floor are written onto the point from the current map data
                        // before it is handed to the dialog.
                        geoPoint.setBuildingId(buildingId);
                        geoPoint.setFloorId(floorId);

                        // Opens the dialog that composes the share message for this point and
                        // recipient.
                        SendLocationMessageDialogHelper.launchNewAddTagDialog(act,
                                MapCacheHandler.getInstance(mAct), geoPoint, destinationEmail);
                    }
                }
                // Ends the flow once the dialog is launched, or when no point could be read.
                hide(OverlayType.ANY);
            }
        };

        // "This location is out of the office" handling.
        View.OnClickListener actionNegativeClickListener = null;
        CharSequence actionNegativeText = null;


        // Without oooEnabled both negative fields stay null, so updateActionLayerView hides the
        // second button.
        if(oooEnabled) {
            actionNegativeText =  mAct.getText(R.string.sonymap_click_here_if_ooo);
            actionNegativeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the fixed out-of-office text to the destination through
                    // LocationShareUtils without reading the map center, then closes the flow.
                    LocationShareUtils.shareMessage(mAct.getAppContext(), mAct.getString(R.string.sonymap_im_ooo_message), destinationEmail);
                    GATracker.trackEvent(act,
                            GATracker.GACategory.APP,
                            GATracker.GAAction.CLICKED,
                            "share_out_of_office_response");

                    hide(OverlayType.ANY);
                }
            };

        }

        // Placed at ACTION level, so it takes priority over any promotion or meeting data already
        // stored.
        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(titleText,
                actionPositiveText, actionPositiveClickListener, actionNegativeText, actionNegativeClickListener));

        // Set the pin-overlay
        mCenterPulseOverlay = new CenterPulseOverlay(mAct,
                R.drawable.sonymap_pin_placement, true);
        // Pushes the new pin to the map; hide(ANY) above had removed the previous one.
        refreshDefaultOverlays();

    }

    /**
     * Variant of the share flow for a calling app: the tap returns a share URL as the activity
     * result instead of opening a dialog, then finishes the activity.
     */
    public void setShareALocationToApp(final String appName) {
        hide(OverlayType.ANY);
        mType = OverlayType.ANY;

        final SonyMapActivity act = mAct;

        // Title
        CharSequence titleText = mAct.getText(R.string.sonymap_click_to_share_location_header);

        // "Save"-Button
        CharSequence actionPositiveText;
        // Names the calling app on the button when known, otherwise uses the generic label.
        if (appName != null) {
            actionPositiveText =  act.getString(R.string.sonymap_share_location_with_button_text,
                    StringUtils.niceifyName(appName));
        } else {
            actionPositiveText = act.getString(R.string.sonymap_share_location_button_text);
        }

        View.OnClickListener actionPositiveClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                MapView mapView = mFragment.getMapView();

                Projection proj = mapView.getProjection();
                if (proj != null) {

                    // Build the result URI and return it.
                    SearchData mapData = mFragment.getCurrentMapData();
                    Point centerOfMapView = mapView.getCenterWorldPoint();
                    if (mapData != null && centerOfMapView != null) {
                        int buildingId = mapData.getBuildingId();
                        int floorId = mapData.getFloorId();
                        GeoPoint geoPoint = proj
                                .getGeoPoint(new Location(centerOfMapView, buildingId, floorId));
                        // Room name under the center point is included in the returned URL.
                        String roomName = mapView.getMapData()
                                .getRoomNameAtLocation(centerOfMapView.getX(),
                                        centerOfMapView.getY());
                        if(geoPoint != null) {
                            // Builds the share URL from the http scheme prefix, room, building,
                            // floor and coordinates; the last argument is passed as null.
                            Uri uriToReturn = Uri.parse(
                                    LocationUri.getShareUrl("http://", roomName, buildingId, floorId,
                                            geoPoint.getLatitude(), geoPoint.getLongitude(), null));

                            if (Debug.DEBUGMODE) Debug.D.logD(getClass(),
                                    "URI to return to App: " + uriToReturn.toString());

                            Intent intent = new Intent();
                            intent.setData(uriToReturn);
                            // RESULT_OK with the URL as intent data reaches the app that started
                            // this activity when it finishes below.
                            act.setResult(Activity.RESULT_OK, intent);
                        } else {
                            // No geographic point means no URL, so the caller gets
                            // RESULT_CANCELED.
                            act.setResult(Activity.RESULT_CANCELED);
                        }
                    }
                }

                hide(OverlayType.ANY);
                // The activity finishes on every tap path, carrying whatever result was set above.
                act.finish();
            }
        };

        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(titleText,
                actionPositiveText, actionPositiveClickListener));

        // Set the pin-overlay
        mCenterPulseOverlay = new CenterPulseOverlay(mAct,
                R.drawable.sonymap_pin_placement, true);
        refreshDefaultOverlays();

    }

    /**
     * Shows a location someone sent: the pin goes on the CURRENT_LOCATION level, a chip names the
     * sender, and the message or a default text appears. The type LOCATION_RECEIVED lets hide()
     * remove this pin on its own.
     */
    public void setReceivedLocation(Overlay pin, int iconResId, String from, String message) {
        hide(OverlayType.ANY);
        mType = OverlayType.LOCATION_RECEIVED;

        MapController mapCtrl = mFragment.getMapView().getMapController();

        mCurrentLocationOverlay = pin;
        // A null pin is allowed; only the chip and message are shown then, and the field stays
        // null.
        if (pin != null) {
            mapCtrl.setExtraOverlay(pin, MapView.OverlayLevel.CURRENT_LOCATION);
        }

        // Tapping the person chip opens the person dialog, passing the chip's value, the raw
        // sender id, as both arguments.
        View.OnTouchListener personListener = DivLayoutUtils.getTagClickListener(
                new DivLayoutUtils.DivClickCallbacks<String>() {
                    @Override
                    public void onDivClickDone(View divView, String to) {
                        ShowPersonDialogHelper.launchPersonDialog(mAct, to, to);
                    }
                }
        );
        if (from != null) {
            DivLayoutUtils.addDiv(mDivLayout,
                    mAct.getLayoutInflater(),
                    StringUtils.niceifyName(from),
                    from, DivLayoutUtils.DivColor.PERSON,
                    personListener);
        }

        String toShow;
        // An empty or null message falls back to the default received-location text.
        if (!TextUtils.isEmpty(message)) {
            toShow = message;
        } else {
            toShow = mAct.getString(R.string.sonymap_showing_received_location);
        }

        // The chip row is shown only if it holds any chip, such as the sender chip added just
        // above.
        setActionLayerMessage(ActionLayerLevel.ACTION,
                new ActionLayerData(toShow, mDivLayout.getChildCount() > 0));
    }

    /**
     * Starts the desk-placement flow: the desk marker is taken off the map and a desk-shaped pin
     * is centered until the user confirms. With onWizard true, a successful save also opens the
     * search drawer.
     */
    public void setUpdateDesk(final boolean onWizard) {
        hide(OverlayType.ANY);

        // hide(ANY) above calls showMyDeskIfSameFloor on the fragment, so the desk level is
        // cleared after it; setMyDeskLocation also keeps the marker off while mType is
        // UPDATE_DESK.
        if (mMyDeskOverlay != null) {
            MapController mapCtrl = mFragment.getMapView().getMapController();
            mapCtrl.setExtraOverlay(null, MapView.OverlayLevel.MY_DESK);
        }

        GATracker.trackScreen(mAct, "/SonyMap/UpdateMyDesk");
        // Set after the marker removal and before the listener runs, so setMyDeskLocation calls
        // during placement keep the marker hidden.
        mType = OverlayType.UPDATE_DESK;

        View.OnClickListener positiveClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final SonyMapActivity act = mAct;
                MapView mapView = mFragment.getMapView();
                Projection proj = mapView.getProjection();
                if (proj != null) {

                    // Use the current map center as the new desk location.
                    SearchData mapData = mFragment.getCurrentMapData();
                    Point centerOfMapView = mapView.getCenterWorldPoint();
                    if (mapData != null && centerOfMapView != null) {
                        int buildingId = mapData.getBuildingId();
                        int floorId = mapData.getFloorId();
                        GeoPoint geoPoint = proj
                                .getGeoPoint(new Location(centerOfMapView, buildingId, floorId));
                        // A center that cannot be projected ends the flow without saving.
                        if (geoPoint == null) {
                            hide(OverlayType.ANY);
                            return;
                        }
                        geoPoint.setBuildingId(buildingId);
                        geoPoint.setFloorId(floorId);

                        // Stores the new desk point through LocationShareUtils; the marker object
                        // is not moved here.
                        LocationShareUtils.updateDeskGeoLocation(
                                act.getAppContext(), geoPoint);

                        GATracker.trackEvent(act,
                                GATracker.GACategory.APP,
                                GATracker.GAAction.CLICKED,
                                "update_desk");

                        // If user came from wizard this should be completed
                        // then show search
                        if( onWizard ){
                            // Reached only after a save with a valid point; failed or missing
                            // cases skip the drawer.
                            mAct.showSearchDrawer();
                        }
                    }
                }
                // Ending the flow clears mType, so the desk marker may be shown again by later
                // updates.
                hide(OverlayType.ANY);
            }
        };

        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(
                mAct.getString(R.string.sonymap_click_to_update_desk_location_header),
                mAct.getString(R.string.sonymap_click_to_update_desk_button_text),
                positiveClickListener));

        // Set the pin-overlay
        mCenterPulseOverlay = new CenterPulseOverlay(mAct,
                R.drawable.sonymap_my_desk, false);
        refreshDefaultOverlays();
    }
    /**
     * Places or moves the desk marker from a location URI string and shows it only when it lies on
     * the building and floor currently displayed and no desk placement is running. Without current
     * map data it only logs in debug builds.
     */
    public void setMyDeskLocation(String deskPositionString) {
        SonyMapActivity act = mAct;
        SearchData mapData = mFragment.getCurrentMapData();
        MapController mapCtrl = mFragment.getMapView().getMapController();

        if (mapData != null) {
            int buildingId = mapData.getBuildingId();
            int floorId = mapData.getFloorId();

            // MyDesk Should only be shown if this is true:
            boolean showMyDeskPosition = true;

            // Any failure while parsing the string, projecting the point or reading its location
            // lands in the catch, which hides the marker instead of throwing.
            try {
                GeoPoint myDeskGeoPoint
                        = SonyMapActivity.parseUriForGeoLoc(Uri.parse(deskPositionString)).geoPoint;
                Projection proj = mFragment.getMapView().getProjection();
                // Converts the stored geographic point back to a map location whose point
                // positions the marker.
                Location deskLocation = proj.getLocation(myDeskGeoPoint);
                Point deskPoint = deskLocation.getPoint();

                // The first call builds the marker with a move-desk callback; later calls only
                // move it, keeping the same object.
                if (mMyDeskOverlay == null) {
                    mMyDeskOverlay = new DeskOverlay(act, deskPoint,
                            myDeskGeoPoint.getBuildingId(), myDeskGeoPoint.getFloorId(),
                            new DeskOverlay.MoveDeskListener() {

                        @Override
                        public void onMoveDeskPressed() {
                            // Switches to placement first, then takes the marker off the map and
                            // nulls it, so the next setMyDeskLocation creates a fresh marker.
                            setUpdateDesk(false);
                            if (mMyDeskOverlay != null) {
                                MapController mapCtrl = mFragment.getMapView().getMapController();
                                mapCtrl.setExtraOverlay(null, MapView.OverlayLevel.MY_DESK);
                                mMyDeskOverlay = null;
                            }
                        }
                    }, 0);
                } else {
                    mMyDeskOverlay.updateDeskLocation(deskPoint, myDeskGeoPoint.getBuildingId(),
                            myDeskGeoPoint.getFloorId());
                }

            } catch (Exception ex) {
                showMyDeskPosition = false;
                if (Debug.DEBUGMODE) Debug.D.logE(getClass(), "Failed to parse deskUri", ex);
            }

            // Do not show mydesk-overlay if we are placing it on this floor right now!
            if (!showMyDeskPosition || mMyDeskOverlay == null
                    || !mMyDeskOverlay.isSameBuildingAndFloor(buildingId, floorId)
                    || mType == OverlayType.UPDATE_DESK) {
                // Any of the four conditions removes the marker; for example a desk on another
                // floor than the one shown is cleared from the MY_DESK level.
                if (mMyDeskOverlay != null) {
                    mapCtrl.setExtraOverlay(null, MapView.OverlayLevel.MY_DESK);
                }
            } else {
                // Shows the marker on the MY_DESK level on every qualifying call.
                mapCtrl.setExtraOverlay(mMyDeskOverlay, MapView.OverlayLevel.MY_DESK);
            }

        } else {
            // Do nothing for now, but log it.
            if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "MapData was null, can't do anything about it!");
        }
    }

    /**
     * Starts the report-error flow: a fix-it pin marks the map center, and the button opens the
     * error form prefilled with the building, floor and coordinates under it.
     */
    public void setReportError() {
        hide(OverlayType.ANY);
        mType = OverlayType.ANY;

        String message = mAct.getString(R.string.sonymap_click_to_report_error_message);

        View.OnClickListener positiveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open report error page
                SonyMapActivity act = mAct;
                MapView mapView = mFragment.getMapView();
                Projection proj = mapView.getProjection();
                if (proj != null) {
                    // Defaults used when no map data or center exists: empty names, ids of -1 and
                    // the fixed coordinate value below, so the form still opens.
                    String buildingName = "";
                    String floorName = "";
                    double latitude = -3.4028234663852886E38;
                    double longitude = -3.4028234663852886E38;
                    int buildingId = -1;
                    int floorId = -1;

                    SearchData mapData = mFragment.getCurrentMapData();
                    Point centerOfMapView = mapView.getCenterWorldPoint();
                    if (mapData != null && centerOfMapView != null) {
                        buildingId = mapData.getBuildingId();
                        floorId = mapData.getFloorId();

                        buildingName = mapData.getBuildingName();
                        floorName = mapData.getFloorName();

                        GeoPoint geoPoint = proj.getGeoPoint(
                                new Location(centerOfMapView, buildingId, floorId));
                        // Coordinates of the projected center replace the defaults.
                        latitude = geoPoint.getLatitude();
                        longitude = geoPoint.getLongitude();
                    }

                    ReportErrorFragment frag = ReportErrorFragment.newInstance(buildingId, buildingName,
                            floorId, floorName, latitude, longitude);
                    // Adds the form in the fragment_content container through FragmentUtil.
                    FragmentUtil.addFragment(mAct, R.id.fragment_content, frag,
                            ReportErrorFragment.class, true);

                    GATracker.trackEvent(act,
                            GATracker.GACategory.APP,
                            GATracker.GAAction.CLICKED,
                            "report_error");
                }
                // The flow ends after the form opens, or at once when there is no projection.
                hide(OverlayType.ANY);
            }
        };

        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(message,
                mAct.getString(R.string.sonymap_click_to_report_error),
                positiveClickListener));

        // Set the pin-overlay
        mCenterPulseOverlay = new CenterPulseOverlay(mAct,
                R.drawable.sonymap_fix_it, false);
        refreshDefaultOverlays();
    }

    /**
     * Add collect Wi-Fi in action layer overlay.
     */
    public void setCollectWiFi() {
        // Starts the Wi-Fi collection flow: the button launches the scan activity with the point,
        // ids and names under the center pin.
        hide(OverlayType.ANY);
        mType = OverlayType.ANY;

        String message = mAct.getString(R.string.sonymap_click_to_collect_wifi_message);

        View.OnClickListener positiveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SonyMapActivity act = mAct;
                MapView mapView = mFragment.getMapView();
                Projection proj = mapView.getProjection();
                if (proj != null) {
                    // Open collect Wi-Fi pages
                    String buildingName = "";
                    String floorName = "";
                    double latitude = -3.4028234663852886E38;
                    double longitude = -3.4028234663852886E38;
                    int buildingId = -1;
                    int floorId = -1;

                    SearchData mapData = mFragment.getCurrentMapData();
                    Point centerOfMapView = mapView.getCenterWorldPoint();
                    if (mapData != null && centerOfMapView != null) {
                        buildingId = mapData.getBuildingId();
                        floorId = mapData.getFloorId();

                        buildingName = mapData.getBuildingName();
                        floorName = mapData.getFloorName();

                        GeoPoint geoPoint = proj.getGeoPoint(
                                new Location(centerOfMapView, buildingId, floorId));
                        latitude = geoPoint.getLatitude();
                        longitude = geoPoint.getLongitude();
                    }

                    // Extras use fixed keys and an action string that the receiving activity must
                    // read under the same names; ids of -1 mark a missing floor or building.
                    Intent i = new Intent(act, MapWifiActivity.class);
                    i.setAction("action_scan");
                    i.putExtra("lat", latitude);
                    i.putExtra("lon", longitude);
                    i.putExtra("building", buildingId);
                    i.putExtra("floor", floorId);
                    i.putExtra("building_name", buildingName);
                    i.putExtra("floor_name", floorName);
                    // Started from the fragment rather than the activity.
                    mFragment.startActivity(i);

                    GATracker.trackEvent(act,
                            GATracker.GACategory.APP,
                            GATracker.GAAction.CLICKED,
                            "collect_wifi");
                }


            }
        };

        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(message,
                mAct.getString(R.string.sonymap_click_to_collect_wifi),
                positiveClickListener));

        // Set the pin-overlay
        mCenterPulseOverlay = new CenterPulseOverlay(mAct,
                R.drawable.sonymap_my_pos, false);
        refreshDefaultOverlays();
    }

    /**
     * Add collect Bluetooth in action layer overlay.
     */
    public void setCollectBluetooth() {
        // Bluetooth counterpart of setCollectWiFi; it sends the room name under the center instead
        // of the floor name.
        hide(OverlayType.ANY);
        mType = OverlayType.ANY;

        String message = mAct.getString(R.string.sonymap_click_to_collect_bt_message);

        View.OnClickListener positiveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open collect Bluetooth pages
                SonyMapActivity act = mAct;
                MapView mapView = mFragment.getMapView();
                Projection proj = mapView.getProjection();
                if (proj != null) {

                    String buildingName = "";
                    String roomName = "";
                    double latitude = -3.4028234663852886E38;
                    double longitude = -3.4028234663852886E38;
                    int buildingId = -1;
                    int floorId = -1;

                    SearchData mapData = mFragment.getCurrentMapData();
                    Point centerOfMapView = mapView.getCenterWorldPoint();
                    if (mapData != null && centerOfMapView != null) {
                        buildingId = mapData.getBuildingId();
                        floorId = mapData.getFloorId();
                        buildingName = mapData.getBuildingName();
                        // Room name is looked up in the map data at the center's world
                        // coordinates.
                        roomName = mapView.getMapData()
                                .getRoomNameAtLocation(centerOfMapView.getX(),
                                        centerOfMapView.getY());

                        GeoPoint geoPoint = proj.getGeoPoint(
                                new Location(centerOfMapView, buildingId, floorId));
                        latitude = geoPoint.getLatitude();
                        longitude = geoPoint.getLongitude();
                    }

                    // Uses another activity and action string than the Wi-Fi flow; the keys lat,
                    // lon, building and floor are shared.
                    Intent i = new Intent(act, MapBtActivity.class);
                    i.setAction("action_scan_bt");
                    i.putExtra("lat", latitude);
                    i.putExtra("lon", longitude);
                    i.putExtra("building", buildingId);
                    i.putExtra("floor", floorId);
                    i.putExtra("room_name", roomName);
                    i.putExtra("building_name", buildingName);
                    mFragment.startActivity(i);

                    GATracker.trackEvent(act,
                            GATracker.GACategory.APP,
                            GATracker.GAAction.CLICKED,
                            "collect_bluetooth");
                }


            }
        };

        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(message,
                mAct.getString(R.string.sonymap_click_to_collect_bt),
                positiveClickListener));

        // Set the pin-overlay
        mCenterPulseOverlay = new CenterPulseOverlay(mAct,
                R.drawable.sonymap_my_pos, false);
        refreshDefaultOverlays();
    }

    /**
     * Fills the PROMOTION slot, which shows only while the ACTION and PERSISTENT slots are empty;
     * the sign-in button posts a STARTUP_FLOW message through PubSubMessenger and the slot stays
     * until hidePromotion().
     */
    public void showPromotion() {
        setActionLayerMessage(ActionLayerLevel.PROMOTION, new ActionLayerData("Please sign in to see the rest of the " +
                "map and enjoy all the features", "Sign in", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    PubSubMessenger.getInstance().offerMessage(
                            new PubSubMessage(PubSubMessage.MessageType.STARTUP_FLOW));

            }
        }));
    }

    /**
     * Empties only the PROMOTION slot; an active flow at ACTION level is unaffected.
     */
    public void hidePromotion() {
        setActionLayerMessage(ActionLayerLevel.PROMOTION, null);
    }

    /**
     * Shows a text message with a sender chip; if either sender or message is empty nothing is
     * shown and the flow is cleared again.
     */
    public void setMessage(String from, String message) {
        hide(OverlayType.ANY);
        mType = OverlayType.ANY;

        View.OnTouchListener personListener = DivLayoutUtils.getTagClickListener(
                new DivLayoutUtils.DivClickCallbacks<String>() {
                    @Override
                    public void onDivClickDone(View divView, String to) {
                        ShowPersonDialogHelper.launchPersonDialog(mAct, to, to);
                    }

                }
        );
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(message)) {
            DivLayoutUtils.addDiv(mDivLayout,
                    mAct.getLayoutInflater(),
                    StringUtils.niceifyName(from),
                    from, DivLayoutUtils.DivColor.PERSON,
                    personListener);

            // Chip row is forced on because the sender chip was just added.
            setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(message, true));
        } else {
            // A second hide(ANY) resets mType to null after it was set above.
            hide(OverlayType.ANY);
        }
    }

    /**
     * Stores the overlay and shows it right away; it can be shown again later through
     * setTagLocationsFromSaved() until hide() drops it.
     */
    public void setTagLocations(TagLocationsOverlay tagLocationsOverlay) {
        mTagLocationsOverlay = tagLocationsOverlay;
        setTagLocationsFromSaved();
    }

    /**
     * Reapplies the stored tag overlay; does nothing when none is stored.
     */
    public void setTagLocationsFromSaved() {
        if(mTagLocationsOverlay != null) {
            setTagLocationsFromSaved(mTagLocationsOverlay);
        }
    }
    /**
     * The overlay arrives as a parameter because hide(ANY) below nulls the field; it is stored
     * again right after. Chips are added in order: a floors chip when there are several entries, a
     * label chip, then the clickable tag.
     */
    private void setTagLocationsFromSaved(TagLocationsOverlay tagLocationsOverlay) {
        hide(OverlayType.ANY);

        mTagLocationsOverlay = tagLocationsOverlay;
        final String tag = tagLocationsOverlay.getTagText();
        mType = OverlayType.ANY;

        final List<FloorTaggedData> tags = tagLocationsOverlay.getTagsList();
        // Floors chip only for two or more entries; with one entry or a null list it is skipped.
        if (tags != null && tags.size() > 1) {
            View.OnTouchListener tagListener = DivLayoutUtils.getTagClickListener(
                    new DivLayoutUtils.DivClickCallbacks<String>() {
                        @Override
                        public void onDivClickDone(View divView, String text) {
                            ShowTagFloorsDialogHelper.launchNewShowPeopleWithTagDialog(mAct, text);
                        }
                    }
            );
            DivLayoutUtils.addDiv(mDivLayout,
                    mAct.getLayoutInflater(),
                    mAct.getString(R.string.sonymap_tag_floors),
                    tag, DivLayoutUtils.DivColor.PLACE, tagListener);
        }

        // Label chip with a null listener, so tapping it does nothing.
        DivLayoutUtils.addDiv(mDivLayout,
                mAct.getLayoutInflater(),
                mAct.getString(R.string.sonymap_tag_tag),
                DivLayoutUtils.DivColor.INFO, null);

        View.OnTouchListener tagListener = DivLayoutUtils.getTagClickListener(
                new DivLayoutUtils.DivClickCallbacks<String>() {
                    @Override
                    public void onDivClickDone(View divView, String text) {
                        // Start people with tag dialog
                        ShowPeopleWithTagDialogHelper
                                .launchNewShowPeopleWithTagDialog(mAct, text);
                    }

                }
        );
        // Tag chip opens the dialog listing people with this tag.
        DivLayoutUtils.addDiv(mDivLayout,
                mAct.getLayoutInflater(),
                tag,
                DivLayoutUtils.DivColor.TAG_CLICKABLE,
                tagListener);

        final MapController mapCtrl = mFragment.getMapView().getMapController();

        // Tag overlay goes on its own map level; hide() clears that level when it clears mType.
        mapCtrl.setExtraOverlay(tagLocationsOverlay, MapView.OverlayLevel.TAGS_OVERLAY);

        GATracker.trackScreen(mAct,
                "/SonyMap/ShowPeopleOnMap");

        // No message and only the chip row, so the bottom area shows just the chips.
        setActionLayerMessage(ActionLayerLevel.ACTION, new ActionLayerData(true));
    }

    /**
     * Returns the paint object of the message text view.
     */
    public TextPaint getBottomInfoTextPaint() {
        return mBottomInfoText.getPaint();
    }

    /**
     * Each change to any slot rebinds the views from all slots; passing null clears that slot.
     */
    public void setActionLayerMessage(ActionLayerLevel level, ActionLayerData data) {
        mActionLayerData[level.ordinal()] = data;
        updateActionLayerView();
    }

    /**
     * Picks the first non-null slot in ActionLayerLevel order, binds every bottom view to it and
     * breaks; if all slots are null the loop ends with data null. For example, with PROMOTION and
     * ACTION both set the ACTION data is shown, and clearing ACTION brings the promotion back.
     */
    private void updateActionLayerView(){
        ActionLayerData data = null;
        for (ActionLayerLevel level : ActionLayerLevel.values()) {
            data = mActionLayerData[level.ordinal()];
            if (data != null) {
                mBottomInfoArea.setVisibility(View.VISIBLE);

                if (data.mBackgroundAreaClickListener != null) {
                    mBottomInfoArea.setOnClickListener(data.mBackgroundAreaClickListener);
                } else {
                    mBottomInfoArea.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Absorb the click to prevent any area outside the text-field reacting.
                        }
                    });
                }

                if (data.mShowDivLayout) {
                    mDivLayout.setVisibility(View.VISIBLE);
                } else {
                    // Chips are removed, not just hidden, so the next flow starts with an empty
                    // row.
                    mDivLayout.setVisibility(View.GONE);
                    mDivLayout.removeAllViews();
                }

                // With NotificationInfo the icon goes to the calendar item instead, so the FAB is
                // hidden.
                if (data.mFabIconRes != 0 && data.mNotificationInfo == null) {
                    mActionLayerFabButton.setVisibility(View.VISIBLE);
                    mActionLayerFabButton.setImageResource(data.mFabIconRes);
                    mActionLayerFabButton.setOnClickListener(data.mFabClickListener);
                } else {
                    mActionLayerFabButton.setVisibility(View.GONE);
                }

                if (data.mNotificationInfo != null) {
                    NotificationInfo info = data.mNotificationInfo;
                    mCalendarItemHolder.setVisibility(View.VISIBLE);
                    mCalendarItemHolder.mTitle.setText(info.getEventName());
                    // Start and end times are formatted separately and joined as start, a spaced
                    // dash, then end.
                    String startTime = CalendarTimeUtil.longAsHourMinute(info.getStartMillis());
                    String endTime = CalendarTimeUtil.longAsHourMinute(info.getEndMillis());
                    String timeString = startTime + " - " + endTime;
                    mCalendarItemHolder.mTime.setText(timeString);
                    mCalendarItemHolder.mPlace.setText(info.getLocation());
                    // A count of exactly 1 shows a decline icon with a saturate filter; any other
                    // count, including 0, builds a badge from the icon resource, the count and the
                    // location color.
                    if (data.mNotificationCount == 1) {
                        mCalendarItemHolder.mActionButton.setImageResource(R.drawable.sonymap_decline);
                        CalendarEventsAdapter.setSaturateFilter(mCalendarItemHolder.mActionButton.getDrawable());
                    } else {
                        Resources res = mCalendarItemHolder.mActionButton.getResources();
                        ImageBadgeDrawable imageBadgeDrawable = new ImageBadgeDrawable(res,
                                data.mFabIconRes, data.mNotificationCount, mLocationColor);
                        mCalendarItemHolder.mActionButton.setImageDrawable(imageBadgeDrawable);
                    }
                    // The FAB listener is reused on the calendar button, so tapping it does what
                    // the FAB would.
                    mCalendarItemHolder.mActionButton.setOnClickListener(data.mFabClickListener);
                } else {
                    mCalendarItemHolder.setVisibility(View.GONE);
                }

                if (data.mMessage != null) {
                    mBottomInfoText.setVisibility(View.VISIBLE);
                    mBottomInfoText.setText(data.mMessage);
                } else {
                    mBottomInfoText.setVisibility(View.GONE);
                }

                boolean hasPositive = false;
                // A button needs both its text and its listener; with either missing it is hidden
                // and its old listener cleared.
                if (data.mActionPositiveText != null && data.mActionPositiveClickListener != null) {
                    hasPositive = true;
                    mPositiveButton.setVisibility(View.VISIBLE);
                    mPositiveButton.setText(data.mActionPositiveText);
                    mPositiveButton.setOnClickListener(data.mActionPositiveClickListener);
                } else {
                    mPositiveButton.setVisibility(View.GONE);
                    mPositiveButton.setOnClickListener(null);
                }
                boolean hasNegative = false;
                if (data.mActionNegativeText != null && data.mActionNegativeClickListener != null) {
                    hasNegative = true;
                    mNegativeButton.setVisibility(View.VISIBLE);
                    mNegativeButton.setText(data.mActionNegativeText);
                    mNegativeButton.setOnClickListener(data.mActionNegativeClickListener);
                } else {
                    mNegativeButton.setVisibility(View.GONE);
                    mNegativeButton.setOnClickListener(null);
                }
                // The button wrapper collapses when neither button is shown.
                if (!hasPositive && !hasNegative) {
                    mActionLayerButtonsWrap.setVisibility(View.GONE);
                } else {
                    mActionLayerButtonsWrap.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // Nothing to show but something was shown: slide the area down by 500 pixels, then hide
        // and reset it when the slide ends.
        if (data == null && mSelectedData != null) {
            mBottomInfoArea.animate().translationY(500.0F)
                    .setListener(new SimpleAnimatorListener() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Translation is reset because the area is also collapsed to zero height, so
                    // the next show starts from its normal place.
                    mBottomInfoArea.setTranslationY(0);
                    ViewGroup.LayoutParams biaParams = mBottomInfoArea.getLayoutParams();
                    mBottomInfoArea.setVisibility(View.GONE);
                    mActionLayerFabButton.setVisibility(View.GONE);
                    mCalendarItemHolder.setVisibility(View.GONE);

                    mPositiveButton.setVisibility(View.GONE);
                    mPositiveButton.setOnClickListener(null);
                    mNegativeButton.setVisibility(View.GONE);
                    mNegativeButton.setOnClickListener(null);
                    mActionLayerButtonsWrap.setVisibility(View.GONE);

                    mDivLayout.setVisibility(View.GONE);
                    mDivLayout.removeAllViews();

                    // Zero height keeps the collapsed area from taking layout space; the show
                    // animation restores WRAP_CONTENT.
                    biaParams.height = 0;
                    mBottomInfoArea.setLayoutParams(biaParams);
                    mBottomInfoArea.bringToFront();
                    mBottomInfoArea.requestLayout();
                }
            });
        } else if (data != null && !data.equals(mSelectedData)) {
            // New or changed data: start 500 pixels below and slide up into place; equal data
            // skips this and keeps only the view rebinding done above.
            mBottomInfoArea.setTranslationY(500.0F);
            mBottomInfoArea.animate().translationY(0).setListener(new SimpleAnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    ViewGroup.LayoutParams biaParams = mBottomInfoArea.getLayoutParams();
                    // Undoes the zero height set when the area was last slid out.
                    biaParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mBottomInfoArea.setLayoutParams(biaParams);
                }
                @Override public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);

                    // Raised above its sibling views once in place.
                    mBottomInfoArea.bringToFront();
                    mBottomInfoArea.requestLayout();
                }
            });
        }

        // Remembered even when null, so the next non-null data counts as new and slides in.
        mSelectedData = data;
    }

    /**
     * Holds the calendar row's views, looked up once from its root.
     */
    private static class CalendarItemHolder {

        private final View mRoot;
        final ImageButton mActionButton;
        final TextView mTitle;
        final TextView mTime;
        final TextView mPlace;

        public CalendarItemHolder(View root) {
            this.mRoot = root;
            mActionButton = (ImageButton) root.findViewById(R.id.calendar_item_action);
            mTitle = (TextView) root.findViewById(R.id.title);
            mTime = (TextView) root.findViewById(R.id.time_text);
            mPlace = (TextView) root.findViewById(R.id.place_text);
        }

        /**
         * Applies visibility to the whole row, not just its children.
         */
        void setVisibility(int visible) {
            mRoot.setVisibility(visible);
        }
    }


}
