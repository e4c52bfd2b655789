/*
 * Event that prompts the user to eat at the restaurant of their current building. It shows fixed
 * resource strings and opens that restaurant on the map when tapped. Dismissing it stores a mute
 * deadline twelve hours ahead, which EventsLoader checks before offering lunch again.
 */
package com.velnenor.sonymap.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.provider.EventsResolver;
import com.velnenor.sonymap.ui.UiUtils;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.incubation.smartoffice.R;

import java.util.concurrent.TimeUnit;

public class LunchEvent extends Event {

    /**
     * Preference key shared with EventsLoader.lunchMuted; its value is a wall-clock time in
     * milliseconds.
     */
    public static final String PREF_LUNCH_MUTE = "LunchEventMutedTo";

    private final long mLunchTime;
    private final Place mRestaurant;

    public LunchEvent(long lunchTime, Place restaurant) {
        mLunchTime = lunchTime;
        mRestaurant = restaurant;
    }

    @Override
    public long getItemId() {
        // A fixed id of -1 suffices because EventsLoader adds at most one lunch event per load.
        return -1;
    }

    @Override
    public Updater bindView(Context context, EventViewHolder holder) {
        holder.image.setImageDrawable(
                UiUtils.makeInsetDrawable(context, R.drawable.ic_local_dining, 8f));
        holder.image.setBackgroundResource(R.drawable.bg_circle_gray);
        holder.time.setText(getTeaser(context));
        holder.title.setText(getTitle(context));
        holder.subTitle.setText(getSubtitle(context));
        // The bound text never changes, so no Updater is needed.
        return null;
    }

    public CharSequence getTeaser(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.sonymap_calendar_restaurant_lunchtime);
    }

    private CharSequence getTitle(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.sonymap_calendar_restaurant_hungry);
    }

    private CharSequence getSubtitle(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.sonymap_calendar_restaurant_menu);
    }

    @Override
    public long getTime() {
        return mLunchTime;
    }

    @Override
    public void onClick(MapViewFragment mapViewFragment) {
        mapViewFragment.gotoRestaurant(mRestaurant);
    }

    @Override
    public void dismissInBackground(ApplicationContext appContext) {
        // Mutes for twelve hours from now. For example, a dismissal at 11:30 stays muted until
        // 23:30, past that day's 11:00-12:59 window.
        long mutedTo = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12);
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LUNCH_MUTE, mutedTo);
        editor.apply();

        // Notifies EventsResolver observers, such as each registered EventsData, so the list can
        // reload without the lunch event.
        EventsResolver.getInstance().notifyChange();
    }
}
