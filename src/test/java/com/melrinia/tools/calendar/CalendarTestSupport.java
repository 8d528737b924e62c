/*
 * setUpLocalCalendar prepares the provider side for tests that read or write calendar data.
 * Callers run it before DAO calls or activities that use CalendarContract, and match rows by its
 * returned id and by ACCOUNT.
 */
package com.melrinia.tools.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.android.providers.calendar.CalendarProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the phone's part for tests: registers the Calendar Provider stand-in, grants the calendar
 * permissions and adds one local calendar that the user owns.
 */
public class CalendarTestSupport {

    /**
     * The same name goes into the row and into the insert URI's query parameters, and tests
     * compare a calendar's sync account against it.
     */
    public static final String ACCOUNT = "local";

    /**
     * @return the id of the local calendar
     */
    public static long setUpLocalCalendar() {
        Application app = RuntimeEnvironment.getApplication();
        // Registration comes first, because the insert below goes through the content resolver to
        // this authority.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, ACCOUNT);
        cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, "カレンダー");
        cv.put(Calendars.CALENDAR_COLOR, 0xFF3F51B5);
        // Owner access is what selectCalendarsByACL with CAL_ACCESS_OWNER selects.
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        // The URI marks the caller as a sync adapter and names the account, as the Calendar
        // Provider contract requires for sync-adapter writes to Calendars; the new row's id is
        // taken from the end of the returned URI.
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI
                .buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build(), cv));
    }
}
