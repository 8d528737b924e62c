/*
 * Holds the calendar screen's type, current date, events, per-day event lists and label cache in a
 * ViewModel so they outlive configuration changes; callers read and write the public fields
 * directly.
 */
package com.melrinia.tools.calendar.ui.calendar;

import androidx.lifecycle.ViewModel;

import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;
import com.melrinia.tools.calendar.model.UcEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarViewModel  extends ViewModel  {

    public int calendarType;
    public DateInfo currentDate;
    public List<UcEvent> events;
    public Map<String, List<UcEvent>> dayEventMap = new HashMap<>();
    public Map<String, List<EventLabel>> eventLabelCache = new HashMap<>();

}
