/*
 * Formats epoch-millisecond times for display, either as a locale date-time string or as a rough
 * elapsed-time phrase. howLongAgo picks the largest unit with a nonzero count and looks up a
 * plural resource for it.
 */
package com.velnenor.sonymap.utils;

import android.content.Context;

import io.incubation.smartoffice.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods for handling dates and times
 */
public class DateUtils {

    /**
     * The argument is passed straight to Date, so it is read as milliseconds since the epoch.
     */
    public static String toHuman(long unixTime){
        Date date = new Date(unixTime);
        // Uses the default locale's date-time style.
        SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
        return format.format(date);
    }

    public static String howLongAgo(Context context, long unixTime){
        // A time in the future gives a negative difference, so every unit is zero or negative and
        // the minutes branch is taken.
        long timeDifference = System.currentTimeMillis() - unixTime;
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeDifference);
        int hours = (int) TimeUnit.MILLISECONDS.toHours(timeDifference);
        int days = (int) TimeUnit.MILLISECONDS.toDays(timeDifference);
        int weeks = days / 7;
        // Months are 30-day blocks and years are 12 such months, so a year here means 360 days.
        int months = days / 30;
        int years = months / 12;

        int numberOfUnit;
        int unitId;

        // Example: 45 days gives 6 weeks and 1 month, so the result uses the months plural with a
        // count of 1.
        if(years > 0) {
            numberOfUnit = years;
            unitId = R.plurals.sonymap_years;
        }else if(months > 0){
            numberOfUnit = months;
            unitId = R.plurals.sonymap_months;
        }else if(weeks > 0){
            numberOfUnit = weeks;
            unitId = R.plurals.sonymap_weeks;
        }else if(days > 0){
            numberOfUnit = days;
            unitId = R.plurals.sonymap_days;
        }else if(hours > 0){
            numberOfUnit = hours;
            unitId = R.plurals.sonymap_hours;
        } else {
            // Anything under an hour is shown in minutes, so under a minute gives 0.
            numberOfUnit = minutes;
            unitId = R.plurals.sonymap_minutes;
        }

        // The count both chooses the plural form and fills the resource's format argument.
        return context.getResources().getQuantityString(unitId, numberOfUnit, numberOfUnit);
    }
}
