/*
 * Shows another user's shared location status in an action-level panel: name, avatar, the building
 * and floor they are on or a not-available message, and in debug builds the time of the status.
 * The location counts as known only when a map point was passed in. That point is used for the
 * pulsing pin drawn on the map while the layer is started and for centering the map when the panel
 * is tapped. The floor shown and centered on comes from getInitialMap, so the point is read
 * against that floor.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.calendar.CalendarTimeUtil;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.ViewOverlay;
import com.velnenor.sonymap.profile.ProfileUtils;
import com.velnenor.sonymap.ui.overlays.PulsePinOverlay;
import com.velnenor.sonymap.ui.widgets.UserBubbleDrawable;
import com.velnenor.sonymap.utils.FeedbackDialog;

import io.incubation.smartoffice.R;

public class LocationStatusActionLayer extends ActionLayer {

    private final User mUser;
    /**
     * Map coordinates of the user's position; null means no location is available, and hasLocation
     * tests only this field.
     */
    private final PointF mMapPoint;

    public LocationStatusActionLayer(User user, PointF pointF) {
        mUser = user;
        mMapPoint = pointF;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.incoming_location_action_layer,
                container, false);

        ((TextView)view.findViewById(R.id.time_text)).setText(getTimeText());

        // Final so the avatar callback can replace the drawable after this method returns.
        final ImageView image = (ImageView)
                view.findViewById(com.velnenor.nlp.R.id.image);
        TextView title = (TextView) view.findViewById(R.id.sender);
        TextView message = (TextView) view.findViewById(R.id.message);
        String displayName = mUser.displayName();
        title.setText(displayName);
        if (hasLocation()) {
            message.setText(getLocationName());
            // If a bitmap arrives it replaces the image with an avatar bubble; a null result
            // leaves the drawable already in place, normally the initials bubble set below.
            if (mUser.avatarUrl() != null) {
                ProfileUtils.loadProfileImage(getContext(), mUser.avatarUrl(),
                        new ProfileUtils.OnProfileImage() {
                            @Override
                            public void onCompleted(Bitmap result) {
                                if (result != null) {
                                    Resources res = image.getResources();
                                    UserBubbleDrawable bubble = new UserBubbleDrawable(res, result);
                                    image.setImageDrawable(bubble);
                                }
                            }
                        });
            }
            // Placeholder bubble built from the display name's initials and a colour chosen from
            // the name.
            String initials = ProfileUtils.getInitials(displayName);
            int nameColor = ProfileUtils.getColorForName(displayName);
            UserBubbleDrawable bubble = new UserBubbleDrawable(image.getResources(),
                    nameColor, initials);
            image.setImageDrawable(bubble);
        } else {
            // No map point: show the not-available text and an error icon instead of a user
            // bubble.
            message.setText(R.string.location_status_not_available);
            image.setImageDrawable(AppCompatDrawableManager.get()
                    .getDrawable(getContext(), R.drawable.ic_error));
        }

        // Add close button
        Button close = (Button) view.findViewById(R.id.close);
        Resources res = getContext().getResources();
        // The close icon is tinted with the accent colour before the button is wired to dismiss
        // the layer.
        ActionLayerUtil.addTintedDrawable(close,
                res.getDrawable(R.drawable.ic_clear_white_18dp),
                res.getColor(R.color.sony_map_accent));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a point, the tap centers the map on it on the initial floor; without one, a
                // dialog explains that the location is not available.
                if (hasLocation()) {
                    getMapViewFragment().centerOnFloorPoint(getInitialMap(), mMapPoint);
                } else {
                    int titleId = R.string.location_status_na_dialog_title;
                    int messageId = R.string.location_status_na_dialog_message;
                    FeedbackDialog.show(getContext(), titleId,
                            messageId, null, false, null, null);
                }
            }
        });

        return view;
    }

    /**
     * Reads the floor from getInitialMap without a null check; it is called only when a map point
     * exists.
     */
    private String getLocationName() {
        Floor floor = getInitialMap();
        return getContext().getString(R.string.location_status_user_is_at,
                floor.getBuilding().getName(), floor.getName());
    }

    private boolean hasLocation() {
        return mMapPoint != null;
    }

    /**
     * Null unless debug mode is on and a location exists, so the time line stays empty in normal
     * builds.
     */
    private CharSequence getTimeText() {
        CharSequence timeText = null;
        if (Debug.DEBUGMODE && hasLocation()) {
            long when = mUser.locationStatus().timestamp();
            timeText = CalendarTimeUtil.longAsTimeOrDate(getContext(), when);
        }
        return timeText;
    }

    @Override
    public void onStart() {
        // The pin is placed only while isInitialFloor holds and a point exists; onStop tests the
        // same conditions before clearing the slot.
        if (isInitialFloor() && mMapPoint != null) {

            ViewOverlay overlay = new PulsePinOverlay(mMapPoint, R.drawable.person_pin);
            getMapView().setExtraViewOverlay(overlay, MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }

    @Override
    public void onStop() {
        if (isInitialFloor() && mMapPoint != null) {
            getMapView().setExtraViewOverlay(null, MapView.OverlayLevel.CURRENT_LOCATION);
        }
    }
}
