package com.ixdara.bulbul.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Runs in India's zone (UTC+05:30), where local and UTC text differ.
 */
public class DateUtilsTest {
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final long HALF_PAST_FIVE_HOURS = 19_800_000L;
    private TimeZone zone;
    private Locale locale;

    @Before
    public void pinZone() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void millisAreShownInTheDeviceZoneUnlessUtcIsAsked() {
        assertEquals("01 Jan 1970 05:30", DateUtils.getDateFromMillis(0, "dd MMM yyyy HH:mm"));
        assertEquals("01 Jan 1970 05:30", DateUtils.getUTCDateFromMillis(0, "dd MMM yyyy HH:mm"));
        assertEquals("05:30 AM", DateUtils.getLocalDateFromUTC(0, "hh:mm a", true));
        assertEquals("00:00", DateUtils.getDateFromMillis(0, "HH:mm", true));
    }

    @Test
    public void serverTimestampsAreReadAsUtc() {
        assertEquals("03:30 PM", DateUtils.getFormattedDateFromTimestamp("2020-03-05T10:00:00.000Z", "hh:mm a"));
        assertEquals("03:30 PM", DateUtils.getFormattedDateFromTimestamp("2020-03-05T10:00:00Z", "hh:mm a"));
        assertEquals("yesterday", DateUtils.getFormattedDateFromTimestamp("yesterday", "hh:mm a"));
        assertEquals(1000L, DateUtils.getUTCMillisFromDate("1970-01-01T00:00:01.000Z", ISO));
    }

    @Test
    public void textWithoutZoneIsReadInTheDeviceZone() {
        assertEquals(-HALF_PAST_FIVE_HOURS, DateUtils.getMillisFromDate("01 Jan 1970", "dd MMM yyyy"));
        assertEquals(0L, DateUtils.getMillisFromDate("not a date", "dd MMM yyyy"));
        assertEquals(1_234_000L, DateUtils.getMillisFromDate(1_234_567L, "EEE MMM dd HH:mm:ss z yyyy"));
        assertEquals("05 March 2020", DateUtils.getDate("2020-03-05", "yyyy-MM-dd", "dd MMMM yyyy"));
        assertEquals("2020/03/05", DateUtils.getDate("2020/03/05", "yyyy-MM-dd", "dd MMMM yyyy"));
    }

    @Test
    public void organisationOffsetNamesItsZone() {
        assertTrue(DateUtils.getInstance().getTimeFromOffset("330").endsWith("(GMT+05:30)"));
        assertTrue(DateUtils.getInstance().getTimeFromOffset("-300.0").endsWith("(GMT-05:00)"));
        assertEquals("", DateUtils.getInstance().getTimeFromOffset(null));
    }
}
