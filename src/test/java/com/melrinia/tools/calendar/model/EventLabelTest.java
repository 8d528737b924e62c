/*
 * Checks EventLabel's static helpers and its Parcelable form. It covers how many cells a label may
 * span before its week row ends, the sort order of labels within a day, and that a parcel round
 * trip keeps unset original dates null.
 */
package com.melrinia.tools.calendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EventLabelTest {

    @Test
    public void labelLengthStopsAtTheWeekEnd() {
        // Sunday start (1): from Friday (6) two cells are left in the row.
        assertEquals(2, EventLabel.calculateLabelLength(5, Calendar.FRIDAY, 1));
        // With a Sunday start, Sunday is the first cell, so all three days fit.
        assertEquals(3, EventLabel.calculateLabelLength(3, Calendar.SUNDAY, 1));
        // Monday start (2): Sunday is the last cell, Monday the first of seven.
        assertEquals(1, EventLabel.calculateLabelLength(4, Calendar.SUNDAY, 2));
        // Monday is the first of seven cells, so ten days are cut to 7.
        assertEquals(7, EventLabel.calculateLabelLength(10, Calendar.MONDAY, 2));
        // With a Monday start, Saturday is the sixth cell, which leaves two: min(9, 2) = 2.
        assertEquals(2, EventLabel.calculateLabelLength(9, Calendar.SATURDAY, 2));
    }

    /**
     * Leaves the original start unset when null is given, which the parcel test relies on.
     */
    private static EventLabel label(long id, boolean allDay, long start, Long origStart) {
        EventLabel l = new EventLabel();
        l.setEventId(id);
        l.setAllDay(allDay);
        l.setStart(new Date(start));
        if (origStart != null) {
            l.setOrigStart(new Date(origStart));
        }
        return l;
    }

    @Test
    public void sortPutsAllDayFirstThenRealStart() {
        ArrayList<EventLabel> list = new ArrayList<>();
        list.add(label(1, false, 5000, null));
        list.add(label(2, false, 9000, 1000L)); // a continuation that really began earlier
        list.add(label(3, true, 9000, null));
        list.add(label(4, false, 5000, null));
        // All-day label 3 comes first. Label 2 sorts by its original start of 1000, ahead of the
        // 5000 starts of labels 1 and 4, which keep their insertion order.
        EventLabel.sortAscByStartDate(list);
        assertEquals(3, list.get(0).getEventId());
        assertEquals(2, list.get(1).getEventId());
        assertEquals(1, list.get(2).getEventId());
        assertEquals(4, list.get(3).getEventId());
    }

    @Test
    public void parcelKeepsUnsetOriginalDatesUnset() {
        EventLabel l = label(1, false, 5000, null);
        l.setEnd(new Date(9000));
        Parcel p = Parcel.obtain();
        l.writeToParcel(p, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before reading.
        p.setDataPosition(0);
        EventLabel read = EventLabel.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(new Date(9000), read.getEnd());
        assertNull(read.getOrigEnd());
        // A label with no original dates is expected not to count as multi-day.
        assertFalse(read.isMultiDayEventLabel());
    }
}
