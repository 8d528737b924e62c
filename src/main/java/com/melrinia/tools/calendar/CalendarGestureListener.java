/*
 * Callback contract for horizontal fling gestures, one method per swipe direction.
 */
package com.melrinia.tools.calendar;

public interface CalendarGestureListener {

	void onFlingRight();

	void onFlingLeft();

}
