/*
 * Day-view callbacks: fling gestures plus notice that an event was picked on a date.
 */
package com.melrinia.tools.calendar;

import com.melrinia.tools.calendar.model.DateInfo;

public interface DayCalendarListener extends CalendarGestureListener {

	void eventSelected(long eventId, DateInfo dateInfo);

}
