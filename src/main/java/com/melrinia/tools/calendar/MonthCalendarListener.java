/*
 * Month-view callbacks: inherited flings plus date selection, cell height changes and
 * gesture-driven event creation at a date.
 */
package com.melrinia.tools.calendar;

import com.melrinia.tools.calendar.model.DateInfo;

public interface MonthCalendarListener extends CalendarGestureListener {

	void dateSelected(DateInfo dateInfo);

	void cellHeightChanged();

	void gestureAddEventAt(DateInfo dateInfo);

}
