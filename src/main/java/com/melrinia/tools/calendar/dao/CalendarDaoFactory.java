/*
 * Always returns a new CalendarDao_API14 as the CalendarDao implementation.
 */
package com.melrinia.tools.calendar.dao;

public class CalendarDaoFactory {
    public static CalendarDao newInstance(){
        return new CalendarDao_API14();
    }
}
