package net.lanrelor.pmlib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Server dates are "yyyy-MM-dd HH:mm:ss" in UTC; they are shown in the device's
 * time zone and format.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Long date and time in the device's format. */
    public static String getFullFormattedDate(Context ctx, long millis) {
        Date date = new Date(millis);
        return DateFormat.getLongDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
    }

    /** Short date and time in the device's format. */
    public static String getFormattedDate(Context ctx, long millis) {
        Date date = new Date(millis);
        return DateFormat.getDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
    }

    /** Parses a server date (UTC); null when it cannot be read. */
    public static Date getLocalDate(String serverDate) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(serverDate);
        } catch (ParseException e) {
            return null;
        }
    }
}
