/*
 * Shows a location that another user sent, at the ACTION level, with its message, a time line, the
 * sender's name and an avatar bubble. onCreateView first shows a name built from the sender email
 * and an initials bubble. It then starts a ProfileLoader, and when the profile arrives, its full
 * name and avatar URL replace that fallback. The avatar bitmap is fetched asynchronously and drawn
 * in place of the initials. updateImage reads the shared fields mName and mAvatarImage, so it runs
 * again whenever either one changes. onStart and onStop add and remove an extra view overlay on
 * the initial map, and onDestroyView stops the loader that onCreateView started.
 */
package com.velnenor.sonymap.actionlayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.ViewOverlay;
import com.koushikdutta.async.future.FutureCallback;
import com.velnenor.sonymap.calendar.CalendarTimeUtil;
import com.velnenor.sonymap.location.LocationUri;
import com.velnenor.sonymap.profile.Profile;
import com.velnenor.sonymap.profile.ProfileLoader;
import com.velnenor.sonymap.profile.ProfileUtils;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.ui.widgets.UserBubbleDrawable;
import com.velnenor.sonymap.utils.Constants;
import com.velnenor.sonymap.utils.DateUtils;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

public class IncomingLocationActionLayer extends ActionLayer
    implements Loader.OnLoadCompleteListener<ProfileLoader.ProfileData> {

    private final LocationUri.ParsedLocationData mData;
    private TextView mSender;
    private ImageView mImage;
    /**
     * The last avatar URL requested, kept so that a profile with the same URL does not trigger a
     * second download.
     */
    private String mAvatarUrl;
    /**
     * The downloaded avatar. When it is non-null it takes precedence over the initials bubble.
     */
    private Bitmap mAvatarImage;
    private String mName;
    private final DivLayoutUtils.DivClickCallbacks<LocationUri.ParsedLocationData> mListener;
    private final ViewOverlay mViewOverlay;
    private final MapView.OverlayLevel mOverlayLevel;
    /**
     * Created in each onCreateView and torn down in onDestroyView, which assumes onCreateView ran
     * first.
     */
    private ProfileLoader mProfileLoader;

    public IncomingLocationActionLayer(LocationUri.ParsedLocationData data,
                                       ViewOverlay viewOverlay,
                                       MapView.OverlayLevel overlayLevel,
                            DivLayoutUtils.DivClickCallbacks<LocationUri.ParsedLocationData> listener) {
        mData = data;
        mListener = listener;
        mViewOverlay = viewOverlay;
        mOverlayLevel = overlayLevel;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.incoming_location_action_layer, container, false);

        TextView message = (TextView)view.findViewById(R.id.message);
        message.setText(getMessage(view.getContext()));

        TextView time = (TextView)view.findViewById(R.id.time_text);
        time.setText(getTimeText());

        mImage = (ImageView)view.findViewById(com.velnenor.nlp.R.id.image);
        mSender = (TextView)view.findViewById(R.id.sender);
        Button close = (Button)view.findViewById(R.id.close);
        Resources res = getContext().getResources();
        ActionLayerUtil.addTintedDrawable(close,
                res.getDrawable(R.drawable.ic_clear_white_18dp),
                res.getColor(R.color.sony_map_accent));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This runs only after mImage and mSender are found, because setName and updateImage write
        // to them. The card then shows the email-derived name and initials until the profile load
        // completes.
        bindData(mData);

        startLoadProfile(mData.mSenderId);

        // Only a location that carries a geo point makes the card clickable, to center the map on
        // that point.
        if(mData.mParsedUri.mGeoPoint != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMapViewFragment().centerOnGeoPoint(mData.mParsedUri.mGeoPoint);
                }
            });
        }

        return view;
    }

    private String getMessage(Context context) {
        // The sender's own message is shown when present; otherwise the default received-location
        // text is used.
        String message = mData.mParsedUri.mMessage;
        if (message == null) {
            Resources res = context.getResources();
            message = res.getString(R.string.sonymap_showing_received_location);
        }
        return message;
    }

    private String getTimeText() {
        // The GCM delivery time is shown as hour and minute when it is nonzero. Otherwise a parsed
        // date older than six months gives a "received ... ago" text. In every other case null is
        // returned and the time line is left blank.
        String timeText = null;
        if(mData.mGcmDate != 0) {
            timeText = CalendarTimeUtil.longAsHourMinute(mData.mGcmDate);
        }
        else if(mData.mParsedUri != null) {
            if(isOldDeskLocation(mData.mParsedUri.mDate)) {
                String dateText = DateUtils.howLongAgo(getContext(), mData.mParsedUri.mDate);
                timeText = getContext().getString(R.string.sonymap_received_desk_location_age, dateText);
            }
        }
        return timeText;
    }

    private boolean isOldDeskLocation(long locationTime) {
        long now = System.currentTimeMillis();
        // A location time in the future gives a negative age and is never old, and an age exactly
        // equal to six months is not old either.
        long age = now - locationTime;
        return age > Constants.SIX_MONTHS_MILLIS;
    }

    private void bindData(LocationUri.ParsedLocationData data) {
        // This is the fallback name. A non-null full name from the profile replaces it later.
        setName(StringUtils.niceifyName(mData.mSenderEmail));
        updateImage();
    }

    private void onBindProfile(Profile profile) {
        String name = profile.getFullName();
        if(name != null) {
            setName(name);
        }

        // The avatar is reloaded only for a non-null URL that differs from the last one requested,
        // so repeated profile loads do not download it again.
        String newAvatarUrl = profile.getAvatarUrl();
        if (newAvatarUrl != null && !TextUtils.equals(mAvatarUrl, newAvatarUrl)) {
            mAvatarUrl = newAvatarUrl;

            ProfileUtils.loadProfileImage(getContext(), newAvatarUrl, new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception exception, Bitmap bitmap) {
                    // Any bitmap delivered is stored and redrawn; a null bitmap leaves updateImage
                    // drawing the initials bubble.
                    mAvatarImage = bitmap;
                    updateImage();
                }
            });
        }
    }

    private void setName(String name) {
        // The name is shown as a link, rebuilt on each call, that reports this layer's location
        // data to the listener when clicked.
        ActionLayerUtil.setTextLink(mSender, name, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDivClickDone(v, mData);
            }
        });

        // The image is redrawn only when the name actually changes, because the initials and
        // bubble colour are derived from it.
        if (!TextUtils.equals(mName, name)) {
            mName = name;
            updateImage();
        }
    }

    private void updateImage() {
        // The avatar bitmap wins; without one, a bubble is drawn with initials and a colour both
        // computed from mName.
        if (mAvatarImage != null) {
            mImage.setImageDrawable(new UserBubbleDrawable(getContext().getResources(),
                    mAvatarImage));
        } else {
            String initials = ProfileUtils.getInitials(mName);
            int nameColor = ProfileUtils.getColorForName(mName);
            mImage.setImageDrawable(new UserBubbleDrawable(getContext().getResources(),
                    nameColor, initials));
        }
    }

    @Override
    public void onStart() {
        // The overlay is added only on the initial map and only when one was given. onStop clears
        // the same level under the same condition, so the two calls stay paired.
        if(isInitialMap() && mViewOverlay != null) {
            getMapController().setExtraViewOverlay(mViewOverlay, mOverlayLevel);
        }
    }

    @Override
    public void onStop() {
        if(isInitialMap() && mViewOverlay != null) {
            getMapController().setExtraViewOverlay(null, mOverlayLevel);
        }
    }

    @Override
    public void onDestroyView() {
        stopLoadProfile();
    }

    @Override
    public void onLoadComplete(Loader<ProfileLoader.ProfileData> loader, ProfileLoader.ProfileData profileData) {
        // A load that yields no profile is ignored, so the email-derived name and the initials
        // stay in place.
        Profile profile = profileData.getProfile();
        if(profile != null) {
            onBindProfile(profile);
        }
    }

    private void startLoadProfile(String userId) {
        // The listener id is 0. This layer receives onLoadComplete until stopLoadProfile
        // unregisters it.
        mProfileLoader = new ProfileLoader(getContext(), userId);
        mProfileLoader.registerListener(0, this);
        mProfileLoader.startLoading();
    }

    private void stopLoadProfile() {
        // The listener is unregistered before the reset so that no profile result is delivered to
        // views that have been destroyed.
        mProfileLoader.unregisterListener(this);
        mProfileLoader.reset();
    }
}
