/*
 * Runs the main calendar screen: a month grid and a day view, each built from two flipper pages
 * that take turns, so the incoming page is set up before it animates in. Below them is a sliding
 * list of the selected day's events. Events for the shown month, padded by six days on each side,
 * are read through the calendar DAO, filtered by the visibility settings and grouped by day into
 * the view model. The month and day views pull per-day labels back through getEventLabelsOfDate,
 * which builds them and caches them. Buttons, flings, the date picker and the toolbar update
 * viewModel.currentDate, set up the incoming page and start a reload. Swipe deletes and the
 * repetition dialog callbacks write through the DAO, then reload and redraw; banner and
 * interstitial ads are set up unless the settings mark a paid version.
 */
package com.melrinia.tools.calendar.ui.calendar;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarDataSource;
import com.melrinia.tools.calendar.Holiday;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.Rokuyo;
import com.melrinia.tools.calendar.UcCalendarApplication;
import com.melrinia.tools.calendar.UserSurveyDialogHelper;
import com.melrinia.tools.calendar.dao.CalendarDao;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;
import com.melrinia.tools.calendar.model.EventLabel.EventLabelType;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.ui.UcBaseActivity;
import com.melrinia.tools.calendar.ui.dialog.SelectDeleteRepetitionEventDialogFragment;
import com.melrinia.tools.calendar.ui.event.EventActivity;
import com.melrinia.tools.calendar.ui.settings.SettingsActivity;
import com.melrinia.tools.calendar.ui.settings.SettingsFragment;
import com.melrinia.tools.calendar.util.DateUtil;
import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.InAppReviewHelper;
import com.melrinia.tools.calendar.util.Logger;
import com.melrinia.tools.calendar.util.RecyclerViewUtil;
import com.melrinia.tools.calendar.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MainActivity extends UcBaseActivity implements
        CalendarDataSource,
        SelectDeleteRepetitionEventDialogFragment.Callback {

    /**
     * Values for viewModel.calendarType; every navigation handler branches on them to choose
     * between month and day behaviour.
     */
    public static final int MONTH_CALENDAR = 0;
    public static final int DAY_CALENDAR = 1;

    /**
     * Request codes for startActivityForResult; onActivityResult also compares the event screen's
     * result codes against these same constants to tell what kind of change happened.
     */
    public static final int REQUEST_EVENT = 100;
    public static final int REQUEST_SETTINGS = 200;
    public static final int REQUEST_DAYCAL = 300;

    private static final String SURVEY_URL = "https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform?entry.1454041726=Uc%E3%82%AB%E3%83%AC%E3%83%B3%E3%83%80%E3%83%BC";

    /**
     * Holds calendarType, currentDate, the loaded events, the per-day event map and the label
     * cache; onCreate still resets the calendar type and date to month view and today every time
     * it runs.
     */
    private CalendarViewModel viewModel;

    // トップバー
    private TextView yearLbl;
    private TextView monthLbl;
    private TextView dayLbl;
    private TextView weekDayLbl;
    private TextView rokuyoLbl;
    private LinearLayout weekdaysCalHeaderLayout;
    private LinearLayout dayCalHeaderLayout;
    private LinearLayout allDayEventsLayout;

    private FrameLayout monthCalLayout;
    private ViewFlipper monthCalFlipper;
    private MonthCalendarContainerView monthCalContainerView1;
    private MonthCalendarContainerView monthCalContainerView2;
    private MonthCalendarView monthCalView1;
    private MonthCalendarView monthCalView2;
    private ViewFlipper dayCalFlipper;
    private DayCalendarContainerView dayCalContainer1;
    private DayCalendarContainerView dayCalContainer2;
    private DayCalendarView dayCalView1;
    private DayCalendarView dayCalView2;
    private TextView selectedDayLbl;
    /**
     * Filled by configureWeekDayLabels in display-column order (index 0 is the leftmost column),
     * and recoloured by applyTheme, which indexes it directly.
     */
    private TextView[] weekDayLbls = new TextView[7];

    // イベントリスト
    private View eventListFrame;
    private RecyclerView eventListView;
    /**
     * Slide animations loaded in configureAnimation; the left and right pairs drive both flippers,
     * and the bottom pair shows and hides the event list.
     */
    Animation rightInAnim;
    Animation rightOutAnim;
    Animation leftInAnim;
    Animation leftOutAnim;
    Animation bottomInAnim;
    Animation bottomOutAnim;
    /**
     * Logical visibility of the event list; it turns true as soon as the slide-in starts, before
     * the frame is actually made visible in the animation's end listener.
     */
    private boolean eventListVisible = false;
    /**
     * Set in onWindowFocusChanged to 32% of the screen height left after the banner, then used
     * both as the list frame height and as the amount the month grid is offset and scrolled.
     */
    private int listHeight;
    /**
     * Scroll target for the month container, computed from the last tap in onTouchEvent and
     * applied when the list finishes sliding in.
     */
    private int calScrollPosY = 0;

    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Set just before the repetition delete dialog opens; the dialog callbacks deleteAll,
     * deleteHereafterRepetition and deleteThisRepetition act on it.
     */
    private UcEvent deleteTarget;
    /**
     * Copy of deleteTarget taken before the dialog opens; deleteThisRepetition passes both the
     * original and this copy to the DAO.
     */
    private UcEvent copiedDeleteTarget;

    /**
     * Static map from event id to the label row a multi-day event took on the first column of the
     * current week, so later days of that week draw the event in the same row. It is shared by
     * every instance of the activity and is cleared whenever a week's first column is built and
     * whenever events are reloaded.
     */
    private static LongSparseArray positionIndexRegister = new LongSparseArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Draws behind the system bars; the insets listener below then pads the header and tool
        // bar so their content clears the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainlayout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                View mCalendarHeader = findViewById(R.id.calendar_header);
                View mToolBar = findViewById(R.id.tool_bar);

                // システムバーの分だけツールバーとヘッダーに余白を取る
                mToolBar.setPadding(0, 0, 0, insets.bottom);

                mCalendarHeader.setPadding(0, insets.top, 0, 0);

                return windowInsets;
            }
        });

        // ViewModelProvider returns the same CalendarViewModel for this activity across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(CalendarViewModel.class);

        viewModel.calendarType = MONTH_CALENDAR;
        viewModel.currentDate = today();
        // Starts loading today's month in the background; readEvents returns at once when calendar
        // permission is missing, and onRequestPermissionsResult reloads once permission is
        // granted.
        readEventsAsync(viewModel.currentDate);
        // Loads the rokuyo data for the current year only; other years are left to Rokuyo itself.
        Rokuyo.init(this, viewModel.currentDate.getYear());

        yearLbl = (TextView) findViewById(R.id.year_lbl);
        yearLbl.setText(String.valueOf(viewModel.currentDate.getYear()));

        monthLbl = (TextView) findViewById(R.id.month_lbl);
        TypedArray month = getResources().obtainTypedArray(R.array.month_short);
        // month_short is zero-based while DateInfo months run 1 to 12, so month 1 reads entry 0.
        monthLbl.setText(month.getText(viewModel.currentDate.getMonth() - 1));
        month.recycle();

        dayLbl = findViewById(R.id.day_lbl);
        weekDayLbl = findViewById(R.id.weekday_lbl);
        rokuyoLbl = findViewById(R.id.rokuyo_lbl);
        weekdaysCalHeaderLayout = (LinearLayout) findViewById(R.id.weekdays_calendar_header);
        dayCalHeaderLayout = (LinearLayout) findViewById(R.id.day_calendar_header);
        allDayEventsLayout = (LinearLayout) findViewById(R.id.all_day_event_list_layout);
        monthCalLayout = (FrameLayout) findViewById(R.id.month_cal_layout);
        monthCalFlipper = (ViewFlipper) findViewById(R.id.month_calendar_flipper);
        monthCalView1 = (MonthCalendarView) findViewById(R.id.month_calendar_1);
        // Only the first page gets a year and month here because it is the child the flipper shows
        // first; the second page is set by changeMonth just before it is flipped in.
        monthCalView1.setYearMonth(viewModel.currentDate.getYear(), viewModel.currentDate.getMonth());
        monthCalView1.highlightDay(viewModel.currentDate);
        monthCalView1.setCalendarDataSource(this);
        monthCalView2 = (MonthCalendarView) findViewById(R.id.month_calendar_2);
        monthCalView2.setCalendarDataSource(this);
        // A single listener instance serves all four calendar views, so its callbacks branch on
        // calendarType where the month and day views differ.
        CalendarListener calendarListener = new CalendarListener();
        monthCalView1.setMonthCalendarListener(calendarListener);
        monthCalView2.setMonthCalendarListener(calendarListener);
        monthCalContainerView1 = (MonthCalendarContainerView) findViewById(R.id.month_calendar_container1);
        monthCalContainerView2 = (MonthCalendarContainerView) findViewById(R.id.month_calendar_container2);
        dayCalFlipper = (ViewFlipper) findViewById(R.id.day_calendar_flipper);
        dayCalView1 = (DayCalendarView) findViewById(R.id.day_calendar_1);
        dayCalView1.setCalendarDataSource(this);
        dayCalView1.setDayCalendarListener(calendarListener);
        dayCalView2 = (DayCalendarView) findViewById(R.id.day_calendar_2);
        dayCalView2.setCalendarDataSource(this);
        dayCalView2.setDayCalendarListener(calendarListener);
        dayCalContainer1 = (DayCalendarContainerView) findViewById(R.id.day_calendar_container_1);
        dayCalContainer2 = (DayCalendarContainerView) findViewById(R.id.day_calendar_container_2);

        ImageButton prevMonthBtn = (ImageButton) findViewById(R.id.prev_month_btn);
        prevMonthBtn.setOnClickListener(new PrevMonthButtonListener());
        ImageButton nextMonthBtn = (ImageButton) findViewById(R.id.next_month_btn);
        nextMonthBtn.setOnClickListener(new NextMonthButtonListener());

        eventListFrame = findViewById(R.id.event_list_frame);
        // The list frame starts invisible; the bottomInAnim end listener makes it visible and
        // bottomOutAnim hides it again.
        eventListFrame.setVisibility(View.INVISIBLE);
        eventListView = (RecyclerView) findViewById(R.id.event_list);
        eventListView.setLayoutManager(new LinearLayoutManager(this));
        eventListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Swipe-to-delete on the event list: onSwiped hands the adapter position to
        // actionSwipeToDelete, and getSwipeDirs disables swiping on rows that cannot be deleted.
        new ItemTouchHelper(new RecyclerViewUtil.SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                int deletePosition = viewHolder.getAdapterPosition();
                actionSwipeToDelete(deletePosition);
            }

            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

                int position = viewHolder.getAdapterPosition();

                // Returning 0 swipe directions makes the row unswipeable, which is used for events
                // in read-only calendars.
                if (shouldSwipe(position)) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }

        }).attachToRecyclerView(eventListView);

        selectedDayLbl = (TextView) findViewById(R.id.selected_date);

        View closeButton = findViewById(R.id.event_list_close_btn);
        closeButton.setOnClickListener(new EventListListener());

        // configureWeekDayLabels must run before applyTheme: it fills weekDayLbls, which
        // applyTheme indexes and recolours, and applyTheme's colours are the ones left on screen.
        configureWeekDayLabels();
        configureAnimation();
        configureAdView();
        applyTheme();

        if (hasCalendarPermission()) {

            checkCalendarExists();

        } else {

            // REQ_PERMISSION must match the request code checked in onRequestPermissionsResult.
            requestPermissions(getRequiredCalendarPermission(), REQ_PERMISSION);
        }
    }

    /**
     * Looks the row's event up in the current adapter; its calendar reference is the one attached
     * by UcEvent.associateWithCalendar in readEvents.
     */
    private boolean shouldSwipe(final int position) {

        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        UcEvent event = adapter.getItem(position);
        return event.getCalendar().getAccessLevel() != Calendars.CAL_ACCESS_READ;
    }

    /**
     * Removes an event after confirmation. Repeating events go through
     * SelectDeleteRepetitionEventDialogFragment, whose callbacks are implemented on this activity;
     * single events get a confirm dialog here that deletes through the DAO.
     */
    private void actionSwipeToDelete(final int deletePosition) {

        final EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        final UcEvent event = adapter.getItem(deletePosition);

        if (event.isRepetition()) {

            // The swiped row stays out of view until a dialog callback either removes it from the
            // adapter or, in canceled, redraws the list.
            deleteTarget = event;
            copiedDeleteTarget = new UcEvent();
            UcEvent.clone(deleteTarget, copiedDeleteTarget);

            SelectDeleteRepetitionEventDialogFragment dialog = new SelectDeleteRepetitionEventDialogFragment();
            dialog.show(getSupportFragmentManager(), "del_dialog");

        } else {

            DialogUtil.confirmAlert(MainActivity.this, R.string.event_delete_dialog_title, R.string.event_delete_dialog_msg,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            CalendarDao dao = CalendarDaoFactory.newInstance();
                            dao.deleteEvent(MainActivity.this, event);

                            // The position is the one captured when the swipe ended; the adapter
                            // removes from its own copy of the day's list, and the shared map is
                            // rebuilt by refreshByDeleteEvent.
                            adapter.removeItem(deletePosition);

                            refreshByDeleteEvent();
                        }
                    },
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Rebinding every row brings the swiped-away row back when the
                            // deletion is refused.
                            adapter.notifyDataSetChanged();
                        }
                    }).setCanceledOnTouchOutside(false);
        }
    }

    private void checkCalendarExists() {

        CalendarDao dao = CalendarDaoFactory.newInstance();
        // Asks for calendars the user owns, can read or can edit; when none exist an alert
        // explains that there are no calendars to show.
        List<UcCalendar> cals = dao.selectCalendarsByACL(this, Calendars.CAL_ACCESS_OWNER, Calendars.CAL_ACCESS_READ, Calendars.CAL_ACCESS_EDITOR);
        if (cals.isEmpty()) {

            DialogUtil.alertDialog(R.string.alert_no_calendars_title, R.string.alert_no_calendars_message)
                    .show(getSupportFragmentManager(), "alert_dialog");
        }
    }

    /**
     * Called from onCreate and again after a settings change. For the paid version it hides the ad
     * container and drops any loaded interstitial; otherwise it sizes the container to the
     * adaptive banner height.
     */
    private void configureAdView() {

        AppSettings settings = AppSettings.getInstance(this);

        if (settings.isPaidVersion()) {

            LinearLayout adContainer = (LinearLayout) findViewById(R.id.adLayout);
            adContainer.setVisibility(View.GONE);

            interstitialAd = null;

        } else {

            LinearLayout adContainer = (LinearLayout) findViewById(R.id.adLayout);

            AdSize adSize = getAdSize();
            adContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(this)));
            adContainer.setVisibility(View.VISIBLE);

            // The banner is created and added only once, so calling this again after a settings
            // change does not stack a second AdView in the container.
            if (adView == null) {

                adView = new AdView(this);
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                adView.setAdSize(adSize);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                adContainer.addView(adView);
            }
        }
    }

    /**
     * Gives an anchored adaptive banner for the full window width in dp; for example, 1080 px at
     * density 2.625 gives an ad width of 411.
     */
    private AdSize getAdSize() {

        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        float widthPixels = (float) bounds.width();
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // We are using an adaptive banner here.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    private DateInfo today() {
        return DateInfo.today();
    }

    /**
     * 週の見出しの曜日表記を設定します
     */
    private void configureWeekDayLabels() {

        AppSettings settings = AppSettings.getInstance(this);

        int startDayOfWeek = settings.getStartDayOfWeek();

        // Defaults describe a Sunday-first week: column 0 is Sunday and column 6 is Saturday, with
        // no shift into the day_of_week_short entries.
        int weekStartOffset = 0;
        int saturdayColumn = 6;
        int sundayColumn = 0;
        if (startDayOfWeek == AppSettings.START_DAY_OF_WEEK_MONDAY) {
            weekStartOffset = 1;
            saturdayColumn = 5;
            sundayColumn = 6;
        }

        TypedArray week = getResources().obtainTypedArray(R.array.day_of_week_short);

        // Label i shows entry (i + weekStartOffset) % 7 of day_of_week_short. With a Monday start,
        // label 6 shows entry 0 and gets the Sunday color. applyTheme runs after this in both
        // callers and replaces these colors.
        for (int i = 0; i < weekDayLbls.length; i++) {

            switch (i) {
                case 0:
                    weekDayLbls[i] = findViewById(R.id.week_day_1);
                    break;
                case 1:
                    weekDayLbls[i] = findViewById(R.id.week_day_2);
                    break;
                case 2:
                    weekDayLbls[i] = findViewById(R.id.week_day_3);
                    break;
                case 3:
                    weekDayLbls[i] = findViewById(R.id.week_day_4);
                    break;
                case 4:
                    weekDayLbls[i] = findViewById(R.id.week_day_5);
                    break;
                case 5:
                    weekDayLbls[i] = findViewById(R.id.week_day_6);
                    break;
                case 6:
                    weekDayLbls[i] = findViewById(R.id.week_day_7);
                    break;
            }

            weekDayLbls[i].setText(week.getText((i + weekStartOffset) % 7));

            if (i == sundayColumn) {

                weekDayLbls[i].setTextColor(getResources().getColor(R.color.red));

            } else if (i == saturdayColumn) {

                weekDayLbls[i].setTextColor(getResources().getColor(R.color.blue));

            } else {

                weekDayLbls[i].setTextColor(getResources().getColor(R.color.black));
            }
        }

        week.recycle();
    }

    /**
     * Redraws the visible view on return, because events may have changed while another screen was
     * open.
     */
    protected void onResume() {

        super.onResume();

        if (viewModel.calendarType == MONTH_CALENDAR) {

            currentDisplayedMonthCalendarView().invalidate();

            // イベントリストに表示されている日付が更新されてる可能性があるのでリストも更新
            if (eventListVisible) {
                DateInfo date = currentDisplayedMonthCalendarView().getSelectedDate();
                // Reuses the day map already in memory; the reload started in onActivityResult
                // refreshes the list again in ReadEventsTask.onPostExecute when it finishes.
                List<UcEvent> events = viewModel.dayEventMap.get(date.toYMDStr());
                if (events == null) {
                    hideEventList();
                } else {
                    EventListAdapter adapter = new EventListAdapter(events, date.toDate());
                    eventListView.setAdapter(adapter);
                }
            }
        } else if (viewModel.calendarType == DAY_CALENDAR) {
            updateDayCalendarViews(viewModel.currentDate, currentDisplayedDayCalendar());
        }

        // An interstitial is loaded only when the settings screen is opened, so in practice it
        // appears on the resume after returning from settings; the callbacks set the field back to
        // null after dismissal or failure.
        if (interstitialAd != null) {

            interstitialAd.show(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Screen height minus the banner height in pixels, times 0.32; for example, 2000 px high
        // with a 50 dp banner at density 2 gives (2000 - 100) * 0.32 = 608. The banner size is
        // subtracted even when no banner is shown.
        listHeight = (int) ((metrics.heightPixels - getAdSize().getHeight() * metrics.density) * 0.32);

        eventListFrame.getLayoutParams().height = listHeight;
    }

    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * カレンダーを表示中の期間の予定を再読み込みする。
     */
    private void reloadEventsInCurrentDisplayedCal() {

        // Runs readEvents on the calling thread, so the view model holds the new data as soon as
        // this returns when called on the main thread.
        readEvents(currentDisplayedMonthCalendarView().getFirstDateOfMonth());
    }

    //------------------------------------------------------------------
    // カレンダー
    //------------------------------------------------------------------

    /**
     * 予定を読み込む
     */
    private void readEventsAsync(DateInfo firstDate) {

        // タスクの生成＆実行
        new ReadEventsTask(firstDate).execute();
    }

    /**
     * 予定をデータベースから読み込む。
     */
    private void readEvents(DateInfo firstDate) {

        // Without calendar permission the previous events, day map and caches are left as they
        // were.
        if (!hasCalendarPermission()) {
            return;
        }

        int year = firstDate.getYear();
        int month = firstDate.getMonth();

        Calendar calendar = Calendar.getInstance();
        // java.util.Calendar months are zero-based, so month - 1 picks the month itself; start is
        // day 1 at 00:00:00 moved back six days to cover leading cells from the previous month.
        calendar.set(year, month - 1, 1, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        Date start = calendar.getTime();
        // Day 0 of the next zero-based month is the last day of this month, so end is that day at
        // 23:59:59 moved forward six days; for a 31-day month the range runs from six days before
        // day 1 to the sixth of the following month.
        calendar.set(year, month, 0, 23, 59, 59);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        Date end = calendar.getTime();

        CalendarDao dao = CalendarDaoFactory.newInstance();
        final List<UcEvent> events = dao.selectEvents(this, start, end);
        List<UcCalendar> calendars = dao.selectCalendarsByACL(this, Calendars.CAL_ACCESS_OWNER,
                Calendars.CAL_ACCESS_READ, Calendars.CAL_ACCESS_EDITOR);
        // Attaches each event to its calendar; groupingByDate and shouldSwipe both read
        // event.getCalendar().
        UcEvent.associateWithCalendar(events, calendars);

        // Grouping happens on the worker thread; only the finished list and map are handed to the
        // main thread below.
        final Map<String, List<UcEvent>> dayEventMap = groupingByDate(events);

        // The views read these on the main thread, so they are replaced there. Called on the main
        // thread, this runs at once; from ReadEventsTask it runs before onPostExecute.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewModel.events = events;
                viewModel.dayEventMap = dayEventMap;

                // ラベルリストを一度全部クリアする
                viewModel.eventLabelCache.clear();
                // Labels and stored row indexes are derived from the old events, so both are
                // dropped together to make the next draw rebuild them from the new map.
                positionIndexRegister.clear();
            }
        });
    }

    /**
     * Colours the screen from the theme colour array. Index 0 is the month page background, 1 the
     * tool bar and arrows, 2 the tool bar buttons' second colour, 3 the list frame, 4 the header,
     * 5 the weekday header, 6 the year and 7 the month label, so the array needs at least eight
     * entries.
     */
    private void applyTheme() {

        int[] colors = this.getThemeColors();

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Transparent status bar with dark icons, which relies on the header colour under it being
        // light enough.
        Objects.requireNonNull(getWindow().getInsetsController()).setSystemBarsAppearance(APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS);

        monthLbl.setTextColor(colors[7]);
        yearLbl.setTextColor(colors[6]);

        View calHeaderLayout = findViewById(R.id.calendar_header);
        calHeaderLayout.setBackgroundColor(colors[4]);

        int currentThemeId = AppSettings.getInstance(this).getAppThemeId();
        // Theme id 1 draws the weekday and day headers with a bottom-border drawable instead of a
        // flat colour.
        if (currentThemeId == 1) {

            weekdaysCalHeaderLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bottom));
            dayCalHeaderLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bottom));

        } else {

            weekdaysCalHeaderLayout.setBackgroundColor(colors[5]);
            dayCalHeaderLayout.setBackgroundColor(colors[5]);
        }

        applyButtonColor(R.id.next_month_btn, colors[1], colors[1]);
        applyButtonColor(R.id.prev_month_btn, colors[1], colors[1]);

        // Replaces the colours configureWeekDayLabels set: every label gets the plain day colour,
        // then the Saturday and Sunday columns, which depend on the week start, are overridden.
        for (TextView tv : weekDayLbls) {
            tv.setTextColor(getResources().getColor(R.color.day_text));
        }

        int startDayOfWeek = AppSettings.getInstance(this).getStartDayOfWeek();
        if (startDayOfWeek == AppSettings.START_DAY_OF_WEEK_MONDAY) {
            weekDayLbls[5].setTextColor(getResources().getColor(R.color.saturday_text));
            weekDayLbls[6].setTextColor(getResources().getColor(R.color.sunday_text));
        } else {
            weekDayLbls[6].setTextColor(getResources().getColor(R.color.saturday_text));
            weekDayLbls[0].setTextColor(getResources().getColor(R.color.sunday_text));
        }

        findViewById(R.id.tool_bar).setBackgroundColor(colors[1]);
        setToolbarBackground(R.id.add_event_button, colors[1], colors[2]);
        setToolbarBackground(R.id.day_calendar_button, colors[1], colors[2]);
        setToolbarBackground(R.id.month_calendar_button, colors[1], colors[2]);
        setToolbarBackground(R.id.today_calendar_button, colors[1], colors[2]);
        setToolbarBackground(R.id.settings_button, colors[1], colors[2]);

        findViewById(R.id.event_list_frame).setBackgroundColor(colors[3]);

        monthCalView1.applyTheme(colors);
        monthCalView2.applyTheme(colors);
        monthCalContainerView1.setBackgroundColor(colors[0]);
        monthCalContainerView2.setBackgroundColor(colors[0]);

        dayCalView1.applyTheme(colors);
        dayCalView2.applyTheme(colors);

        Window window = this.getWindow();
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    private void applyButtonColor(int buttonId, int letterColor, int backColor) {

        ImageButton button = (ImageButton) findViewById(buttonId);
        // SRC_IN keeps the icon's shape and fills it with letterColor.
        button.setColorFilter(letterColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * 指定の日の予定リストを取得する。
     */
    private List<EventLabel> getEventLabelsOfDay(DateInfo date) {

        AppSettings settings = AppSettings.getInstance(this);

        Date dateTime = date.toDate();
        int weekDay = date.getWeekDay();
        // Matches the week-start setting to java.util.Calendar weekday values, so weekDay ==
        // firstWeekDay means the date falls in the grid's first column.
        int firstWeekDay = Calendar.SUNDAY; // default for sunday start
        if (settings.getStartDayOfWeek() == AppSettings.START_DAY_OF_WEEK_MONDAY)
            firstWeekDay = Calendar.MONDAY; // monday
        List<UcEvent> dayEvents = viewModel.dayEventMap.get(date.toYMDStr());
        ArrayList<EventLabel> labels = new ArrayList<EventLabel>();
        if (dayEvents != null) {
            for (UcEvent event : dayEvents) {
                EventLabel label = new EventLabel();
                label.setEventId(event.getId());

                String title = event.getTitle();
                if (title == null) title = getString(R.string.no_title);
                label.setTitle(title);

                if (event.dayDuration() > 1) {
                    label.setOrigStart(event.getStart());
                    label.setOrigEnd(event.getEnd());
                    // On an event's first day the label runs from the real start to the end of the
                    // day and is always drawn, spanning forward from this cell.
                    if (DateUtil.isSameYearMonthDate(dateTime, event.getStart())) {
                        label.setStart(event.getStart());
                        label.setEnd(DateUtil.endOfDay(dateTime));
                        label.setType(EventLabelType.VALIABLE);
                    } else if (DateUtil.isSameYearMonthDate(dateTime, event.getEnd())) {
                        label.setStart(DateUtil.startOfDay(dateTime));
                        label.setEnd(event.getEnd());
                        label.setType(weekDay == firstWeekDay ? EventLabelType.VALIABLE : EventLabelType.HIDDEN);
                    } else {
                        label.setStart(DateUtil.startOfDay(dateTime));
                        label.setEnd(DateUtil.endOfDay(dateTime));
                        label.setType(weekDay == firstWeekDay ? EventLabelType.VALIABLE : EventLabelType.HIDDEN);
                    }
                    // Counts the cells from this day to the event's real end. All-day events lose
                    // one, and timed events that end exactly at 00:00 lose their end day, so the
                    // bar does not reach into a day the event does not really occupy;
                    // calculateLabelLength then limits it by the week column.
                    int dayDiff = DateUtil.dayDuration(label.getStart(), label.getOrigEnd());
                    if (event.isAllDay()) {
                        dayDiff = dayDiff - 1;
                    } else if (dayDiff > 1) {
                        // 終日でない場合でイベント本の終了が 00:00 の場合、終了日は含まない
                        int[] hms = DateUtil.getIntHMSFromDate(label.getOrigEnd());
                        if (hms[0] == 0 && hms[1] == 0) {
                            dayDiff = dayDiff - 1;
                        }
                    }
                    label.setLabelLength(EventLabel.calculateLabelLength(dayDiff, weekDay, firstWeekDay));
                } else {
                    // Single-day events always take exactly one cell.
                    label.setStart(event.getStart());
                    label.setEnd(event.getEnd());
                    label.setType(EventLabelType.NORMAL);
                    label.setLabelLength(1);
                }
                label.setAllDay(event.isAllDay());
                label.setColor(event.getColor());
                label.setTextColor(event.getTextColor());

                labels.add(label);
            }  // End for
        }

        String holidayName = null;
        if (settings.isHolidayVisible()) {
            holidayName = Holiday.getHolidayName(date.toYMDStr());
        }
        // Holiday labels have no event id set and are inserted at index 0, so they take the top
        // row on that day.
        if (holidayName != null) {
            ArrayList<EventLabel> hdList = new ArrayList<EventLabel>();
            EventLabel label = new EventLabel();
            label.setTitle(holidayName);
            label.setColor(Color.RED);
            label.setTextColor(Color.WHITE);
            label.setAllDay(true);
            hdList.add(label);

            labels.addAll(0, hdList);
        }

        assignPositionIndex(labels, dateTime, weekDay, firstWeekDay);

        return labels;
    }

    /**
     * Gives each label a row index. The first column of a week numbers labels in list order and
     * records the rows of multi-day events. Later days reuse those rows and then fill any gaps, so
     * each row from 0 up to the label count has a label. The register only carries rows forward
     * when the week's first column is built before its later days.
     */
    private void assignPositionIndex(ArrayList<EventLabel> labels, Date dateTime, int weekDay, int firstWeekDay) {

        // firstWeekDay is the weekday value of the first column (1 when weeks start on Sunday, 2 when
        // they start on Monday).
        if (weekDay == firstWeekDay) {
            // Starting a new week drops the rows stored for the previous week.
            positionIndexRegister.clear();
            for (int i = 0; i < labels.size(); i++) {
                EventLabel label = labels.get(i);
                label.setPositionIndex(i);
                if (label.isMultiDayEventLabel()) {
                    positionIndexRegister.put(label.getEventId(), label.getPositionIndex());
                }
            }

        } else {

            // 登録済みの位置インデックス情報を取得する
            for (EventLabel label : labels) {
                long eventId = label.getEventId();
                // The raw LongSparseArray returns Integer.MIN_VALUE when the event has no stored
                // row, which leaves the label's own index untouched.
                int index = (int) positionIndexRegister.get(eventId, Integer.MIN_VALUE);
                if (index != Integer.MIN_VALUE) {
                    label.setPositionIndex(index);
                }
            }

            // 位置インデックスに欠番ができないように調整する
            MonthCalendarView monthCal = currentDisplayedMonthCalendarView();
            // Rows past what the displayed month view can draw count as unplaced, so they are
            // moved into lower free rows.
            int maxLabelLength = monthCal.getMaxEventLabelNum();
            // For each row i from 0 to the label count minus 1 that no label holds, the first
            // unplaced label takes it. For example, if a continuing event holds row 0 and labels A
            // and B are unplaced, row 1 goes to A and row 2 to B.
            for (int i = 0; i < labels.size(); i++) {
                boolean exists = false;
                for (EventLabel label : labels) {
                    if (label.getPositionIndex() == i) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    for (EventLabel label : labels) {
                        if (label.getPositionIndex() == Integer.MIN_VALUE ||
                                label.getPositionIndex() > maxLabelLength - 1) {
                            label.setPositionIndex(i);
                            if (label.isMultiDayEventLabel()) {
                                positionIndexRegister.put(label.getEventId(), label.getPositionIndex());
                            }
                            // A continuing event that was HIDDEN but had to move to a new row
                            // becomes visible here, with its length recomputed from this day in
                            // the same way as in getEventLabelsOfDay.
                            if (label.getType() == EventLabelType.HIDDEN) {
                                label.setType(EventLabelType.VALIABLE);

                                int dayDiff = DateUtil.dayDuration(label.getStart(), label.getOrigEnd());
                                if (label.isAllDay()) {
                                    dayDiff = dayDiff - 1;
                                } else if (dayDiff > 1) {
                                    // 終日でない場合でイベント本の終了が 00:00 の場合、終了日は含まない
                                    int[] hms = DateUtil.getIntHMSFromDate(label.getOrigEnd());
                                    if (hms[0] == 0 && hms[1] == 0) {
                                        dayDiff = dayDiff - 1;
                                    }
                                }
                                label.setLabelLength(EventLabel.calculateLabelLength(dayDiff, weekDay, firstWeekDay));
                            }
                            break;
                        }
                    }
                }
            }
        }  // End if
    }

    /**
     * Builds the per-day map from loaded events. Events whose calendar id is in the invisible set,
     * or whose sync account is disabled, are dropped. Each remaining event is keyed under every
     * day it covers, and each day's list is sorted by start time.
     */
    private Map<String, List<UcEvent>> groupingByDate(List<UcEvent> data) {

        AppSettings settings = AppSettings.getInstance(this);

        Set<String> invisibleCalendarIds = new HashSet(settings.getInvisibleCalendars());
        ArrayList<UcEvent> visibleEvents = new ArrayList<UcEvent>();
        for (UcEvent event : data) {
            // Invisible calendars are stored as id strings, so the numeric calendar id is compared
            // in string form.
            if (invisibleCalendarIds.contains(String.valueOf(event.getCalendarId()))) continue;
            if (settings.isSyncAccountEnable(event.getCalendar().getSyncAccountKey())) {
                visibleEvents.add(event);
            }
        }

        Map<String, List<UcEvent>> map = new HashMap<String, List<UcEvent>>();
        UcEvent event;
        Calendar cal = Calendar.getInstance();

        for (int i = 0; i < visibleEvents.size(); i++) {
            event = visibleEvents.get(i);
            int dayDiff = event.dayDuration();
            for (int j = 0; j < dayDiff; j++) {
                // 複数日で終了日が 00:00 の場合は終了日は含めない
                if (dayDiff > 1 && j == dayDiff - 1) {
                    int[] hms = DateUtil.getIntHMSFromDate(event.getEnd());
                    if (hms[0] == 0 && hms[1] == 0) {
                        continue;
                    }
                }
                // The single Calendar is reset from the event start on each pass, so the offsets
                // do not build on each other.
                cal.setTime(event.getStart());
                cal.add(Calendar.DAY_OF_MONTH, j);
                StringBuilder sb = new StringBuilder();
                // Keys join year, one-based month and day with hyphens and no zero padding; every
                // lookup goes through DateInfo.toYMDStr, so both must produce the same form for
                // any day to find its events.
                sb.append(cal.get(Calendar.YEAR)).append("-").append((cal.get(Calendar.MONTH) + 1)).append("-").append(cal.get(Calendar.DAY_OF_MONTH));
                String dayNo = sb.toString();
                List<UcEvent> events = map.get(dayNo);
                if (events == null) events = new ArrayList<UcEvent>();
                events.add(event);
                map.put(dayNo, events);
            }
        }  // End for

        Collection<List<UcEvent>> eventLists = map.values();
        for (List<UcEvent> list : eventLists) {

            // イベントリストが、開始日時の昇順になるようにソートしておく
            UcEvent.sortAscByStartDate(list);
        }

        return map;
    }

    private void configureAnimation() {

        rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
        rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
        leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
        leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);
        bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        bottomInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The frame becomes visible only once the slide-in finishes, and the month page
                // then scrolls so the tapped row sits just above the list.
                eventListFrame.setVisibility(View.VISIBLE);

                MonthCalendarContainerView container = currentDisplayedMonthCalendarContainerView();

                container.smoothScrollTo(0, calScrollPosY);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        bottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the frame after the slide-out finishes.
                eventListFrame.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Records, on finger-up, how far the month page must scroll for the tapped row to stay
        // visible above the event list; the list's slide-in end listener applies it.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            MonthCalendarView cal = currentDisplayedMonthCalendarView();
            int cellHeight = (int) cal.getCellHeight();
            int calHeight = currentDisplayedMonthCalendarContainerView().getHeight();
            int scrollY = currentDisplayedMonthCalendarContainerView().getScrollY();
            // リストに隠れない範囲をセル単位に切り捨てた高さ
            float lastVisibleCalHeight = (calHeight - listHeight) / cellHeight * cellHeight;

            float y = event.getY();

            // A tap below that line is scrolled so the tapped row's bottom meets the list's top
            // edge. With cellHeight 100 and calHeight - listHeight 680, y 650 and scrollY 0 give
            // (6 + 1) * 100 - 680 = 20. The bottomInAnim end listener applies calScrollPosY.
            if (y > lastVisibleCalHeight) {
                calScrollPosY = ((int) ((y + (float) scrollY) / (float) cellHeight) + 1) * cellHeight - (calHeight - listHeight);
            } else {
                calScrollPosY = scrollY;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("onActivityResult resultCd:" + resultCode);

        // Results from the event screen come back under REQUEST_EVENT, with the result code
        // telling which kind of change it reports.
        if (requestCode == REQUEST_EVENT) {
            if (resultCode == REQUEST_EVENT) {

                readEventsAsync(viewModel.currentDate);

                AppSettings settings = AppSettings.getInstance(this);
                // From the fourth created event on, the user gets the survey dialog (result 0) or
                // the in-app review (result 1); other results show nothing, and the count is reset
                // and saved in every case.
                boolean requestUserSurvey = (settings.getCreateEventCount() > 3);
                if (requestUserSurvey) {
                    int result = settings.getUserSurveyResult();
                    if (result == 0) {

                        UserSurveyDialogHelper.showDialog(this);

                    } else if (result == 1) {

                        InAppReviewHelper.showInAppReviewDialog(this);
                    }

                    settings.setCreateEventCount(0);
                    settings.save(this);
                }

            } else if (resultCode == REQUEST_SETTINGS) {

                readEventsAsync(viewModel.currentDate);

            } else if (resultCode == REQUEST_DAYCAL) {

                readEventsAsync(viewModel.currentDate);
                // イベントリストに表示されている日付が更新されてる可能性があるのでリストも更新
                if (eventListView.getAdapter() != null && eventListView.getAdapter().getItemCount() == 1) {
                    hideEventList();
                }
            }

        } else if (requestCode == REQUEST_SETTINGS) {

            // Settings can change visible calendars, ads, week start, layout and theme, so all are
            // reapplied. configureWeekDayLabels runs before applyTheme so the theme colours win.
            if (resultCode == SettingsFragment.RESULT_SETTING_CHANGED) {

                readEventsAsync(viewModel.currentDate);
                configureAdView();
                configureWeekDayLabels();
                currentDisplayedMonthCalendarView().reLayout();
                currentDisplayedDayCalendar().requestLayout();
                applyTheme();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_PERMISSION) {

            if (hasCalendarPermission()) {

                // focusToday reads the current month on the main thread, so the grid fills as soon
                // as permission is granted.
                checkCalendarExists();

                // カレンダーへのアクセス許可を得た場合は、起動時に今月のカレンダーを読み込む
                focusToday();
            }
        }
    }

    // 前の月へ
    private void changeToPrevMonth() {

        // Moves from the displayed page's first day. Landing on today's month selects today, so
        // today is highlighted and becomes currentDate; otherwise the date prevMonth returns is
        // used.
        DateInfo date = currentDisplayedMonthCalendarView().getFirstDateOfMonth();
        DateInfo prevMonth = date.prevMonth();
        if (prevMonth.isSameMonth(today())) {
            prevMonth = today();
        }
        // The incoming page is set up before the flip, so it already shows the new month while
        // animating in.
        changeMonth(prevMonth, willDisplayMonthCalendarView());
        monthCalFlipper.setInAnimation(leftInAnim);
        monthCalFlipper.setOutAnimation(rightOutAnim);
        monthCalFlipper.showPrevious();
        hideEventList();
        // The background read refreshes the views only if currentDate still equals prevMonth when
        // it finishes, so a later navigation skips that redraw.
        readEventsAsync(prevMonth);
    }

    // 次の月へ
    private void changeToNextMonth() {

        DateInfo date = currentDisplayedMonthCalendarView().getFirstDateOfMonth();
        DateInfo nextMonth = date.nextMonth();
        if (nextMonth.isSameMonth(today())) {
            nextMonth = today();
        }
        changeMonth(nextMonth, willDisplayMonthCalendarView());
        monthCalFlipper.setInAnimation(rightInAnim);
        monthCalFlipper.setOutAnimation(leftOutAnim);
        monthCalFlipper.showNext();
        hideEventList();
        readEventsAsync(nextMonth);
    }

    /**
     * Sets currentDate, the year and month labels, and the given page's month and highlight; it
     * does not flip or reload.
     */
    private void changeMonth(DateInfo date, MonthCalendarView calView) {

        int year = date.getYear();
        int month = date.getMonth();
        viewModel.currentDate = date;
        yearLbl.setText(String.valueOf(year));
        TypedArray monthArray = getResources().obtainTypedArray(R.array.month_short);
        monthLbl.setText(monthArray.getText(month - 1));
        monthArray.recycle();
        calView.setYearMonth(year, month);
        calView.highlightDay(date);
    }

    // 次の日へ
    private void changeToNextDay() {

        // Unlike month changes, no reload starts here; the day view reads from the map already
        // loaded.
        DateInfo nextDay = viewModel.currentDate.nextDay();
        changeDay(willDisplayDayCalendar(), nextDay);
        // Today's page scrolls to the current time and other days to the top; the incoming
        // container is scrolled before it is flipped in.
        if (today().isSameDate(nextDay)) {
            willDisplayedDayCalendarContainer().scrollToCurrentTime();
        } else {
            willDisplayedDayCalendarContainer().scrollTo(0, 0);
        }
        dayCalFlipper.setInAnimation(rightInAnim);
        dayCalFlipper.setOutAnimation(leftOutAnim);
        dayCalFlipper.showNext();
    }

    // 前の日へ
    private void changeToPrevDay() {

        DateInfo prevDay = viewModel.currentDate.previousDay();
        changeDay(willDisplayDayCalendar(), prevDay);
        if (today().isSameDate(prevDay)) {
            willDisplayedDayCalendarContainer().scrollToCurrentTime();
        } else {
            willDisplayedDayCalendarContainer().scrollTo(0, 0);
        }
        dayCalFlipper.setInAnimation(leftInAnim);
        dayCalFlipper.setOutAnimation(rightOutAnim);
        dayCalFlipper.showPrevious();
    }

    private void changeDay(DayCalendarView calView, DateInfo currentDate) {

        viewModel.currentDate = currentDate;
        updateDayCalendarViews(viewModel.currentDate, calView);
    }

    /**
     * CalendarDataSource entry point for the calendar views. Labels are cached by day string until
     * readEvents or cellHeightChanged clears the cache.
     */
    @Override
    public List<EventLabel> getEventLabelsOfDate(DateInfo date) {

        List<EventLabel> labels = viewModel.eventLabelCache.get(date.toYMDStr());
        if (labels == null) {
            labels = getEventLabelsOfDay(date);
            if (labels != null) {
                viewModel.eventLabelCache.put(date.toYMDStr(), labels);
            }
        }
        return labels;
    }

    /**
     * Used after a deletion to close the list once its last row is gone.
     */
    private void hideEventListIfNeed() {

        if (eventListView.getAdapter() != null && eventListView.getAdapter().getItemCount() == 0) {
            hideEventList();
        }
    }

    private class PrevMonthButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (viewModel.calendarType == MONTH_CALENDAR) {

                changeToPrevMonth();

            } else if (viewModel.calendarType == DAY_CALENDAR) {

                changeToPrevDay();
            }
        }
    }

    private class NextMonthButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (viewModel.calendarType == MONTH_CALENDAR) {

                changeToNextMonth();

            } else if (viewModel.calendarType == DAY_CALENDAR) {

                changeToNextDay();
            }
        }
    }

    /**
     * 年・月ボタンをクリックすると年月選択ダイアログを表示する。
     */
    public void onYearMonthClicked(View v) {

        // DatePickerDialog months are zero-based, so month - 1 goes in and the listener adds 1
        // back.
        int year = viewModel.currentDate.getYear();
        int month = viewModel.currentDate.getMonth();
        int day = viewModel.currentDate.getDay();

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerListener(), year, month - 1, day);
        dialog.show();
    }

    /**
     * 年月選択ダイアログで日付が選択されたら呼ばれるリスナクラス
     */
    private class DatePickerListener implements DatePickerDialog.OnDateSetListener {

        public void onDateSet(DatePicker view, int year, int month, int date) {

            hideEventList();

            DateInfo dateInfo = new DateInfo(year, month + 1, date);
            // Reads on the main thread, so the new month's events are already in place before the
            // views below redraw.
            readEvents(dateInfo);

            if (viewModel.calendarType == MONTH_CALENDAR) {

                // In month mode the displayed page is reused without a flip animation.
                changeMonth(dateInfo, currentDisplayedMonthCalendarView());
                currentDisplayedMonthCalendarView().highlightDay(dateInfo);

            } else if (viewModel.calendarType == DAY_CALENDAR) {

                viewModel.currentDate = dateInfo;
                updateDayCalendarViews(dateInfo, currentDisplayedDayCalendar());

                boolean isToday = today().isSameDate(dateInfo);
                if (isToday) {

                    currentDisplayedDayCalendarContainer().scrollToCurrentTime();

                } else {

                    currentDisplayedDayCalendarContainer().scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * 月・日カレンダーの操作を処理するクラス
     */
    private class CalendarListener implements MonthCalendarListener, DayCalendarListener {

        @Override
        public void dateSelected(DateInfo date) {

            // Any tapped day becomes currentDate, even when it has no events, so the day view and
            // new-event screen open on it.
            viewModel.currentDate = date;

            List<UcEvent> dayEvents = viewModel.dayEventMap.get(date.toYMDStr());

            // 予定が無い場合はリストを表示させないようにする
            if (dayEvents != null && dayEvents.size() > 0) {

                if (!eventListVisible) {
                    showEventList();
                    // The grid is offset by the list height only when the list first appears;
                    // tapping another day while it is open just swaps the adapter.
                    currentDisplayedMonthCalendarView().offsetForScroll(listHeight);
                }

                boolean showRokuyo = AppSettings.getInstance(MainActivity.this).isRokuyoVisible();
                if (showRokuyo) {
                    selectedDayLbl.setText(date.localizedYMDWRStr(MainActivity.this));
                } else {
                    selectedDayLbl.setText(date.localizedYMDWStr(MainActivity.this));
                }
                // A new adapter per day; it copies the list, so removing rows never alters the
                // shared day map.
                EventListAdapter adapter = new EventListAdapter(dayEvents, date.toDate());
                eventListView.setAdapter(adapter);
            } else {
                hideEventList();
            }
        }

        @Override
        public void gestureAddEventAt(DateInfo date) {

            viewModel.currentDate = date;

            openEventActivity();
        }

        @Override
        public void onFlingLeft() {

            if (viewModel.calendarType == MONTH_CALENDAR) {

                changeToNextMonth();

            } else if (viewModel.calendarType == DAY_CALENDAR) {

                changeToNextDay();
            }
        }

        @Override
        public void onFlingRight() {

            if (viewModel.calendarType == MONTH_CALENDAR) {

                changeToPrevMonth();

            } else if (viewModel.calendarType == DAY_CALENDAR) {

                changeToPrevDay();
            }
        }

        @Override
        public void cellHeightChanged() {

            // Label lengths and rows depend on how many labels a cell can hold, so cached labels
            // are dropped whenever the cell height changes.
            viewModel.eventLabelCache.clear();
        }

        @Override
        public void eventSelected(long eventId, DateInfo date) {

            // Finds the event by id among that day's events and opens the first match for editing.
            List<UcEvent> dayEvents = viewModel.dayEventMap.get(date.toYMDStr());
            if (dayEvents == null) return;

            for (UcEvent event : dayEvents) {

                if (event.getId() == eventId) {
                    Intent intent = new Intent(MainActivity.this, EventActivity.class);
                    intent.putExtra("event", event);
                    startActivityForResult(intent, REQUEST_EVENT);
                    break;
                }
            }
        }
    }

    private void showEventList() {

        eventListVisible = true;
        eventListFrame.startAnimation(bottomInAnim);
    }

    private void hideEventList() {

        // The slide-out runs only if the list was showing; the grid offset is reset on every call.
        if (eventListVisible) eventListFrame.startAnimation(bottomOutAnim);
        currentDisplayedMonthCalendarView().resetOffsetForScroll();
        eventListVisible = false;
    }

    private MonthCalendarContainerView currentDisplayedMonthCalendarContainerView() {

        if (monthCalFlipper.getDisplayedChild() == 0) {
            return monthCalContainerView1;
        } else {
            return monthCalContainerView2;
        }
    }

    private MonthCalendarView currentDisplayedMonthCalendarView() {

        if (monthCalFlipper.getDisplayedChild() == 0) {
            return monthCalView1;
        } else {
            return monthCalView2;
        }
    }

    /**
     * The flipper holds two pages at indexes 0 and 1, so the page about to be shown is always the
     * one not displayed.
     */
    private MonthCalendarView willDisplayMonthCalendarView() {

        if (monthCalFlipper.getDisplayedChild() == 1) {
            return monthCalView1;
        } else {
            return monthCalView2;
        }
    }

    private DayCalendarView currentDisplayedDayCalendar() {

        if (dayCalFlipper.getDisplayedChild() == 0) {
            return dayCalView1;
        } else {
            return dayCalView2;
        }
    }

    /**
     * Same two-page rule for the day flipper: the incoming view is the one not displayed.
     */
    private DayCalendarView willDisplayDayCalendar() {

        if (dayCalFlipper.getDisplayedChild() == 1) {
            return dayCalView1;
        } else {
            return dayCalView2;
        }
    }

    private DayCalendarContainerView currentDisplayedDayCalendarContainer() {

        if (dayCalFlipper.getDisplayedChild() == 0) {
            return dayCalContainer1;
        } else {
            return dayCalContainer2;
        }
    }

    /**
     * Container of the incoming day page, scrolled before the flip so it arrives at the right
     * position.
     */
    private DayCalendarContainerView willDisplayedDayCalendarContainer() {

        if (dayCalFlipper.getDisplayedChild() == 1) {
            return dayCalContainer1;
        } else {
            return dayCalContainer2;
        }
    }

    /**
     * Points a day view at a date, then rewrites the header labels and rebuilds the all-day rows
     * from the holiday and the day map.
     */
    private void updateDayCalendarViews(DateInfo date, DayCalendarView dayCal) {

        AppSettings settings = AppSettings.getInstance(this);

        dayCal.setDate(date);
        dayCal.requestLayout();
        dayCal.invalidate();

        yearLbl.setText(String.valueOf(date.getYear()));
        monthLbl.setText(date.localizedMonth(this));
        dayLbl.setText(String.valueOf(date.getDay()));
        weekDayLbl.setText("(" + date.localizedWeekDay(this) + ")");

        String rokuyoStr = "";
        if (settings.isRokuyoVisible()) {
            rokuyoStr = Rokuyo.getRokuyoName(date);
        }
        rokuyoLbl.setText(rokuyoStr);

        int color = dayColor(date);

        dayLbl.setTextColor(color);
        weekDayLbl.setTextColor(color);
        rokuyoLbl.setTextColor(color);

        // All-day rows are rebuilt from scratch each time, so the text scaling below applies once
        // to each freshly inflated row.
        allDayEventsLayout.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String holidayName = null;
        if (settings.isHolidayVisible()) {
            holidayName = Holiday.getHolidayName(date.toYMDStr());
        }
        if (holidayName != null) {
            LinearLayout viewRow = (LinearLayout) layoutInflater.inflate(R.layout.all_day_event_item, allDayEventsLayout, false);
            // The holiday row is tagged -1 as an Integer; event rows are tagged with their
            // instance id.
            viewRow.setTag(-1);

            TextView titleLbl = (TextView) viewRow.findViewById(R.id.all_day_event_title);
            titleLbl.setText(holidayName);
            titleLbl.setBackgroundColor(Color.RED);

            AppSettings.EventCharacterSize size = settings.getEventCharacterSize();
            // The layout's pixel size is multiplied by the user's character-size scale.
            titleLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLbl.getTextSize() * size.getScale());

            allDayEventsLayout.addView(viewRow);
        }

        List<UcEvent> events = viewModel.dayEventMap.get(date.toYMDStr());

        if (events != null) {
            final ArrayList<UcEvent> allDayEvents = new ArrayList<UcEvent>();
            for (UcEvent event : events) {
                if (event.isAllDay()) {
                    allDayEvents.add(event);
                }
            }

            if (allDayEvents.size() > 0) {

                AppSettings.EventCharacterSize size = settings.getEventCharacterSize();

                for (final UcEvent event : allDayEvents) {

                    LinearLayout viewRow = (LinearLayout) layoutInflater.inflate(R.layout.all_day_event_item, allDayEventsLayout, false);
                    viewRow.setTag(event.getInstanceId());

                    TextView titleLbl = (TextView) viewRow.findViewById(R.id.all_day_event_title);
                    titleLbl.setText(event.getTitle());
                    titleLbl.setBackgroundColor(event.getColor());
                    titleLbl.setTextColor(event.getTextColor());
                    titleLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLbl.getTextSize() * size.getScale());

                    allDayEventsLayout.addView(viewRow);
                }
            }
        }
    }

    /**
     * Holidays and Sundays share the Sunday colour and Saturdays get their own; the holiday check
     * ignores the holiday-visibility setting.
     */
    private int dayColor(DateInfo date) {

        int color = this.getResources().getColor(R.color.black);

        if (Holiday.isHoliday(date.toYMDStr())) {
            color = getResources().getColor(R.color.sunday_text);
        } else {
            switch (date.getWeekDay()) {
                case Calendar.SUNDAY:
                    color = getResources().getColor(R.color.sunday_text);
                    break;
                case Calendar.SATURDAY:
                    color = getResources().getColor(R.color.saturday_text);
                    break;
            }
        }

        return color;
    }

    private void onEventListItemClicked(UcEvent event) {

        Intent intent = new Intent(MainActivity.this, EventActivity.class);
        intent.putExtra("event", event);
        startActivityForResult(intent, REQUEST_EVENT);
    }

    /**
     * イベントリストアダプタ。
     */
    private class EventListAdapter extends RecyclerView.Adapter<EventListViewHolder> {
        private ArrayList<UcEvent> events;
        private Date date;

        EventListAdapter(List<UcEvent> events, Date date) {

            this.date = date;
            // Copying the list lets removeItem change the rows without touching the day map's
            // lists.
            this.events = new ArrayList<UcEvent>(events);
        }

        @NonNull
        @Override
        public EventListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_list, parent, false);
            return new EventListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EventListViewHolder holder, int position) {

            final UcEvent event = events.get(position);
            if (event.hasAlarm()) {
                holder.alarmIcon.setVisibility(View.VISIBLE);
            } else {
                holder.alarmIcon.setVisibility(View.GONE);
            }

            if (event.isRepetition()) {
                holder.repeatIcon.setVisibility(View.VISIBLE);
            } else {
                holder.repeatIcon.setVisibility(View.GONE);
            }

            int color = event.getColor();
            holder.colorLbl.setBackgroundColor(color);

            String title = event.getTitle();
            if (title == null) title = getString(R.string.no_title);
            title = StringUtil.toSingleLine(title);
            holder.titleLbl.setText(title);

            if (event.isAllDay()) {

                holder.time.setText(getString(R.string.allday));

            } else {

                String time = DateUtil.stringFromDate(event.getStart(), "H:mm~") + "\n" + DateUtil.stringFromDate(event.getEnd(), "H:mm");
                holder.time.setText(time);
            }

            // For multi-day events the day label and time depend on where the list's date falls:
            // the first day shows the start time, the last day shows the end time, and middle days
            // show the day number with the all-day text.
            if (event.dayDuration() > 1) {
                String days = null;
                if (event.isFirstDay(date)) {
                    days = String.format(getString(R.string.event_list_cell_days_format), 1);
                    if (!event.isAllDay()) {
                        holder.time.setText(DateUtil.stringFromDate(event.getStart(), "H:mm~"));
                    }
                } else if (event.isLastDay(date)) {
                    days = getString(R.string.event_list_cell_last_day);
                    if (!event.isAllDay()) {
                        holder.time.setText(DateUtil.stringFromDate(event.getEnd(), "~H:mm"));
                    }
                } else {

                    Date startDate = event.getStart();
                    startDate = DateUtil.startOfDay(startDate);
                    Date targetDate = DateUtil.startOfDay(date);
                    // Both ends are moved to midnight and the difference is rounded, so a day an
                    // hour short or long still counts as one. For example, 172800000 ms gives 2
                    // and the label reads day 3.
                    long diff = targetDate.getTime() - startDate.getTime();

                    days = String.format(getString(R.string.event_list_cell_days_format), (int) Math.round(diff / (24 * 3600 * 1000d)) + 1);
                    holder.time.setText(getString(R.string.allday));
                }
                holder.days.setText(days);
                holder.days.setVisibility(View.VISIBLE);
            } else {
                holder.days.setVisibility(View.GONE);
            }

            if (StringUtil.isEmpty(event.getDescription()) && StringUtil.isEmpty(event.getLocation())) {

                holder.descLbl.setText(null);
                holder.descLbl.setVisibility(View.GONE);

            } else {

                // Location comes first with an @ prefix, then the description, and the result is
                // flattened to a single line.
                StringBuilder descBuilder = new StringBuilder();

                if (!StringUtil.isEmpty(event.getLocation())) {
                    descBuilder.append("@").append(event.getLocation()).append(" ");
                }

                if (!StringUtil.isEmpty(event.getDescription())) {
                    descBuilder.append(event.getDescription());
                }

                holder.descLbl.setText(StringUtil.toSingleLine(descBuilder.toString()));
                holder.descLbl.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onEventListItemClicked(event);
                }
            });
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        public UcEvent getItem(int position) {
            return events.get(position);
        }

        public void removeItem(int position) {
            events.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Matches on event id rather than reference and removes only the first row with that id.
         */
        public void removeItem(UcEvent event) {

            for (int i = 0; i < events.size(); i++) {

                if (events.get(i).getId() == event.getId()) {

                    removeItem(i);
                    return;
                }
            }
        }
    }

    private class EventListViewHolder extends RecyclerView.ViewHolder {

        View colorLbl;
        TextView titleLbl;
        TextView days;
        TextView time;
        TextView descLbl;
        ImageView alarmIcon;
        ImageView repeatIcon;

        public EventListViewHolder(View convertView) {
            super(convertView);

            colorLbl = convertView.findViewById(R.id.color_lbl);
            days = convertView.findViewById(R.id.event_days);
            time = (TextView) convertView.findViewById(R.id.event_time_lbl);
            titleLbl = (TextView) convertView.findViewById(R.id.event_title_lbl);
            descLbl = (TextView) convertView.findViewById(R.id.event_desc_lbl);
            alarmIcon = convertView.findViewById(R.id.alarm_icon);
            repeatIcon = convertView.findViewById(R.id.repeat_icon);
        }
    }

    /**
     * 予定リストの×ボタンをクリックすると呼び出される。
     */
    private class EventListListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideEventList();
        }
    }

    /**
     * 予定を読み込むタスク。
     */
    private class ReadEventsTask extends AsyncTask<Void, Void, Integer> {

        DateInfo dateInfo;

        public ReadEventsTask(DateInfo dateInfo) {
            this.dateInfo = dateInfo;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            readEvents(dateInfo);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Redraws and swaps the list adapter only if the user is still on the date this task
            // loaded; an empty day leaves the list as it was.
            if (viewModel.currentDate.isSameDate(dateInfo)) {
                currentDisplayedMonthCalendarView().invalidate();
                currentDisplayedDayCalendar().refresh();
                List<UcEvent> dayEvents = viewModel.dayEventMap.get(dateInfo.toYMDStr());
                if (dayEvents != null && !dayEvents.isEmpty()) {
                    EventListAdapter adapter = new EventListAdapter(dayEvents, dateInfo.toDate());
                    eventListView.setAdapter(adapter);
                }
            }
        }
    }

    private void changeToDayCalendar() {

        // Switches to the day view for currentDate, scrolling it to the current time when that is
        // today.
        if (viewModel.currentDate == null) {

            Toast.makeText(this, R.string.main_select_date_msg, Toast.LENGTH_SHORT).show();

        } else {

            viewModel.calendarType = DAY_CALENDAR;

            updateDayCalendarViews(viewModel.currentDate, currentDisplayedDayCalendar());
            boolean isToday = today().isSameDate(viewModel.currentDate);
            if (isToday) {
                currentDisplayedDayCalendarContainer().scrollToCurrentTime();
            } else {
                currentDisplayedDayCalendarContainer().scrollTo(0, 0);
            }

            weekdaysCalHeaderLayout.setVisibility(View.GONE);
            monthCalLayout.setVisibility(View.GONE);

            dayCalHeaderLayout.setVisibility(View.VISIBLE);
            dayCalFlipper.setVisibility(View.VISIBLE);
        }
    }

    private void changeToMonthCalendar() {

        viewModel.calendarType = MONTH_CALENDAR;

        dayCalHeaderLayout.setVisibility(View.GONE);
        dayCalFlipper.setVisibility(View.GONE);

        weekdaysCalHeaderLayout.setVisibility(View.VISIBLE);
        monthCalLayout.setVisibility(View.VISIBLE);

        MonthCalendarView monthView = currentDisplayedMonthCalendarView();
        // The open list belongs to the month page's selected date, so it is closed when the day
        // view moved to another date.
        if (!viewModel.currentDate.isSameDate(monthView.getSelectedDate())) {
            hideEventList();
        }

        // The month page is reset only when the day view ended in a different month; the highlight
        // is updated every time.
        if (!viewModel.currentDate.isSameMonth(monthView.getSelectedDate())) {
            currentDisplayedMonthCalendarView().setYearMonth(viewModel.currentDate.getYear(), viewModel.currentDate.getMonth());
        }
        currentDisplayedMonthCalendarView().highlightDay(viewModel.currentDate);
    }

    private void focusToday() {

        DateInfo today = today();
        // Reads on the main thread, so today's events are in place before the views are updated.
        readEvents(today);

        if (viewModel.calendarType == MONTH_CALENDAR) {

            changeMonth(today, currentDisplayedMonthCalendarView());

        } else if (viewModel.calendarType == DAY_CALENDAR) {

            viewModel.currentDate = today;
            updateDayCalendarViews(today, currentDisplayedDayCalendar());
            currentDisplayedDayCalendarContainer().scrollToCurrentTime();
        }
    }

    /**
     * 予定新規作成画面へ遷移する
     */
    private void openEventActivity() {

        Intent intent = new Intent(this, EventActivity.class);
        // The new event screen receives currentDate under the "start_date" extra.
        intent.putExtra("start_date", viewModel.currentDate);
        startActivityForResult(intent, REQUEST_EVENT);
    }

    /**
     * 設定画面へ遷移する
     */
    private void openSettingsActivity() {

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_SETTINGS);

        // Loading starts as the settings screen opens, so a loaded ad is ready for onResume when
        // the user returns.
        loadInterstitial();
    }

    private void loadInterstitial() {

        AppSettings settings = AppSettings.getInstance(this);

        // No load for the paid version, or while an ad is already loaded and unused.
        if (settings.isPaidVersion()) return;

        if (interstitialAd != null) return;

        // ユーザから広告トラッキング無効の設定を受けている場合は、インタースティシャル広告を表示できる状態でなければ
        // 広告読み込み自体を行わない
        if (UcCalendarApplication.adTrackingLimited && !settings.isAvailableShowInterstitialAd()) {
            Logger.debug("cancel load interstitial.");
            return;
        }

        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {

                Logger.debug("Interstitial Ad was loaded.");
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // 広告が非表示になった時に呼び出される
                        Logger.debug("The ad was dismissed.");
                        interstitialAd = null;
                        AppSettings settings = AppSettings.getInstance(MainActivity.this);
                        // Records when an interstitial was last dismissed and saves it; with
                        // limited ad tracking this stored state decides whether
                        // isAvailableShowInterstitialAd allows the next load.
                        settings.setInterstitialAt(new Date());
                        settings.save(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // 広告表示に失敗した時に呼び出される
                        Logger.debug("The ad failed to show." + adError.getMessage());
                        interstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                Logger.debug(loadAdError.getMessage());
                interstitialAd = null;
            }
        });
    }

    /**
     * ツールバーで各画面へ遷移
     */
    public void onToolbarClicked(View v) {

        // Dispatches on the tapped toolbar button's id; other ids are ignored.
        int id = v.getId();

        if (id == R.id.month_calendar_button) {

            changeToMonthCalendar();

        } else if (id == R.id.day_calendar_button) {

            changeToDayCalendar();

        } else if (id == R.id.today_calendar_button) {

            focusToday();

        } else if (id == R.id.add_event_button) {

            openEventActivity();

        } else if (id == R.id.settings_button) {

            openSettingsActivity();
        }
    }

    /**
     * Matches the tapped all-day row's tag against every loaded event's instance id and starts the
     * event screen for each match.
     */
    public void onAllDayEventClicked(View v) {

        List<UcEvent> events = viewModel.events;

        for (UcEvent event : events) {

            // The holiday row's tag is an Integer, event rows' tags are Longs.
            if (event.getInstanceId() == ((Number) v.getTag()).longValue()) {
                Intent intent = new Intent(MainActivity.this, EventActivity.class);
                intent.putExtra("event", event);
                startActivityForResult(intent, REQUEST_EVENT);
            }
        }
    }

    /**
     * Repetition dialog callback for deleting every occurrence of deleteTarget.
     */
    @Override
    public void deleteAll() {

        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.deleteEvent(this, deleteTarget);
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        // Rows are removed from the adapter by event id, since the swipe position is not kept for
        // the dialog callbacks.
        adapter.removeItem(deleteTarget);

        refreshByDeleteEvent();
    }

    @Override
    public void deleteHereafterRepetition() {

        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.deleteHereafterRepetition(this, deleteTarget);
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        adapter.removeItem(deleteTarget);

        refreshByDeleteEvent();
    }

    @Override
    public void deleteThisRepetition() {

        CalendarDao dao = CalendarDaoFactory.newInstance();
        // The copy taken before the dialog opened goes along with the original so the DAO can
        // remove this one occurrence.
        dao.deleteThisRepetition(this, deleteTarget, copiedDeleteTarget);
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        adapter.removeItem(deleteTarget);

        refreshByDeleteEvent();
    }

    @Override
    public void canceled() {

        // Dialog dismissed without deleting; rebinding brings back the swiped row.
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * After any deletion: close the list if it is now empty, reload the displayed month on the
     * calling thread, then redraw the grid.
     */
    private void refreshByDeleteEvent() {

        hideEventListIfNeed();

        // 再読み込みする
        reloadEventsInCurrentDisplayedCal();
        currentDisplayedMonthCalendarView().invalidate();
    }
}
