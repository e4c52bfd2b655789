package com.velnenor.sonymap.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.incubation.smartoffice.R;

/**
 * Sending usage statistics to Google Analytics.
 */
public class GATracker {
    /**
     * Category of a GA event.
     */
    public enum GACategory {

        /**
         * These strings are sent as the GA category; renaming one changes the reported data, not
         * just the code.
         */
        CLOUD("cloud"), LOCATION("location"), APP("app"),
        INCOMING("incoming"), EXPERIMENT("experiment"), FLOORPLAN("floorplan");

        final String mCategory;

        private GACategory(String category) {
            mCategory = category;
        }
    }

    /**
     * Action of a GA event.
     */
    public enum GAAction {

        /**
         * These strings are sent as the GA action; changing a value splits reports between old and
         * new names.
         */
        SHOW("show"),
        CREATE("create"),
        INCOMING("incoming"),
        CLICKED("clicked"),
        REQUEST("request"),
        SEND("send"),
        RETRY("retry"),
        SEARCH("search"),
        TAG("tag"),
        ERROR("error"),
        NOTIFICATION("notification"),
        SET_DOMAIN("set-domain"),
        SET_CAPABILITIES("set-capabilities"),
        SIGN_OUT("sign-out"),
        PERMISSION_RESULT("permission-result");

        final String mAction;

        private GAAction(String action) {
            mAction = action;
        }
    }

    /**
     * Custom dimensions that can be added to a tracked session or event
     */
    public enum CustomDimension {
        /**
         * The numbers are the custom dimension indexes passed to setCustomDimension, so each must
         * match the index the GA property uses for that dimension.
         */
        CALENDAR_MEETING_NOTIFICATION(1),
        USER_DOMAIN(3),
        DEVICE_CAPABILITIES(4);

        final int mCustomDimensionKey;

        private CustomDimension(int location) {
            mCustomDimensionKey = location;
        }
    }

    /**
     * One tracker per process, built lazily from R.xml.tracker; only the context of the first call
     * is used.
     */
    private static final InstanceHelper<Tracker> sInstanceHelper =
            new InstanceHelper<Tracker>() {

                @Override
                protected Tracker newInstance(Context context) {
                    return GoogleAnalytics.getInstance(context).newTracker(R.xml.tracker);
                }

            };

    /**
     * Get tracker for Google Analytics.
     *
     * @param context
     * @return tracker
     */
    private static Tracker getTracker(Context context) {
        return sInstanceHelper.getHelper(context);
    }

    /**
     * Set User Domain parameter for Google Analytics.
     *
     * @param context
     * @param userDomainValue
     */
    public static void setUserDomain(Context context, String userDomainValue) {
        Tracker tracker = getTracker(context);
        // Sends an event so the dimension value is carried by a hit; the same value is repeated as
        // the label.
        tracker.send(new HitBuilders.EventBuilder()
                .setCustomDimension(CustomDimension.USER_DOMAIN.mCustomDimensionKey,
                        userDomainValue)
                .setCategory(GACategory.CLOUD.mCategory)
                .setAction(GAAction.SET_DOMAIN.mAction)
                .setLabel(userDomainValue)
                .build());
    }

    /**
     * Set the capabilities of the device for Google Analytics.
     *
     * @param context
     * @param deviceCapabilities
     */
    public static void setDeviceCapabilities(Context context, String deviceCapabilities) {
        Tracker tracker = getTracker(context);
        tracker.send(new HitBuilders.EventBuilder()
                .setCustomDimension(CustomDimension.DEVICE_CAPABILITIES.mCustomDimensionKey,
                        deviceCapabilities)
                .setCategory(GACategory.APP.mCategory)
                .setAction(GAAction.SET_CAPABILITIES.mAction)
                .setLabel(deviceCapabilities)
                .build());
    }

    /**
     * Track access of a screen.
     *
     * @param context
     * @param screenName
     */
    public static void trackScreen(Context context, String screenName) {
        Tracker tracker = getTracker(context);
        // The screen name stays set on the shared tracker, so later hits from any caller also
        // carry it until another screen is tracked.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Track an event based on category and action.
     *
     * @param context
     * @param category of the event.
     * @param action of the event.
     */
    public static void trackEvent(Context context, GACategory category, GAAction action) {
        Tracker tracker = getTracker(context);
        tracker.send(new HitBuilders.EventBuilder(category.mCategory, action.mAction).build());
    }

    /**
     * Track an event. A label is added in this case.
     *
     * @param context
     * @param category of the event.
     * @param action of the event.
     * @param label in the event that the category and action is not enough to uniquely
     * describe the event.
     */
    public static void trackEvent(Context context, GACategory category, GAAction action,
            String label) {
        Tracker tracker = getTracker(context);
        tracker.send(new HitBuilders.EventBuilder(category.mCategory, action.mAction).setLabel(label)
                .build());
    }

    /**
     * Track an event with value set.
     *
     * @param context
     * @param category of the event.
     * @param action of the event.
     * @param label in the event that the category and action is not enough to uniquely
     * describe the event.
     * @param value used for doing mathematical operations on Google Analytics tool.
     * For examples how long certain tasks take.
     */
    public static void trackEvent(Context context, GACategory category, GAAction action,
            String label, long value) {
        Tracker tracker = getTracker(context);
        tracker.send(new HitBuilders.EventBuilder(category.mCategory, action.mAction)
                .setLabel(label).setValue(value).build());
    }

    /**
     * Track an event, with experiment value set.
     *
     * @param context
     * @param customDimension
     * @param customDimensionValue
     * @param category of the event.
     * @param experimentName set in the action field and is use to identify experiments.
     * @param label in the event that the category and action is not enough to uniquely
     * describe the event.
     * @param value used for doing mathematical operations on Google Analytics tool.
     * For examples how long certain tasks take.
     */
    public static void trackEvent(Context context, CustomDimension customDimension,
            String customDimensionValue,
            GACategory category, String experimentName, String label, long value) {
        Tracker tracker = getTracker(context);
        // The experiment name takes the action slot in place of a GAAction value.
        tracker.send(new HitBuilders.EventBuilder(category.mCategory, experimentName)
                .setLabel(label)
                .setValue(value)
                .setCustomDimension(customDimension.mCustomDimensionKey, customDimensionValue)
                .build());
    }

    /**
     * Track an event, with experiment value set.
     *
     * @param context
     * @param customDimension
     * @param customDimensionValue
     * @param category of the event.
     * @param experimentName set in the action field and is use to identify experiments.
     * @param label in the event that the category and action is not enough to uniquely
     * describe the event.
     */
    public static void trackEvent(Context context, CustomDimension customDimension,
            String customDimensionValue,
            GACategory category, String experimentName, String label) {
        Tracker tracker = getTracker(context);
        tracker.send(new HitBuilders.EventBuilder(category.mCategory, experimentName)
                .setLabel(label)
                .setCustomDimension(customDimension.mCustomDimensionKey, customDimensionValue)
                .build());
    }

    /**
     * Track app speed.
     *
     * @param context
     * @param category of the event.
     * @param name The name of the variable for which the timing is being measured.
     * @param label The label of the timing.
     * @param value The length of time to be tracked.
     * @param newSession If the call is the start of a new Google Analytics session.
     */
    public static void trackAppSpeed(Context context, GACategory category, String name,
            String label, long value, boolean newSession) {
        Tracker tracker = getTracker(context);
        HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder()
                .setCategory(category.mCategory)
                .setVariable(name)
                .setLabel(label)
                .setValue(value);
        if (newSession) {
            // Marks this timing hit as the start of a new session.
            timingBuilder.setNewSession();
        }
        tracker.send(timingBuilder.build());
    }

    /**
     * Set the default screen for the app.
     *
     * @param context
     */
    public static void setDefaultGAScreen(Context context) {
        // Resets the shared tracker's screen name to the app-wide default.
        trackScreen(context, "/SonyMap");
    }

}
