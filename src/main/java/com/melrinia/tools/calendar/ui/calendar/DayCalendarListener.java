/*
 * Receives a day view's event selection plus the inherited fling callbacks.
 */
package com.melrinia.tools.calendar.ui.calendar;

import com.melrinia.tools.calendar.model.DateInfo;

public interface DayCalendarListener extends CalendarGestureListener {

    void eventSelected(long eventId, DateInfo dateInfo);

}
