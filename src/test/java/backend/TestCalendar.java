package backend;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import com.velnenor.nlp.utils.atwork.AtWorkDetector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's calendar under Robolectric: a provider for CalendarContract's authority that holds
 * the events a test inserts and answers instance queries (instances/when/begin/end) with the
 * events that overlap that span. Reading needs READ_CALENDAR, as on a device.
 */
public class TestCalendar extends ContentProvider {

    private final List<ContentValues> mEvents = new ArrayList<>();

    public static void register() {
        Robolectric.setupContentProvider(TestCalendar.class, CalendarContract.AUTHORITY);
    }

    /**
     * Sets the default time zone so that it is now the given hour of the weekday there (for
     * example Calendar.WEDNESDAY, 12), as the app reads local time from the default zone. A test
     * restores the zone afterwards. Positioning's working-hours detector is process-wide and reads
     * the clock once, when it is made (an earlier test may have made it at night), so it is made
     * anew.
     */
    public static void localTimeIs(int dayOfWeek, int hour) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance();
        Calendar local = (Calendar) now.clone();
        local.set(Calendar.HOUR_OF_DAY, hour);
        while (local.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            local.add(Calendar.DATE, 1);
        }
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (local.getTimeInMillis() - now.getTimeInMillis()), "Test"));
        ReflectionHelpers.setStaticField(AtWorkDetector.class, "sInstance", null);
    }

    /** Adds a one-off event the way a calendar app does, through Events.CONTENT_URI. */
    public static void addEvent(Context context, String title, String location, long begin,
            long end) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, title);
        values.put(Events.EVENT_LOCATION, location);
        values.put(Events.DTSTART, begin);
        values.put(Events.DTEND, end);
        values.put(Events.ALL_DAY, 0);
        context.getContentResolver().insert(Events.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mEvents.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(mEvents.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: READ_CALENDAR");
        }
        List<String> path = uri.getPathSegments();
        long begin = Long.parseLong(path.get(2));
        long end = Long.parseLong(path.get(3));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues event : mEvents) {
            if (event.getAsLong(Events.DTSTART) <= end && event.getAsLong(Events.DTEND) >= begin) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    row[i] = event.get(Instances.BEGIN.equals(column) ? Events.DTSTART
                            : Instances.END.equals(column) ? Events.DTEND : column);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
