/*
 * Robolectric tests that drive EventActivity through its pickers, list dialogs and toolbar menu,
 * then check what it writes to the calendar provider: new, edited, copied, moved and deleted
 * events, repeating series cut by the update or delete dialog, reminders, colours and view
 * intents. Each test seeds calendars and events straight through the content resolver. It opens
 * the screen with open() or openOccurrence() and reads back rows, or the March 2026 instances a
 * CalendarDao returns, as short strings such as "2:毎日 3:毎日 ". Dialog fragments are found by their
 * tags, and the main looper is idled after every tap because the screen shows dialogs and applies
 * choices as posted work. Local times are built in the default zone, which setUp sets to Tokyo and
 * tearDown restores.
 */
package com.melrinia.tools.calendar.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarTestSupport;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.dao.CalendarDao;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.ui.calendar.MainActivity;
import com.melrinia.tools.calendar.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    /**
     * The application whose content resolver every helper inserts into and queries.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before setUp changes the default, so tearDown can put
     * the JVM-wide zone back for later test classes.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Id of the local calendar setUp creates; rows stored by the screen in that calendar are
     * expected back with this CALENDAR_ID.
     */
    private long calId;
    /** Drives the last screen that open() started. */
    private ActivityController<EventActivity> controller;

    @Before
    public void setUp() {
        // The app's home zone, whose offset the all-day dates are stored against.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        calId = CalendarTestSupport.setUpLocalCalendar();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void createSavesWhatThePickersSetAndSaveWaitsForAValidEvent() {
        // Creates two more calendars on separate local accounts. The account of the second is
        // marked off in the sync state below, so the calendar list that counts two leaves it out.
        long work = calendar("仕事", "work", Calendars.CAL_ACCESS_OWNER);
        calendar("休止", "off", Calendars.CAL_ACCESS_OWNER);
        AppSettings settings = AppSettings.getInstance(app);
        // The new-event screen starts on this default calendar, as the first assertion after
        // opening shows.
        settings.setDefaultCalendarId((int) work);
        settings.setSyncAccountState(new HashMap<>(Collections.singletonMap(
                CalendarContract.ACCOUNT_TYPE_LOCAL + ":off", false)));
        settings.save(app);
        // One event colour for the local account. Its key "7" is what the saved row must carry
        // after a cell of the colour grid is tapped.
        ContentValues color = new ContentValues();
        color.put(Colors.ACCOUNT_NAME, CalendarTestSupport.ACCOUNT);
        color.put(Colors.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        color.put(Colors.COLOR_TYPE, Colors.TYPE_EVENT);
        color.put(Colors.COLOR_KEY, "7");
        color.put(Colors.COLOR, 0xFF33B679);
        app.getContentResolver().insert(Colors.CONTENT_URI, color);

        EventActivity a = open(new Intent(app, EventActivity.class)
                .putExtra(EventActivity.START_DATE, new DateInfo(2026, 3, 10)));
        assertEquals("仕事", text(a, R.id.event_cal_name));
        // The calendar list holds the enabled calendars only; the first one is the local one.
        RecyclerView calendars = list(a, R.id.event_calendars_layout, "dialog_select_calendar");
        assertEquals(2, calendars.getAdapter().getItemCount());
        choose(calendars, 0);
        assertEquals("カレンダー", text(a, R.id.event_cal_name));
        a.findViewById(R.id.event_color_layout).performClick();
        idle();
        GridView colors = dialog(a, "select_event_color").getDialog().findViewById(R.id.colors_grid);
        // getView builds the cell outside any layout, so its colour view is clicked directly
        // rather than through the grid's item click.
        colors.getAdapter().getView(1, null, colors).findViewById(R.id.cal_color).performClick();
        // Row 3 of the reminder list must store a 10-minute reminder, and row 2 of the repetition
        // list a weekly rule, as the final assertions check.
        choose(list(a, R.id.event_alarm_layout, "dialog_select_reminder"), 3);
        choose(list(a, R.id.event_repeat_layout, "dialog_select_rrule"), 2);
        a.findViewById(R.id.event_repeat_until_btn).performClick();
        AlertDialog until = ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months count from zero, so month 2 is March and the series runs until 31
        // March.
        find(until.getWindow().getDecorView(), DatePicker.class, null).updateDate(2026, 2, 31);
        ok(until);
        ((TextView) a.findViewById(R.id.event_location_field)).setText("東京駅");
        ((TextView) a.findViewById(R.id.event_notes_field)).setText("資料を持参");

        MenuItem save = toolbar(a).getMenu().findItem(R.id.menu_save);
        // Save stays disabled while the title is empty.
        assertFalse(save.isEnabled());
        ((TextView) a.findViewById(R.id.event_title_field)).setText("会議");
        assertTrue(save.isEnabled());
        // An end of 8:00 falls before the 9:00 start, which disables save again; an end of 11:30
        // enables it.
        pickTime(a, R.id.event_end_time_btn, "dialog_end_time", 8, 0);
        assertFalse(save.isEnabled());
        pickTime(a, R.id.event_end_time_btn, "dialog_end_time", 11, 30);
        assertTrue(save.isEnabled());
        // The start date moves after the weekly rule was chosen, and the stored BYDAY=WE shows the
        // rule follows it: 11 March 2026 is a Wednesday, while the opening date, the 10th, is a
        // Tuesday. The 9:00 start time is kept.
        pickDate(a, R.id.event_start_date_btn, "dialog_start_date", 2026, 3, 11);

        toolbar(a).getMenu().performIdentifierAction(R.id.menu_save, 0);
        assertEquals(EventActivity.RESULT_CREATE, shadowOf(a).getResultCode());
        assertEquals(1, AppSettings.getInstance(app).getCreateEventCount());
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.TITLE,
                Events.CALENDAR_ID, Events.DTSTART, Events.DURATION, Events.RRULE, Events.EVENT_COLOR_KEY,
                Events.EVENT_LOCATION, Events.DESCRIPTION, Events._ID}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("会議", c.getString(0));
            assertEquals(calId, c.getLong(1));
            assertEquals(at(2026, 3, 11, 9, 0), c.getLong(2));
            // 9:00 to 11:30 is 150 minutes, or 9000 seconds, stored as a DURATION because the
            // event repeats.
            assertEquals("P9000S", c.getString(3));
            assertTrue(c.getString(4), c.getString(4).contains("FREQ=WEEKLY;"));
            assertTrue(c.getString(4), c.getString(4).contains("BYDAY=WE;"));
            assertTrue(c.getString(4), c.getString(4).contains(
                    "UNTIL=" + DateUtil.stringUTCFormat(new Date(at(2026, 3, 31, 23, 59) + 59000)) + ";"));
            assertEquals("7", c.getString(5));
            assertEquals("東京駅", c.getString(6));
            assertEquals("資料を持参", c.getString(7));
            // The reminder is looked up by the id of the event read from this same row.
            assertEquals(10, reminderMinutes(c.getLong(8)));
        }
    }

    @Test
    public void editUpdatesASingleEventMadeAllDayWithItsReminder() {
        long id = insert(calId, "打合せ", at(2026, 3, 10, 9, 0), null);
        EventActivity a = openOccurrence(id, 10);
        ((TextView) a.findViewById(R.id.event_title_field)).setText("研修");
        ((CheckBox) a.findViewById(R.id.event_all_day_ckbox)).setChecked(true);
        a.findViewById(R.id.event_alarm_layout).performClick();
        idle();
        AlertDialog reminder = (AlertDialog) dialog(a, "dialog_select_all_day_reminder").getDialog();
        ((RadioGroup) reminder.findViewById(R.id.reminder_radio_group)).check(R.id.radio_btn_2);
        ok(reminder);
        // For an all-day event the reminder counts back from the day's midnight. One day before at
        // 9:00 is 24 h − 9 h = 15 h, which the last assertion reads as 900 minutes.
        assertEquals("1日前 (9:00)", text(a, R.id.event_alarm));

        toolbar(a).getMenu().performIdentifierAction(R.id.menu_update, 0);
        assertEquals(EventActivity.RESULT_UPDATE, shadowOf(a).getResultCode());
        try (Cursor c = event(id, Events.TITLE, Events.ALL_DAY, Events.DTSTART, Events.DTEND)) {
            assertEquals("研修", c.getString(0));
            assertEquals(1, c.getInt(1));
            // All-day bounds are stored as UTC midnights one day apart, even though the event was
            // made in Tokyo time.
            assertEquals(utc(2026, 3, 10), c.getLong(2));
            assertEquals(utc(2026, 3, 11), c.getLong(3));
        }
        assertEquals(900, reminderMinutes(id));
    }

    @Test
    public void updateOfARepeatingEventAppliesToAllOrThisAndFollowingOrOnlyThis() {
        // Entry i is the expected result for choice i. Choice 0 changes the whole series, 1 the
        // occurrence on the 4th and the ones after it, and 2 only the 4th.
        String[] expected = {
                "2:変更 3:変更 4:変更 5:変更 ",
                "2:毎日 3:毎日 4:変更 5:変更 ",
                "2:毎日 3:毎日 4:変更 5:毎日 "};
        for (int choice = 0; choice < 3; choice++) {
            // A fresh series for each round, because the previous round deletes every event at its
            // end.
            long id = insert(calId, "毎日", at(2026, 3, 2, 9, 0), "FREQ=DAILY;");
            EventActivity a = openOccurrence(id, 4);
            ((TextView) a.findViewById(R.id.event_title_field)).setText("変更");
            chooseInRepetitionDialog(a, R.id.menu_update, "upd_dialog", choice);
            assertEquals(EventActivity.RESULT_UPDATE, shadowOf(a).getResultCode());
            assertEquals(expected[choice], days(2, 5));
            app.getContentResolver().delete(Events.CONTENT_URI, null, null);
        }
    }

    @Test
    public void theStoredRepetitionIsTheLastOneChosen() {
        // Chooses yearly, then monthly. Only the last choice may reach the stored rule, so no
        // BYMONTH from the yearly choice may remain.
        EventActivity a = newEventOn17June(5, 4);
        assertEquals(a.getString(R.string.every_month), text(a, R.id.event_repeat));
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_save, 0);
        assertFalse(storedRule(), storedRule().contains("BYMONTH="));
        assertEquals("6/17 7/17 8/17 ", monthDays(at(2026, 6, 1, 0, 0), at(2026, 8, 31, 23, 59)));
    }

    @Test
    public void aMonthlyRepetitionFollowsTheStartDate() {
        EventActivity a = newEventOn17June(4);
        // Moving the start to the 18th after monthly was chosen must move the rule's day of the
        // month too.
        pickDate(a, R.id.event_start_date_btn, "dialog_start_date", 2026, 6, 18);
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_save, 0);
        assertTrue(storedRule(), storedRule().contains("BYMONTHDAY=18;"));
        assertEquals("6/18 7/18 8/18 ", monthDays(at(2026, 6, 1, 0, 0), at(2026, 8, 31, 23, 59)));
    }

    @Test
    public void aRuleTheDialogCannotMakeKeepsItsDaysWhenTheWholeSeriesMoves() {
        // Three weekdays in one rule cannot be made in the repetition list, so the row shows
        // unknown. 2 March 2026 is a Monday, so the instances fall on the 2nd, 4th and 6th.
        long id = insert(calId, "週3", at(2026, 3, 2, 9, 0), "FREQ=WEEKLY;BYDAY=MO,WE,FR;");
        EventActivity a = openOccurrence(id, 4);
        assertEquals(a.getString(R.string.unknown), text(a, R.id.event_repeat));
        pickTime(a, R.id.event_start_time_btn, "dialog_start_time", 10, 30);
        chooseInRepetitionDialog(a, R.id.menu_update, "upd_dialog", 0);
        assertTrue(storedRule(), storedRule().contains("BYDAY=MO,WE,FR;"));
        assertEquals("2:週3 4:週3 6:週3 ", days(2, 6));
        // Every instance takes the new start time and keeps its own day.
        for (UcEvent e : occurrences(2, 6)) {
            assertEquals(DateUtil.setHMS(10, 30, 0, e.getStart()), e.getStart());
        }
    }

    @Test
    public void aRepeatingEventOpenedByItsUriEndsAfterItsDurationAndUpdatesWhole() {
        long id = insert(calId, "毎日", at(2026, 3, 2, 9, 0), "FREQ=DAILY;");
        // Opened by uri rather than from an occurrence, the end is derived from DTSTART and the
        // one-hour duration: the same day at 10:00.
        EventActivity a = open(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, id)));
        assertEquals(text(a, R.id.event_start_date_btn), text(a, R.id.event_end_date_btn));
        assertEquals("AM 10:00", text(a, R.id.event_end_time_btn));
        ((TextView) a.findViewById(R.id.event_title_field)).setText("変更");
        chooseInRepetitionDialog(a, R.id.menu_update, "upd_dialog", 0);
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.DURATION},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            // The whole-series update keeps the stored one-hour duration.
            assertEquals("P3600S", c.getString(0));
        }
        assertEquals("2:変更 3:変更 ", days(2, 3));
    }

    @Test
    public void anAllDaySeriesCutBeforeAnOccurrenceKeepsItsLength() {
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calId);
        cv.put(Events.TITLE, "終日");
        // The all-day series starts at UTC midnight and lasts one day.
        cv.put(Events.DTSTART, utc(2026, 3, 2));
        cv.put(Events.DURATION, "P86400S");
        cv.put(Events.ALL_DAY, 1);
        cv.put(Events.RRULE, "FREQ=DAILY;");
        cv.put(Events.EVENT_TIMEZONE, "UTC");
        long id = ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, cv));
        // Updating from an occurrence on and deleting from one on cut the series before it.
        for (int menu : new int[]{R.id.menu_update, R.id.menu_delete}) {
            // The update cuts the series before the 5th, so the delete opens the 4th, the last day
            // left in the shortened series. Each cut must keep the one-day duration.
            EventActivity a = openOccurrence(id, menu == R.id.menu_update ? 5 : 4);
            chooseInRepetitionDialog(a, menu, menu == R.id.menu_update ? "upd_dialog" : "del_dialog", 1);
            try (Cursor c = event(id, Events.DURATION)) {
                assertEquals("P86400S", c.getString(0));
            }
        }
    }

    @Test
    public void aChangeOfCalendarMovesTheEventAndARepeatingOneWhole() {
        long work = calendar("仕事", "work", Calendars.CAL_ACCESS_OWNER);
        long single = insert(calId, "単発", at(2026, 3, 4, 9, 0), null);
        long daily = insert(calId, "毎日", at(2026, 3, 2, 9, 0), "FREQ=DAILY;");
        for (long id : new long[]{single, daily}) {
            EventActivity a = openOccurrence(id, 4);
            // Row 1 is the work calendar, after the local one.
            choose(list(a, R.id.event_calendars_layout, "dialog_select_calendar"), 1);
            toolbar(a).getMenu().performIdentifierAction(R.id.menu_update, 0);
            idle();
            if (id == daily) {
                // OK with nothing chosen stores nothing and leaves the screen open.
                ok((AlertDialog) dialog(a, "upd_dialog").getDialog());
                assertFalse(a.isFinishing());
                // Only the single event has moved so far.
                assertEquals(1, count(Events.CALENDAR_ID + "=" + work));
                chooseInRepetitionDialog(a, R.id.menu_update, "upd_dialog", 0);
            }
            assertEquals(EventActivity.RESULT_UPDATE, shadowOf(a).getResultCode());
        }
        assertEquals(0, count(Events.CALENDAR_ID + "=" + calId));
        assertEquals(2, count(Events.CALENDAR_ID + "=" + work));
        // Both events now belong to the work calendar, and the series still has all its days.
        assertEquals("2:毎日 3:毎日 4:単発 4:毎日 5:毎日 ", days(2, 5));
    }

    @Test
    public void theCalendarChangeDialogStillOffersOnlyTheMoveAfterTheScreenTurns() {
        calendar("仕事", "work", Calendars.CAL_ACCESS_OWNER);
        EventActivity a = openOccurrence(insert(calId, "毎日", at(2026, 3, 2, 9, 0), "FREQ=DAILY;"), 4);
        choose(list(a, R.id.event_calendars_layout, "dialog_select_calendar"), 1);
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_update, 0);
        idle();
        controller.recreate();
        idle();
        // The restored dialog still lists a single choice, because a change of calendar can only
        // move the whole series.
        assertEquals(1, ((AlertDialog) dialog(controller.get(), "upd_dialog").getDialog()).getListView().getCount());
    }

    @Test
    public void copySavesASecondEvent() {
        long id = insert(calId, "定例", at(2026, 3, 10, 9, 0), null);
        EventActivity a = openOccurrence(id, 10);
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_copy, 0);
        // Copy turns the screen into a new event, titled event_copied, so save inserts a second
        // row and the original stays.
        assertEquals(a.getString(R.string.event_copied), toolbar(a).getTitle().toString());
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_save, 0);
        assertEquals(EventActivity.RESULT_CREATE, shadowOf(a).getResultCode());
        assertEquals("10:定例 10:定例 ", days(10, 10));
    }

    @Test
    public void deleteAsksFirstAndCutsARepeatingEventAsChosen() {
        long id = insert(calId, "単発", at(2026, 3, 4, 9, 0), null);
        EventActivity a = openOccurrence(id, 4);
        // A single event gets a plain confirmation dialog, not the repetition dialog.
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(EventActivity.RESULT_DELETE, shadowOf(a).getResultCode());
        assertEquals(0, count(null));

        // Choice 0 deletes the whole series, 1 the 4th and every later day, and 2 only the 4th.
        String[] expected = {"", "2:毎日 3:毎日 ", "2:毎日 3:毎日 5:毎日 "};
        for (int choice = 0; choice < 3; choice++) {
            id = insert(calId, "毎日", at(2026, 3, 2, 9, 0), "FREQ=DAILY;");
            a = openOccurrence(id, 4);
            chooseInRepetitionDialog(a, R.id.menu_delete, "del_dialog", choice);
            assertEquals(EventActivity.RESULT_DELETE, shadowOf(a).getResultCode());
            assertEquals(expected[choice], days(2, 5));
            app.getContentResolver().delete(Events.CONTENT_URI, null, null);
        }
    }

    @Test
    public void mapAndUrlButtonsSendTheirViewIntents() {
        ContentValues cv = new ContentValues();
        cv.put(Events.EVENT_LOCATION, "東京駅 丸の内");
        // Two links in the description make the url button offer a chooser.
        cv.put(Events.DESCRIPTION, "http://a.example/x https://b.example/y");
        long id = insert(calId, "外出", at(2026, 3, 10, 9, 0), null);
        // Location and description are added by an update, since insert() only sets the title,
        // times and time zone.
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, id), cv, null, null);
        EventActivity a = openOccurrence(id, 10);

        a.findViewById(R.id.event_open_location_btn).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The location is sent as a geo query with the text percent-encoded.
        assertEquals("geo:0,0?q=" + Uri.encode("東京駅 丸の内"), map.getDataString());

        a.findViewById(R.id.event_open_url_btn).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals("https://b.example/y", shadowOf(a).getNextStartedActivity().getDataString());

        ((TextView) a.findViewById(R.id.event_notes_field)).setText("詳細 https://c.example/");
        // With the notes edited to hold a single link, the button opens it without a chooser; it
        // reads the field's current text, not the stored row.
        a.findViewById(R.id.event_open_url_btn).performClick();
        Intent url = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://c.example/", url.getDataString());
    }

    @Test
    public void aViewUriOpensTheEventAndAReadOnlyCalendarsEventOpensReadOnly() {
        long id = insert(calId, "閲覧", at(2026, 3, 10, 9, 0), null);
        // As a notification or another app sends it: the uri alone, its type told by the provider.
        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, id));
        // resolveType asks the provider for the event's MIME type, so the manifest's intent filter
        // is matched against the same data and type another sender would use.
        view.setDataAndType(view.getData(), view.resolveType(app.getContentResolver()));
        ResolveInfo target = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(EventActivity.class.getName(), target.activityInfo.name);
        EventActivity a = open(view);
        assertEquals("閲覧", text(a, R.id.event_title_field));
        assertTrue(toolbar(a).getMenu().findItem(R.id.menu_update).isVisible());

        // A calendar with read access only.
        long holidays = calendar("祝日", "holidays", Calendars.CAL_ACCESS_READ);
        id = insert(holidays, "祝日", at(2026, 3, 20, 0, 0), null);
        a = openOccurrence(id, 20);
        assertEquals(a.getString(R.string.read_only), toolbar(a).getTitle().toString());
        // An event in a read-only calendar shows no menu items at all.
        assertEquals(0, toolbar(a).getMenu().size());
    }

    @Test
    public void afterMoreThanThreeCreatedEventsTheMainScreenAsksForTheSurveyThenTheReview() {
        // Runs AsyncTasks inline so the main screen's background work finishes within each call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSettings settings = AppSettings.getInstance(app);
        // Starting at 2, the first create brings the counter to 3, which does not yet trigger the
        // survey.
        settings.setCreateEventCount(2);
        settings.save(app);
        createFrom(main);
        assertNull(ShadowDialog.getLatestDialog());

        // The next create takes the counter past three, shows the survey and resets the counter to
        // 0.
        createFrom(main);
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        assertEquals(0, AppSettings.getInstance(app).getCreateEventCount());
        // Tapping the "very good" answer must record survey result 1.
        find(survey.getWindow().getDecorView(), Button.class, app.getString(R.string.in_app_review_verygood)).performClick();
        assertEquals(1, AppSettings.getInstance(app).getUserSurveyResult());

        idle();
        settings = AppSettings.getInstance(app);
        // With the survey answered, the next time the counter passes three the review flow is
        // requested instead of the survey.
        settings.setCreateEventCount(3);
        settings.save(app);
        ShadowLog.clear();
        createFrom(main);
        // With no Play Store here, the review library answers the request with an error.
        assertTrue(ShadowLog.getLogsForTag("UcCalendar").stream()
                .anyMatch(log -> log.msg.startsWith("Error in requestReviewFlow")));
        // No new dialog was shown: the latest is still the survey, now dismissed.
        assertSame(survey, ShadowDialog.getLatestDialog());
        assertFalse(survey.isShowing());
        assertEquals(0, AppSettings.getInstance(app).getCreateEventCount());
        // One event was saved by each of the three creates.
        assertEquals(3, count(null));
    }

    /** Adds an event from the main screen's add button and hands the result back to it. */
    private void createFrom(MainActivity main) {
        main.findViewById(R.id.add_event_button).performClick();
        // Takes the intent the main screen started for a result, so this same request can be
        // answered below.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        EventActivity a = open(request);
        ((TextView) a.findViewById(R.id.event_title_field)).setText("予定");
        toolbar(a).getMenu().performIdentifierAction(R.id.menu_save, 0);
        // Hands the screen's result code back to the main screen, as if the event screen had
        // finished, and idles so the main screen can react.
        shadowOf(main).receiveResult(request, shadowOf(a).getResultCode(), null);
        idle();
    }

    /**
     * Creates, starts and resumes the screen, then runs its posted work. The controller is kept so
     * that a test can call recreate().
     */
    private EventActivity open(Intent intent) {
        controller = Robolectric.buildActivity(EventActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static Toolbar toolbar(EventActivity a) {
        return a.findViewById(R.id.toolbar);
    }

    /**
     * Runs every task queued on the main looper, including dialog shows and click handlers the
     * screen posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment has that tag.
     */
    private static DialogFragment dialog(EventActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A single event gets a one-hour DTEND, and a repeating one a one-hour DURATION instead, the
     * column the calendar provider uses for rows with an RRULE. The time zone is the default one,
     * Tokyo during these tests.
     */
    private long insert(long calendar, String title, long start, String rrule) {
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendar);
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, start);
        if (rrule == null) {
            cv.put(Events.DTEND, start + 3600000);
        } else {
            cv.put(Events.DURATION, "P3600S");
            cv.put(Events.RRULE, rrule);
        }
        cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, cv));
    }

    /** Opens an occurrence as the main screen does: from the day's instances, with its calendar. */
    private EventActivity openOccurrence(long id, int day) {
        // Only an instance of the given event counts; other events on the same day are skipped.
        for (UcEvent e : occurrences(day, day)) {
            if (e.getId() == id) {
                return open(new Intent(app, EventActivity.class).putExtra(EventActivity.EVENT, e));
            }
        }
        throw new AssertionError("no occurrence on " + day);
    }

    private List<UcEvent> occurrences(int from, int to) {
        // Instances from 0:00 on the first day to 23:59 on the last, in March 2026 in the default
        // zone.
        CalendarDao dao = CalendarDaoFactory.newInstance();
        List<UcEvent> events = dao.selectEvents(app, new Date(at(2026, 3, from, 0, 0)),
                new Date(at(2026, 3, to, 23, 59)));
        // Attaches each instance's calendar, so openOccurrence passes the event together with its
        // calendar.
        UcEvent.associateWithCalendar(events, dao.selectAllCalendars(app));
        return events;
    }

    /** A new event on 17 June 2026, with the repetitions chosen in turn (4 monthly, 5 yearly). */
    private EventActivity newEventOn17June(int... repetitions) {
        EventActivity a = open(new Intent(app, EventActivity.class)
                .putExtra(EventActivity.START_DATE, new DateInfo(2026, 6, 17)));
        ((TextView) a.findViewById(R.id.event_title_field)).setText("月例");
        for (int position : repetitions) {
            RecyclerView list = list(a, R.id.event_repeat_layout, "dialog_select_rrule");
            // Scrolls first so the row is laid out, because findViewHolderForAdapterPosition
            // returns null for rows that have no bound view.
            list.scrollToPosition(position);
            idle();
            choose(list, position);
        }
        return a;
    }

    /** The RRULE of the only stored event. */
    private String storedRule() {
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.RRULE},
                null, null, null)) {
            // Fails when no event is stored; only the first row is read.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** The occurrences between two times as "month/day ", in start order. */
    private String monthDays(long from, long to) {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        for (UcEvent e : CalendarDaoFactory.newInstance().selectEvents(app, new Date(from), new Date(to))) {
            cal.setTime(e.getStart());
            // Calendar.MONTH counts from zero, so 1 is added: June prints as 6.
            sb.append(cal.get(Calendar.MONTH) + 1).append('/').append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
        }
        return sb.toString();
    }

    /** The occurrences from day to day of March 2026 as "day:title ", in start order. */
    private String days(int from, int to) {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        for (UcEvent e : occurrences(from, to)) {
            cal.setTime(e.getStart());
            sb.append(cal.get(Calendar.DAY_OF_MONTH)).append(':').append(e.getTitle()).append(' ');
        }
        return sb.toString();
    }

    /**
     * The cursor is returned open on its first row, and callers close it with try-with-resources.
     */
    private Cursor event(long id, String... columns) {
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                columns, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private int count(String selection) {
        // A null selection counts every event in every calendar.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Midnight of the date in UTC, with the month counted from 1; clear() zeroes the time fields
     * before set().
     */
    private static long utc(int y, int m, int d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d);
        return c.getTimeInMillis();
    }

    /**
     * Adds a calendar on a local account with the given access level and returns its new id.
     */
    private long calendar(String name, String account, int access) {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, account);
        cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(Calendars.CALENDAR_COLOR, 0xFFF4511E);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, cv));
    }

    private int reminderMinutes(long eventId) {
        try (Cursor c = app.getContentResolver().query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null)) {
            // Returns -1 when the event has no reminder; if there are several, only the first row
            // is read.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static String text(EventActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the list dialog of a row and returns its list. */
    private static RecyclerView list(EventActivity a, int row, String tag) {
        a.findViewById(row).performClick();
        idle();
        // The list dialogs share the recycler_view id and differ only by their fragment tag.
        return dialog(a, tag).getDialog().findViewById(R.id.recycler_view);
    }

    /** Taps a list row; the dialog closes 300 ms later. */
    private static void choose(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Advances the main looper clock by 300 ms, so the delayed close and the choice it applies
        // both run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The first view of the type, and with the text when one is given. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first, testing the view itself before its children. The text test casts
        // to TextView, so a text may be given only with a TextView type such as Button.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pickDate(EventActivity a, int button, String tag, int y, int m, int d) {
        a.findViewById(button).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) dialog(a, tag).getDialog();
        // m counts from 1 here, so 1 is taken off for the picker.
        dialog.updateDate(y, m - 1, d);
        ok(dialog);
    }

    /** Taps update or delete of a repeating event and takes the choice of the dialog it asks. */
    private static void chooseInRepetitionDialog(EventActivity a, int menu, String tag, int choice) {
        toolbar(a).getMenu().performIdentifierAction(menu, 0);
        idle();
        AlertDialog d = (AlertDialog) dialog(a, tag).getDialog();
        // Checks the choice in the dialog's single-choice list; OK then reads the checked
        // position.
        d.getListView().setItemChecked(choice, true);
        ok(d);
    }

    /** Taps OK; the dialog handles the tap on the main looper. */
    private static void ok(AlertDialog dialog) {
        // Clicks the positive button, then idles, because the dialog handles the click on the main
        // looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(EventActivity a, int button, String tag, int hour, int minute) {
        a.findViewById(button).performClick();
        idle();
        TimePickerDialog d = (TimePickerDialog) dialog(a, tag).getDialog();
        // Hours are given in 24-hour form, as in the 8:00 and 11:30 ends of the first test.
        d.updateTime(hour, minute);
        ok(d);
    }

    /**
     * Local time in the default zone, Tokyo after setUp, with the month counted from 1 and seconds
     * and milliseconds zero. For example, at(2026, 3, 10, 9, 0) is 10 March 2026 at 9:00 in Tokyo.
     */
    private static long at(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c.getTimeInMillis();
    }
}
