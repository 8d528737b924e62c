/*
 * Declares the storage operations for calendars and events: inserting, updating and deleting
 * events, deleting repetitions, updating a calendar, and queries by id, date range or access
 * level. Every method takes a Context. CalendarDaoFactory supplies the implementation.
 */
package com.melrinia.tools.calendar.dao;

import android.content.Context;

import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcEvent;

import java.util.Date;
import java.util.List;

public interface CalendarDao {
    void insertEvent(Context context, UcEvent event);
    void updateEvent(Context context, UcEvent event);
    void updateCalendar(Context context, UcCalendar calendar);
    void deleteEvent(Context context, UcEvent event);
    void deleteThisRepetition(Context context, UcEvent event, UcEvent after);
    void deleteHereafterRepetition(Context context, UcEvent event);
    List<UcCalendar> selectAllCalendars(Context context);
    /**
     * aclArray is varargs, so callers may pass any number of access levels, but at least one is
     * required.
     */
    List<UcCalendar> selectCalendarsByACL(Context context, int... aclArray);
    UcCalendar selectCalendarById(Context context, int id);
    List<UcEvent> selectEvents(Context context, Date startDate, Date endDate);
    /**
     * Event ids are long while calendar ids are int, so callers must not mix the two lookups.
     */
    UcEvent selectEventById(Context context, long eventId);
}
