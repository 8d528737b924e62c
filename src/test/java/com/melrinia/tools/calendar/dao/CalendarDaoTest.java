/*
 * Exercises CalendarDao against the provider set up by CalendarTestSupport. Each test moves the
 * default zone to Asia/Tokyo and creates one owner calendar. It then writes UcEvent objects built
 * by event or insert and reads January 2024 back through selectEvents, which gives one UcEvent per
 * occurrence, so a weekly series appears five times. The date and weekly helpers build local times
 * in the current default zone, so they must run after setUp, or after a test changes the zone
 * itself.
 */
package com.melrinia.tools.calendar.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarTestSupport;
import com.melrinia.tools.calendar.model.RRule;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcColors;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarDao dao = CalendarDaoFactory.newInstance();
    /**
     * Read when JUnit builds the test instance, which happens before setUp changes the zone, so
     * tearDown restores this value.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private int calendarId;

    /**
     * Month is 1-based and shifted to Calendar's 0-based field; clear zeroes seconds and
     * milliseconds so results compare equal to what the provider returns. In Tokyo, date(2024, 1,
     * 10, 9) is 00:00 UTC on that day.
     */
    private static Date date(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0);
        return c.getTime();
    }

    private UcEvent event(String title, Date start, Date end, boolean weekly) {
        UcEvent e = UcEvent.newDefaultInstance();
        e.setCalendarId(calendarId);
        e.setTitle(title);
        if (weekly) {
            // As EventActivity.onRRuleSelected sets a weekly rule.
            RRule rrule = new RRule();
            rrule.setFrequency(RRule.Frequency.WEEKLY);
            // BYDAY comes from the start's weekday, so a series starting on Wednesday 2024-01-03
            // repeats on Wednesdays.
            rrule.setByDay(RRule.detectByDay(start));
            rrule.setInterval("1");
            e.setRrule(rrule);
        }
        e.setStart(start);
        e.setEnd(end);
        return e;
    }

    private UcEvent insert(String title, Date start, Date end, boolean weekly) {
        UcEvent e = event(title, start, end, weekly);
        dao.insertEvent(context, e);
        return e;
    }

    private List<UcEvent> january() {
        return dao.selectEvents(context, date(2024, 1, 1, 0), date(2024, 2, 1, 0));
    }

    private static List<Date> starts(List<UcEvent> events, String title) {
        List<Date> starts = new ArrayList<>();
        for (UcEvent e : events) {
            if (e.getTitle().equals(title)) {
                starts.add(e.getStart());
            }
        }
        return starts;
    }

    /** The instance of a weekly series as MainActivity hands it to the delete dialog. */
    private UcEvent instanceOn(int day) {
        // Every weekly series in these tests starts at 12:00, so an instance is found by that hour
        // on the given day; if none exists, the test fails naming the day.
        for (UcEvent e : january()) {
            if (e.getStart().equals(date(2024, 1, day, 12))) {
                return e;
            }
        }
        throw new AssertionError("no instance on " + day);
    }

    private static List<Date> weekly(int... days) {
        List<Date> dates = new ArrayList<>();
        for (int d : days) {
            dates.add(date(2024, 1, d, 12));
        }
        return dates;
    }

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        calendarId = (int) CalendarTestSupport.setUpLocalCalendar();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void insertedEventsComeBackAsInstancesOfTheMonth() {
        UcEvent meeting = event("会議", date(2024, 1, 10, 9), date(2024, 1, 10, 10), false);
        meeting.setHasAlarm(true);
        meeting.setAlarmMinutes(15);
        dao.insertEvent(context, meeting);
        UcEvent holiday = event("休み", date(2024, 1, 15, 9), date(2024, 1, 16, 18), false);
        holiday.setAllDay(true);
        dao.insertEvent(context, holiday);
        insert("ジム", date(2024, 1, 3, 12), date(2024, 1, 3, 13), true);
        // Outside the month.
        insert("旅行", date(2024, 2, 5, 9), date(2024, 2, 5, 10), false);

        List<UcEvent> events = january();
        // Seven rows: five Wednesdays of the series, the meeting and the all-day event; the
        // February trip lies outside the range.
        assertEquals(7, events.size());
        UcEvent first = events.get(0);
        // Rows come in start order, and the series' 3 January instance is the earliest.
        assertEquals("ジム", first.getTitle());
        assertTrue(first.isRepetition());
        // Each instance keeps the series' one-hour length, so the first ends at 13:00.
        assertEquals(date(2024, 1, 3, 13), first.getEnd());
        assertEquals(weekly(3, 10, 17, 24, 31), starts(events, "ジム"));

        // On 10 January the 9:00 meeting sorts before the 12:00 series instance, so it is index 1.
        // Index 2 is that instance and index 3 the all-day event on the 15th.
        UcEvent m = events.get(1);
        assertEquals("会議", m.getTitle());
        assertEquals(date(2024, 1, 10, 9), m.getStart());
        assertTrue(m.hasAlarm());
        assertEquals(15, m.getAlarmMinutes());
        assertFalse(m.isRepetition());

        // The all-day event is stored from midnight UTC of its first day to that of the day after
        // its last.
        UcEvent h = events.get(3);
        assertEquals("休み", h.getTitle());
        assertTrue(h.isAllDay());
        // In Tokyo, 9 hours ahead of UTC, the stored range reads as 09:00 on the 15th to 09:00 on
        // the 17th, whatever times the event was built with.
        assertEquals(date(2024, 1, 15, 9), h.getStart());
        assertEquals(date(2024, 1, 17, 9), h.getEnd());
    }

    @Test
    public void allDayEventIsStoredFromUtcMidnightUnderDaylightSaving() {
        // Berlin is two hours ahead of UTC in July, so local and UTC midnight differ. The event is
        // built after the switch, so date() uses Berlin time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        UcEvent e = event("休み", date(2024, 7, 15, 9), date(2024, 7, 15, 18), false);
        e.setAllDay(true);
        dao.insertEvent(context, e);
        UcEvent stored = dao.selectEventById(context, e.getId());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // A UTC calendar cleared and set to the date gives 00:00 UTC on 15 July, which is 02:00 in
        // Berlin.
        utc.set(2024, Calendar.JULY, 15);
        assertEquals(utc.getTime(), stored.getStart());
        utc.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(utc.getTime(), stored.getEnd());
    }

    @Test
    public void noVisibleCalendarGivesNoEvents() {
        insert("会議", date(2024, 1, 10, 9), date(2024, 1, 10, 10), false);
        AppSettings s = AppSettings.getInstance(context);
        // Hidden calendars are kept as id strings. Hiding the only calendar must leave
        // selectEvents with nothing, although the event still exists.
        s.setInvisibleCalendars(Arrays.asList("" + calendarId));
        s.save(context);
        assertTrue(january().isEmpty());
    }

    @Test
    public void sortingKeepsTheInstancesOfOneAllDaySeriesInOrder() {
        // An all-day weekly series whose start and end are both local midnight of 3 January;
        // stored from UTC midnight, each instance reads as 09:00 in Tokyo.
        UcEvent e = event("休み", date(2024, 1, 3, 0), date(2024, 1, 3, 0), true);
        e.setAllDay(true);
        dao.insertEvent(context, e);
        List<UcEvent> events = january();
        // All five instances come from one series, and after sorting they must still run 3, 10,
        // 17, 24, 31.
        UcEvent.sortAscByStartDate(events);
        List<Date> expected = new ArrayList<>();
        for (int d : new int[] {3, 10, 17, 24, 31}) {
            expected.add(date(2024, 1, d, 9));
        }
        assertEquals(expected, starts(events, "休み"));
    }

    @Test
    public void updateAndDeleteEvent() {
        UcEvent e = insert("会議", date(2024, 1, 10, 9), date(2024, 1, 10, 10), false);
        UcEvent stored = dao.selectEventById(context, e.getId());
        stored.setTitle("打ち合わせ");
        stored.setHasAlarm(true);
        stored.setAlarmMinutes(30);
        dao.updateEvent(context, stored);
        UcEvent updated = dao.selectEventById(context, e.getId());
        assertEquals("打ち合わせ", updated.getTitle());
        assertEquals(30, updated.getAlarmMinutes());
        // A second update changes the existing reminder; turning the alarm off drops it.
        updated.setAlarmMinutes(60);
        dao.updateEvent(context, updated);
        assertEquals(60, dao.selectEventById(context, e.getId()).getAlarmMinutes());
        updated.setHasAlarm(false);
        dao.updateEvent(context, updated);
        assertFalse(dao.selectEventById(context, e.getId()).hasAlarm());

        dao.deleteEvent(context, updated);
        assertTrue(january().isEmpty());
        // After deletion, the lookup by id still returns an object, but an empty one with no
        // title.
        assertNull(dao.selectEventById(context, e.getId()).getTitle());
    }

    @Test
    public void deleteHereafterRepetitionEndsTheSeriesTheDayBefore() {
        UcEvent series = insert("ジム", date(2024, 1, 3, 12), date(2024, 1, 3, 13), true);
        // The instance on the 17th is passed, so the series is cut to end on the 16th and keeps
        // the 3rd and 10th.
        dao.deleteHereafterRepetition(context, instanceOn(17));
        assertEquals(weekly(3, 10), starts(january(), "ジム"));
        // UNTIL must equal DateUtil's end-of-day time for 16 January, formatted as UTC text.
        assertEquals(DateUtil.stringUTCFormat(DateUtil.endOfDay(date(2024, 1, 16, 0))),
                dao.selectEventById(context, series.getId()).getRrule().getUntil());

        // From the first occurrence on, nothing is left.
        dao.deleteHereafterRepetition(context, instanceOn(3));
        // Cutting at the first occurrence leaves no instance in the month.
        assertTrue(january().isEmpty());
    }

    @Test
    public void deleteThisRepetitionKeepsTheOthers() {
        insert("ジム", date(2024, 1, 3, 12), date(2024, 1, 3, 13), true);
        // MainActivity passes the chosen instance and a clone of it.
        UcEvent chosen = instanceOn(17);
        UcEvent copy = new UcEvent();
        UcEvent.clone(chosen, copy);
        // Only the 17th disappears; the instances before and after it remain.
        dao.deleteThisRepetition(context, chosen, copy);

        List<UcEvent> events = january();
        assertEquals(weekly(3, 10, 24, 31), starts(events, "ジム"));
        // Index 2 is now the 24th, and it still ends one hour after its 12:00 start.
        assertEquals(date(2024, 1, 24, 13), events.get(2).getEnd());
    }

    @Test
    public void calendarsByAccessLevelAndAccountColors() {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, "user@example.com");
        cv.put(Calendars.ACCOUNT_TYPE, "com.google");
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, "祝日");
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
        // A read-only calendar of a different account, added by a plain insert without
        // sync-adapter parameters.
        context.getContentResolver().insert(Calendars.CONTENT_URI, cv);

        List<UcCalendar> owned = dao.selectCalendarsByACL(context, Calendars.CAL_ACCESS_OWNER);
        assertEquals(1, owned.size());
        assertEquals(calendarId, owned.get(0).getId());
        assertEquals(CalendarTestSupport.ACCOUNT, owned.get(0).getSyncAccount());
        // With both levels given, both calendars come back, the one inserted here second.
        List<UcCalendar> all = dao.selectCalendarsByACL(context, Calendars.CAL_ACCESS_OWNER, Calendars.CAL_ACCESS_READ);
        assertEquals(2, all.size());
        assertEquals("祝日", all.get(1).getDisplayName());

        // Event colours of the local account only, ascending; the event reads its key's colour.
        addColor(CalendarTestSupport.ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL, Colors.TYPE_EVENT, "2", 0xFFD50000);
        addColor(CalendarTestSupport.ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL, Colors.TYPE_EVENT, "1", 0xFF0B8043);
        // A calendar-type colour of the same account, which the event-colour query has to skip.
        addColor(CalendarTestSupport.ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL, Colors.TYPE_CALENDAR, "1", 0xFF000001);
        // An event colour of another account, also outside the query.
        addColor("user@example.com", "com.google", Colors.TYPE_EVENT, "1", 0xFF000002);
        List<UcColors> colors = ColorsDao.newInstance(context)
                .selectTypeEventAll(CalendarTestSupport.ACCOUNT, CalendarContract.ACCOUNT_TYPE_LOCAL);
        assertEquals(2, colors.size());
        // Sorted by key, so "1" comes first although it was inserted after "2".
        assertEquals("1", colors.get(0).getColorKey());
        // The stored colour comes back after colorBrightnessAdjustment, so the expectation passes
        // the raw value through the same method.
        assertEquals(UcColors.colorBrightnessAdjustment(0xFF0B8043), colors.get(0).getColor());
        assertEquals("2", colors.get(1).getColorKey());

        UcEvent e = event("会議", date(2024, 1, 10, 9), date(2024, 1, 10, 10), false);
        e.setEventColorKey("1");
        dao.insertEvent(context, e);
        // The event's colour is looked up through its key among the account's event colours, which
        // gives the same adjusted value.
        assertEquals(UcColors.colorBrightnessAdjustment(0xFF0B8043), january().get(0).getEventColor());
    }

    private void addColor(String account, String type, int colorType, String key, int color) {
        ContentValues cv = new ContentValues();
        cv.put(Colors.ACCOUNT_NAME, account);
        cv.put(Colors.ACCOUNT_TYPE, type);
        cv.put(Colors.COLOR_TYPE, colorType);
        cv.put(Colors.COLOR_KEY, key);
        cv.put(Colors.COLOR, color);
        context.getContentResolver().insert(Colors.CONTENT_URI, cv);
    }
}
