package com.melrinia.tools.calendar.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melrinia.tools.calendar.CalendarTestSupport;
import com.melrinia.tools.calendar.model.RRule;
import com.melrinia.tools.calendar.model.UcEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarDao dao = CalendarDaoFactory.newInstance();
    private int calendarId;

    private static Date date(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTime();
    }

    private UcEvent event(String title, Date start, Date end) {
        UcEvent e = UcEvent.newDefaultInstance();
        e.setCalendarId(calendarId);
        e.setTitle(title);
        e.setStart(start);
        e.setEnd(end);
        return e;
    }

    @Before
    public void setUp() {
        calendarId = (int) CalendarTestSupport.setUpLocalCalendar();
    }

    @Test
    public void insertedEventsComeBackAsInstances() {
        UcEvent single = event("会議", date(2024, 1, 10, 9, 0), date(2024, 1, 10, 10, 0));
        single.setHasAlarm(true);
        single.setAlarmMinutes(15);
        dao.insertEvent(context, single);

        List<UcEvent> events = dao.selectEvents(context, date(2024, 1, 1, 0, 0), date(2024, 2, 1, 0, 0));
        assertEquals(1, events.size());
        assertEquals("会議", events.get(0).getTitle());
        assertEquals(15, events.get(0).getAlarmMinutes());
    }
}
