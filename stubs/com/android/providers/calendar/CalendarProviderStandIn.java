/*
 * Routes each uri through one matcher to a table or view, and rebuilds the Instances table from
 * the events on every instances query before reading it.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.util.Duration;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the phone's Calendar Provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps calendars, events, reminders and colors in an in-memory SQLite database, with the
 * CalendarContract columns the app's DAOs use, and computes instances/when/BEGIN/END from the
 * events. It is not declared in the manifest: tests and the start register it with
 * Robolectric.setupContentProvider. Sync-adapter query parameters are accepted and not needed.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4,
            REMINDERS = 5, REMINDER_ID = 6, COLORS = 7, INSTANCES = 8;
    private static final String[] TABLES = {null, "Calendars", "Calendars", "Events", "Events",
            "Reminders", "Reminders", "Colors", "Colors"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENT_ID);
        MATCHER.addURI(a, "reminders", REMINDERS);
        MATCHER.addURI(a, "reminders/#", REMINDER_ID);
        MATCHER.addURI(a, "colors", COLORS);
        MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT,"
                        + " account_type TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                        + " calendar_access_level INTEGER, sync_events INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER,"
                        + " dtend INTEGER, duration TEXT, eventTimezone TEXT,"
                        + " allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                        + " rrule TEXT, eventColor_index TEXT)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
                db.execSQL("CREATE TABLE Colors (_id INTEGER PRIMARY KEY, account_name TEXT,"
                        + " account_type TEXT, data TEXT, color_type INTEGER, color_index TEXT,"
                        + " color INTEGER)");
                db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                        + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER,"
                        + " startMinute INTEGER, endMinute INTEGER)");
                // As on a phone, an event's reminders go with it.
                db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON Events BEGIN"
                        + " DELETE FROM Reminders WHERE event_id = old._id; END");
                // The event colour is the account's colour of the event's colour key.
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*, (SELECT Colors.color"
                        + " FROM Colors JOIN Calendars ON Colors.account_name = Calendars.account_name"
                        + " AND Colors.account_type = Calendars.account_type"
                        + " WHERE Calendars._id = Events.calendar_id AND Colors.color_type = "
                        + CalendarContract.Colors.TYPE_EVENT
                        + " AND Colors.color_index = Events.eventColor_index) AS eventColor FROM Events");
                db.execSQL("CREATE VIEW view_instances AS SELECT Instances.*, calendar_id, title,"
                        + " description, eventLocation, dtstart, dtend, duration, eventTimezone, allDay,"
                        + " hasAlarm, rrule, eventColor_index, eventColor, account_name, account_type,"
                        + " calendar_displayName, calendar_color, calendar_access_level, sync_events"
                        + " FROM Instances JOIN view_events ON Instances.event_id = view_events._id"
                        + " JOIN Calendars ON view_events.calendar_id = Calendars._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = match == EVENTS || match == EVENT_ID ? "view_events" : TABLES[match];
        if (match == INSTANCES) {
            expandInstances(db, Long.parseLong(uri.getPathSegments().get(2)),
                    Long.parseLong(uri.getPathSegments().get(3)));
            table = "view_instances";
        }
        if (isItem(match)) {
            selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Fills the window now, before a later query refills the Instances table.
        c.getCount();
        return c;
    }

    /**
     * Refills Instances with the occurrences of every event that overlap begin..end: one for a
     * single event, one per RRULE occurrence (from DTSTART in EVENT_TIMEZONE) lasting DURATION for
     * a repeating one.
     */
    private void expandInstances(SQLiteDatabase db, long begin, long end) {
        db.beginTransaction();
        try {
            db.delete("Instances", null, null);
            Cursor c = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration",
                    "eventTimezone", "allDay", "rrule"}, null, null, null, null, null);
            while (c.moveToNext()) {
                long start = c.getLong(1);
                TimeZone tz = c.getInt(5) != 0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
                // Only RRULE is read; the phone's provider also applies EXDATE, RDATE and
                // exception events, which this stub ignores.
                if (c.isNull(6)) {
                    long stop = c.isNull(2) ? start + Duration.parse(c.getString(3)).toMillis() : c.getLong(2);
                    addInstance(db, c.getLong(0), start, stop, begin, end, tz);
                    continue;
                }
                long length = c.isNull(3) ? 0 : Duration.parse(c.getString(3)).toMillis();
                ParseContext ctx = new ParseContext();
                ctx.setVersion(ICalVersion.V2_0);
                DateIterator it = new RecurrenceRuleScribe()
                        .parseText(c.getString(6), null, new ICalParameters(), ctx)
                        .getDateIterator(new Date(start), TimeZone.getTimeZone(c.getString(4)));
                while (it.hasNext()) {
                    long occurrence = it.next().getTime();
                    if (occurrence > end) {
                        break;
                    }
                    addInstance(db, c.getLong(0), occurrence, occurrence + length, begin, end, tz);
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void addInstance(SQLiteDatabase db, long eventId, long start, long stop, long begin,
                             long end, TimeZone tz) {
        // Same range test as the phone's provider: begin <= END and end >= BEGIN.
        if (start > end || stop < begin) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("begin", start);
        v.put("end", stop);
        long startLocal = start + tz.getOffset(start), stopLocal = stop + tz.getOffset(stop);
        v.put("startDay", Math.floorDiv(startLocal, 86400000L) + 2440588);
        v.put("endDay", Math.floorDiv(stopLocal, 86400000L) + 2440588);
        v.put("startMinute", Math.floorMod(startLocal, 86400000L) / 60000);
        v.put("endMinute", Math.floorMod(stopLocal, 86400000L) / 60000);
        db.insert("Instances", null, v);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No column check here: the phone's provider rejects an event without DTSTART, a time zone
        // or an end, while this stub stores whatever values it is given.
        long id = helper.getWritableDatabase().insert(TABLES[match(uri)], null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (isItem(match)) {
            selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        }
        return helper.getWritableDatabase().update(TABLES[match], values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (isItem(match)) {
            selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        }
        return helper.getWritableDatabase().delete(TABLES[match], selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // As on a phone, so that a VIEW intent with only the uri resolves to the event screen.
        int match = MATCHER.match(uri);
        return match == EVENT_ID ? "vnd.android.cursor.item/event"
                : match == EVENTS ? "vnd.android.cursor.dir/event" : null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    private static boolean isItem(int match) {
        return match == CALENDAR_ID || match == EVENT_ID || match == REMINDER_ID;
    }
}
