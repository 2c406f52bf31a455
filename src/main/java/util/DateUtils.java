/*
 * Static helpers for dates: day equality in the default time zone, time and date text in the
 * device's formats for a chosen zone, and elapsed time as clock-style text.
 */
package util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date and duration formatting. */
public class DateUtils {
    public static boolean isSameDay(Date a, Date b) {
        // Both calendars use the default time zone, so two instants can share a day here yet fall
        // on different days in another zone.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // Setting the zone makes the text show the wall-clock time in that zone rather than the
        // device's own.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour. */
    public static String formatDuration(long millis) {
        // Sub-second parts are dropped: 3725400 ms gives 3725 s, so h = 1, m = 62 % 60 = 2, s = 5
        // and the text is 1:02:05, while 65000 ms gives 1:05.
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        if (h > 0) {
            // Locale.US keeps plain ASCII digits whatever the default locale is.
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }
}
