/*
 * Callbacks for horizontal fling gestures on a calendar view.
 */
package com.melrinia.tools.calendar.ui.calendar;

public interface CalendarGestureListener {

    void onFlingLeft();

    void onFlingRight();
}
