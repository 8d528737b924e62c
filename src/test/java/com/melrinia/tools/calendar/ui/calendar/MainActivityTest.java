/*
 * Drives MainActivity through Robolectric as a user would: header buttons, the date picker, touch
 * paths on the month and day views, and swipes on event-list rows, with events written beforehand
 * through CalendarDao. setUp makes month-loading AsyncTasks run inline, and start builds and
 * resumes the activity. click, touch and goTo each end by idling the main looper, so posted work
 * is done before anything is asserted. Tests that need events call setUpLocalCalendar before
 * start, because the activity reads the month while starting. rows and titlesOf then read back
 * what the list shows and what the provider still holds.
 */
package com.melrinia.tools.calendar.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.calendar.CalendarProviderStandIn;
import com.melrinia.tools.calendar.CalendarTestSupport;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.dao.CalendarDao;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;
import com.melrinia.tools.calendar.model.RRule;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.ui.event.EventActivity;
import com.melrinia.tools.calendar.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarDao dao = CalendarDaoFactory.newInstance();
    /**
     * Assigned by start; each test calls start before using it, and a second start replaces it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The month's events load on the calling thread, so each step is done when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Local time in the JVM's default zone, with a 1-based month; seconds and milliseconds are
     * cleared.
     */
    private static Date at(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0);
        return c.getTime();
    }

    /**
     * The rrule text is parsed with RRule.parse; null leaves the event non-repeating.
     */
    private void insert(long calendarId, String title, Date start, Date end, boolean allDay, String rrule) {
        UcEvent e = UcEvent.newDefaultInstance();
        e.setCalendarId((int) calendarId);
        e.setTitle(title);
        e.setStart(start);
        e.setEnd(end);
        e.setAllDay(allDay);
        if (rrule != null) e.setRrule(RRule.parse(rrule));
        dao.insertEvent(context, e);
    }

    private void start() {
        // setup runs the activity through create, start and resume, and the idle afterwards lets
        // its queued work finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Advances the paused main looper's clock by one second, so work posted with a delay up to
        // that time runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String monthName(int month) {
        // Month 3 reads index 2 of the short month names.
        return context.getResources().getStringArray(R.array.month_short)[month - 1];
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks a date in the year/month header's date picker. */
    private void goTo(int y, int m, int d) {
        ((View) activity.findViewById(R.id.year_lbl).getParent()).performClick();
        // Clicking the header opened this picker; updateDate takes a 0-based month.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(y, m - 1, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ViewGroup monthContainer() {
        // The month view sits in the flipper's current page, which changes as months move.
        return (ViewGroup) ((ViewFlipper) activity.findViewById(R.id.month_calendar_flipper)).getCurrentView();
    }

    /** Sends a touch path (x, y pairs) to a view, 10 ms a step. */
    private void touch(View target, float... xy) {
        // All events share one down time and are 10 ms apart. The first is DOWN, the last UP and
        // the rest MOVE, so two equal points make a tap.
        long t = SystemClock.uptimeMillis();
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[2 * i], xy[2 * i + 1], 0);
            target.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    private void fling(boolean left) {
        View c = monthContainer();
        float w = c.getWidth(), y = c.getHeight() / 2f;
        // Points from 90% to 10% of the width swipe leftward and show the next month; the reverse
        // path shows the previous one.
        if (left) touch(c, w * 0.9f, y, w * 0.6f, y, w * 0.3f, y, w * 0.1f, y);
        else touch(c, w * 0.1f, y, w * 0.4f, y, w * 0.7f, y, w * 0.9f, y);
    }

    /** Taps a day of the shown month (weeks start on Sunday). */
    private void tapDay(int day) {
        MonthCalendarView view = (MonthCalendarView) monthContainer().getChildAt(0);
        DateInfo first = view.getFirstDateOfMonth();
        // Cell index from the month's first weekday, 1 for Sunday: March 2024 begins on a Friday
        // (6), so the 12th is 6 - 1 + 12 - 1 = 16, column 2, row 2.
        int index = first.getWeekDay() - 1 + day - 1;
        float x = (index % 7 + 0.5f) * view.getWidth() / 7;
        // Centre of the row minus the container's scroll, because the touch goes to the scrolled
        // container.
        float y = (index / 7 + 0.5f) * view.getCellHeight() - monthContainer().getScrollY();
        touch(monthContainer(), x, y, x, y);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.event_list);
    }

    /** Each shown row of the event list as "days|time|title". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            TextView days = row.findViewById(R.id.event_days);
            // The day-count label is read only when it is visible, so single-day rows start with
            // the separator.
            rows.add((days.getVisibility() == View.VISIBLE ? days.getText() : "") + "|"
                    + ((TextView) row.findViewById(R.id.event_time_lbl)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.event_title_lbl)).getText());
        }
        return rows;
    }

    private void swipeRow(int i) {
        View row = list().getChildAt(i);
        // A left-to-right drag across the whole row, in the list's coordinates.
        float y = row.getTop() + row.getHeight() / 2f, w = list().getWidth();
        touch(list(), 10, y, 30, y, w * 0.3f, y, w * 0.6f, y, w * 0.9f, y, w, y);
    }

    private List<String> titlesOf(int y, int m, int d) {
        List<String> titles = new ArrayList<>();
        // Reads the provider directly, so it shows what is stored rather than what the list shows.
        for (UcEvent e : dao.selectEvents(context, at(y, m, d, 0), at(y, m, d, 23))) titles.add(e.getTitle());
        return titles;
    }

    @Test
    public void startShowsTodaysMonthAskingForPermissionOrWarningOfNoCalendar() {
        start();
        DateInfo today = DateInfo.today();
        assertEquals(String.valueOf(today.getYear()), text(R.id.year_lbl));
        assertEquals(monthName(today.getMonth()), text(R.id.month_lbl));
        // Without the calendar permissions, starting asks for them; the request code is compared
        // as it stands.
        assertEquals(830, shadowOf(activity).getLastRequestedPermission().requestCode);

        // For the second start, the provider and permissions are present but no calendar was
        // inserted, so the alert fragment has to show.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        start();
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertTrue(alert.getDialog().isShowing());
    }

    @Test
    public void monthButtonsAndFlingsMoveTheMonthAndLoadItsEvents() {
        long cal = CalendarTestSupport.setUpLocalCalendar();
        // Both events sit at 9:00 on the 15th, one in the current month and one in the next.
        DateInfo today = DateInfo.today(), next = new DateInfo(today.getYear(), today.getMonth(), 15).nextMonth();
        insert(cal, "今月", at(today.getYear(), today.getMonth(), 15, 9), at(today.getYear(), today.getMonth(), 15, 10), false, null);
        insert(cal, "来月", at(next.getYear(), next.getMonth(), 15, 9), at(next.getYear(), next.getMonth(), 15, 10), false, null);
        start();

        // The month is read on another thread; what the views draw from changes on the main one.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread reader = new Thread(task);
            reader.start();
            try {
                reader.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        CalendarViewModel model = new ViewModelProvider(activity).get(CalendarViewModel.class);
        Map<String, List<UcEvent>> shown = model.dayEventMap;
        activity.findViewById(R.id.next_month_btn).performClick();
        // Right after the click, the model still holds the same map object; the month's update
        // reaches the views only when the main looper runs.
        assertSame(shown, model.dayEventMap);
        idle();
        assertEquals(monthName(next.getMonth()), text(R.id.month_lbl));
        List<EventLabel> labels = activity.getEventLabelsOfDate(next);
        // The event is read as the last label of the 15th.
        assertEquals("来月", labels.get(labels.size() - 1).getTitle());

        // A rightward fling goes back to the current month, whose events are loaded again.
        fling(false);
        assertEquals(monthName(today.getMonth()), text(R.id.month_lbl));
        labels = activity.getEventLabelsOfDate(new DateInfo(today.getYear(), today.getMonth(), 15));
        assertEquals("今月", labels.get(labels.size() - 1).getTitle());

        fling(true);
        assertEquals(monthName(next.getMonth()), text(R.id.month_lbl));
        click(R.id.prev_month_btn);
        assertEquals(monthName(today.getMonth()), text(R.id.month_lbl));
    }

    @Test
    public void tappingADateListsItsEventsAndCloseHidesThem() {
        long cal = CalendarTestSupport.setUpLocalCalendar();
        insert(cal, "会議", at(2024, 3, 12, 9), at(2024, 3, 12, 10), false, null);
        // The trip runs from the 11th to the 13th, so on the 12th it fills the whole day.
        insert(cal, "旅行", at(2024, 3, 11, 10), at(2024, 3, 13, 18), false, null);
        start();
        goTo(2024, 3, 1);

        tapDay(12);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_list_frame).getVisibility());
        // The trip's row, marked as its second day and lasting all day, comes before the 9:00
        // meeting.
        assertEquals(List.of("2日目|終日|旅行", "|9:00~\n10:00|会議"), rows());

        click(R.id.event_list_close_btn);
        // Closing leaves the frame INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.event_list_frame).getVisibility());
    }

    @Test
    public void dayViewShowsAllDayRowsAndMovesDayByDay() {
        long cal = CalendarTestSupport.setUpLocalCalendar();
        insert(cal, "休暇", at(2024, 1, 1, 0), at(2024, 1, 2, 0), true, null);
        insert(cal, "夜会", at(2024, 1, 1, 20), at(2024, 1, 1, 21), false, null);
        start();
        goTo(2024, 1, 1);
        // Switches to the one-day view of 1 January.
        click(R.id.day_calendar_button);

        // Scrolled down to the evening, a tap on 20:30 opens that event.
        ViewGroup day = (ViewGroup) ((ViewFlipper) activity.findViewById(R.id.day_calendar_flipper)).getCurrentView();
        // y is 210 dp above the bottom of the day's content, the 20:30 point. The view scrolls it
        // to mid-height, and the tap subtracts the scroll.
        float y = day.getChildAt(0).getHeight() - 210 * context.getResources().getDisplayMetrics().density;
        day.scrollTo(0, (int) y - day.getHeight() / 2);
        touch(day, day.getWidth() * 0.75f, y - day.getScrollY(), day.getWidth() * 0.75f, y - day.getScrollY());
        assertEquals("夜会", ((UcEvent) shadowOf(activity).getNextStartedActivity().getParcelableExtra("event")).getTitle());

        ViewGroup allDay = activity.findViewById(R.id.all_day_event_list_layout);
        // The row for 元日 comes first, then the all-day event.
        assertEquals(2, allDay.getChildCount());
        assertEquals("元日", ((TextView) allDay.getChildAt(0).findViewById(R.id.all_day_event_title)).getText().toString());
        allDay.getChildAt(0).performClick();
        // That first row starts no activity, while the event row opens EventActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        allDay.getChildAt(1).performClick();
        assertEquals(EventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // In the day view the month buttons move one day, and 2 January has no all-day rows.
        click(R.id.next_month_btn);
        assertEquals("2", text(R.id.day_lbl));
        assertEquals(0, allDay.getChildCount());
        click(R.id.prev_month_btn);
        assertEquals("1", text(R.id.day_lbl));
    }

    @Test
    public void swipingARowDeletesTheEventAfterConfirmation() {
        long cal = CalendarTestSupport.setUpLocalCalendar();
        insert(cal, "会議", at(2024, 3, 12, 9), at(2024, 3, 12, 10), false, null);
        // A daily series from 4 to 8 March; UNTIL is 23:00 on the 8th, written as UTC text.
        insert(cal, "朝会", at(2024, 3, 4, 9), at(2024, 3, 4, 10), false, "FREQ=DAILY;UNTIL=" + DateUtil.stringUTCFormat(at(2024, 3, 8, 23)));
        start();
        goTo(2024, 3, 1);

        tapDay(12);
        // A non-repeating event gets a plain confirmation, and its positive button deletes the
        // event.
        swipeRow(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(), titlesOf(2024, 3, 12));

        // Repeating, 4th-8th: "this and following" on the 7th leaves 4th-6th, "only this" on the
        // 5th leaves the 4th and a new series on the 6th, "all" on the 4th leaves the 6th.
        int[][] steps = {{7, 1}, {5, 2}, {4, 0}};
        for (int[] step : steps) {
            tapDay(step[0]);
            swipeRow(0);
            DialogFragment choice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("del_dialog");
            AlertDialog dialog = (AlertDialog) choice.getDialog();
            // Checks the choice in the dialog's list before pressing OK.
            dialog.getListView().setItemChecked(step[1], true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        for (int day = 4; day <= 8; day++) {
            assertEquals(day == 6 ? List.of("朝会") : List.of(), titlesOf(2024, 3, day));
        }
    }

    @Test
    public void readOnlyCalendarRowsCannotBeSwiped() {
        CalendarTestSupport.setUpLocalCalendar();
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, CalendarTestSupport.ACCOUNT);
        cv.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, "祝日");
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
        // A read-only calendar of the same account, inserted without sync-adapter parameters; its
        // id is the URI's last segment.
        long readOnly = Long.parseLong(context.getContentResolver().insert(Calendars.CONTENT_URI, cv).getLastPathSegment());
        insert(readOnly, "配信", at(2024, 3, 12, 9), at(2024, 3, 12, 10), false, null);
        start();
        goTo(2024, 3, 1);

        tapDay(12);
        // The latest dialog before the swipe; if it is still the latest afterwards, the swipe
        // opened no dialog.
        Object picker = ShadowDialog.getLatestDialog();
        swipeRow(0);
        assertEquals(picker, ShadowDialog.getLatestDialog());
        // The row stays in the list.
        assertEquals(List.of("|9:00~\n10:00|配信"), rows());
    }
}
