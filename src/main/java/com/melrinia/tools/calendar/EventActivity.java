/*
 * Edits one calendar event on a form screen. The event comes from an intent extra, from a VIEW uri
 * whose last segment is a provider id, or is built new at 09:00 to 10:00, and its fields are then
 * bound to views. Picker and list dialogs write into the shared event field and call updateViews,
 * which redraws the form and calls validateEvent to enable or disable the save item. Toolbar
 * actions hand the event to a CalendarDao to create, update, copy or delete it. For repeating
 * events a choice dialog first picks how much of the series a change covers; the series is then
 * split by ending the old rule with UNTIL and inserting new rows. The nested dialog fragments keep
 * their inputs in arguments and call back into the activity through getActivity().
 */
package com.melrinia.tools.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.melrinia.tools.calendar.dao.CalendarDao;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.dao.ColorsDao;
import com.melrinia.tools.calendar.ui.dialog.DatePickerDialogFragment;
import com.melrinia.tools.calendar.ui.dialog.SelectDeleteRepetitionEventDialogFragment;
import com.melrinia.tools.calendar.ui.dialog.TimePickerDialogFragment;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.RRule;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcColors;
import com.melrinia.tools.calendar.model.UcEvent;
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
 * Implements the three dialog callbacks so the date picker, the time picker and the repeat-delete
 * choice report straight back to this activity. The pickers say which field they set only through
 * the fragment tag passed to show().
 */
public class EventActivity extends UcBaseActivity implements DatePickerDialogFragment.Callback,
        TimePickerDialogFragment.Callback, SelectDeleteRepetitionEventDialogFragment.Callback {
    /**
     * Intent extra keys: EVENT carries a parcelable UcEvent to edit, and START_DATE carries a
     * parcelable DateInfo that is read only when no event was given.
     */
    public static final String EVENT = "event";
    public static final String START_DATE = "start_date";
    /**
     * Result codes set before finish(): RESULT_CREATE after an insert, RESULT_UPDATE after any
     * update path and RESULT_DELETE after any delete path.
     */
    public static final int RESULT_CREATE = 100;
    public static final int RESULT_UPDATE = 200;
    public static final int RESULT_DELETE = 300;

    /**
     * The single event the whole form edits. Dialogs and listeners write into it and updateViews
     * reads from it. copyEvent and updateEventCalendarChanged replace it with a fresh copy.
     */
    private UcEvent event;
    /**
     * Cloned at load, and only when the loaded event repeats, so it keeps the pre-edit values; it
     * is null otherwise and is read by deleteThisRepetition and insertHereafterRepetitionEvents.
     */
    private UcEvent copiedEvent; // 繰り返しダイアログ用data
    /**
     * Owner-access calendars left after dropping those whose sync account is disabled in settings;
     * it is filled in onCreate only when calendar permission is granted.
     */
    private List<UcCalendar> calendars = new ArrayList<>();
    private AppSettings settings;

    private ImageView eventColorIcon;
    private TextView defaultColorLbl;
    private EditText titleEditTxt;
    private TextView startDateBtn;
    private TextView endDateBtn;
    private TextView startTimeBtn;
    private TextView endTimeBtn;
    private CheckBox allDayCkbox;
    private EditText locationEditTxt;
    private ImageButton openMapBtn;
    private EditText notesEditTxt;
    private ImageButton openURLBtn;
    private TextView repeatUntilBtn;
    /**
     * Holds the repeat-until date picker, which is a plain AlertDialog rather than a fragment, so
     * onPause can close it.
     */
    private Dialog dateTimeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 下にあるキーボードをデフォルトで隠す
        setContentView(R.layout.activity_event);
        settings = AppSettings.getInstance(this);
        applyTheme();

        // android.intent.action.VIEWでの呼び出し
        Intent intent = getIntent();
        // A data uri means the screen was opened through a VIEW intent. Its last path segment is
        // parsed as the numeric event id, and a non-numeric segment throws NumberFormatException.
        Uri uri = intent.getData();
        if (uri == null) {// from this app
            event = intent.getParcelableExtra(EVENT);
        } else { // other calendar apps
            String id = uri.getLastPathSegment();
            CalendarDao dao = CalendarDaoFactory.newInstance();
            event = dao.selectEventById(this, Integer.parseInt(id));
            // The calendar object is attached from a second query by the event's calendar id.
            event.setCalendar(dao.selectCalendarById(this, event.getCalendarId()));
        }

        if (event == null) { // Dayから呼び出された場合
            // Without a start-date extra the new event is placed on today.
            DateInfo startDateInfo = intent.getParcelableExtra(START_DATE);
            if (startDateInfo == null) {
                startDateInfo = DateInfo.today();
            }
            // Newイベントの時間補正
            Date startDate;
            Date endDate;
            // New events run from 09:00 to 10:00 on the chosen day with seconds and milliseconds
            // cleared. For a start date of the 5th, start is the 5th at 09:00:00.000 and end is
            // the 5th at 10:00:00.000.
            event = UcEvent.newDefaultInstance();
            Calendar c = Calendar.getInstance();
            c.setTime(startDateInfo.toDate());
            c.set(Calendar.HOUR_OF_DAY, 9);   // 9時
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            startDate = c.getTime();
            c.set(Calendar.HOUR_OF_DAY, 10);   // 1時間後に
            endDate = c.getTime();
            event.setStart(startDate);
            event.setEnd(endDate);
        } else if (event.isAllDay()) {  // 終日の場合AllDayToDate適用後になってしまうので終了時刻を補正する
            Date startDate;
            Date endDate;
            Calendar c = Calendar.getInstance();
            // All-day events are shown from 09:00 on the first day to 10:00 on the last day. With
            // dayDuration 3 starting on the 1st, the end moves 2 days to the 3rd at 10:00. Only
            // the hour is set here, so minutes and seconds of the loaded start carry over.
            int duration = event.dayDuration();
            c.setTime(event.getStart());
            c.set(Calendar.HOUR_OF_DAY, 9);   // 9時
            startDate = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, duration - 1);
            c.set(Calendar.HOUR_OF_DAY, 10);
            endDate = c.getTime();
            event.setStart(startDate);
            event.setEnd(endDate);
        }

        if (event.isRepetition()) { // 繰り返しダイアログ用
            // The clone is taken after the time corrections above but before any user edit, so
            // later form changes do not reach it.
            copiedEvent = new UcEvent();
            UcEvent.clone(event, copiedEvent);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // This check runs before a default calendar is assigned further down, so a new event still
        // gets the create menu; after that assignment every new event would look like a stored one
        // here.
        if (event.getCalendar() == null) { // NEW
            toolbar.setTitle(R.string.new_event);
            toolbar.inflateMenu(R.menu.event_menu);
        } else if (event.getCalendar().getAccessLevel() == CalendarContract.Calendars.CAL_ACCESS_READ) {
            toolbar.setTitle(R.string.read_only);
        } else {
            toolbar.setTitle("");
            toolbar.inflateMenu(R.menu.event_menu_update);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each item routes to one action method, and the handler returns false in every
                // case.
                switch (item.getItemId()) {
                    case R.id.menu_save:
                        createEvent();
                        break;
                    case R.id.menu_copy:
                        copyEvent();
                        break;
                    case R.id.menu_update:
                        updateEvent();
                        break;
                    case R.id.menu_delete:
                        deleteEvent();
                        break;
                }
                return false;
            }
        });
        // Without calendar permission no views are bound and no listeners are set; only the
        // permission dialog in the else branch is shown.
        if (hasCalendarPermission()) {
            CalendarDao cDao = CalendarDaoFactory.newInstance();
            calendars = cDao.selectCalendarsByACL(this, CalendarContract.Calendars.CAL_ACCESS_OWNER);

            // 同期されていないアカウントのカレンダーを除外
            List<UcCalendar> ucCalendars = new ArrayList<>();
            for (UcCalendar c : calendars) {
                if (settings.isSyncAccountEnable(c.getSyncAccountKey())) {
                    ucCalendars.add(c);
                }
            }
            calendars = ucCalendars;
            // With no usable calendar an alert is shown and setup stops here. The view fields stay
            // unset, and no listener or updateViews call is registered that could touch them.
            if (calendars.size() == 0) {
                DialogUtil.alertDialog(R.string.alert_no_calendars_title, R.string.alert_no_calendars_message)
                        .show(getSupportFragmentManager(), "no_calendar_dialog");
                return;
            }
            // Only new events (id 0) get a calendar here: the first calendar after sorting with
            // CalendarComparator, replaced by the calendar whose id matches the saved default when
            // that one is still in the filtered list.
            if (event.getId() == 0) { // 新規の場合
                Collections.sort(calendars, new UcCalendar.CalendarComparator());
                UcCalendar defaultCal = calendars.get(0); // default default calendar
                for (UcCalendar c : calendars) {
                    if (c.getId() == settings.getDefaultCalendarId()) {
                        defaultCal = c; // change to user default calendar
                        break;
                    }
                }
                event.setCalendar(defaultCal);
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
            openURLBtn = findViewById(R.id.event_open_url_btn);
            repeatUntilBtn = findViewById(R.id.event_repeat_until_btn);
            // updateViews needs event.getCalendar() and all the view fields above, so it must come
            // after both the default-calendar step and the findViewById lookups.
            updateViews();

            findViewById(R.id.event_calendars_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // The calendar list dialog gets only the calendar id and reports the choice
                    // back through onCalendarSelected.
                    SelectCalendarDialogFragment.newInstance(event).show(getSupportFragmentManager(), "dialog_select_calendar");
                }
            });
            findViewById(R.id.event_color_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // 既に表示中の場合は二重に表示しない
                    if (getFragmentManager().findFragmentByTag("select_event_color") == null) {
                        SelectEventColorDialogFragment.newInstance(event).show(getFragmentManager(), "select_event_color");
                    }
                }
            });
            // event 設定
            TitleFieldListener titleTextListener = new TitleFieldListener();
            titleEditTxt.setOnKeyListener(titleTextListener);
            titleEditTxt.addTextChangedListener(titleTextListener);
            startDateBtn.setOnClickListener(new StartDateButtonListener());
            startTimeBtn.setOnClickListener(new StartTimeButtonListener());
            endDateBtn.setOnClickListener(new EndDateButtonListener());
            endTimeBtn.setOnClickListener(new EndTimeButtonListener());
            allDayCkbox.setOnCheckedChangeListener(new AllDayCheckButtonListener());
            findViewById(R.id.event_alarm_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // All-day and timed events use different reminder dialogs because they encode
                    // alarmMinutes differently; SelectAllDayReminderDialogFragment documents the
                    // all-day form.
                    if (event.isAllDay()) {
                        SelectAllDayReminderDialogFragment.newInstance(event).show(getSupportFragmentManager(), "dialog_select_all_day_reminder");
                    } else {
                        SelectReminderDialogFragment.newInstance(event).show(getSupportFragmentManager(), "dialog_select_reminder");
                    }
                }
            });
            findViewById(R.id.event_repeat_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // The rule travels to the dialog as its string form and comes back through
                    // onRRuleSelected.
                    SelectRRuleDialogFragment.newInstance(event.getRrule()).show(getSupportFragmentManager(), "dialog_select_rrule");
                }
            });
            LocationFieldListener locationTextListener = new LocationFieldListener();
            locationEditTxt.setOnKeyListener(locationTextListener);
            locationEditTxt.addTextChangedListener(locationTextListener);
            openMapBtn.setOnClickListener(new OpenMapButtonListener());
            notesEditTxt.addTextChangedListener(new NotesFieldListener());
            openURLBtn.setOnClickListener(new OpenURLButtonListener());
            repeatUntilBtn.setOnClickListener(new RepeatUntilButtonListener());

            // スクロール時にキーボードを隠す
            NestedScrollView scrollView = findViewById(R.id.scroll_view);
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    hideKeyboard();
                }
            });

            if (event.getId() == 0) { // newの場合
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The focus request and keyboard are delayed by 100 ms. The window hides the
                // keyboard at start, so only new events get it opened on the title field.
                titleEditTxt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleEditTxt.requestFocus();
                        imm.showSoftInput(titleEditTxt, 0);
                    }
                }, 100);
            }
        } else {
            // The message resource reaches PermissionAlertDialogFragment under its ARG_MESSAGE
            // argument key.
            Bundle args = new Bundle();
            args.putInt(PermissionAlertDialogFragment.ARG_MESSAGE, R.string.need_calendar_permission_msg);
            androidx.fragment.app.DialogFragment dialog = new PermissionAlertDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "permission_dialog");
        }
    }

    /**
     * Uses the second entry of getThemeColors for both the status bar and the toolbar background,
     * and tints the title and navigation icon white. The system-bar flags are set so that
     * setStatusBarColor takes effect.
     */
    private void applyTheme() {
        int[] colors = getThemeColors();
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.setStatusBarColor(colors[1]);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(colors[1]);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onPause() {
        // Only the repeat-until picker is closed here; the fragment dialogs are handled by their
        // fragment managers.
        super.onPause();
        if (dateTimeDialog != null && dateTimeDialog.isShowing()) {
            dateTimeDialog.dismiss();
        }
    }

    /**
     * Callbacks from the calendar and reminder list dialogs; each writes into event and then
     * redraws the whole form through updateViews.
     */
    private void onCalendarSelected(UcCalendar cal) {
        event.setCalendar(cal);
        updateViews();
    }

    private void onReminderSelected(int alarmMinutes) {
        event.setHasAlarm(true);
        event.setAlarmMinutes(alarmMinutes);
        updateViews();
    }

    private void onReminderNoneSelected() {
        event.setHasAlarm(false);
        event.setAlarmMinutes(0);
        updateViews();
    }

    /**
     * called from SelectRRuleDialogFragment
     */
    private void onRRuleSelected(RRule.Frequency frequency, int interval) {
        // The calendar is read by the MONTHLY and YEARLY branches, which copy the start's day of
        // month and month into the rule.
        Calendar c = Calendar.getInstance();
        c.setTime(event.getStart());
        // An existing rule is edited in place, so fields such as UNTIL are kept. Only the
        // RRule.NULL sentinel, compared by identity, is swapped for a fresh RRule.
        RRule rrule = event.getRrule() == RRule.NULL ? new RRule() : event.getRrule();
        // NONE drops the whole rule, including any UNTIL set before.
        if (frequency == RRule.Frequency.NONE) {
            rrule = RRule.NULL;
        } else if (frequency == RRule.Frequency.DAILY) {
            rrule.setFrequency(RRule.Frequency.DAILY);
            rrule.setByDay(null);
            rrule.setByMonthDay(null);
            rrule.setByMonth(null);
            // The interval is stored as a string, so 2 becomes "2". Each branch also clears the BY
            // parts that do not belong to its frequency.
            rrule.setInterval(interval + "");
        } else if (frequency == RRule.Frequency.WEEKLY) {
            rrule.setFrequency(RRule.Frequency.WEEKLY);
            // Weekly rules repeat on the weekday that detectByDay derives from the start date.
            rrule.setByDay(RRule.detectByDay(event.getStart()));
            rrule.setByMonthDay(null);
            rrule.setByMonth(null);
            rrule.setInterval(interval + "");
        } else if (frequency == RRule.Frequency.MONTHLY) {
            rrule.setFrequency(RRule.Frequency.MONTHLY);
            rrule.setByDay(null);
            rrule.setByMonth(null);
            rrule.setInterval(interval + "");
            // A start on the 15th gives BYMONTHDAY "15".
            rrule.setByMonthDay(String.valueOf(c.get(Calendar.DATE)));
        } else if (frequency == RRule.Frequency.YEARLY) {
            rrule.setFrequency(RRule.Frequency.YEARLY);
            rrule.setByDay(null);
            rrule.setInterval(interval + "");
            // Calendar.MONTH is zero-based, hence the +1: a start on 20 March gives BYMONTH "3"
            // and BYMONTHDAY "20".
            rrule.setByMonth(String.valueOf(c.get(Calendar.MONTH) + 1));
            rrule.setByMonthDay(String.valueOf(c.get(Calendar.DATE)));
        }
        event.setRrule(rrule);
        updateViews();
    }

    /**
     * Inserts the event, raises the stored count of created events by one and saves settings, then
     * finishes with RESULT_CREATE.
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
     * 繰り返しイベントの可能性があり、した場合のみ選択ダイヤログを表示。
     * 繰り返しでない場合は、直接アップデートする
     */
    private void updateEvent() {
        hideKeyboard();
        // There are four cases. A changed calendar on a repeating event offers only moving the
        // whole event; a changed calendar otherwise moves it at once; an unchanged calendar on a
        // repeating event offers all, following or this one; anything else is a plain update.
        if (event.isCalendarChanged()) {
            if (event.wasRepetition()) { // 旧イベントが繰り返しのイベント場合はダイアログ表示
                // These dialogs are framework DialogFragments, so they go through
                // getFragmentManager rather than the support manager.
                FragmentManager fm = getFragmentManager();
                SelectUpdateRepetitionEventDialog dialog = new SelectUpdateRepetitionEventDialog(true);
                dialog.show(fm, "upd_dialog");
            } else {// そのままアップデート 繰り返しは削除されない
                updateEventCalendarChanged();
                setResult(RESULT_UPDATE);
                finish();
            }
        } else {
            if (event.wasRepetition()) { // 旧イベントが繰り返しのイベント場合はダイアログ表示
                FragmentManager fm = getFragmentManager();
                SelectUpdateRepetitionEventDialog dialog = new SelectUpdateRepetitionEventDialog();
                dialog.show(fm, "upd_dialog");
            } else {
                CalendarDaoFactory.newInstance().updateEvent(this, event);
                setResult(RESULT_UPDATE);
                finish();
            }
        }
    }

    /**
     * Repeating events go to SelectDeleteRepetitionEventDialogFragment, which calls back
     * deleteThisRepetition, deleteHereafterRepetition, deleteAll or canceled. Single events ask
     * for confirmation and are deleted only on the positive button.
     */
    private void deleteEvent() {
        hideKeyboard();
        if (event.wasRepetition()) { // 旧イベントが繰り返しのイベント場合はダイアログ表示
            SelectDeleteRepetitionEventDialogFragment dialog = new SelectDeleteRepetitionEventDialogFragment();
            dialog.show(getSupportFragmentManager(), "del_dialog");
        } else {
            DialogUtil.confirmAlert(this, R.string.event_delete_dialog_title, R.string.event_delete_dialog_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CalendarDao dao = CalendarDaoFactory.newInstance();
                            dao.deleteEvent(EventActivity.this, event);
                            setResult(RESULT_DELETE);
                            finish();
                        }
                    }, null);
        }
    }

    /**
     * Newイベントにコピー
     */
    private void copyEvent() {
        // The form now edits a fresh clone. The toolbar swaps to the create menu, so saving goes
        // through createEvent and insertEvent.
        UcEvent newEvent = new UcEvent();
        UcEvent.clone(event, newEvent);
        event = newEvent;
        updateViews();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.event_copied);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.event_menu);
    }

    /**
     * When nothing has focus, a new View takes its place so the call still has a view to ask for a
     * window token.
     */
    private void hideKeyboard() {
        View currentFocusView = getCurrentFocus();
        if (currentFocusView == null)
            currentFocusView = new View(this);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
    }

    /**
     * Redraws the whole form from event. It needs the view fields bound and event.getCalendar()
     * non-null, and it ends with validateEvent.
     */
    private void updateViews() {
        // Text fields are rewritten only when they differ from the event. The TextWatchers then
        // see equal values and write nothing back, and typing keeps its cursor. After a rewrite
        // the cursor goes to the end of the title.
        if (event.getTitle() != null && !event.getTitle().equals(titleEditTxt.getText().toString())) {
            titleEditTxt.setText(event.getTitle());
            titleEditTxt.setSelection(event.getTitle().length());
        }

        ImageView calColorIcon = (ImageView) findViewById(R.id.cal_color_icon);
        calColorIcon.setColorFilter(event.getCalendar().getColor());
        TextView calNameLbl = findViewById(R.id.event_cal_name);
        calNameLbl.setText(event.getCalendar().getDisplayName());
        TextView syncAccountLbl = findViewById(R.id.event_sync_account);
        syncAccountLbl.setText(event.getCalendar().getSyncAccount());
        eventColorIcon.setColorFilter(event.getColor(), PorterDuff.Mode.SRC_IN);
        if (event.getEventColorKey() == null) {
            defaultColorLbl.setVisibility(View.VISIBLE);
        } else {
            defaultColorLbl.setVisibility(View.INVISIBLE);
        }
        startDateBtn.setText(event.localizedStartDate());
        endDateBtn.setText(event.localizedEndDate());
        // All-day events show "---" and disable both time buttons.
        if (event.isAllDay()) {
            startTimeBtn.setText("---");
            endTimeBtn.setText("---");
        } else {
            if (settings.getTimeFormat() == AppSettings.TimeFormat.H24) {
                startTimeBtn.setText(event.localizedStartTimeH24());
                endTimeBtn.setText(event.localizedEndTimeH24());
            } else {
                startTimeBtn.setText(event.localizedStartTime());
                endTimeBtn.setText(event.localizedEndTime());
            }
        }
        startTimeBtn.setEnabled(!event.isAllDay());
        endTimeBtn.setEnabled(!event.isAllDay());
        // setChecked notifies AllDayCheckButtonListener only when the state changes, so this does
        // not loop back into updateViews.
        allDayCkbox.setChecked(event.isAllDay());
        TextView alarmLbl = findViewById(R.id.event_alarm);
        alarmLbl.setText(event.localizedAlarmString(this));

        TextView repeatTxtView = findViewById(R.id.event_repeat);
        repeatTxtView.setText(event.getRrule().localizedName(this));
        // The until row is shown only while the rule has a frequency other than NONE.
        if (event.getRrule().getFrequency() == RRule.Frequency.NONE) {
            findViewById(R.id.event_repeat_until_item).setVisibility(View.GONE);
        } else {
            findViewById(R.id.event_repeat_until_item).setVisibility(View.VISIBLE);
        }

        if (event.getLocation() != null && !event.getLocation().equals(locationEditTxt.getText().toString())) {
            locationEditTxt.setText(event.getLocation());
        }
        // The map button is shown only for a non-empty location and the URL button only when the
        // notes contain a URL. The location and notes watchers do not call updateViews, so these
        // buttons change only on the next redraw.
        if (StringUtil.isEmpty(event.getLocation())) {
            openMapBtn.setVisibility(View.GONE);
        } else {
            openMapBtn.setVisibility(View.VISIBLE);
        }
        if (event.getDescription() != null && !event.getDescription().equals(notesEditTxt.getText().toString())) {
            notesEditTxt.setText(event.getDescription());
        }
        if (StringUtil.containURL(event.getDescription())) {
            openURLBtn.setVisibility(View.VISIBLE);
        } else {
            openURLBtn.setVisibility(View.GONE);
        }
        if (event.getRrule().getUntil() == null) {
            repeatUntilBtn.setText(getString(R.string.none));
        } else {
            repeatUntilBtn.setText(event.getRrule().localizedUntilDate(this));
        }
        validateEvent();
    }

    /**
     * Save is enabled only when the start is not after the end, the title is non-empty and, if an
     * until date is set, the end is not after it. For example, an end on the 5th at 10:00 with
     * until on the 4th at 23:59:59 turns the until button red and disables save.
     */
    private void validateEvent() {
        Boolean valid = false;
        Boolean dateValidate = false;
        // A start after the end colors the start date and time red and leaves dateValidate false,
        // whether or not the event is all day.
        if ((event.getStart().getTime() > event.getEnd().getTime() && !event.isAllDay()) ||
                (event.getStart().getTime() > event.getEnd().getTime() && event.isAllDay()) ) {
            startDateBtn.setTextColor(getResources().getColor(R.color.red));
            startTimeBtn.setTextColor(getResources().getColor(R.color.red));
        } else {
            startDateBtn.setTextColor(getResources().getColor(R.color.black));
            startTimeBtn.setTextColor(getResources().getColor(R.color.black));
            dateValidate = titleEditTxt.getText().length() > 0 ? true : false;
        }
        if (event.getRrule().getUntilDate() == null) {
            repeatUntilBtn.setTextColor(getResources().getColor(R.color.black));
            valid = dateValidate;
        } else if (event.getEnd().getTime() > event.getRrule().getUntilDate().getTime()) {
            repeatUntilBtn.setTextColor(getResources().getColor(R.color.red));
        } else {
            repeatUntilBtn.setTextColor(getResources().getColor(R.color.black));
            valid = dateValidate;
        }

        // When the current menu has no menu_save item, findItem returns null and only the colors
        // change.
        MenuItem saveBtn = ((Toolbar) findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_save);
        if (saveBtn != null)
            saveBtn.setEnabled(valid);
    }

    /**
     * Popup表示時に現在の値から設定すべきインデックスを返す
     */
    private int repeatSelectionIndex(RRule rrule) {
        // Maps a rule to a row of the repetition list: 0 none, 1 daily, 2 weekly, 3 every two
        // weeks (WEEKLY with interval "2"), 4 monthly and 5 yearly; any other frequency falls
        // through to 0.
        if (rrule == RRule.NULL) {
            return 0;
        }
        switch(rrule.getFrequency()) {
            case WEEKLY:
                if ("2".equals(rrule.getInterval())) {
                    return 3;
                } else {
                    return 2;
                }
            case DAILY:
                return 1;
            case MONTHLY:
                return 4;
            case YEARLY:
                return 5;
        }
        return 0;
    }

    /**
     * Ends the stored series just before the edited occurrence. The stored row is reloaded by id,
     * and its start is compared with the occurrence's origin start.
     */
    private void updateOrDeleteBeforeRepetitionEvents() {
        CalendarDao dao = CalendarDaoFactory.newInstance();
        UcEvent oldEvent = dao.selectEventById(this, event.getId());
        // 繰り返し（元データ）と今のStart時間を比較
        if (oldEvent.getStart().equals(event.getOriginStart())) { // 変更直後の永遠の繰り返しイベントの場合
            // When they match, the edited occurrence is the first one, so no earlier occurrence
            // remains and the old series row is deleted.
            dao.deleteEvent(this, oldEvent);
        } else { // もともと、または繰り返し終了がセットされている場合
            // Otherwise the old rule gets an UNTIL at the end of the day before the occurrence,
            // written as a UTC string. An occurrence on the 10th sets UNTIL to the end of the 9th,
            // so the earlier occurrences stay.
            Calendar c = Calendar.getInstance();
            c.setTime(event.getOriginStart());
            c.add(Calendar.DATE, -1);
            String newUntilStr = DateUtil.stringUTCFormat(DateUtil.endOfDay(c.getTime()));
            oldEvent.getRrule().setUntil(newUntilStr);
            Logger.debug("until:" + newUntilStr);
            dao.updateEvent(this, oldEvent);
        }
    }

    /**
     * Starts a new series at the occurrence after the edited one, which lets
     * updateThisRepetitionEvent cut a single occurrence out of a series.
     */
    private void insertHereafterRepetitionEvents() {
        Date nextRepetitionDate = null;
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // The rule comes from the pre-edit origin rule. It is parsed by biweekly's
            // RecurrenceRuleScribe in an iCalendar 2.0 context and then expanded from the
            // occurrence's origin start in the device time zone.
            String rruleStr = event.getOriginRrule().toString();

            RecurrenceRuleScribe rruleParser = new RecurrenceRuleScribe();
            ICalParameters params = new ICalParameters();
            ParseContext ctx = new ParseContext();
            ctx.setVersion(ICalVersion.V2_0);

            RecurrenceRule rRule = rruleParser.parseText(rruleStr, null, params, ctx);

            DateIterator it = rRule.getDateIterator(event.getOriginStart(), timeZone);
            if (it.hasNext()) { // currentEventと同じ日が返る
                it.next();
                if (it.hasNext()) { // 次の繰り返し日時
                    nextRepetitionDate = it.next();
                }
            }
        } catch (Exception e) {
            // Any parse or iteration failure is logged and leaves nextRepetitionDate null, so no
            // following series is inserted.
            Logger.error("failed to parse RRULE:" + e.toString());
            e.printStackTrace();
        }

        if (nextRepetitionDate != null) {
            // The new series reuses copiedEvent, the snapshot taken at load with its rule, and
            // keeps its length: a 3600-second event starting at the next occurrence ends 3,600,000
            // ms later. The snapshot itself is moved, so it no longer holds the loaded times.
            Date newStart = nextRepetitionDate;
            Date newEnd = new Date(newStart.getTime() + copiedEvent.secondDuration() * 1000L);
            UcEvent newEvent = copiedEvent;
            newEvent.setStart(newStart);
            newEvent.setEnd(newEnd);
            CalendarDaoFactory.newInstance().insertEvent(this, newEvent);
        }
    }

    /**
     * Inserts the edited event with its current rule as a new series from this occurrence, then
     * ends or deletes the old series before it.
     */
    private void updateHereafterRepetitionEvents() {
        UcEvent event2insert = new UcEvent();
        UcEvent.clone(this.event, event2insert);
        CalendarDaoFactory.newInstance().insertEvent(this, event2insert);
        updateOrDeleteBeforeRepetitionEvents();
    }

    /**
     * Moves the whole series by the size of the edit. timeShift is the edited start minus the
     * occurrence's origin start, and adding it to the stored row's origin start gives the new
     * series start. For example, with a series starting on the 1st at 09:00 and the occurrence on
     * the 8th moved from 09:00 to 11:00, the shift is 2 h, so the series now starts on the 1st at
     * 11:00 and ends duration seconds later.
     */
    private void updateAllRepetitionEvents() {
        long timeShift = this.event.getStart().getTime() - this.event.getOriginStart().getTime();
        // secondDuration is read before start and end change, so the event keeps its length
        // through the move.
        long duration = this.event.secondDuration();
        CalendarDao dao = CalendarDaoFactory.newInstance();
        Date oldOriginStart = dao.selectEventById(this, this.event.getId()).getOriginStart();
        long newOriginStartTime = oldOriginStart.getTime() + timeShift;
        this.event.setStart(new Date(newOriginStartTime));
        this.event.setEnd(new Date(newOriginStartTime + duration * 1000));
        UcEvent newEvent = new UcEvent();
        UcEvent.clone(this.event, newEvent);
        // The old row is deleted and a separate clone is inserted, so the series ends up in a new
        // row.
        dao.deleteEvent(this, this.event);
        dao.insertEvent(this, newEvent);
    }

    /**
     * Splits one occurrence out: the old series ends before it, the occurrence is inserted as a
     * single event with RRule.NULL, and a new series resumes at the next occurrence.
     */
    private void updateThisRepetitionEvent() {
        // ひとつ前までの繰り返しを更新または削除
        updateOrDeleteBeforeRepetitionEvents();

        // このイベントを追加
        UcEvent newEvent = new UcEvent();
        UcEvent.clone(this.event, newEvent);
        newEvent.setRrule(RRule.NULL);
        CalendarDaoFactory.newInstance().insertEvent(this, newEvent);

        // それ以降を追加
        insertHereafterRepetitionEvents();
    }

    /**
     * Moves the event to the newly chosen calendar by inserting a copy and deleting the old row.
     * For a repeating event the start first shifts back onto the series start, exactly as in
     * updateAllRepetitionEvents, so the whole series moves.
     */
    private void updateEventCalendarChanged() {
        if (event.wasRepetition()) {
            long timeShift = this.event.getStart().getTime() - this.event.getOriginStart().getTime();
            long duration = this.event.secondDuration();
            CalendarDao dao = CalendarDaoFactory.newInstance();
            Date oldOriginStart = dao.selectEventById(this, this.event.getId()).getOriginStart();
            long newOriginStartTime = oldOriginStart.getTime() + timeShift;
            this.event.setStart(new Date(newOriginStartTime));
            this.event.setEnd(new Date(newOriginStartTime + duration * 1000));
        }
        // The insert runs before the delete, and event is replaced by the inserted copy
        // afterwards.
        UcEvent newEvent = new UcEvent();
        UcEvent.clone(this.event, newEvent);
        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.insertEvent(this, newEvent);
        dao.deleteEvent(this, this.event);
        this.event = newEvent;
    }

    /**
     * Redraws only the color icon and the default label. A null key means the calendar color is
     * used, and that shows the default label.
     */
    private void onEventColorSelected(int eventColor, String eventColorKey) {
        event.setEventColor(eventColor);
        event.setEventColorKey(eventColorKey);
        eventColorIcon.setColorFilter(eventColor, PorterDuff.Mode.SRC_IN);
        if (eventColorKey == null) {
            defaultColorLbl.setVisibility(View.VISIBLE);
        } else {
            defaultColorLbl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both the edited event and the load-time snapshot in copiedEvent go to the DAO.
     */
    @Override
    public void deleteThisRepetition() {
        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.deleteThisRepetition(this, this.event, this.copiedEvent);
        setResult(RESULT_DELETE);
        finish();
    }

    @Override
    public void deleteHereafterRepetition() {
        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.deleteHereafterRepetition(this, this.event);
        setResult(RESULT_DELETE);
        finish();
    }

    /**
     * deleteAll passes the event to the same deleteEvent call used for single events.
     */
    @Override
    public void deleteAll() {
        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.deleteEvent(this, this.event);
        setResult(RESULT_DELETE);
        finish();
    }

    /**
     * Changing the start keeps the event length: 09:00 to 10:00 gives a duration of 60 min, and a
     * new start of 13:30 moves the end to 14:30. When the end is not after the start, the duration
     * is 0 or negative and the end stays put. Changing the end never moves the start;
     * validateEvent marks an end before the start.
     */
    @Override
    public void onTimeSet(int hour, int minute, String tag) {
        // The tag is the string passed to show() in StartTimeButtonListener or
        // EndTimeButtonListener, so it must match exactly.
        if (tag.equals("dialog_start_time")) {
            // The duration is in whole minutes, so seconds are dropped.
            int duration = (int) ((event.getEnd().getTime() - event.getStart().getTime()) / 1000 / 60);
            Date newStart = DateUtil.setHMS(hour, minute, 0, event.getStart());
            event.setStart(newStart);
            if (duration > 0) {
                Calendar c = Calendar.getInstance();
                c.setTime(event.getStart());
                c.add(Calendar.MINUTE, duration);
                event.setEnd(c.getTime());
            }
            updateViews();
        } else if (tag.equals("dialog_end_time")) {
            Date newEnd = DateUtil.setHMS(hour, minute, 0, event.getEnd());
            event.setEnd(newEnd);
            updateViews();
        }
    }

    /**
     * Dates follow the same rule: moving the start date keeps the length in minutes and shifts the
     * end with it. An event from the 1st at 09:00 to the 2nd at 10:00 that is moved to start on
     * the 10th ends on the 11th at 10:00.
     */
    @Override
    public void onDateSet(int year, int month, int day, String tag) {
        if (tag.equals("dialog_start_date")) {
            int duration = (int) ((event.getEnd().getTime() - event.getStart().getTime()) / 1000 / 60);
            Date newStart = DateUtil.setYMD(year, month + 1, day, event.getStart());
            event.setStart(newStart);
            if (duration > 0) {
                Calendar c = Calendar.getInstance();
                c.setTime(event.getStart());
                c.add(Calendar.MINUTE, duration);
                event.setEnd(c.getTime());
            }
            updateViews();
        } else if (tag.equals("dialog_end_date")) {
            Date newEnd = DateUtil.setYMD(year, month + 1, day, event.getEnd());
            event.setEnd(newEnd);
            updateViews();
        }
    }

    /**
     * Cancelling the delete choice leaves the screen open with its edits.
     */
    @Override
    public void canceled() {}

    // ************************** Inner Listener ****************

    private class TitleFieldListener implements View.OnKeyListener, TextWatcher {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Only the key-up is consumed, and it just closes the keyboard.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard();
                    return true;
                }
            }
            // Returning false for every other key and action lets the EditText handle them
            // normally.
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.debug("afterTextChanged");

            // Writes only real changes and revalidates, so the save item follows whether the title
            // is empty.
            if (!s.toString().equals(event.getTitle())) {
                event.setTitle(s.toString());
                validateEvent();
            }
        }
    }

    /**
     * Opens the start date picker with the start's year, month and day under the keys "title",
     * "year", "month" and "day". The tag "dialog_start_date" is what onDateSet checks.
     */
    private class StartDateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int[] ymd = DateUtil.getIntYMDFromDate(event.getStart());
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.start_date));
            args.putInt("year", ymd[0]);
            args.putInt("month", ymd[1]);
            args.putInt("day", ymd[2]);
            DatePickerDialogFragment dialog = new DatePickerDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "dialog_start_date");
        }
    }
    private class StartTimeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int[] hms = DateUtil.getIntHMSFromDate(event.getStart());
            // The picker follows the app's time-format setting.
            boolean is24h = settings.getTimeFormat() == AppSettings.TimeFormat.H24;
            TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(getString(R.string.start_time), hms[0], hms[1], is24h);
            dialog.show(getSupportFragmentManager(), "dialog_start_time");
        }
    }
    private class EndDateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int[] ymd = DateUtil.getIntYMDFromDate(event.getEnd());
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.end_date));
            args.putInt("year", ymd[0]);
            args.putInt("month", ymd[1]);
            args.putInt("day", ymd[2]);
            DatePickerDialogFragment dialog = new DatePickerDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "dialog_end_date");
        }
    }
    private class EndTimeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int[] hms = DateUtil.getIntHMSFromDate(event.getEnd());
            boolean is24h = settings.getTimeFormat() == AppSettings.TimeFormat.H24;
            TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(getString(R.string.end_time), hms[0], hms[1], is24h);
            dialog.show(getSupportFragmentManager(), "dialog_end_time");
        }
    }

    /**
     * Switching all-day clears any reminder, because the two modes use different reminder dialogs
     * with different minute encodings, and then redraws.
     */
    private class AllDayCheckButtonListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            event.setAllDay(isChecked);
            event.setHasAlarm(false);
            event.setAlarmMinutes(0);
            updateViews();
        }
    }

    private class LocationFieldListener implements View.OnKeyListener, TextWatcher {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Writes only real changes. No revalidation runs, because validateEvent does not look
            // at the location.
            if (!s.toString().equals(event.getLocation())) {
                event.setLocation(s.toString());
            }
        }
    }

    private class OpenMapButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Builds a geo URI with 0,0 coordinates and the location text as the search query, and
            // hands it to whichever app handles ACTION_VIEW.
            Uri uri = Uri.parse("geo:0,0?q=" + locationEditTxt.getText().toString());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mapIntent);
        }
    }

    private class NotesFieldListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals(event.getDescription())) {
                event.setDescription(s.toString());
            }
        }
    }

    private class OpenURLButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One URL opens straight away; any other count shows a list to choose from.
            List<String> urls = StringUtil.extractURL(notesEditTxt.getText().toString());
            if (urls.size() == 1) {
                openURL(urls.get(0));
            } else {
                showSelectOpenURLDialog(urls);
            }
        }

        private void showSelectOpenURLDialog(final List<String> urls) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
            builder.setTitle(R.string.event_dialog_open_url_title)
                    .setItems(urls.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openURL(urls.get(which));
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        /**
         * The URL string is parsed as it is and opened through ACTION_VIEW.
         */
        private void openURL(String urlStr) {
            Uri uri = Uri.parse(urlStr);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mapIntent);
        }
    }

    private class RepeatUntilButtonListener implements View.OnClickListener {
        /**
         * Kept as a field so the positive-button handler can read the chosen date.
         */
        private DatePicker picker;

        @Override
        public void onClick(View v) {
            // With no until yet the picker opens directly. Otherwise a list first offers None,
            // which clears UNTIL, or Date, which opens the picker.
            if (event.getRrule().getUntil() == null) {
                showDatePickerDialog();
            } else {
                showListDialog();
            }
        }

        private void showListDialog() {
            CharSequence[] items = { getString(R.string.none), getString(R.string.date) };
            AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
            //setup
            builder.setTitle(getString(R.string.event_repeat_until));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == 0) {
                        // Clearing UNTIL updates only the until label and the validation, not the
                        // rest of the form.
                        event.getRrule().setUntil(null);
                        repeatUntilBtn.setText(getString(R.string.none));
                        validateEvent();
                    } else if (id == 1) {
                        showDatePickerDialog();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        private void showDatePickerDialog() {
            Calendar c = Calendar.getInstance();
            Date untilDate = event.getRrule().getUntilDate();
            // The picker starts at the current until date, or at the event end when none is set.
            if (untilDate != null) {
                c.setTime(untilDate);
            } else {
                c.setTime(event.getEnd());
            }

            picker = new DatePicker(EventActivity.this);
            picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
            picker.setCalendarViewShown(true);
            picker.setSpinnersShown(false);
            // setup repeat until date dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
            builder.setView(picker);
            builder.setTitle(R.string.end_date);
            builder.setPositiveButton(R.string.event_date_time_dialog_set_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            picker.clearFocus();
                            Calendar c = Calendar.getInstance();
                            // Year, month and day from the picker overwrite a copy of the event
                            // end, and the time is set to 23:59:59 so the until covers the whole
                            // chosen day.
                            c.setTime(event.getEnd());
                            c.set(Calendar.YEAR, picker.getYear());
                            c.set(Calendar.MONTH, picker.getMonth());
                            c.set(Calendar.DATE, picker.getDayOfMonth());
                            c.set(Calendar.HOUR_OF_DAY, 23);
                            c.set(Calendar.MINUTE, 59);
                            c.set(Calendar.SECOND, 59);
                            event.getRrule().setUntilDate(c.getTime());
                            repeatUntilBtn.setText(event.getRrule().localizedUntilDate(EventActivity.this));
                            validateEvent();
                        }
                    }
            );
            builder.setNegativeButton(R.string.cancel, null);
            // Stored in dateTimeDialog so onPause can dismiss it.
            dateTimeDialog = builder.create();
            dateTimeDialog.show();
        }
    }

    // ****************************** Inner Class **************************


    /**
     * 繰り返しイベント変更時のダイアログ
     */
    public static class SelectUpdateRepetitionEventDialog extends DialogFragment {

        /**
         * Argument key for the mode flag; when true, the dialog offers only moving the whole event
         * to its new calendar.
         */
        private static final String ARG_UPDATE_ALL_ONLY = "update_all_only";

        private boolean updateAllOnly;

        /**
         * This constructor sets no arguments, so onCreateDialog reads updateAllOnly as false.
         */
        public SelectUpdateRepetitionEventDialog() {
            this.updateAllOnly = false;
        }

        public SelectUpdateRepetitionEventDialog(boolean updateAllOnly) {
            // Kept in the arguments too, so a dialog re-created after rotation keeps the mode.
            Bundle args = new Bundle();
            args.putBoolean(ARG_UPDATE_ALL_ONLY, updateAllOnly);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host is cast to EventActivity to reach its private update methods, which this
            // nested class is allowed to call.
            final EventActivity target = (EventActivity) getActivity();
            // The flag is read again from the arguments each time the dialog is built, overriding
            // the field set by the constructor.
            this.updateAllOnly = getArguments() != null && getArguments().getBoolean(ARG_UPDATE_ALL_ONLY);
            AlertDialog.Builder builder = new AlertDialog.Builder(target);
            builder.setTitle(R.string.event_update_choices_title);
            if (this.updateAllOnly) {
                // Nothing is preselected (-1). Only position 0 writes anything and finishes with
                // RESULT_UPDATE. With nothing checked, the screen stays open with its edits.
                builder.setSingleChoiceItems(R.array.event_update_all_only_entries, -1, null);
                builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        if (pos == 0) { // 通常のイベントとしてイベントカレンダー変更
                            target.updateEventCalendarChanged();
                            target.setResult(RESULT_UPDATE);
                            target.finish();
                        }
                    }
                });
            } else {
                // Row 0 is preselected. Positions 0, 1 and 2 run the all, following and this-only
                // updates, and any other position still finishes with RESULT_UPDATE.
                builder.setSingleChoiceItems(R.array.event_update_choices_entries, 0, null);
                builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        if (pos == 0) {
                            target.updateAllRepetitionEvents();
                        } else if (pos == 1) {
                            target.updateHereafterRepetitionEvents();
                        } else if (pos == 2) {
                            target.updateThisRepetitionEvent();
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

    public static class SelectEventColorDialogFragment extends DialogFragment {

        private UcCalendar currentCal;
        private String colorKey;
        /**
         * Passes only the calendar id and the current color key; the calendar is reloaded from the
         * DAO when the dialog is built.
         */
        public static SelectEventColorDialogFragment newInstance(UcEvent event) {
            Bundle args = new Bundle();
            args.putInt("currentCalendarId", event.getCalendar().getId());
            args.putString("colorKey", event.getEventColorKey());
            SelectEventColorDialogFragment dialog = new SelectEventColorDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are required, and building the dialog without them throws.
            if (this.getArguments() == null) {
                throw new RuntimeException("argument not found.");
            }
            Bundle args = this.getArguments();
            int currentCalId = args.getInt("currentCalendarId");
            CalendarDao dao = CalendarDaoFactory.newInstance();
            currentCal = dao.selectCalendarById(getActivity(), currentCalId);
            colorKey = args.getString("colorKey", null);

            ColorsDao cDao = ColorsDao.newInstance(getActivity());
            List<UcColors> eventColors = cDao.selectTypeEventAll(currentCal.getSyncAccount(), currentCal.getSyncType());
            // The calendar's own color is added as the first cell with a null color key, so
            // picking it resets the event to the calendar color.
            UcColors calColor = new UcColors(currentCal.getColor(), null, 0, currentCal.getSyncAccount(), currentCal.getSyncType());
            List<UcColors> eventColorsPlus = new ArrayList<>(eventColors);
            eventColorsPlus.add(0, calColor); // 一番左にCalendar Color
            EventColorsGridAdapter colorsAdapter = new EventColorsGridAdapter(getActivity(), eventColorsPlus, colorKey);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_event_color, null, false);
            GridView colorsGrid = view.findViewById(R.id.colors_grid);
            colorsGrid.setAdapter(colorsAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.event_color)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null);

            return builder.create();
        }

        private class EventColorsGridAdapter extends ArrayAdapter<UcColors> {

            /**
             * The event's current key; null means the check mark goes on position 0.
             */
            private String eventColorKey;

            public EventColorsGridAdapter(Context context, List<UcColors> objects, String eventColorKey) {
                super(context, 0, objects);
                this.eventColorKey = eventColorKey;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, so the click listener and the check mark are set
                // again on every bind.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_grid_item, parent, false);
                }
                final UcColors color = getItem(position);
                View colorView = convertView.findViewById(R.id.cal_color);
                colorView.setBackgroundColor(color.getColor());
                colorView.setTag(color.getColorKey());
                colorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EventActivity)getActivity()).onEventColorSelected(color.getColor(), color.getColorKey());
                        SelectEventColorDialogFragment.this.dismiss();
                    }
                });
                // チェックマークを付ける
                View checkMark = convertView.findViewById(R.id.check_mark);
                if (eventColorKey == null) { // デフォルトカラーの場合、左にあるCalendrColorを選択
                    if (position == 0) {
                        checkMark.setVisibility(View.VISIBLE);
                    } else {
                        checkMark.setVisibility(View.INVISIBLE);
                    }
                } else { // イベントカラーで選択された場合
                    if (eventColorKey.equals(color.getColorKey())) {
                        checkMark.setVisibility(View.VISIBLE);
                    } else {
                        checkMark.setVisibility(View.INVISIBLE);
                    }
                }
                return convertView;
            }
        }
    }

    /**
     * Lists the owner calendars whose sync accounts are enabled, checks the event's calendar and
     * reports a tap through onCalendarSelected.
     */
    public static class SelectCalendarDialogFragment extends androidx.fragment.app.DialogFragment {
        private static final String ARG_CALENDAR_ID = "calendar_id";

        private List<UcCalendar> calendars;
        /**
         * Stays -1 when the event's calendar is not in the list, so no radio is checked.
         */
        private int selectedPos = -1;

        public static SelectCalendarDialogFragment newInstance(UcEvent event) {
            Bundle args = new Bundle();
            args.putInt(ARG_CALENDAR_ID, event.getCalendarId());
            SelectCalendarDialogFragment dialog = new SelectCalendarDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            CalendarDao cDao = CalendarDaoFactory.newInstance();
            calendars = cDao.selectCalendarsByACL(getActivity(), CalendarContract.Calendars.CAL_ACCESS_OWNER);
            // Sorting with CalendarComparator keeps the same order onCreate uses when it picks a
            // default calendar.
            Collections.sort(calendars, new UcCalendar.CalendarComparator());

            AppSettings settings = AppSettings.getInstance(getContext());
            // 同期されていないアカウントのカレンダーを除外
            List<UcCalendar> ucCalendars = new ArrayList<>();
            for (UcCalendar c : calendars) {
                if (settings.isSyncAccountEnable(c.getSyncAccountKey())) {
                    ucCalendars.add(c);
                }
            }
            calendars = ucCalendars;
            Bundle bundle = getArguments();
            if (bundle != null) {
                int currentCalId = bundle.getInt(ARG_CALENDAR_ID);
                for (int i = 0; i < calendars.size(); i++) {
                    if (currentCalId == calendars.get(i).getId()) {
                        selectedPos = i;
                        break;
                    }
                }
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_item, null, false);
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new CalendarsAdapter());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.getLayoutManager().scrollToPosition(selectedPos);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calendars)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Sizes the dialog to 95% of the screen width and 80% of its height; for 1080 × 2340
            // pixels that gives 1026 × 1872. This runs in onResume, when the dialog window exists.
            int newWidth = (int)(dm.widthPixels * 0.95);
            int newHeight = (int) (dm.heightPixels * 0.8);
            getDialog().getWindow().setLayout(newWidth, newHeight);
        }

        private class CalendarsAdapter extends RecyclerView.Adapter<CalendarViewHolder> {
            @Override
            public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_calendar, parent, false);
                return new CalendarViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CalendarViewHolder holder, final int position) {
                final UcCalendar cal = calendars.get(position);
                holder.calColorView.setColorFilter(cal.getColor());
                holder.calNameLbl.setText(cal.getDisplayName());
                holder.syncAccountLbl.setText(cal.getSyncAccount());
                holder.radioBtn.setChecked(position == selectedPos);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the old and the new row are redrawn so only one radio stays
                        // checked. The activity is told at once, and the dialog closes 300 ms
                        // later with the new check visible.
                        int lastSelectedPos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(lastSelectedPos);
                        notifyItemChanged(selectedPos);
                        ((EventActivity)getActivity()).onCalendarSelected(calendars.get((position)));

                        // Delay Dialog closing
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SelectCalendarDialogFragment.this.dismiss();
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

        private class CalendarViewHolder extends RecyclerView.ViewHolder {

            ImageView calColorView;
            TextView calNameLbl;
            TextView syncAccountLbl;
            RadioButton radioBtn;

            /**
             * Looks up the row views once so each bind only sets values.
             */
            public CalendarViewHolder(View itemView) {
                super(itemView);
                calColorView = itemView.findViewById(R.id.cal_color);
                calNameLbl = itemView.findViewById(R.id.cal_name);
                syncAccountLbl = itemView.findViewById(R.id.cal_sync_account);
                radioBtn = itemView.findViewById(R.id.cal_radio);
            }
        }
    }

    public static class SelectReminderDialogFragment extends androidx.fragment.app.DialogFragment {
        private static final String ARG_HAS_ALARM = "has_alarm";
        private static final String ARG_ALARM_MINUTE = "alarm_minute";

        private String[] reminderEntries;
        /**
         * Minute values line up with reminderEntries by index, and row 0 is treated as no
         * reminder.
         */
        private int[] alarmMinutes;
        private int selectedPos = -1;

        public static SelectReminderDialogFragment newInstance(UcEvent event) {
            Bundle args = new Bundle();
            args.putInt(ARG_ALARM_MINUTE, event.getAlarmMinutes());
            args.putBoolean(ARG_HAS_ALARM, event.hasAlarm());
            SelectReminderDialogFragment dialog = new SelectReminderDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            reminderEntries = getContext().getResources().getStringArray(R.array.event_reminder_entries);
            alarmMinutes = getContext().getResources().getIntArray(R.array.event_alarm_minutes);

            Bundle bundle = getArguments();
            if (bundle != null) {
                int alarmMinute = bundle.getInt(ARG_ALARM_MINUTE);
                // The loop does not break, so if a minute value repeats, the last matching row
                // wins; no alarm overrides it with row 0.
                for (int i = 0; i < alarmMinutes.length; i++) {
                    if (alarmMinute == alarmMinutes[i]) {
                        selectedPos = i;
                    }
                }
                if (! bundle.getBoolean(ARG_HAS_ALARM)) {
                    selectedPos = 0; // none
                }
            }
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_item, null, false);
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new ReminderListAdapter());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.getLayoutManager().scrollToPosition(selectedPos);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.notification)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onResume() {
            super.onResume();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int newWidth = (int)(dm.widthPixels * 0.95);
            int newHeight = (int) (dm.heightPixels * 0.8);
            getDialog().getWindow().setLayout(newWidth, newHeight);
        }

        private class ReminderListAdapter extends RecyclerView.Adapter<ReminderViewHolder> {
            @Override
            public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_reminder, parent, false);
                return new ReminderViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ReminderViewHolder holder, final int position) {
                holder.reminderLbl.setText(reminderEntries[position]);
                holder.radioButton.setChecked(position == selectedPos);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int lastSelectedPos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(lastSelectedPos);
                        notifyItemChanged(selectedPos);
                        EventActivity activity = (EventActivity)getActivity();
                        // Row 0 clears the alarm; any other row passes that row's minute value.
                        if (selectedPos == 0) {
                            activity.onReminderNoneSelected();
                        } else {
                            activity.onReminderSelected(alarmMinutes[position]);
                        }

                        // Delay Dialog closing
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SelectReminderDialogFragment.this.dismiss();
                            }
                        }, 300);
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The item count comes from the minute array while the labels come from
                // reminderEntries, so both resources must have the same length.
                return alarmMinutes.length;
            }
        }

        private class ReminderViewHolder extends RecyclerView.ViewHolder {

            TextView reminderLbl;
            RadioButton radioButton;

            public ReminderViewHolder(View itemView) {
                super(itemView);
                reminderLbl = itemView.findViewById(R.id.reminder_title);
                radioButton = itemView.findViewById(R.id.reminder_radio);
            }
        }
    }

    public static class SelectAllDayReminderDialogFragment extends androidx.fragment.app.DialogFragment implements TimePickerDialogFragment.Callback {
        private static final String ARG_HAS_ALARM = "has_alarm";
        private static final String ARG_ALARM_MINUTE = "alarm_minute";

        private TextView timeLbl;
        private RadioGroup radioGroup;
        private int daysBefore = -1; // -1:none 0:当日 1:前日 2:前々日 7:前週
        private int hour = 9; // 24h
        private int minute = 0;

        public static SelectAllDayReminderDialogFragment newInstance(UcEvent event) {
            Bundle args = new Bundle();
            args.putInt(ARG_ALARM_MINUTE, event.getAlarmMinutes());
            args.putBoolean(ARG_HAS_ALARM, event.hasAlarm());
            SelectAllDayReminderDialogFragment dialog = new SelectAllDayReminderDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                // All-day reminders are stored as days × 1440 minus the minute of the day the
                // alarm rings. For example, 09:00 on the day is -540, 09:00 the day before is 900,
                // and 09:00 a week before is 9540. A value of 0 or below always means the alarm
                // rings on the day itself.
                int alarmMinutes = args.getInt(ARG_ALARM_MINUTE);
                if (args.getBoolean(ARG_HAS_ALARM)) {
                    // 通知時刻（0時からの分）
                    int minuteOfDay = alarmMinutes <= 0? alarmMinutes % 1440* -1 : (1440 - (alarmMinutes % 1440)) % 1440;

                    // This step recovers the time of day from the stored value. For 900, 900 %
                    // 1440 is 900, 1440 - 900 is 540, so the time is 09:00. For -540 the sign is
                    // flipped, which also gives 540. A stored value that is an exact multiple of
                    // 1440 gives 0 (00:00): 0 on the day, 1440 one day before.
                    hour = minuteOfDay / 60;
                    minute = minuteOfDay % 60;
                    // Values of 0 or below are on the day; positive values are tested against 1, 2
                    // and 7 days before at the recovered time.
                    if (alarmMinutes <= 0) {
                        daysBefore = 0;
                    } else if (alarmMinutes == 1440 - minuteOfDay) {
                        daysBefore = 1;
                    } else if (alarmMinutes == 1440 * 2 - minuteOfDay) {
                        daysBefore = 2;
                    } else if (alarmMinutes == 1440 * 7 - minuteOfDay) {
                        // A week before is recorded as 3 so updateViews can check radio_btn_4.
                        // That check fires the radio listener, which sets daysBefore to 7 before
                        // OK uses it.
                        daysBefore = 3;
                    } else {
                        // Any other day count, such as 3780 for three days before at 09:00, is
                        // unsupported. daysBefore -2 matches no radio, the time resets to 09:00,
                        // and OK does nothing unless a row is picked.
                        daysBefore = -2;// 未サポート
                        hour = 9; // set default
                        minute = 0;
                    }

                }
            }
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_allday_reminder, null, false);
            radioGroup = view.findViewById(R.id.reminder_radio_group);
            // Attached before updateViews runs, so the initial check already sets daysBefore to
            // the value OK will use.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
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
            timeLbl = view.findViewById(R.id.time_lbl);
            timeLbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(getString(R.string.time), hour, minute, true);
                    dialog.show(getChildFragmentManager(), "time_picker"); // childFragmentManager
                }
            });
            updateViews();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.notification)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventActivity act = (EventActivity) getActivity();
                            if (radioGroup.getCheckedRadioButtonId() != -1) { // 未選択の場合は何もしない
                                if (radioGroup.getCheckedRadioButtonId() == R.id.radio_btn_0) {
                                    act.onReminderNoneSelected();
                                } else {
                                    // Encodes the value as days × 1440 minus the minute of the
                                    // day: on the day at 18:30 gives -1110, and two days before at
                                    // 08:00 gives 2400.
                                    act.onReminderSelected(Math.abs(daysBefore) * 1440 - (hour*60 + minute));
                                }
                            }
                        }
                    });

            return builder.create();
        }

        @Override
        public void onTimeSet(int hour, int minute, String tag) {
            // A new time only relabels the rows and keeps the chosen day count.
            this.hour = hour;
            this.minute = minute;
            updateViews();
        }

        private void updateViews() {
            // The time is formatted by putting the hour and minute on today's date with the
            // 24-hour pattern, and the same text is added to each day row.
            String timeString = DateUtil.stringFromDate(
                    DateUtil.setHMS(hour, minute,0, new Date()),
                    getResources().getString(R.string.event_time_format_h24));
            timeLbl.setText(timeString);
            RadioButton btn;
            btn = radioGroup.findViewById(R.id.radio_btn_1);
            btn.setText(getString(R.string.on_the_day) + " ("  + timeString + ")");
            btn = radioGroup.findViewById(R.id.radio_btn_2);
            btn.setText(getString(R.string.one_day_before) + " (" + timeString + ")");
            btn = radioGroup.findViewById(R.id.radio_btn_3);
            btn.setText(getString(R.string.two_days_before) + " (" + timeString + ")");
            btn = radioGroup.findViewById(R.id.radio_btn_4);
            btn.setText(getString(R.string.one_week_before) + " (" + timeString + ")");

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

    public static class SelectRRuleDialogFragment extends androidx.fragment.app.DialogFragment {
        private static final String ARG_RRULE_STRING = "rrule_string";

        private String[] rRuleEntries;
        private int selectedPos = -1;

        public static SelectRRuleDialogFragment newInstance(RRule rrule) {
            Bundle args = new Bundle();
            // The rule is passed as its string and parsed back with RRule.parse when the dialog is
            // built.
            args.putString(ARG_RRULE_STRING, rrule.toString());
            SelectRRuleDialogFragment dialog = new SelectRRuleDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                RRule rrule = RRule.parse(args.getString(ARG_RRULE_STRING));
                RRule.Frequency freq = rrule.getFrequency();
                // A missing interval counts as 1.
                String interval = rrule.getInterval() == null ? "1" : rrule.getInterval();

                // A rule that fails isSupportedRule, or that matches none of the six rows, such as
                // DAILY with interval 3, leaves selectedPos at -1 so no row is checked.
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
            rRuleEntries = new String[] {
                    getString(R.string.none),
                    getString(R.string.every_day),
                    getString(R.string.every_week) ,
                    getString(R.string.every_2weeks),
                    getString(R.string.every_month),
                    getString(R.string.every_year)
            };

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_item, null, false);

            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setAdapter(new RRuleListAdapter());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.getLayoutManager().scrollToPosition(selectedPos);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.repetition)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null);

            return builder.create();
        }

        private class RRuleListAdapter extends RecyclerView.Adapter<RRuleViewHolder> {
            @Override
            public RRuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_repetition, parent, false);
                return new RRuleViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RRuleViewHolder holder, final int position) {
                holder.rruleLbl.setText(rRuleEntries[position]);
                holder.radioBtn.setChecked(selectedPos == position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int lastSelectedPos = selectedPos;
                        selectedPos = position;
                        notifyItemChanged(lastSelectedPos);
                        notifyItemChanged(selectedPos);
                        EventActivity activity = (EventActivity)getActivity();
                        // Row positions map to frequency and interval, with row 3 being WEEKLY
                        // with interval 2; onRRuleSelected ignores the interval for NONE.
                        switch (position) {
                            case 0: // none
                                activity.onRRuleSelected(RRule.Frequency.NONE, 0);
                                break;
                            case 1: // every__day
                                activity.onRRuleSelected(RRule.Frequency.DAILY, 1);
                                break;
                            case 2: // every__week
                                activity.onRRuleSelected(RRule.Frequency.WEEKLY, 1);
                                break;
                            case 3: // every__2weeks
                                activity.onRRuleSelected(RRule.Frequency.WEEKLY, 2);
                                break;
                            case 4: // every_month
                                activity.onRRuleSelected(RRule.Frequency.MONTHLY, 1);
                                break;
                            case 5: // everyYear
                                activity.onRRuleSelected(RRule.Frequency.YEARLY, 1);
                                break;
                        }
                        // Delay Dialog closing
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SelectRRuleDialogFragment.this.dismiss();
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

        private class RRuleViewHolder extends RecyclerView.ViewHolder {

            TextView rruleLbl;
            RadioButton radioBtn;

            public RRuleViewHolder(View itemView) {
                super(itemView);
                rruleLbl = itemView.findViewById(R.id.rrule_title);
                radioBtn = itemView.findViewById(R.id.rrule_radio);
            }
        }
    }
}
