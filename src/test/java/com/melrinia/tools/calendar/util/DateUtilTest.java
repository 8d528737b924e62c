/*
 * Checks DateUtil's helpers against dates built in the default time zone: inclusive day counts,
 * the compact UTC text form and its parse, and replacing the date or the time part of a Date. The
 * UTC test switches the default zone to Tokyo and restores it in finally, so later tests keep the
 * zone they started with.
 */
package com.melrinia.tools.calendar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    /**
     * Month is 1-based here and shifted to Calendar's 0-based month; clear() zeroes seconds and
     * milliseconds, so equal arguments give equal Dates.
     */
    private static Date date(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTime();
    }

    @Test
    public void dayDurationCountsDatesInclusively() {
        // Mon 10:00 to Thu 0:00 touches four dates, as MainActivity's comments count them.
        assertEquals(4, DateUtil.dayDuration(date(2024, 1, 1, 10, 0), date(2024, 1, 4, 0, 0)));
        // Fri 10:00 to Sun 0:00 counts Jan 5, 6 and 7, so an end at midnight still counts its
        // date.
        assertEquals(3, DateUtil.dayDuration(date(2024, 1, 5, 10, 0), date(2024, 1, 7, 0, 0)));
        assertEquals(1, DateUtil.dayDuration(date(2024, 1, 5, 10, 0), date(2024, 1, 5, 11, 0)));
        // Across a month and a year end.
        assertEquals(3, DateUtil.dayDuration(date(2023, 12, 31, 23, 0), date(2024, 1, 2, 1, 0)));
    }

    @Test
    public void utcTextRoundTripsAndIsInUtc() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // 8:30 on 1 March in Tokyo (UTC+9) is 23:30 on 29 February UTC, so the text crosses
            // the leap day.
            Date d = date(2024, 3, 1, 8, 30);
            String s = DateUtil.stringUTCFormat(d);
            assertEquals("20240229T233000Z", s);
            assertEquals(d, DateUtil.dateFromUTCString(s));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void setYmdAndHmsKeepTheOtherHalf() {
        // Starting from the 31st shows whether setting February while the day is still 31 spills
        // into March; the expected result is 10 February.
        Date base = date(2024, 1, 31, 9, 15);
        Date moved = DateUtil.setYMD(2024, 2, 10, base);
        assertArrayEquals(new int[]{2024, 2, 10}, DateUtil.getIntYMDFromDate(moved));
        assertArrayEquals(new int[]{9, 15, 0}, DateUtil.getIntHMSFromDate(moved));

        Date timed = DateUtil.setHMS(23, 5, 0, base);
        assertArrayEquals(new int[]{2024, 1, 31}, DateUtil.getIntYMDFromDate(timed));
        assertArrayEquals(new int[]{23, 5, 0}, DateUtil.getIntHMSFromDate(timed));
        assertEquals(DateUtil.startOfDay(base), date(2024, 1, 31, 0, 0));
    }
}
