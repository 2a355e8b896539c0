package com.ixdara.bulbul.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text for the screens and millis for requests. Millis, as the server and Calendar hold them,
 * count from the UTC epoch whatever the zone, so they are shown in the device's zone; only text
 * that names no zone is read in a chosen one.
 */
public class DateUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String[] ISO_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
    private static DateUtils instance;

    private DateUtils() {
    }

    public static DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(zone);
        return format;
    }

    public static String getDateFromMillis(long millis, String pattern) {
        return getDateFromMillis(millis, pattern, false);
    }

    /**
     * @param utc show the time as it is in UTC rather than in the device's zone
     */
    public static String getDateFromMillis(long millis, String pattern, boolean utc) {
        return format(pattern, utc ? UTC : TimeZone.getDefault()).format(new Date(millis));
    }

    public static String getUTCDateFromMillis(long millis, String pattern) {
        return getDateFromMillis(millis, pattern);
    }

    /**
     * @param local show the time in the device's zone (both callers), else in UTC
     */
    public static String getLocalDateFromUTC(long millis, String pattern, boolean local) {
        return getDateFromMillis(millis, pattern, !local);
    }

    public static String getLocalfromUTC(long millis, String pattern) {
        return getDateFromMillis(millis, pattern);
    }

    /**
     * "2020-03-05", "yyyy-MM-dd", "dd MMMM yyyy" give "05 March 2020". Text that does not match is
     * returned as it is.
     */
    public static String getDate(String date, String inPattern, String outPattern) {
        try {
            return format(outPattern, TimeZone.getDefault()).format(format(inPattern, TimeZone.getDefault()).parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /**
     * An ISO UTC timestamp such as "2020-03-05T10:00:00.000Z", shown in the device's zone. Text
     * that is no such timestamp is returned as it is.
     */
    public static String getFormattedDateFromTimestamp(String timestamp, String pattern) {
        for (String isoPattern : ISO_PATTERNS) {
            try {
                return format(pattern, TimeZone.getDefault()).format(format(isoPattern, UTC).parse(timestamp));
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        return timestamp;
    }

    /**
     * The text read in the device's zone; 0 when it does not match.
     */
    public static long getMillisFromDate(String date, String pattern) {
        return parse(date, pattern, TimeZone.getDefault());
    }

    /**
     * The millis cut to what the pattern keeps, e.g. to whole seconds.
     */
    public static long getMillisFromDate(long millis, String pattern) {
        return getMillisFromDate(getDateFromMillis(millis, pattern), pattern);
    }

    /**
     * Text without a zone read as UTC; 0 when it does not match.
     */
    public static long getUTCMillisFromDate(String date, String pattern) {
        return parse(date, pattern, UTC);
    }

    private static long parse(String date, String pattern, TimeZone zone) {
        try {
            return format(pattern, zone).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Calendar millis already count from the UTC epoch, so they pass unchanged.
     */
    public static long getUTCMillis(long localMillis) {
        return localMillis;
    }

    /**
     * Calendar millis already count from the UTC epoch, so they pass unchanged.
     */
    public static long getUTCMillisFromLocalMillis(long localMillis) {
        return localMillis;
    }

    public static boolean isToday(Calendar calendar) {
        Calendar now = Calendar.getInstance(calendar.getTimeZone());
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time now at the organisation, from its offset in minutes east of UTC: "330" gives
     * "04:30 PM (GMT+05:30)" at 11:00 UTC. "" without an offset.
     */
    public String getTimeFromOffset(String offset) {
        try {
            int minutes = (int) Double.parseDouble(offset);
            TimeZone zone = TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%s%02d:%02d",
                    minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
            return format("hh:mm a", zone).format(new Date()) + " (" + zone.getID() + ")";
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }
}
