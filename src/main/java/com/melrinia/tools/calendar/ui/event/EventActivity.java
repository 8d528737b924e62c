/*
 * Runs the screen that creates, shows, edits, copies and deletes one calendar event. Every edit
 * stays in the single mutable event field until a menu action stores it through CalendarDao. The
 * event comes from a content URI id or an intent extra, or is built fresh for 9:00 to 10:00 on a
 * start date. Field listeners and the nested dialog fragments write into that event, reaching the
 * activity by casting getActivity. Most changes end in updateViews, which redraws every control
 * and revalidates saving. Saving a repeating event goes through a choice dialog that splits or
 * rewrites the series with inserts, deletes and an UNTIL date.
 */
package com.melrinia.tools.calendar.ui.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract.Calendars;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.google.android.material.appbar.AppBarLayout;
import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.dao.CalendarDao;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.dao.ColorsDao;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.RRule;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcColors;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.ui.UcBaseActivity;
import com.melrinia.tools.calendar.ui.dialog.DatePickerDialogFragment;
import com.melrinia.tools.calendar.ui.dialog.SelectDeleteRepetitionEventDialogFragment;
import com.melrinia.tools.calendar.ui.dialog.TimePickerDialogFragment;
import com.melrinia.tools.calendar.util.DateUtil;
import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.Logger;
import com.melrinia.tools.calendar.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the date, time and delete-choice callbacks so those picker and choice dialogs can
 * report straight back to this activity, which then changes event or stores it.
 */
public class EventActivity extends UcBaseActivity
        implements DatePickerDialogFragment.Callback, TimePickerDialogFragment.Callback, SelectDeleteRepetitionEventDialogFragment.Callback {

    /**
     * Intent extra keys: EVENT carries a parcelable UcEvent to open, and START_DATE carries a
     * DateInfo whose day a new event starts on when no event is given.
     */
    public static final String EVENT = "event";
    public static final String START_DATE = "start_date";

    /**
     * Result codes are set just before finish so the caller can tell whether an event was
     * inserted, changed or removed; the navigation button finishes without setting any of them.
     */
    public static final int RESULT_CREATE = 100;
    public static final int RESULT_UPDATE = 200;
    public static final int RESULT_DELETE = 300;

    /**
     * The event being edited; every listener and dialog callback mutates this one object, and
     * copyEvent and updateEventCalendarChanged replace it with a clone.
     */
    private UcEvent event;
    /**
     * Snapshot of a repeating event taken in onCreate before any edit;
     * insertHereafterRepetitionEvents and deleteThisRepetition use it as the unchanged series. It
     * stays null for an event that does not repeat.
     */
    private UcEvent copiedEvent;
    /**
     * Writable calendars (owner or editor access) whose sync account is enabled in settings;
     * onCreate uses them only to check that one exists and to pick a default for a new event.
     */
    private List<UcCalendar> calendars = new ArrayList<>();

    private AppSettings settings;

    /**
     * The repeat-until date dialog, a plain AlertDialog rather than a fragment, kept here so
     * onPause can close it.
     */
    private Dialog dateTimeDialog;

    private EditText titleEditTxt;
    private TextView startDateBtn;
    private TextView endDateBtn;
    private TextView startTimeBtn;
    private TextView endTimeBtn;

    private ImageView eventColorIcon;
    private TextView defaultColorLbl;

    private CheckBox allDayCkbox;

    private EditText locationEditTxt;
    private ImageButton openMapBtn;
    private EditText notesEditTxt;
    private ImageButton openURLBtn;
    private TextView repeatUntilBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // The window draws edge to edge, so the listener pads the app bar by the status bar height
        // and pads the root by whichever is taller, the navigation bar or the keyboard. For
        // example, a 48 px navigation bar under an 800 px keyboard gives 800 px of bottom padding,
        // which keeps the form above the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (view, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            int bottom = Math.max(systemBarsInsets.bottom, imeInsets.bottom);

            AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
            appBarLayout.setPadding(0, systemBarsInsets.top, 0, 0);

            findViewById(R.id.root).setPadding(0, 0, 0, bottom);

            // The insets are returned unconsumed so they are still passed on to the child views.
            return windowInsets;
        });

        settings = AppSettings.getInstance(this);
        applyTheme();

        Intent intent = getIntent();
        // A data URI means the screen was opened by event id: the last path segment is parsed as
        // that id, and the event and its calendar are loaded from the provider. Without a URI the
        // event, if any, comes from the EVENT extra.
        Uri uri = intent.getData();
        if (uri == null) {
            event = intent.getParcelableExtra(EVENT);
        } else {
            int eventId = Integer.parseInt(uri.getLastPathSegment());
            CalendarDao dao = CalendarDaoFactory.newInstance();
            event = dao.selectEventById(this, eventId);
            // The calendar object is fetched and attached because the toolbar choice below and
            // updateViews read it from the event.
            UcCalendar selectedCalendar = dao.selectCalendarById(this, event.getCalendarId());
            event.setCalendar(selectedCalendar);
        }

        // No event was given, so a new one is built from 9:00 to 10:00 on the START_DATE day, or
        // on today when that extra is missing. Seconds and milliseconds are cleared so both times
        // sit on whole minutes.
        if (event == null) {
            DateInfo startDate = intent.getParcelableExtra(START_DATE);
            if (startDate == null) {
                startDate = DateInfo.today();
            }
            event = UcEvent.newDefaultInstance();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate.toDate());
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            event.setStart(calendar.getTime());
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            event.setEnd(calendar.getTime());
        } else if (event.isAllDay()) {
            Calendar calendar = Calendar.getInstance();
            int dayDuration = event.dayDuration();
            calendar.setTime(event.getStart());
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            event.setStart(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, dayDuration - 1);
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            event.setEnd(calendar.getTime());
        }

        // The snapshot is taken after that all-day adjustment, so it has the same shape of times
        // as event had before the user edits anything.
        if (event.isRepetition()) {
            copiedEvent = new UcEvent();
            UcEvent.clone(event, copiedEvent);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu follows the calendar: none means a new event and gets the new-event menu,
        // read-only access gets no menu at all so nothing can be stored, and any other access gets
        // the update menu.
        if (event.getCalendar() == null) {
            toolbar.setTitle(R.string.new_event);
            toolbar.inflateMenu(R.menu.event_menu);
        } else if (event.getCalendar().getAccessLevel() == Calendars.CAL_ACCESS_READ) {
            toolbar.setTitle(R.string.read_only);
        } else {
            toolbar.setTitle("");
            toolbar.inflateMenu(R.menu.event_menu_update);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each menu id runs one storing or copying action; the create, update and delete paths
        // call finish themselves once they have stored their change.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy:
                        copyEvent();
                        break;
                    case R.id.menu_delete:
                        deleteEvent();
                        break;
                    case R.id.menu_update:
                        updateEvent();
                        break;
                    case R.id.menu_save:
                        createEvent();
                        break;
                }
                return false;
            }
        });

        // Without calendar permission the explanation dialog is shown and setup stops here, so no
        // field is bound, no listener is set and updateViews never runs.
        if (!hasCalendarPermission()) {
            Bundle bundle = new Bundle();
            bundle.putInt(PermissionAlertDialogFragment.ARG_MESSAGE, R.string.need_calendar_permission_msg);

            DialogFragment newFragment = new PermissionAlertDialogFragment();
            newFragment.setArguments(bundle);
            newFragment.show(getSupportFragmentManager(), "permission_dialog");
            return;
        }

        CalendarDao dao = CalendarDaoFactory.newInstance();
        // Only calendars the user may write to are offered, and they are narrowed further to those
        // whose sync account is enabled in settings.
        calendars = dao.selectCalendarsByACL(this, Calendars.CAL_ACCESS_OWNER, Calendars.CAL_ACCESS_EDITOR);
        List<UcCalendar> enableCalendars = new ArrayList<>();
        for(UcCalendar cal: calendars) {
            if (settings.isSyncAccountEnable(cal.getSyncAccountKey())) {
                enableCalendars.add(cal);
            }
        }
        calendars = enableCalendars;

        // With no writable, enabled calendar an alert is shown and setup stops, just as it does
        // for missing permission.
        if (calendars.size() == 0) {
            DialogUtil.alertDialog(R.string.alert_no_calendars_title, R.string.alert_no_calendars_message)
                    .show(getSupportFragmentManager(), "no_calendar_dialog");
            return;
        }

        // An id of 0 marks an event not yet stored. It gets the calendar whose id matches the
        // default in settings, or else the first one in comparator order.
        if (event.getId() == 0) {
            Collections.sort(calendars, new UcCalendar.CalendarComparator());
            UcCalendar selectedCalendar = calendars.get(0);
            for(UcCalendar cal: calendars) {
                if (cal.getId() == settings.getDefaultCalendarId()) {
                    selectedCalendar = cal;
                    break;
                }
            }
            event.setCalendar(selectedCalendar);
        }

        eventColorIcon = findViewById(R.id.event_color_icon);
        defaultColorLbl = findViewById(R.id.default_color_lbl);
        titleEditTxt = findViewById(R.id.event_title_field);
        startDateBtn = findViewById(R.id.event_start_date_btn);
        endDateBtn = findViewById(R.id.event_end_date_btn);
        startTimeBtn = findViewById(R.id.event_start_time_btn);
        endTimeBtn = findViewById(R.id.event_end_time_btn);
        allDayCkbox = findViewById(R.id.event_all_day_ckbox);
        locationEditTxt = findViewById(R.id.event_location_field);
        openMapBtn = findViewById(R.id.event_open_location_btn);
        notesEditTxt = findViewById(R.id.event_notes_field);
        // Asking the parent not to intercept keeps the scroll view from taking the drag, so the
        // notes field can scroll its own text; returning false still lets the field handle the
        // touch normally.
        notesEditTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        openURLBtn = findViewById(R.id.event_open_url_btn);
        repeatUntilBtn = findViewById(R.id.event_repeat_until_btn);

        // First render of the event; it also runs validateEvent, which sets the save item's
        // enabled state before the user touches anything.
        updateViews();

        findViewById(R.id.event_calendars_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                DialogFragment newFragment = SelectCalendarDialogFragment.newInstance(event);
                newFragment.show(getSupportFragmentManager(), "dialog_select_calendar");
            }
        });

        findViewById(R.id.event_color_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The tag lookup stops a second color dialog from opening when one is already
                // showing.
                if (getSupportFragmentManager().findFragmentByTag("select_event_color") == null) {
                    SelectEventColorDialogFragment newFragment = SelectEventColorDialogFragment.newInstance(event);
                    newFragment.show(getSupportFragmentManager(), "select_event_color");
                }
            }
        });

        TitleFieldListener titleFieldListener = new TitleFieldListener();
        titleEditTxt.setOnKeyListener(titleFieldListener);
        titleEditTxt.addTextChangedListener(titleFieldListener);

        startDateBtn.setOnClickListener(new StartDateButtonListener());
        startTimeBtn.setOnClickListener(new StartTimeButtonListener());
        endDateBtn.setOnClickListener(new EndDateButtonListener());
        endTimeBtn.setOnClickListener(new EndTimeButtonListener());
        allDayCkbox.setOnCheckedChangeListener(new AllDayCheckButtonListener());

        // All-day events use a reminder dialog that picks a day offset and a time of day, while
        // timed events pick from a fixed list of minutes before the start.
        findViewById(R.id.event_alarm_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                if (event.isAllDay()) {
                    DialogFragment newFragment = SelectAllDayReminderDialogFragment.newInstance(event);
                    newFragment.show(getSupportFragmentManager(), "dialog_select_all_day_reminder");
                } else {
                    DialogFragment newFragment = SelectReminderDialogFragment.newInstance(event);
                    newFragment.show(getSupportFragmentManager(), "dialog_select_reminder");
                }
            }
        });

        findViewById(R.id.event_repeat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The rule travels as text; the dialog parses it back to decide which entry to
                // check.
                DialogFragment newFragment = SelectRRuleDialogFragment.newInstance(event.getRrule());
                newFragment.show(getSupportFragmentManager(), "dialog_select_rrule");
            }
        });

        LocationFieldListener locFieldListener = new LocationFieldListener();
        locationEditTxt.setOnKeyListener(locFieldListener);
        locationEditTxt.addTextChangedListener(locFieldListener);

        openMapBtn.setOnClickListener(new OpenMapButtonListener());

        notesEditTxt.addTextChangedListener(new NotesFieldListener());
        openURLBtn.setOnClickListener(new OpenURLButtonListener());
        repeatUntilBtn.setOnClickListener(new RepeatUntilButtonListener());

        NestedScrollView scrollView = findViewById(R.id.scroll_view);
        // The keyboard is hidden when the form is scrolled back to the top, and on any other
        // scroll unless the notes or location field has focus, so typing in those long fields can
        // keep scrolling.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                NestedScrollView scrollView = (NestedScrollView) view;
                if (!scrollView.canScrollVertically(-1)) {
                    hideKeyboard();
                } else {
                    if (!notesEditTxt.hasFocus() && !locationEditTxt.hasFocus()) {
                        hideKeyboard();
                    }
                }
            }
        });

        // A new event gets the title field focused with the keyboard up. Posting with a 100 ms
        // delay runs the focus and keyboard requests after the view has been laid out.
        if (event.getId() == 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            titleEditTxt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleEditTxt.requestFocus();
                    imm.showSoftInput(titleEditTxt, 0);
                }
            }, 100);
        }
    }

    /**
     * Colors the app bar and toolbar with the second entry of getThemeColors and tints the title
     * and back arrow white. The status bar is transparent so the app bar, padded down by the
     * insets listener, shows behind it.
     */
    private void applyTheme() {
        int[] themeColors = getThemeColors();
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        appBarLayout.setBackgroundColor(themeColors[1]);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(themeColors[1]);
        toolbar.setTitleTextColor(Color.WHITE);
        Drawable arrowIcon = toolbar.getNavigationIcon();
        arrowIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (dateTimeDialog != null && dateTimeDialog.isShowing()) {
            dateTimeDialog.dismiss();
        }
    }

    /**
     * Replaces event with a clone and turns the screen into a new-event form: the toolbar gets the
     * new-event menu, so save then calls createEvent and inserts the clone. The local copiedEvent
     * here is separate from the field of the same name, which is left as it was.
     */
    private void copyEvent() {
        UcEvent copiedEvent = new UcEvent();
        UcEvent.clone(event, copiedEvent);
        event = copiedEvent;
        updateViews();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.event_copied);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.event_menu);
    }

    /**
     * With nothing focused, a fresh View stands in so there is still a view whose window token can
     * be passed to the input manager.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Redraws every control from event and then revalidates. Text fields are rewritten only when
     * their content differs, because setText fires the field's TextWatcher and moves the cursor;
     * with the check, the watcher's write-back and this redraw do not keep triggering each other.
     */
    private void updateViews() {
        if (event.getTitle() != null && !event.getTitle().equals(titleEditTxt.getText().toString())) {
            titleEditTxt.setText(event.getTitle());
            titleEditTxt.setSelection(event.getTitle().length());
        }

        ((ImageView) findViewById(R.id.cal_color_icon)).setColorFilter(event.getCalendar().getColor());
        ((TextView) findViewById(R.id.event_cal_name)).setText(event.getCalendar().getDisplayName());
        ((TextView) findViewById(R.id.event_sync_account)).setText(event.getCalendar().getSyncAccount());

        // A null color key means the event uses its calendar's color, so the default label is
        // shown; INVISIBLE rather than GONE keeps the label's space in the row either way.
        eventColorIcon.setColorFilter(event.getColor(), PorterDuff.Mode.SRC_IN);
        String colorKey = event.getEventColorKey();
        if (colorKey == null) {
            defaultColorLbl.setVisibility(View.VISIBLE);
        } else {
            defaultColorLbl.setVisibility(View.INVISIBLE);
        }

        startDateBtn.setText(event.localizedStartDate());
        endDateBtn.setText(event.localizedEndDate());

        // All-day events show dashes and disable both time buttons; otherwise the times follow the
        // 24-hour or 12-hour setting.
        if (event.isAllDay()) {
            startTimeBtn.setText("---");
            endTimeBtn.setText("---");
        } else if (settings.getTimeFormat() == AppSettings.TimeFormat.H24) {
            startTimeBtn.setText(event.localizedStartTimeH24());
            endTimeBtn.setText(event.localizedEndTimeH24());
        } else {
            startTimeBtn.setText(event.localizedStartTime());
            endTimeBtn.setText(event.localizedEndTime());
        }

        // setChecked fires the all-day listener only when the state actually changes, so syncing
        // the box here to the value that listener just set does not start a loop.
        startTimeBtn.setEnabled(!event.isAllDay());
        endTimeBtn.setEnabled(!event.isAllDay());
        allDayCkbox.setChecked(event.isAllDay());

        ((TextView) findViewById(R.id.event_alarm)).setText(event.localizedAlarmString(this));
        ((TextView) findViewById(R.id.event_repeat)).setText(event.getRrule().localizedName(this));

        // The until row only makes sense for a repeating rule, so it is removed from the layout
        // when the frequency is NONE.
        if (event.getRrule().getFrequency() == RRule.Frequency.NONE) {
            findViewById(R.id.event_repeat_until_item).setVisibility(View.GONE);
        } else {
            findViewById(R.id.event_repeat_until_item).setVisibility(View.VISIBLE);
        }

        if (event.getLocation() != null && !event.getLocation().equals(locationEditTxt.getText().toString())) {
            locationEditTxt.setText(event.getLocation());
        }

        // The map button appears only when there is location text to search for.
        if (StringUtil.isEmpty(event.getLocation())) {
            openMapBtn.setVisibility(View.GONE);
        } else {
            openMapBtn.setVisibility(View.VISIBLE);
        }

        if (event.getDescription() != null && !event.getDescription().equals(notesEditTxt.getText().toString())) {
            notesEditTxt.setText(event.getDescription());
        }

        // The URL button appears only when the notes contain something StringUtil.containURL
        // recognizes as a URL.
        if (StringUtil.containURL(event.getDescription())) {
            openURLBtn.setVisibility(View.VISIBLE);
        } else {
            openURLBtn.setVisibility(View.GONE);
        }

        // A rule with no UNTIL shows the none label; otherwise the rule formats its own until
        // date.
        String until = event.getRrule().getUntil();
        if (until == null) {
            repeatUntilBtn.setText(getString(R.string.none));
        } else {
            repeatUntilBtn.setText(event.getRrule().localizedUntilDate(this));
        }

        validateEvent();
    }

    /**
     * Decides whether the save item may be enabled and colors the fields at fault red. Saving
     * needs the start not after the end, a non-empty title, and, when an UNTIL date is set, an end
     * not after it. For example, an end at 10:00 on the 5th with UNTIL at 23:59:59 on the 4th
     * turns the until label red and disables save.
     */
    private void validateEvent() {
        boolean isEnable = false;
        boolean isValidDateAndTitle = false;

        // Whether or not the event is all day, the test is start at or before end, so equal times
        // pass.
        if (event.getStart().getTime() <= event.getEnd().getTime() && !event.isAllDay()
                || event.getStart().getTime() <= event.getEnd().getTime() && event.isAllDay()) {
            startDateBtn.setTextColor(getResources().getColor(R.color.black));
            startTimeBtn.setTextColor(getResources().getColor(R.color.black));
            if(titleEditTxt.getText().length() > 0) {
                isValidDateAndTitle = true;
            }
        } else {
            startDateBtn.setTextColor(getResources().getColor(R.color.red));
            startTimeBtn.setTextColor(getResources().getColor(R.color.red));
        }

        if (event.getRrule().getUntilDate() != null) {
            long end_time = event.getEnd().getTime();
            long until_time = event.getRrule().getUntilDate().getTime();
            if (end_time <= until_time) {
                repeatUntilBtn.setTextColor(getResources().getColor(R.color.black));
                isEnable = isValidDateAndTitle;
            } else {
                repeatUntilBtn.setTextColor(getResources().getColor(R.color.red));
            }
        } else {
            repeatUntilBtn.setTextColor(getResources().getColor(R.color.black));
            isEnable = isValidDateAndTitle;
        }

        // When the current menu has no save item, findItem returns null and nothing is toggled.
        Toolbar toolbar = findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_save);
        if (item != null) {
            item.setEnabled(isEnable);
        }
    }

    private int repeatSelectionIndex(RRule rule) {
        if (rule == RRule.NULL) {
            return 0;
        }

        switch (rule.getFrequency()) {
            case NONE:
                return 0;
            case DAILY:
                return 1;
            case WEEKLY:
                if ("2".equals(rule.getInterval())) {
                    return 3;
                }
                return 2;
            case MONTHLY:
                return 4;
            case YEARLY:
                return 5;
        }
        return 0;
    }

    /**
     * Ends the stored series just before the occurrence being edited. The series is reloaded by id
     * so its own stored rule and times are changed, not the edited copy. When the stored series
     * starts at that very occurrence nothing would remain before it, so the whole stored series is
     * deleted instead.
     */
    private void updateOrDeleteBeforeRepetitionEvents() {
        CalendarDao dao = CalendarDaoFactory.newInstance();
        UcEvent newEvent = dao.selectEventById(this, event.getId());
        if (newEvent.getStart().equals(event.getOriginStart())) {
            dao.deleteEvent(this, newEvent);
        } else {
            // UNTIL becomes the day before the occurrence's original start, run through
            // DateUtil.endOfDay and stringUTCFormat. An occurrence originally on the 10th gives an
            // UNTIL on the 9th, so no occurrence on or after the 10th stays in the stored series.
            Calendar untilDate = Calendar.getInstance();
            untilDate.setTime(event.getOriginStart());
            untilDate.add(Calendar.DATE, -1);
            String until = DateUtil.stringUTCFormat(DateUtil.endOfDay(untilDate.getTime()));
            newEvent.getRrule().setUntil(until);
            Logger.debug("until:" + until);
            // As in CalendarDao_API14.deleteHereafterRepetition, the stored all-day end is the day
            // after the last one, so it goes back one day and the series keeps its length.
            if (newEvent.isAllDay()) {
                newEvent.setEnd(new Date(newEvent.getEnd().getTime() - 86400000L));
            }
            dao.updateEvent(this, newEvent);
        }
    }

    /**
     * Recreates the rest of the series after the edited occurrence as a new series. The original
     * rule text is parsed with biweekly as iCalendar 2.0 and expanded from the occurrence's
     * original start in the device time zone; the first date it yields is that occurrence itself
     * and the second is the next one.
     */
    private void insertHereafterRepetitionEvents() {
        Date nextStart = null;
        try {
            TimeZone tz = TimeZone.getDefault();
            String rrule_str = event.getOriginRrule().toString();
            RecurrenceRuleScribe scribeRRule = new RecurrenceRuleScribe();
            ParseContext contextRRule = new ParseContext();
            contextRRule.setVersion(ICalVersion.V2_0);
            RecurrenceRule rrule = scribeRRule.parseText(rrule_str, null, new ICalParameters(), contextRRule);
            DateIterator di = rrule.getDateIterator(event.getOriginStart(), tz);
            if (di.hasNext()) {
                // 現在をまず取得
                di.next();
                if (di.hasNext()) {
                    // 次のを取得
                    nextStart = di.next();
                }
            }
        } catch (Exception e) {
            Logger.error("failed to parse RRULE:" + e.toString());
            e.printStackTrace();
        }

        // The unedited snapshot moves to that next date and keeps its length in seconds: a weekly
        // 9:00 to 10:00 rule edited on a Monday inserts a series starting the following Monday,
        // 9:00 to 10:00. If parsing fails or the rule yields no later date, nextStart stays null
        // and nothing is inserted.
        if (nextStart != null) {
            Date end = new Date(nextStart.getTime() + copiedEvent.secondDuration() * 1000L);
            copiedEvent.setStart(nextStart);
            copiedEvent.setEnd(end);
            CalendarDaoFactory.newInstance().insertEvent(this, copiedEvent);
        }
    }

    /**
     * Splits the series at the edited occurrence. The edited event, still carrying its rule, is
     * inserted as a new series from its own start; then the stored series is ended before that
     * occurrence, or deleted when it began there.
     */
    private void updateHereafterRepetitionEvents() {
        UcEvent newEvent = new UcEvent();
        UcEvent.clone(event, newEvent);
        CalendarDaoFactory.newInstance().insertEvent(this, newEvent);
        updateOrDeleteBeforeRepetitionEvents();
    }

    /**
     * Applies the edit to the whole series by shifting the series start by as much as this
     * occurrence was moved. Example: the stored series starts on the 1st at 9:00, and the
     * occurrence originally on the 8th at 9:00 is moved to 10:30. startOffset is then 90 minutes,
     * so the series restarts on the 1st at 10:30 and ends after the edited duration.
     */
    private void updateAllRepetitionEvents() {
        long startOffset = event.getStart().getTime() - event.getOriginStart().getTime();
        long eventDuration_sec = event.secondDuration();

        CalendarDao dao = CalendarDaoFactory.newInstance();
        UcEvent newEvent = dao.selectEventById(this, event.getId());

        long startMillis = newEvent.getOriginStart().getTime() + startOffset;
        event.setStart(new Date(startMillis));
        event.setEnd(new Date(startMillis + (eventDuration_sec * 1000)));

        // Stored as a delete of the old event followed by an insert of a clone of the edited one.
        newEvent = new UcEvent();
        UcEvent.clone(event, newEvent);
        dao.deleteEvent(this, event);
        dao.insertEvent(this, newEvent);
    }

    /**
     * Turns one occurrence into a standalone event and keeps the series around it, in three steps:
     * end the stored series before it, insert the edited occurrence with no rule, then restart the
     * series from the next date using copiedEvent. copiedEvent has to be the unedited snapshot, or
     * the later occurrences would take on this occurrence's edits.
     */
    private void updateThisRepetitionEvent() {
        updateOrDeleteBeforeRepetitionEvents();
        UcEvent newEvent = new UcEvent();
        UcEvent.clone(event, newEvent);
        newEvent.setRrule(RRule.NULL);
        CalendarDaoFactory.newInstance().insertEvent(this, newEvent);
        insertHereafterRepetitionEvents();
    }

    /**
     * Inserts the event as built on the form, counts the creation in settings and closes with
     * RESULT_CREATE. The local settings variable here is fetched again rather than reusing the
     * field.
     */
    private void createEvent() {
        hideKeyboard();
        CalendarDaoFactory.newInstance().insertEvent(this, event);
        setResult(RESULT_CREATE);

        AppSettings settings = AppSettings.getInstance(this);
        settings.setCreateEventCount(settings.getCreateEventCount() + 1);
        settings.save(this);

        finish();
    }

    /**
     * Chooses how to store an edit of an event that is already saved, depending on whether its
     * calendar changed and whether it was a repeating event.
     */
    private void updateEvent() {
        hideKeyboard();

        // A calendar change is stored by moving the event to the new calendar. For a repeating
        // event the dialog offers only the choice that moves the whole series.
        if (event.isCalendarChanged()) {
            if (event.wasRepetition()) {
                DialogFragment newFragment = new SelectUpdateRepetitionEventDialog(true);
                newFragment.show(getSupportFragmentManager(), "upd_dialog");
            } else {
                updateEventCalendarChanged();
                setResult(RESULT_UPDATE);
                finish();
            }
            return;
        }

        // With the same calendar, a repeating event asks whether to change all occurrences, this
        // and later ones, or only this one; a single event is updated directly.
        if (event.wasRepetition()) {
            DialogFragment newFragment = new SelectUpdateRepetitionEventDialog();
            newFragment.show(getSupportFragmentManager(), "upd_dialog");
        } else {
            CalendarDaoFactory.newInstance().updateEvent(this, event);
            setResult(RESULT_UPDATE);
            finish();
        }
    }

    /**
     * Moves the event to its new calendar by inserting a clone and then deleting the old one. For
     * a repeating event the start is first shifted onto the series start by the occurrence's move,
     * as in updateAllRepetitionEvents. Afterwards event points at the inserted clone.
     */
    private void updateEventCalendarChanged() {
        if (event.wasRepetition()) {
            long startOffset = event.getStart().getTime() - event.getOriginStart().getTime();
            long eventDuration_sec = event.secondDuration();

            CalendarDao dao = CalendarDaoFactory.newInstance();
            UcEvent newEvent = dao.selectEventById(this, event.getId());

            long startMillis = newEvent.getOriginStart().getTime() + startOffset;
            event.setStart(new Date(startMillis));
            event.setEnd(new Date(startMillis + (eventDuration_sec * 1000)));
        }

        UcEvent newEvent = new UcEvent();
        UcEvent.clone(event, newEvent);

        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.insertEvent(this, newEvent);
        dao.deleteEvent(this, event);

        event = newEvent;
    }

    /**
     * A repeating event opens the three-way delete dialog, which answers through deleteAll,
     * deleteHereafterRepetition or deleteThisRepetition; a single event only asks for
     * confirmation.
     */
    private void deleteEvent() {
        hideKeyboard();
        if (event.wasRepetition()) {
            DialogFragment newFragment = new SelectDeleteRepetitionEventDialogFragment();
            newFragment.show(getSupportFragmentManager(), "del_dialog");
        } else {
            DialogUtil.confirmAlert(this, R.string.event_delete_dialog_title, R.string.event_delete_dialog_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            CalendarDao dao = CalendarDaoFactory.newInstance();
                            dao.deleteEvent(EventActivity.this, event);
                            setResult(RESULT_DELETE);
                            finish();
                        }
                    }, null);
        }
    }

    /**
     * Delete-dialog callback that removes the whole stored event or series.
     */
    @Override
    public void deleteAll() {
        CalendarDaoFactory.newInstance().deleteEvent(this, event);
        setResult(RESULT_DELETE);
        finish();
    }

    /**
     * Delete-dialog callback that leaves to the DAO how the series is cut at this occurrence.
     */
    @Override
    public void deleteHereafterRepetition() {
        CalendarDaoFactory.newInstance().deleteHereafterRepetition(this, event);
        setResult(RESULT_DELETE);
        finish();
    }

    /**
     * Passes both the edited event and the unedited snapshot; the snapshot holds the series as
     * loaded, before any edit made on this screen.
     */
    @Override
    public void deleteThisRepetition() {
        CalendarDaoFactory.newInstance().deleteThisRepetition(this, event, copiedEvent);
        setResult(RESULT_DELETE);
        finish();
    }

    /**
     * Called by the calendar dialog; the full redraw shows the new calendar's color, name and
     * account, and updateEvent later checks isCalendarChanged to decide how to store it.
     */
    private void onCalendarSelected(UcCalendar calendar) {
        event.setCalendar(calendar);
        updateViews();
    }

    /**
     * Only the color row is redrawn, since a color does not affect whether the event may be saved.
     * A null key, from the calendar-color entry, shows the default label.
     */
    private void onEventColorSelected(int eventColor, String colorKey) {
        event.setEventColor(eventColor);
        event.setEventColorKey(colorKey);

        eventColorIcon.setColorFilter(eventColor, PorterDuff.Mode.SRC_IN);
        if (colorKey == null) {
            defaultColorLbl.setVisibility(View.VISIBLE);
        } else {
            defaultColorLbl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * alarm_minutes is either an entry from the timed reminder list or, for all-day events, the
     * day-and-time encoding built by SelectAllDayReminderDialogFragment.
     */
    private void onReminderSelected(int alarm_minutes) {
        event.setHasAlarm(true);
        event.setAlarmMinutes(alarm_minutes);
        updateViews();
    }

    /**
     * No reminder is stored as hasAlarm false with the minutes reset to 0.
     */
    private void onReminderNoneSelected() {
        event.setHasAlarm(false);
        event.setAlarmMinutes(0);
        updateViews();
    }

    /**
     * The frequency choice always rewrites BYDAY, BYMONTH and the interval. Monthly and yearly take
     * their day numbers from the current start.
     */
    private void onRRuleSelected(RRule.Frequency frequency, int interval) {
        // cal is only read by the monthly and yearly branches, for their day and month numbers.
        Calendar cal = Calendar.getInstance();
        cal.setTime(event.getStart());

        RRule rrule;
        // An existing rule object is changed in place so its UNTIL survives a change of frequency;
        // the shared NULL rule is never changed, and a new RRule is made instead.
        if (event.getRrule() == RRule.NULL) {
            rrule = new RRule();
        } else {
            rrule = event.getRrule();
        }

        // NONE swaps in the NULL rule, which also drops any UNTIL; updateViews then hides the
        // until row.
        if (frequency == RRule.Frequency.NONE) {
            rrule = RRule.NULL;
        } else if (frequency == RRule.Frequency.DAILY) {
            rrule.setFrequency(RRule.Frequency.DAILY);
            rrule.setByDay(null);
            rrule.setByMonthDay(null);
            rrule.setByMonth(null);
            rrule.setInterval("" + interval);
        } else if (frequency == RRule.Frequency.WEEKLY) {
            rrule.setFrequency(RRule.Frequency.WEEKLY);
            // The weekday is taken from the event's start. UcEvent.setStart keeps it following
            // later moves of the start.
            rrule.setByDay(RRule.detectByDay(event.getStart()));
            rrule.setByMonthDay(null);
            rrule.setByMonth(null);
            rrule.setInterval("" + interval);
        } else if (frequency == RRule.Frequency.MONTHLY) {
            rrule.setFrequency(RRule.Frequency.MONTHLY);
            rrule.setByDay(null);
            rrule.setByMonth(null);
            rrule.setInterval("" + interval);
            // For example, a start on the 31st gives BYMONTHDAY 31.
            rrule.setByMonthDay("" + cal.get(Calendar.DAY_OF_MONTH));
        } else if (frequency == RRule.Frequency.YEARLY) {
            rrule.setFrequency(RRule.Frequency.YEARLY);
            rrule.setByDay(null);
            rrule.setInterval("" + interval);
            // Calendar counts months from 0, hence the +1: a start on 15 March gives BYMONTH 3 and
            // BYMONTHDAY 15.
            rrule.setByMonth("" + (cal.get(Calendar.MONTH) + 1));
            rrule.setByMonthDay("" + cal.get(Calendar.DAY_OF_MONTH));
        }
        event.setRrule(rrule);
        updateViews();
    }

    @Override
    public void onDateSet(int year, int month, int day, String tag) {
        if (tag.equals("dialog_start_date")) {
            int min = (int) ((event.getEnd().getTime() - event.getStart().getTime()) / 1000 / 60);
            Date newDate = DateUtil.setYMD(year, month + 1, day, event.getStart());
            event.setStart(newDate);
            // If the end was not after the start, the end stays where it was and validateEvent
            // marks the start red.
            if (min > 0) { //preserve event duration
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(event.getStart());
                calendar.add(Calendar.MINUTE, min);
                event.setEnd(calendar.getTime());
            }
            updateViews();
        } else if (tag.equals("dialog_end_date")) {
            // Setting the end date moves only the end; an end before the start is left for
            // validateEvent to mark red.
            Date newDate = DateUtil.setYMD(year, month + 1, day, event.getEnd());
            event.setEnd(newDate);
            updateViews();
        }
    }

    @Override
    public void onTimeSet(int hour, int minutes, String tag) {
        if (tag.equals("dialog_start_time")) {
            int min = (int) ((event.getEnd().getTime() - event.getStart().getTime()) / 1000 / 60);
            Date newDate = DateUtil.setHMS(hour, minutes, 0, event.getStart());
            event.setStart(newDate);
            if (min > 0) { //preserve event duration
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(event.getStart());
                calendar.add(Calendar.MINUTE, min);
                event.setEnd(calendar.getTime());
            }
            updateViews();
        } else if (tag.equals("dialog_end_time")) {
            Date newDate = DateUtil.setHMS(hour, minutes, 0, event.getEnd());
            event.setEnd(newDate);
            updateViews();
        }
    }

    /**
     * A cancelled picker leaves the event exactly as it was.
     */
    @Override
    public void canceled() {
    }

    /**
     * Keeps event's title in step with the title field and closes the keyboard on Enter.
     */
    private class TitleFieldListener implements View.OnKeyListener, TextWatcher {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Enter on key release closes the keyboard and is reported as handled; any other key
            // goes on to the field as usual.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard();
                return true;
            }
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Logger.debug("afterTextChanged");
            // Writes only real changes, so the setText that updateViews does with the same text
            // does not write back; revalidating here is what enables save once a title is typed.
            if (!editable.toString().equals(event.getTitle())) {
                event.setTitle(editable.toString());
                validateEvent();
            }
        }
    }

    /**
     * The picker opens on the start's year, month and day and is tagged dialog_start_date, which
     * onDateSet uses to know which date to change.
     */
    private class StartDateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int[] ymd = DateUtil.getIntYMDFromDate(event.getStart());
            Bundle bundle = new Bundle();
            bundle.putString(DatePickerDialogFragment.ARG_TITLE, getString(R.string.start_date));
            bundle.putInt(DatePickerDialogFragment.ARG_YEAR, ymd[0]);
            bundle.putInt(DatePickerDialogFragment.ARG_MONTH, ymd[1]);
            bundle.putInt(DatePickerDialogFragment.ARG_DAY, ymd[2]);

            DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
            newFragment.setArguments(bundle);
            newFragment.show(getSupportFragmentManager(), "dialog_start_date");
        }
    }

    /**
     * Shows the time picker for the start, in 24-hour mode when the settings ask for it; its tag
     * routes the result in onTimeSet.
     */
    private class StartTimeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int[] hms = DateUtil.getIntHMSFromDate(event.getStart());
            boolean is24Hour = settings.getTimeFormat() == AppSettings.TimeFormat.H24;
            DialogFragment newFragment = TimePickerDialogFragment.newInstance(getString(R.string.start_time), hms[0], hms[1], is24Hour);
            newFragment.show(getSupportFragmentManager(), "dialog_start_time");
        }
    }

    /**
     * Same as the start picker but for the end date, tagged dialog_end_date.
     */
    private class EndDateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int[] ymd = DateUtil.getIntYMDFromDate(event.getEnd());
            Bundle bundle = new Bundle();
            bundle.putString(DatePickerDialogFragment.ARG_TITLE, getString(R.string.end_date));
            bundle.putInt(DatePickerDialogFragment.ARG_YEAR, ymd[0]);
            bundle.putInt(DatePickerDialogFragment.ARG_MONTH, ymd[1]);
            bundle.putInt(DatePickerDialogFragment.ARG_DAY, ymd[2]);

            DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
            newFragment.setArguments(bundle);
            newFragment.show(getSupportFragmentManager(), "dialog_end_date");
        }
    }

    /**
     * Same as the start time picker but for the end, tagged dialog_end_time.
     */
    private class EndTimeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int[] hms = DateUtil.getIntHMSFromDate(event.getEnd());
            boolean is24Hour = settings.getTimeFormat() == AppSettings.TimeFormat.H24;
            DialogFragment newFragment = TimePickerDialogFragment.newInstance(getString(R.string.end_time), hms[0], hms[1], is24Hour);
            newFragment.show(getSupportFragmentManager(), "dialog_end_time");
        }
    }

    /**
     * Toggling all-day clears any reminder, because the two reminder dialogs store their minutes
     * differently: a plain list for timed events, a day-and-time encoding for all-day ones. A
     * value from one would be read wrongly by the other.
     */
    private class AllDayCheckButtonListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            event.setAllDay(isChecked);
            event.setHasAlarm(false);
            event.setAlarmMinutes(0);
            updateViews();
        }
    }

    /**
     * Edits the rule's UNTIL. With none set it goes straight to the date picker; otherwise it
     * first offers to clear it or to pick a new date.
     */
    private class RepeatUntilButtonListener implements View.OnClickListener {

        /**
         * The picker of the open dialog, read by its Set button.
         */
        private DatePicker picker;

        @Override
        public void onClick(View view) {
            if (event.getRrule().getUntil() == null) {
                showDatePickerDialog();
            } else {
                showListDialog();
            }
        }

        private void showListDialog() {
            CharSequence[] items = {getString(R.string.none), getString(R.string.date)};

            AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
            builder.setTitle(getString(R.string.event_repeat_until));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    // Index 0 clears UNTIL, and only the label and validation are refreshed, not
                    // the whole form.
                    if (index == 0) {
                        event.getRrule().setUntil(null);
                        repeatUntilBtn.setText(getString(R.string.none));
                        validateEvent();
                    } else if (index == 1) {
                        showDatePickerDialog();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        private void showDatePickerDialog() {
            // The picker opens at the current UNTIL, or at the event's end when there is none.
            Calendar calendar = Calendar.getInstance();
            Date date = event.getRrule().getUntilDate();
            if (date != null) {
                calendar.setTime(date);
            } else {
                calendar.setTime(event.getEnd());
            }

            picker = new DatePicker(EventActivity.this);
            picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), null);
            picker.setCalendarViewShown(true);
            picker.setSpinnersShown(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
            builder.setView(picker);
            builder.setTitle(R.string.end_date);
            builder.setPositiveButton(R.string.event_date_time_dialog_set_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    picker.clearFocus();

                    // UNTIL is built from the event end with the picked date and a time of
                    // 23:59:59, so occurrences on that last day still count; picking the 20th
                    // gives 23:59:59 on the 20th. Milliseconds are kept from the end.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(event.getEnd());
                    calendar.set(Calendar.YEAR, picker.getYear());
                    calendar.set(Calendar.MONTH, picker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    event.getRrule().setUntilDate(calendar.getTime());

                    repeatUntilBtn.setText(event.getRrule().localizedUntilDate(EventActivity.this));

                    validateEvent();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            // Kept in dateTimeDialog so onPause can dismiss it.
            dateTimeDialog = builder.create();
            dateTimeDialog.show();
        }
    }

    /**
     * Copies the notes text into the event's description when it differs; the URL button's
     * visibility is refreshed only by the next updateViews.
     */
    private class NotesFieldListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!editable.toString().equals(event.getDescription())) {
                event.setDescription(editable.toString());
            }
        }
    }

    /**
     * Opens a URL found in the notes; the list is taken from the field's current text at the
     * moment of the tap.
     */
    private class OpenURLButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String noteField = notesEditTxt.getText().toString();
            List<String> urls = StringUtil.extractURL(noteField);

            // A single URL opens directly; otherwise the user picks one from a list of every URL
            // StringUtil.extractURL found.
            if (urls.size() == 1) {
                openURL(urls.get(0));
            } else {
                showSelectOpenURLDialog(urls);
            }
        }

        private void showSelectOpenURLDialog(List<String> urls) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);

            builder.setTitle(R.string.event_dialog_open_url_title).setItems(urls.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    openURL(urls.get(index));
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW for it.
         */
        private void openURL(String urlStr) {
            Uri uri = Uri.parse(urlStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Keeps event's location in step with the location field and closes the keyboard on Enter,
     * like the title field.
     */
    private class LocationFieldListener implements View.OnKeyListener, TextWatcher {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard();
                return true;
            }
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Like the notes field, this only updates the event; the map button appears or hides
            // on the next updateViews.
            if (!editable.toString().equals(event.getLocation())) {
                event.setLocation(editable.toString());
            }
        }
    }

    /**
     * Opens a map search for the typed location, using a geo URI with coordinates 0,0 and the
     * encoded text as the q query, the form map apps read as a search.
     */
    private class OpenMapButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(locationEditTxt.getText().toString()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Lists the writable, enabled calendars and hands the tapped one to onCalendarSelected. Only
     * the calendar id travels in the arguments, so the list and the checked row are rebuilt from
     * the provider each time the dialog is created.
     */
    public static class SelectCalendarDialogFragment extends DialogFragment {

        private static final String ARG_CALENDAR_ID = "calendar_id";

        private List<UcCalendar> calendars;

        /**
         * Index of the checked row; it stays -1 when the event's calendar is not in the list, so
         * no row is checked.
         */
        private int selectedPos = -1;

        public static SelectCalendarDialogFragment newInstance(UcEvent event) {
            SelectCalendarDialogFragment fragment = new SelectCalendarDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_CALENDAR_ID, event.getCalendarId());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CalendarDao dao = CalendarDaoFactory.newInstance();
            calendars = dao.selectCalendarsByACL(getActivity(), Calendars.CAL_ACCESS_OWNER, Calendars.CAL_ACCESS_EDITOR);
            // Sorted before filtering, so the rows appear in the same comparator order onCreate
            // uses to pick the default.
            Collections.sort(calendars, new UcCalendar.CalendarComparator());

            AppSettings settings = AppSettings.getInstance(getContext());
            List<UcCalendar> enableCalendars = new ArrayList<>();
            for(UcCalendar cal: calendars) {
                if (settings.isSyncAccountEnable(cal.getSyncAccountKey())) {
                    enableCalendars.add(cal);
                }
            }
            calendars = enableCalendars;

            Bundle bundle = getArguments();
            if (bundle != null) {
                int currentCalendarId = bundle.getInt(ARG_CALENDAR_ID);

                for (int index = 0; index < calendars.size(); index++) {
                    if (currentCalendarId == calendars.get(index).getId()) {
                        selectedPos = index;
                        break;
                    }
                }
            }

            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_item, null, false);
            RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new CalendarsAdapter());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.getLayoutManager().scrollToPosition(selectedPos);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calendars)
                    .setView(contentView)
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

        /**
         * Sizes the dialog to 95% of the screen width and 80% of its height, for example 1026 by
         * 1920 pixels on a 1080 by 2400 screen, so the list has room to scroll.
         */
        @Override
        public void onResume() {
            super.onResume();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = (int) (displayMetrics.widthPixels * 0.95);
            int height = (int) (displayMetrics.heightPixels * 0.8);

            Window window = getDialog().getWindow();
            window.setLayout(width, height);
        }

        private class CalendarViewHolder extends RecyclerView.ViewHolder {
            ImageView calColorView;
            TextView calNameLbl;
            TextView syncAccountLbl;
            RadioButton radioBtn;

            public CalendarViewHolder(@NonNull View itemView) {
                super(itemView);
                calColorView = itemView.findViewById(R.id.cal_color);
                calNameLbl = itemView.findViewById(R.id.cal_name);
                syncAccountLbl = itemView.findViewById(R.id.cal_sync_account);
                radioBtn = itemView.findViewById(R.id.cal_radio);
            }
        }

        private class CalendarsAdapter extends RecyclerView.Adapter<CalendarViewHolder> {

            @NonNull
            @Override
            public CalendarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar, parent, false);
                return new CalendarViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull CalendarViewHolder holder, int position) {
                UcCalendar cal = calendars.get(position);
                holder.calColorView.setColorFilter(cal.getColor());
                holder.calNameLbl.setText(cal.getDisplayName());
                holder.syncAccountLbl.setText(cal.getSyncAccount());
                holder.radioBtn.setChecked(position == selectedPos);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the old and new rows are rebound so the radio mark moves, and the
                        // dialog is dismissed 300 ms later so the change can be seen before it
                        // closes.
                        int prevSelectedPos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(prevSelectedPos);
                        notifyItemChanged(selectedPos);

                        EventActivity activity = (EventActivity) getActivity();
                        activity.onCalendarSelected(calendars.get(position));

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 300);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return calendars.size();
            }
        }
    }

    /**
     * Shows a grid of the colors the calendar's account offers for events, with the calendar's own
     * color first, and hands the tapped one to onEventColorSelected.
     */
    public static class SelectEventColorDialogFragment extends DialogFragment {

        private UcCalendar currentCal;
        private String colorKey;

        public static SelectEventColorDialogFragment newInstance(UcEvent event) {
            SelectEventColorDialogFragment fragment = new SelectEventColorDialogFragment();

            Bundle arguments = new Bundle();
            arguments.putInt("currentCalendarId", event.getCalendar().getId());
            arguments.putString("colorKey", event.getEventColorKey());
            fragment.setArguments(arguments);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() == null) {
                throw new RuntimeException("argument not found.");
            }
            Bundle args = getArguments();
            int currentCalendarId = args.getInt("currentCalendarId");
            CalendarDao calendarDao = CalendarDaoFactory.newInstance();
            currentCal = calendarDao.selectCalendarById(getActivity(), currentCalendarId);
            colorKey = args.getString("colorKey", null);

            ColorsDao colorsDao = ColorsDao.newInstance(getActivity());
            List<UcColors> colors = colorsDao.selectTypeEventAll(currentCal.getSyncAccount(),
                    currentCal.getSyncType());
            // The calendar's own color goes first with a null key; choosing it clears the event's
            // color key, which the activity shows as the default label.
            UcColors calendarColor = new UcColors(currentCal.getColor(), null, 0,
                    currentCal.getSyncAccount(), currentCal.getSyncType());
            List<UcColors> eventColors = new ArrayList<>(colors);
            eventColors.add(0, calendarColor);

            EventColorsGridAdapter gridAdapter = new EventColorsGridAdapter(getActivity(), eventColors, colorKey);

            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_event_color, null, false);
            GridView gridView = contentView.findViewById(R.id.colors_grid);
            gridView.setAdapter(gridAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.event_color).setView(contentView).setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

        private class EventColorsGridAdapter extends ArrayAdapter<UcColors> {

            private String eventColorKey;

            public EventColorsGridAdapter(@NonNull Context context, @NonNull List<UcColors> colors, String eventColorKey) {
                // Layout id 0 is passed because getView inflates its own item layout.
                super(context, 0, colors);
                this.eventColorKey = eventColorKey;
            }

            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled view is reused, so the color, click listener and check mark are set
                // again on every call and never keep the previous item's values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_grid_item, parent, false);
                }

                UcColors ucColor = getItem(position);

                View colorComp = convertView.findViewById(R.id.cal_color);
                colorComp.setBackgroundColor(ucColor.getColor());
                colorComp.setTag(ucColor.getColorKey());
                colorComp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventActivity act = (EventActivity) getActivity();
                        act.onEventColorSelected(ucColor.getColor(), ucColor.getColorKey());
                        dismiss();
                    }
                });

                View markCheck = convertView.findViewById(R.id.check_mark);
                // With no event color key the calendar-color entry at position 0 is marked;
                // otherwise the entry whose key equals the event's key is.
                if (eventColorKey == null) {
                    if (position == 0) {
                        markCheck.setVisibility(View.VISIBLE);
                    } else {
                        markCheck.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (eventColorKey.equals(ucColor.getColorKey())) {
                        markCheck.setVisibility(View.VISIBLE);
                    } else {
                        markCheck.setVisibility(View.INVISIBLE);
                    }
                }
                return convertView;
            }
        }
    }

    /**
     * Picks a reminder for an all-day event as a day choice plus a time of day, and encodes both
     * into one minute offset for onReminderSelected.
     */
    public static class SelectAllDayReminderDialogFragment extends DialogFragment
            implements TimePickerDialogFragment.Callback {

        private static final String ARG_ALARM_MINUTE = "alarm_minute";
        private static final String ARG_HAS_ALARM = "has_alarm";

        private RadioGroup radioGroup;
        private TextView timeLbl;

        /**
         * daysBefore -1 means no reminder and -2 an offset that matches none of the offered
         * choices; the time starts at 9:00 until a stored alarm says otherwise.
         */
        private int daysBefore = -1;
        private int hour = 9;
        private int minute = 0;

        public static SelectAllDayReminderDialogFragment newInstance(UcEvent event) {
            SelectAllDayReminderDialogFragment fragment = new SelectAllDayReminderDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_ALARM_MINUTE, event.getAlarmMinutes());
            bundle.putBoolean(ARG_HAS_ALARM, event.hasAlarm());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                int alarmMinute = bundle.getInt(ARG_ALARM_MINUTE);
                boolean hasAlarm = bundle.getBoolean(ARG_HAS_ALARM);
                if (hasAlarm) {
                    int minuteOfDay = 0;
                    // Decodes the minute offset that the OK button below builds as days * 1440 -
                    // (hour * 60 + minute). A value of 0 or below can only come from the "on the
                    // day" choice, so the time of day is its magnitude within one day. For
                    // example, -540 gives 540, which is 9:00, and 0 is 0:00.
                    if (alarmMinute <= 0) {
                        minuteOfDay = (alarmMinute % 1440) * -1;
                    } else {
                        // A positive value was reached by subtracting the time from whole days, so
                        // the time is the remainder of the day. For example, 900 gives 1440 - 900
                        // = 540, which is 9:00 one day before. 2340 also gives 540, which is 9:00
                        // two days before. A whole number of days, such as 1440, is 0:00.
                        minuteOfDay = (1440 - (alarmMinute % 1440)) % 1440;
                    }
                    hour = minuteOfDay / 60;
                    minute = minuteOfDay % 60;

                    // The day choice is recovered by checking which whole-day base gives this
                    // offset with the decoded time; 1440, 2880 and 10080 are one day, two days and
                    // one week in minutes. The week case is kept as 3 because updateViews maps 3
                    // to the fourth button. Anything else becomes -2 and resets the time to 9:00.
                    if (alarmMinute <= 0) {
                        daysBefore = 0;
                    } else if (alarmMinute == 1440 - minuteOfDay) {
                        daysBefore = 1;
                    } else if (alarmMinute == 2880 - minuteOfDay) {
                        daysBefore = 2;
                    } else if (alarmMinute == 10080 - minuteOfDay) {
                        daysBefore = 3;
                    } else {
                        daysBefore = -2;
                        hour = 9;
                        minute = 0;
                    }
                }
            }

            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_allday_reminder, null, false);

            radioGroup = contentView.findViewById(R.id.reminder_radio_group);
            // Mirrors the checked button into daysBefore so a later time change and the OK button
            // see the current choice.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_btn_0:
                            daysBefore = -1;
                            break;
                        case R.id.radio_btn_1:
                            daysBefore = 0;
                            break;
                        case R.id.radio_btn_2:
                            daysBefore = 1;
                            break;
                        case R.id.radio_btn_3:
                            daysBefore = 2;
                            break;
                        case R.id.radio_btn_4:
                            daysBefore = 7;
                            break;
                    }
                }
            });

            timeLbl = contentView.findViewById(R.id.time_lbl);
            timeLbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The time picker is shown on the child fragment manager, and this fragment
                    // implements the picker callback; onTimeSet then stores the time and relabels
                    // the choices.
                    DialogFragment newFragment = TimePickerDialogFragment.newInstance(getString(R.string.time), hour, minute, true);
                    newFragment.show(getChildFragmentManager(), "time_picker");
                }
            });

            // Runs only after radioGroup and timeLbl are assigned, since it writes to both.
            updateViews();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.notification)
                    .setView(contentView)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            EventActivity act = (EventActivity) getActivity();

                            // With no radio checked, for instance after an unmatched stored
                            // offset, OK changes nothing.
                            if (radioGroup.getCheckedRadioButtonId() == -1) {
                                return;
                            } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_btn_0) {
                                act.onReminderNoneSelected();
                            } else {
                                // Encodes the days before minus the time of day: two days before
                                // at 18:30 gives 2 * 1440 - 1110 = 1770, and on the day at 9:00
                                // gives 0 - 540 = -540.
                                int alarm_minutes = Math.abs(daysBefore) * 1440 - (hour * 60 + minute);
                                act.onReminderSelected(alarm_minutes);
                            }
                        }
                    });
            return builder.create();
        }

        /**
         * Stores the picked time and redraws the labels; the radio choice is rechecked from
         * daysBefore, which the radio listener keeps current.
         */
        @Override
        public void onTimeSet(int hourOfDay, int minute, String tag) {
            this.hour = hourOfDay;
            this.minute = minute;
            updateViews();
        }

        /**
         * Writes the chosen time in 24-hour form into the time label and into every day choice,
         * then checks the button for daysBefore; -2 matches no case, so no button is checked.
         */
        private void updateViews() {
            String timeString = DateUtil.stringFromDate(DateUtil.setHMS(hour, minute, 0,
                            new Date()),
                    getResources().getString(R.string.event_time_format_h24));

            timeLbl.setText(timeString);

            RadioButton radioBtn1 = radioGroup.findViewById(R.id.radio_btn_1);
            radioBtn1.setText(getString(R.string.on_the_day) + " (" + timeString + ")");

            RadioButton radioBtn2 = radioGroup.findViewById(R.id.radio_btn_2);
            radioBtn2.setText(getString(R.string.one_day_before) + " (" + timeString + ")");

            RadioButton radioBtn3 = radioGroup.findViewById(R.id.radio_btn_3);
            radioBtn3.setText(getString(R.string.two_days_before) + " (" + timeString + ")");

            RadioButton radioBtn4 = radioGroup.findViewById(R.id.radio_btn_4);
            radioBtn4.setText(getString(R.string.one_week_before) + " (" + timeString + ")");

            switch (daysBefore) {
                case -1:
                    radioGroup.check(R.id.radio_btn_0);
                    break;
                case 0:
                    radioGroup.check(R.id.radio_btn_1);
                    break;
                case 1:
                    radioGroup.check(R.id.radio_btn_2);
                    break;
                case 2:
                    radioGroup.check(R.id.radio_btn_3);
                    break;
                case 3:
                    radioGroup.check(R.id.radio_btn_4);
                    break;
            }
        }
    }

    /**
     * Offers the fixed reminder list for timed events; the entry labels and the minute values come
     * from two resource arrays read by the same index.
     */
    public static class SelectReminderDialogFragment extends DialogFragment {

        private static final String ARG_ALARM_MINUTE = "alarm_minute";
        private static final String ARG_HAS_ALARM = "has_alarm";

        private int[] alarmMinutes;
        private String[] reminderEntries;

        private int selectedPos = -1;

        public static SelectReminderDialogFragment newInstance(UcEvent event) {
            SelectReminderDialogFragment fragment = new SelectReminderDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_ALARM_MINUTE, event.getAlarmMinutes());
            bundle.putBoolean(ARG_HAS_ALARM, event.hasAlarm());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            reminderEntries = getContext().getResources().getStringArray(R.array.event_reminder_entries);
            alarmMinutes = getContext().getResources().getIntArray(R.array.event_alarm_minutes);

            Bundle bundle = getArguments();
            if (bundle != null) {
                int alarmMinute = bundle.getInt(ARG_ALARM_MINUTE);
                // The loop does not stop at the first match, so the last entry with the stored
                // minutes is checked; when no alarm is set, entry 0 is checked whatever the
                // minutes are.
                for (int index = 0; index < alarmMinutes.length; index++) {
                    if (alarmMinute == alarmMinutes[index]) {
                        selectedPos = index;
                    }
                }
                boolean hasAlarm = bundle.getBoolean(ARG_HAS_ALARM);
                if (!hasAlarm) {
                    selectedPos = 0;
                }
            }

            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_item, null, false);
            RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new ReminderListAdapter());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.getLayoutManager().scrollToPosition(selectedPos);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.notification)
                    .setView(contentView)
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = (int) (displayMetrics.widthPixels * 0.95);
            int height = (int) (displayMetrics.heightPixels * 0.8);

            Window window = getDialog().getWindow();
            window.setLayout(width, height);
        }

        private class ReminderViewHolder extends RecyclerView.ViewHolder {
            TextView reminderLbl;
            RadioButton radioButton;

            public ReminderViewHolder(@NonNull View itemView) {
                super(itemView);
                reminderLbl = itemView.findViewById(R.id.reminder_title);
                radioButton = itemView.findViewById(R.id.reminder_radio);
            }
        }

        private class ReminderListAdapter extends RecyclerView.Adapter<ReminderViewHolder> {

            @NonNull
            @Override
            public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder, parent, false);
                return new ReminderViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {
                holder.reminderLbl.setText(reminderEntries[position]);
                holder.radioButton.setChecked(position == selectedPos);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int prevSelectedPos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(prevSelectedPos);
                        notifyItemChanged(selectedPos);

                        EventActivity activity = (EventActivity) getActivity();
                        // Entry 0 stands for no reminder; every other entry passes its minutes
                        // from the array.
                        if (selectedPos == 0) {
                            activity.onReminderNoneSelected();
                        } else {
                            activity.onReminderSelected(alarmMinutes[position]);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 300);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return alarmMinutes.length;
            }
        }
    }

    /**
     * Offers six fixed repetition rules, checks the one matching the event's rule, and hands the
     * tapped choice to onRRuleSelected as a frequency and interval.
     */
    public static class SelectRRuleDialogFragment extends DialogFragment {

        private static final String ARG_RRULE_STRING = "rrule_string";

        private String[] rRuleEntries;

        private int selectedPos = -1;

        public static SelectRRuleDialogFragment newInstance(RRule rrule) {
            SelectRRuleDialogFragment fragment = new SelectRRuleDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_RRULE_STRING, rrule.toString());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                RRule rrule = RRule.parse(bundle.getString(ARG_RRULE_STRING));
                RRule.Frequency freq = rrule.getFrequency();
                // A rule without INTERVAL counts as interval 1.
                String interval = (rrule.getInterval() == null) ? "1" : rrule.getInterval();

                // Only the six offered rules get a checked row; an unsupported rule, or a
                // supported frequency with another interval, leaves selectedPos at -1.
                if (rrule.isSupportedRule()) {
                    if (freq == RRule.Frequency.NONE) {
                        selectedPos = 0;
                    } else if (freq == RRule.Frequency.DAILY && interval.equals("1")) {
                        selectedPos = 1;
                    } else if (freq == RRule.Frequency.WEEKLY && interval.equals("1")) {
                        selectedPos = 2;
                    } else if (freq == RRule.Frequency.WEEKLY && interval.equals("2")) {
                        selectedPos = 3;
                    } else if (freq == RRule.Frequency.MONTHLY && interval.equals("1")) {
                        selectedPos = 4;
                    } else if (freq == RRule.Frequency.YEARLY && interval.equals("1")) {
                        selectedPos = 5;
                    }
                }
            }

            // The entry order has to match the positions used above and in the click handler
            // below: none, daily, weekly, every two weeks, monthly, yearly.
            rRuleEntries = new String[]{getString(R.string.none), getString(R.string.every_day),
                    getString(R.string.every_week), getString(R.string.every_2weeks), getString(R.string.every_month),
                    getString(R.string.every_year)};

            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_item, null, false);
            RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new RRuleListAdapter());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.getLayoutManager().scrollToPosition(selectedPos);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.repetition)
                    .setView(contentView)
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

        private class RRuleViewHolder extends RecyclerView.ViewHolder {
            TextView rruleLbl;
            RadioButton radioBtn;

            public RRuleViewHolder(@NonNull View itemView) {
                super(itemView);
                rruleLbl = itemView.findViewById(R.id.rrule_title);
                radioBtn = itemView.findViewById(R.id.rrule_radio);
            }
        }

        private class RRuleListAdapter extends RecyclerView.Adapter<RRuleViewHolder> {

            @NonNull
            @Override
            public RRuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_repetition, parent, false);
                return new RRuleViewHolder(v);
            }

            @Override
            public void onBindViewHolder(@NonNull RRuleViewHolder holder, int position) {
                holder.rruleLbl.setText(rRuleEntries[position]);
                holder.radioBtn.setChecked(selectedPos == position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int prevSelectedPos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(prevSelectedPos);
                        notifyItemChanged(selectedPos);

                        EventActivity activity = (EventActivity) getActivity();
                        // Each position maps to one frequency and interval pair; position 3 is
                        // weekly with interval 2, and NONE passes interval 0, which
                        // onRRuleSelected does not read.
                        switch (position) {
                            case 0:
                                activity.onRRuleSelected(RRule.Frequency.NONE, 0);
                                break;
                            case 1:
                                activity.onRRuleSelected(RRule.Frequency.DAILY, 1);
                                break;
                            case 2:
                                activity.onRRuleSelected(RRule.Frequency.WEEKLY, 1);
                                break;
                            case 3:
                                activity.onRRuleSelected(RRule.Frequency.WEEKLY, 2);
                                break;
                            case 4:
                                activity.onRRuleSelected(RRule.Frequency.MONTHLY, 1);
                                break;
                            case 5:
                                activity.onRRuleSelected(RRule.Frequency.YEARLY, 1);
                                break;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 300);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return rRuleEntries.length;
            }
        }
    }

    /**
     * Asks how an edit to a repeating event should be stored and calls the matching update method
     * on the activity, which then finishes.
     */
    public static class SelectUpdateRepetitionEventDialog extends DialogFragment {

        private static final String ARG_UPDATE_ALL_ONLY = "update_all_only";

        private boolean updateAllOnly = false;

        /**
         * Public no-argument constructor, needed when the fragment manager re-creates the dialog;
         * it is also what selects the three-choice mode.
         */
        public SelectUpdateRepetitionEventDialog() {
        }

        public SelectUpdateRepetitionEventDialog(boolean updateAllOnly) {
            // Kept in the arguments too, so a dialog re-created after rotation keeps the mode.
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARG_UPDATE_ALL_ONLY, updateAllOnly);
            setArguments(bundle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The hosting activity is cast once, and its update methods are called directly from
            // the OK handlers.
            EventActivity target = (EventActivity) getActivity();
            updateAllOnly = getArguments() != null && getArguments().getBoolean(ARG_UPDATE_ALL_ONLY);

            AlertDialog.Builder builder = new AlertDialog.Builder(target);
            builder.setTitle(R.string.event_update_choices_title);
            if (updateAllOnly) {
                // Only choice 0 does any work and finishes with RESULT_UPDATE. With no choice,
                // OK stores nothing and the screen stays open with its edits.
                builder.setSingleChoiceItems(R.array.event_update_all_only_entries, -1, null);
                builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog ad = (AlertDialog) dialog;
                        int choice = ad.getListView().getCheckedItemPosition();
                        switch (choice) {
                            case 0:
                                target.updateEventCalendarChanged();
                                target.setResult(RESULT_UPDATE);
                                target.finish();
                                break;
                        }
                    }
                });
            } else {
                // Choice 0 is checked from the start, so OK always runs one of the three updates,
                // for all occurrences, for this and later ones, or for only this one; each path
                // then finishes with RESULT_UPDATE.
                builder.setSingleChoiceItems(R.array.event_update_choices_entries, 0, null);
                builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog ad = (AlertDialog) dialog;
                        int choice = ad.getListView().getCheckedItemPosition();
                        switch (choice) {
                            case 0:
                                target.updateAllRepetitionEvents();
                                break;
                            case 1:
                                target.updateHereafterRepetitionEvents();
                                break;
                            case 2:
                                target.updateThisRepetitionEvent();
                                break;
                        }
                        target.setResult(RESULT_UPDATE);
                        target.finish();
                    }
                });
            }
            builder.setNegativeButton(R.string.cancel, null);

            return builder.create();
        }
    }
}
