/*
 * Converts between Date and calendar fields or text, creating a new Calendar or SimpleDateFormat
 * on every call so no instance is kept between calls. The day helpers build on one another:
 * startOfDay and endOfDay go through setHMS, isSameYearMonthDate through getIntYMDFromDate, and
 * dayDuration through startOfDay.
 */
package com.melrinia.tools.calendar.util;

import android.content.res.Resources;

import com.melrinia.tools.calendar.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers in the device's time zone, except the UTC text of an RRULE UNTIL.
 */
public class DateUtil {

    /**
     * The T and Z are quoted literals, so the text is eight date digits, a T, six time digits and
     * a Z.
     */
    private static final String UTC_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

    public static String stringFromDate(Date date, String pattern) {
        // Locale.getDefault() makes month and weekday names in the pattern follow the device
        // language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String stringUTCFormat(Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale, and the UTC zone makes one
        // instant give the same text in every time zone.
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date dateFromUTCString(String str) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // parse throws ParseException when the text doesn't match the pattern from its start.
        return format.parse(str);
    }

    /**
     * The short weekday name of day_of_week_short, which starts on Sunday.
     */
    public static String stringDayOfWeek(Date date, Resources res) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the array
        // index: Wednesday is 4, which gives index 3.
        return res.getStringArray(R.array.day_of_week_short)[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static Date setHMS(int hour, int minute, int second, Date base) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        // Milliseconds are zeroed too, so two results for the same hour, minute and second compare
        // equal.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * month is 1-based.
     */
    public static Date setYMD(int year, int month, int day, Date base) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        // The time of day from base is kept and only the date fields change. The lenient Calendar
        // rolls an out-of-range day forward, so month 2 with day 30 lands in March.
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * [year, month (1-based), day]
     */
    public static int[] getIntYMDFromDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * [hour (0-23), minute, second]
     */
    public static int[] getIntHMSFromDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    public static boolean isSameYearMonthDate(Date a, Date b) {
        int[] ymdA = getIntYMDFromDate(a);
        int[] ymdB = getIntYMDFromDate(b);
        return ymdA[0] == ymdB[0] && ymdA[1] == ymdB[1] && ymdA[2] == ymdB[2];
    }

    public static Date startOfDay(Date date) {
        return setHMS(0, 0, 0, date);
    }

    /**
     * 23:59:59 of the date.
     */
    public static Date endOfDay(Date date) {
        return setHMS(23, 59, 59, date);
    }

    /**
     * How many calendar dates start to end touches, both counted: Mon 10:00 to Thu 0:00 gives 4,
     * and a start and end on the same date give 1.
     */
    public static int dayDuration(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(startOfDay(start));
        Calendar e = Calendar.getInstance();
        e.setTime(startOfDay(end));
        // Counting starts at 1 for the start date itself. If end is before start, the loop never
        // runs and the result stays 1.
        int days = 1;
        // Both sides were moved to midnight, so each step advances one date: Monday to Thursday
        // takes three steps, which gives 4.
        while (s.before(e)) {
            s.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

}
