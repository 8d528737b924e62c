/*
 * Runs the app's main screen, which shows either a month grid or a single day, each as a pair of
 * views in a ViewFlipper so the hidden one can be filled before it is animated in. Events for the
 * shown month plus six days on each side are read through CalendarDao, filtered by the
 * visible-calendar and sync-account settings, and grouped into dayEventMap under "y-M-d" keys. The
 * calendar views pull per-day labels back through getEventLabelsOfDate, which caches them and
 * keeps multi-day bars on one row across a week using positionIndexRegister. Tapping a day slides
 * up an event list whose rows can be swiped to delete, and toolbar, fling, picker and
 * activity-result callbacks move the date, switch views or re-apply settings.
 */
package com.melrinia.tools.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.melrinia.tools.calendar.audiencenetwork.AudienceNetworkInitializeHelper;
import com.melrinia.tools.calendar.dao.CalendarDao;
import com.melrinia.tools.calendar.dao.CalendarDaoFactory;
import com.melrinia.tools.calendar.ui.dialog.SelectDeleteRepetitionEventDialogFragment;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.util.DateUtil;
import com.melrinia.tools.calendar.util.DialogUtil;
import com.melrinia.tools.calendar.util.InAppReviewHelper;
import com.melrinia.tools.calendar.util.RecyclerViewUtil;
import com.melrinia.tools.calendar.util.StringUtil;
import com.melrinia.tools.calendar.ui.calendar.DayCalendarContainerView;
import com.melrinia.tools.calendar.ui.calendar.DayCalendarListener;
import com.melrinia.tools.calendar.ui.calendar.DayCalendarView;
import com.melrinia.tools.calendar.ui.calendar.MonthCalendarContainerView;
import com.melrinia.tools.calendar.ui.calendar.MonthCalendarListener;
import com.melrinia.tools.calendar.ui.calendar.MonthCalendarView;
import com.melrinia.tools.calendar.ui.event.EventActivity;
import com.melrinia.tools.calendar.ui.settings.SettingsActivity;
import com.melrinia.tools.calendar.ui.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UcCalendarメイン画面
 */
public class MainActivity extends UcBaseActivity implements CalendarDataSource, SelectDeleteRepetitionEventDialogFragment.Callback {

    /**
     * Values stored in calendarType; the fling handlers, arrow-button listeners, onResume,
     * focusToday and the date picker all branch on them.
     */
    public static final int DAY_CALENDAR = 1;

    public static final int MONTH_CALENDAR = 0;

    /**
     * Request code for the event screen; onActivityResult uses it to handle create and delete
     * results.
     */
    public static final int REQUEST_EVENT = 100;

    /**
     * Request code for the settings screen; onActivityResult re-applies ads, headers, layout and
     * theme when its result reports a change.
     */
    public static final int REQUEST_SETTINGS = 200;

    public static final int REQUEST_DAYCAL = 300;

    private static final String SURVEY_URL = "https://survey.example/form";

    /**
     * Set from currentDate in onCreate, changeMonth and updateDayCalendarViews, so it follows
     * whichever view type last changed the date.
     */
    private TextView yearLbl;

    /**
     * Holds the short month name from the month_short array in month mode and the localized month
     * name in day mode.
     */
    private TextView monthLbl;

    /**
     * Day number, weekday and rokuyo labels in the day-view header; in the shown code only
     * updateDayCalendarViews sets their text and color.
     */
    private TextView dayLbl;

    private TextView weekDayLbl;

    /**
     * Heading of the event list, written by dateSelected with or without the rokuyo name depending
     * on settings.
     */
    private TextView selectedDayLbl;
    /**
     * Weekday header shown only in month mode; changeToMonthCalendar and changeToDayCalendar
     * toggle it against dayCalHeaderLayout.
     */
    private LinearLayout weekdaysCalHeaderLayout;

    /**
     * The displayed child index picks which month view and container the current and will-display
     * helpers treat as on screen: child 0 maps to the first pair, any other index to the second.
     */
    private ViewFlipper monthCalFlipper;

    /**
     * Two month views used in turn: the one off screen gets the new month before the flipper
     * animates it in.
     */
    private MonthCalendarView monthCalView1;

    private MonthCalendarView monthCalView2;

    /**
     * Scrollable containers around the month views; the bottomInAnim listener scrolls the shown
     * one to calScrollPosY and applyTheme colors both.
     */
    private MonthCalendarContainerView monthCalContainerView1;

    private MonthCalendarContainerView monthCalContainerView2;

    /**
     * Same two-view arrangement as the month flipper, for the day calendar; child 0 maps to
     * dayCalView1 and dayCalContainer1.
     */
    private ViewFlipper dayCalFlipper;

    /**
     * Scroll containers paired by index with the day views; day changes scroll them to the current
     * time for today and to the top otherwise.
     */
    private DayCalendarContainerView dayCalContainer1;
    private DayCalendarContainerView dayCalContainer2;

    private DayCalendarView dayCalView1;

    private DayCalendarView dayCalView2;

    /**
     * Day-mode header and the strip of all-day rows beneath it; updateDayCalendarViews rebuilds
     * the strip on every call.
     */
    private LinearLayout dayCalHeaderLayout;

    private LinearLayout allDayEventsLayout;

    /**
     * Month-mode area; it is hidden together with the weekday header when the day calendar is
     * shown and restored by changeToMonthCalendar.
     */
    private FrameLayout monthCalLayout;
    private TextView rokuyoLbl;
    /**
     * Seven weekday header labels in display order, filled by configureWeekDayLabels; entries stay
     * null until that method runs.
     */
    private TextView[] weekDayLbls = new TextView[7];
    /*
    日付 "y-M-d" -> その日の UcEvent リスト
     */
    private Map<String, List<UcEvent>> dayEventMap = new HashMap<>();

    /*
    描画済みのイベントラベルのキャッシュ 日付文字列 -> イベントのラベル
     */
    private Map<String, List<EventLabel>> eventLabelCache = new HashMap<>();

    /**
     * Maps an event id to the row given to its multi-day label so later days of the same week draw
     * that bar on the same row. It is cleared on each week-start day and on every reload, and
     * being static it is shared by all instances of this activity.
     */
    private static LongSparseArray positionIndexRegister = new LongSparseArray();

    /*
    現在のカレンダーのタイプ（月or日）
     */
    private int calendarType;

    /*
    現在表示されている年月日
     */
    private DateInfo currentDate;

    /*
    イベントリストが表示されているかを表すフラグ
     */
    private boolean eventListVisible = false;

    /*
    予定リストの枠
     */
    private View eventListFrame;

    /*
    アニメーション
     */
    Animation rightInAnim;

    Animation rightOutAnim;

    Animation leftInAnim;

    Animation leftOutAnim;

    /**
     * Slide animations for the event list; their end listeners, set in configureAnimation, switch
     * the frame's visibility.
     */
    Animation bottomInAnim;

    Animation bottomOutAnim;

    /**
     * Full list from the last read, before visibility filtering; onAllDayEventClicked searches it
     * by instance id.
     */
    private List<UcEvent> events;

    /**
     * Rows come from a new EventListAdapter each time a day is chosen or the screen resumes with
     * the list open.
     */
    private RecyclerView eventListView;

    /**
     * Event list height in pixels, set in onWindowFocusChanged; it sizes the list frame, offsets
     * the month view and feeds the scroll target in onTouchEvent.
     */
    private int listHeight;

    /**
     * Scroll position worked out on each touch-up and applied when the list finishes sliding in,
     * so the tapped week row stays above the list.
     */
    private int calScrollPosY = 0;

    /**
     * Created at most once; the null check lets configureAdView run again after a settings change
     * without adding a second banner.
     */
    private AdView adView;

    /**
     * Builds the view graph before anything reads it, then applies settings and theme and finally
     * checks calendar permission, which decides whether calendars are checked now or after the
     * permission prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Initialize displays
        calendarType = MONTH_CALENDAR;
        // The screen always opens in month mode on today's date, and every label below is filled
        // from this value.
        currentDate = today();
        // Rokuyo receives the context and the year shown before any day header asks it for a name.
        Rokuyo.init(this, currentDate.getYear());

        yearLbl = (TextView) findViewById(R.id.year_lbl);
        yearLbl.setText(String.valueOf(currentDate.getYear()));

        monthLbl = (TextView) findViewById(R.id.month_lbl);
        TypedArray shortMonths = getResources().obtainTypedArray(R.array.month_short);
        // The month_short array is zero-based while DateInfo months run 1 to 12, so month 3 reads
        // index 2.
        monthLbl.setText(shortMonths.getText(currentDate.getMonth() - 1));
        // A TypedArray must be recycled after use; the same pattern appears in changeMonth and
        // configureWeekDayLabels.
        shortMonths.recycle();

        dayLbl = (TextView) findViewById(R.id.day_lbl);
        weekDayLbl = (TextView) findViewById(R.id.weekday_lbl);
        rokuyoLbl = (TextView) findViewById(R.id.rokuyo_lbl);

        weekdaysCalHeaderLayout = (LinearLayout) findViewById(R.id.weekdays_calendar_header);
        dayCalHeaderLayout = (LinearLayout) findViewById(R.id.day_calendar_header);
        allDayEventsLayout = (LinearLayout) findViewById(R.id.all_day_event_list_layout);

        monthCalLayout = (FrameLayout) findViewById(R.id.month_cal_layout);

        monthCalFlipper = (ViewFlipper) findViewById(R.id.month_calendar_flipper);
        monthCalView1 = (MonthCalendarView) findViewById(R.id.month_calendar_1);
        // Only the first month view is set up here because the flipper starts on child 0, which
        // the helpers map to monthCalView1; the second view gets a month only when it is about to
        // be flipped in.
        monthCalView1.setYearMonth(currentDate.getYear(), currentDate.getMonth());
        monthCalView1.highlightDay(currentDate);
        monthCalView1.setCalendarDataSource(this);

        monthCalView2 = (MonthCalendarView) findViewById(R.id.month_calendar_2);
        monthCalView2.setCalendarDataSource(this);

        // A single listener serves all four calendar views, so every tap, fling and gesture
        // reaches the same handlers, which branch on calendarType.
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

        dayCalContainer1 = (DayCalendarContainerView)findViewById(R.id.day_calendar_container_1);
        dayCalContainer2 = (DayCalendarContainerView)findViewById(R.id.day_calendar_container_2);

        ImageButton prevMonthBtn = (ImageButton) findViewById(R.id.prev_month_btn);
        prevMonthBtn.setOnClickListener(new PrevMonthButtonListener());

        ImageButton nextMonthBtn = (ImageButton) findViewById(R.id.next_month_btn);
        nextMonthBtn.setOnClickListener(new NextMonthButtonListener());

        // 予定リスト
        eventListFrame = findViewById(R.id.event_list_frame);
        // The frame starts invisible; the bottomInAnim listener makes it visible only once the
        // slide-in ends.
        eventListFrame.setVisibility(View.INVISIBLE);

        eventListView = (RecyclerView) findViewById(R.id.event_list);
        eventListView.setLayoutManager(new LinearLayoutManager(this));

        // リストの罫線
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        eventListView.addItemDecoration(decoration);

        // onSwiped hands the adapter position to actionSwipeToDelete, while getSwipeDirs returns 0
        // for rows that shouldSwipe rejects, so events of read-only calendars cannot be swiped at
        // all.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new RecyclerViewUtil.SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int deletePosition = viewHolder.getAdapterPosition();
                actionSwipeToDelete(deletePosition);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                if (shouldSwipe(position)) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(eventListView);

        selectedDayLbl = (TextView) findViewById(R.id.selected_date);

        View eventListCloseBtn = findViewById(R.id.event_list_close_btn);
        eventListCloseBtn.setOnClickListener(new EventListListener());

        // configureWeekDayLabels must run before applyTheme, which loops over weekDayLbls and
        // would meet null entries before the labels are looked up.
        configureWeekDayLabels();

        configureAnimation();

        configureAdView();

        // applyTheme runs last among these steps because it recolors the weekday labels, buttons
        // and calendar views set up above.
        applyTheme();

        // REQ_PERMISSION is matched in onRequestPermissionsResult.
        if (hasCalendarPermission() == true) {
            // With permission, only the calendar check runs here; events for the shown month are
            // read in onResume, which follows onCreate.
            checkExistCalendar();
        } else {
            // Without permission nothing is read yet; readEvents returns early until the grant
            // arrives in onRequestPermissionsResult.
            requestPermissions(getRequiredCalendarPermission(), REQ_PERMISSION);
        }
    }

    /**
     * 指定位置の予定がスワイプで削除できるかを返却する（読み取り専用カレンダーの予定は不可）
     * @param position
     * @return
     */
    private boolean shouldSwipe(int position) {
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        UcEvent event = adapter.getItem(position);
        // Only the exact read access level blocks swiping; every other access level, including
        // owner, allows it.
        if (event.getCalendar().getAccessLevel() == CalendarContract.Calendars.CAL_ACCESS_READ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * スワイプで削除
     * @param deletePosition
     */
    private void actionSwipeToDelete(int deletePosition) {
        // deletePosition is the adapter position at the moment of the swipe; the confirm listener
        // later removes that same position.
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        UcEvent event = adapter.getItem(deletePosition);
        // Repeating events go through SelectDeleteRepetitionEventDialogFragment, whose Callback
        // methods in this class act on deleteTarget once the user picks an option.
        if (event.isRepetition() == true) {
            this.deleteTarget = event;
            // A separate copy is made before anything changes, and deleteThisRepetition passes
            // both the event and this copy to the DAO.
            this.copiedDeleteTarget = new UcEvent();
            UcEvent.clone(this.deleteTarget, this.copiedDeleteTarget);
            SelectDeleteRepetitionEventDialogFragment dialog = new SelectDeleteRepetitionEventDialogFragment();
            dialog.show(getSupportFragmentManager(), "del_dialog");
        } else {

            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Order matters: the event is deleted in the provider, the row leaves the
                    // adapter's own copy of the list, then refreshByDeleteEvent closes an empty
                    // list and reloads the month.
                    CalendarDao dao = CalendarDaoFactory.newInstance();
                    dao.deleteEvent(MainActivity.this, event);
                    adapter.removeItem(deletePosition);
                    refreshByDeleteEvent();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ItemTouchHelper has already moved the swiped row off screen; rebinding all
                    // rows draws it back in place when the user declines.
                    adapter.notifyDataSetChanged();
                }
            };

            Dialog dialog = DialogUtil.confirmAlert(this, R.string.event_delete_dialog_title,
                    R.string.event_delete_dialog_msg, confirmListener, cancelListener);

            // Taps outside cannot dismiss the dialog, so the swiped row is restored or removed
            // only through one of the two listeners.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * アクセスレベルが高いカレンダーが存在しないかチェックする
     */
    private void checkExistCalendar() {
        // The DAO is asked for calendars by access level, passing the owner and read levels; when
        // none come back an alert tells the user, and nothing else changes.
        CalendarDao dao = CalendarDaoFactory.newInstance();
        List<UcCalendar> calendars = dao.selectCalendarsByACL(this, CalendarContract.Calendars.CAL_ACCESS_OWNER,
                CalendarContract.Calendars.CAL_ACCESS_READ);
        if (calendars.size() == 0) {
            DialogUtil.alertDialog(R.string.alert_no_calendars_title, R.string.alert_no_calendars_message)
                    .show(getSupportFragmentManager(), "alert_dialog");
        }
    }

    /**
     * Hides the ad area when settings report a paid version; otherwise it initializes the ad SDKs,
     * sizes the area to the adaptive banner's height, and adds the banner the first time only.
     */
    private void configureAdView() {
        AppSettings settings = AppSettings.getInstance(this);
        if (settings.isPaidVersion() == true) {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
            adLayout.setVisibility(View.GONE);
        } else {

            // Both ad SDK initializers run before the first request is built.
            AudienceNetworkInitializeHelper.initialize(this);

            MobileAds.initialize(this);

            LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
            AdSize adSize = getAdSize();
            // The area is sized in pixels from the banner size so the layout reserves exactly the
            // banner's height.
            int heightInPixels = adSize.getHeightInPixels(this);

            LinearLayout.LayoutParams lprm = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, heightInPixels);
            adLayout.setLayoutParams(lprm);
            adLayout.setVisibility(View.VISIBLE);

            // The banner is built only once; on later calls the area is just resized and shown
            // again.
            if (adView == null) {
                adView = new AdView(this);
                String ADMOB_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
                adView.setAdUnitId(ADMOB_UNIT_ID);
                adView.setAdSize(adSize);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                adView.loadAd(adRequest);

                adLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                adLayout.addView(adView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp, which the anchored adaptive banner call
     * expects; a 1080-pixel width at density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates, so a fractional dp width is rounded down.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private DateInfo today() {
        return DateInfo.today();
    }

    /**
     * 週表示のカレンダーヘッダに週の開始日を考慮して曜日を設定する。
     * 週の開始日が日曜始まりのときと月曜始まりのとき設定方法を変える。
     */
    private void configureWeekDayLabels() {
        AppSettings settings = AppSettings.getInstance(this);
        // With a Monday start, offset is 1, Saturday is position 5 and Sunday position 6; any
        // other setting uses offset 0, Sunday at position 0 and Saturday at position 6.
        int weekStartDay = settings.getStartDayOfWeek();
        int saturdayIndex = 5;
        int sundayIndex = 6;
        int offset = 1;
        // Anything other than the Monday constant is treated as a Sunday start.
        if (weekStartDay != AppSettings.START_DAY_OF_WEEK_MONDAY) {
            offset = 0;
            saturdayIndex = 6;
            sundayIndex = 0;
        }

        TypedArray shortWeekDays = getResources().obtainTypedArray(R.array.day_of_week_short);
        for (int i = 0; i < weekDayLbls.length; i++) {
            switch (i) {
                case 0:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_1);
                    break;
                case 1:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_2);
                    break;
                case 2:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_3);
                    break;
                case 3:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_4);
                    break;
                case 4:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_5);
                    break;
                case 5:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_6);
                    break;
                case 6:
                    weekDayLbls[i] = (TextView) findViewById(R.id.week_day_7);
                    break;
            }
            // The label at position i shows array entry (offset + i) % 7; with offset 1, position
            // 0 shows entry 1 and position 6 wraps to entry 0.
            weekDayLbls[i].setText(shortWeekDays.getText((offset + i) % 7));

            // These red, blue and black colors are replaced by applyTheme, which runs after this
            // method in onCreate and after a settings change.
            if (i == sundayIndex) {
                weekDayLbls[i].setTextColor(getResources().getColor(R.color.red));
            } else if (i == saturdayIndex) {
                weekDayLbls[i].setTextColor(getResources().getColor(R.color.blue));
            } else {
                weekDayLbls[i].setTextColor(getResources().getColor(R.color.black));
            }
        }
        shortWeekDays.recycle();
    }

    /**
     * Runs on every return to the screen, including after the event and settings screens, so edits
     * made there are reloaded before anything is redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Called on the main thread, so readEvents' runOnUiThread block runs at once and the new
        // map is in place before the invalidate below.
        reloadEventsInCurrentDisplayedCal();

        if (calendarType == MONTH_CALENDAR) {
            currentDisplayedMonthCalendarView().invalidate();
            // The open list is rebuilt from the refreshed map because the old adapter holds its
            // own copy of the earlier list.
            if (eventListVisible == true) {
                DateInfo selected = currentDisplayedMonthCalendarView().getSelectedDate();
                List<UcEvent> dayEvents = dayEventMap.get(selected.toYMDStr());
                // A selected day that no longer has any events closes the list instead of showing
                // it empty.
                if (dayEvents == null) {
                    hideEventList();
                } else {
                    EventListAdapter adapter = new EventListAdapter(dayEvents, selected.toDate());
                    eventListView.setAdapter(adapter);
                }
            }
        } else if (calendarType == DAY_CALENDAR) {
            // Day mode only redraws the shown day view; the other one is filled when a fling or
            // arrow press brings it in.
            updateDayCalendarViews(currentDate, currentDisplayedDayCalendar());
        }
    }

    /**
     * Recomputes listHeight whenever window focus changes, once the display metrics are available.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int displayHeight = outMetrics.heightPixels;
        AdSize adSize = getAdSize();
        // getHeight gives the banner height in dp, so it is multiplied by density to get pixels.
        int adHeight = adSize.getHeight();
        float realAdHeight = adHeight * outMetrics.density;
        float baseHeight = displayHeight - realAdHeight;
        // The list takes 32% of the height left after the banner: a 2000-pixel display with a 50
        // dp banner at density 3.0 leaves 1850, giving 592.
        this.listHeight = (int) (baseHeight * 0.32);

        // Only the layout params' height is changed here; the frame takes the new height at its
        // next layout pass.
        eventListFrame.getLayoutParams().height = listHeight;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 表示中のカレンダーに表示されている年月のすべての日の予定を読み込む。
     */
    private void reloadEventsInCurrentDisplayedCal() {
        // The first date of the shown month is used, so the read covers that month whatever day is
        // selected.
        DateInfo firstDateOfMonth = currentDisplayedMonthCalendarView()
                .getFirstDateOfMonth();
        readEvents(firstDateOfMonth);
    }

    /**
     * 指定日の月の前後6日を含む期間の予定を読み込む。
     * @param date 対象の月に含まれる日付
     */
    private void readEvents(DateInfo date) {
        // Without calendar permission the current events and dayEventMap are left as they are.
        if (hasCalendarPermission() == false) {
            return;
        }

        // 月初の6日前から
        int year = date.getYear();
        int month = date.getMonth();
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1; the window starts six days before the
        // first of the month at 00:00:00 so the leading days of the grid's first week have events.
        cal.set(year, month - 1, 1, 0, 0, 0);
        cal.add(Calendar.DATE, -6);
        Date fromDt = cal.getTime();

        // 月末の6日後まで
        cal.set(year, month, 0, 23, 59, 59);
        // The set call above passes month unchanged, which as a zero-based field is the following
        // month, with day 0; Calendar rolls that back to the last day of the target month at
        // 23:59:59, and this line adds the six trailing days.
        cal.add(Calendar.DATE, 6);
        Date toDt = cal.getTime();

        // Calendarの予定を読み込む
        CalendarDao dao = CalendarDaoFactory.newInstance();
        // Runs on the main thread and also inside ReadEventsTask's background thread. Either way
        // events and dayEventMap are replaced on the main thread, where the views read them.
        final List<UcEvent> readEvents = dao.selectEvents(this, fromDt, toDt);
        // Calendars are read by the same access levels as in checkExistCalendar and attached to
        // the events so grouping and swipe checks can read each event's calendar.
        List<UcCalendar> ucCalendars = dao.selectCalendarsByACL(this, CalendarContract.Calendars.CAL_ACCESS_OWNER,
                CalendarContract.Calendars.CAL_ACCESS_READ);
        UcEvent.associateWithCalendar(readEvents, ucCalendars);

        // 予定の振り分けを行う
        final Map<String, List<UcEvent>> readDayEventMap = groupingByDate(readEvents);

        // Both lists and the cleared caches are swapped in one main-thread block, so a view
        // drawing between these steps never mixes labels built from the old map with the new one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                events = readEvents;
                dayEventMap = readDayEventMap;

                // 予定ラベルのキャッシュおよびレジスタをクリア
                eventLabelCache.clear();
                // Cached labels and row assignments were built from the old events, so they are
                // dropped and rebuilt on the next draw.
                positionIndexRegister.clear();
            }
        });
    }

    private void applyTheme() {
        // colors is used by index: [1] for the status bar, arrow buttons and toolbar, [4]
        // for the calendar header, [5] for the weekday headers, and [0] for the month containers.
        // Theme id 1 uses a bottom-border drawable instead of [5].
        int[] colors = getThemeColors();
        Window window = getWindow();
        // Drawing system bar backgrounds and clearing translucency let setStatusBarColor take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(colors[1]);

        // colors[7] and colors[6] tint the month and year header labels.
        monthLbl.setTextColor(colors[7]);
        yearLbl.setTextColor(colors[6]);

        View calHeader = findViewById(R.id.calendar_header);
        calHeader.setBackgroundColor(colors[4]);

        AppSettings settings = AppSettings.getInstance(this);
        // Theme id 1 takes the drawable path; every other id uses a flat color.
        if (settings.getAppThemeId() == 1) {
            weekdaysCalHeaderLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bottom));
            dayCalHeaderLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_bottom));
        } else {
            weekdaysCalHeaderLayout.setBackgroundColor(colors[5]);
            dayCalHeaderLayout.setBackgroundColor(colors[5]);
        }

        applyButtonColor(R.id.next_month_btn, colors[1], colors[1]);
        applyButtonColor(R.id.prev_month_btn, colors[1], colors[1]);

        // All header labels go to the day color first, then the weekend positions chosen by the
        // start-day setting are recolored, matching the positions used in configureWeekDayLabels.
        for (TextView weekdayLbl: weekDayLbls) {
            weekdayLbl.setTextColor(getResources().getColor(R.color.day_text));
        }
        if (settings.getStartDayOfWeek() == AppSettings.START_DAY_OF_WEEK_MONDAY) {
            weekDayLbls[5].setTextColor(getResources().getColor(R.color.saturday_text));
            weekDayLbls[6].setTextColor(getResources().getColor(R.color.sunday_text));
        } else {
            weekDayLbls[6].setTextColor(getResources().getColor(R.color.saturday_text));
            weekDayLbls[0].setTextColor(getResources().getColor(R.color.sunday_text));
        }

        setToolbarBackground(R.id.add_event_button, colors[1], colors[2]);
        setToolbarBackground(R.id.day_calendar_button, colors[1], colors[2]);
        setToolbarBackground(R.id.month_calendar_button, colors[1], colors[2]);
        setToolbarBackground(R.id.today_calendar_button, colors[1], colors[2]);
        setToolbarBackground(R.id.settings_button, colors[1], colors[2]);

        View eventListHeaderLayout = findViewById(R.id.event_list_frame);
        eventListHeaderLayout.setBackgroundColor(colors[3]);

        // The calendar views take the whole array and pick their own entries.
        monthCalView1.applyTheme(colors);
        monthCalView2.applyTheme(colors);

        monthCalContainerView1.setBackgroundColor(colors[0]);
        monthCalContainerView2.setBackgroundColor(colors[0]);
        dayCalView1.applyTheme(colors);
        dayCalView2.applyTheme(colors);
    }

    /**
     * Tints the arrow icon with SRC_IN, so the icon keeps its shape and takes the given color.
     */
    private void applyButtonColor(int btnId, int normal, int pressed) {
        ImageButton imageButton = (ImageButton) findViewById(btnId);
        imageButton.setColorFilter(normal, PorterDuff.Mode.SRC_IN);
    }

    /**
     * 指定日の予定のラベルを返却する。
     * @param date
     * @return 該当のラベルがない場合 空のリスト
     */
    private List<EventLabel> getEventLabelsOfDay(DateInfo date) {
        // Builds one label per event stored for the date, in that list's start-time order, then
        // puts any holiday label first and assigns rows; multi-day events get a drawn bar only
        // where a bar starts on this day, and HIDDEN elsewhere.
        AppSettings settings = AppSettings.getInstance(this);
        Date target = date.toDate();
        int weekDay = date.getWeekDay();
        // weekStart is a Calendar weekday constant so it can be compared with date.getWeekDay to
        // spot the first column of a week.
        int weekStart = Calendar.SUNDAY;
        if (settings.getStartDayOfWeek() == AppSettings.START_DAY_OF_WEEK_MONDAY) {
            weekStart = Calendar.MONDAY;
        }
        // A date with no entry gives no event labels, but a holiday label can still be added
        // below.
        List<UcEvent> dayEvents = dayEventMap.get(date.toYMDStr());
        ArrayList<EventLabel> labels = new ArrayList<>();
        if (dayEvents != null) {
            for (UcEvent event: dayEvents) {
                EventLabel label = new EventLabel();
                label.setEventId(event.getId());
                String title = event.getTitle();
                // A null title shows the no_title string so the label always has text.
                if (title == null) {
                    title = getString(R.string.no_title);
                }
                label.setTitle(title);

                // 複数日イベントはラベル描画情報を調整
                if (event.dayDuration() > 1) {
                    label.setOrigStart(event.getStart());
                    label.setOrigEnd(event.getEnd());
                    // 月表示でイベントの開始日が描画日と同日の場合 VALIABLE
                    if (DateUtil.isSameYearMonthDate(target, event.getStart())) {
                        // On the event's first day the bar starts at the event's own start and
                        // runs to the end of this day.
                        label.setStart(event.getStart());
                        label.setEnd(DateUtil.endOfDay(target));
                        label.setType(EventLabel.EventLabelType.VALIABLE);
                    // 月表示でイベントの終了日が描画日と同日の場合
                    } else if (DateUtil.isSameYearMonthDate(target, event.getEnd())) {
                        label.setStart(DateUtil.startOfDay(target));
                        label.setEnd(event.getEnd());
                        // 描画日が週の開始日の時は VALIABLE 異なる場合 HIDDEN
                        if (weekDay == weekStart) {
                            label.setType(EventLabel.EventLabelType.VALIABLE);
                        } else {
                            label.setType(EventLabel.EventLabelType.HIDDEN);
                        }
                    } else {
                        // 月表示でイベントの開始日も終了日も描画日と異なる場合
                        label.setStart(DateUtil.startOfDay(target));
                        // A middle day of the event covers the whole day; like the last day, it
                        // only gets a visible bar when it falls on the week's first column, where
                        // the bar has to be started again.
                        label.setEnd(DateUtil.endOfDay(target));
                        // 描画日が週の開始日の時は VALIABLE
                        if (weekDay == weekStart) {
                            label.setType(EventLabel.EventLabelType.VALIABLE);
                        } else {
                            label.setType(EventLabel.EventLabelType.HIDDEN);
                        }
                    }
                    // The bar length counts days from this label's start to the event's original
                    // end, not to the end of this day.
                    int dayDuration = DateUtil.dayDuration(label.getStart(), label.getOrigEnd());
                    // A timed event ending exactly at 00:00 does not reach its last day, so that
                    // day is dropped; if DateUtil.dayDuration gives 4 and the end time is 0:00, 3
                    // days remain.
                    if (event.isAllDay() == false) {
                        if (dayDuration > 1) {
                            int[] hms = DateUtil.getIntHMSFromDate(label.getOrigEnd());
                            if (hms[0] == 0 && hms[1] == 0) {
                                dayDuration = dayDuration - 1;
                            }
                        }
                    } else {
                        // All-day events always lose one day here, whatever their end time.
                        dayDuration = dayDuration - 1;
                    }
                    // The remaining day count, this day's weekday and the week start go to
                    // EventLabel.calculateLabelLength for the bar length.
                    int labelLength = EventLabel.calculateLabelLength(dayDuration, weekDay, weekStart);
                    label.setLabelLength(labelLength);
                } else {
                    // 単日イベント
                    label.setStart(event.getStart());
                    label.setEnd(event.getEnd());
                    // Single-day events always take one cell and the NORMAL type.
                    label.setType(EventLabel.EventLabelType.NORMAL);
                    label.setLabelLength(1);
                }
                label.setAllDay(event.isAllDay());
                label.setColor(event.getColor());
                label.setTextColor(event.getTextColor());

                labels.add(label);
            }
        }

        // 祝日設定
        String holidayName = null;
        // Holidays are looked up only when the setting shows them; the lookup uses the same
        // "y-M-d" key as dayEventMap.
        if (settings.isHolidayVisible()) {
            holidayName = Holiday.getHolidayName(date.toYMDStr());
        }

        if (holidayName != null) {
            List<EventLabel> holiday = new ArrayList<>();
            EventLabel label = new EventLabel();
            label.setTitle(holidayName);
            label.setColor(Color.RED);
            label.setTextColor(Color.WHITE);
            label.setAllDay(true);
            holiday.add(label);
            // The holiday label goes in front so a week-start day gives it row 0, above every
            // event.
            labels.addAll(0, holiday);
        }
        // Rows are assigned after the holiday label is inserted so it takes part in the placement.
        assignPositionIndex(labels, target, weekDay, weekStart);

        return labels;
    }

    /**
     * イベントラベルに表示行(index)を振り付ける
     * @param labels
     * @param date
     * @param weekDay
     * @param weekStart
     */
    private void assignPositionIndex(ArrayList<EventLabel> labels, Date date, int weekDay, int weekStart) {
        // On the week's first column rows follow list order and the register starts over; on other
        // days rows are inherited from the register and gaps are filled.
        if (weekDay == weekStart) {
            // Register contents carry over between calls, so rows on later days depend on which
            // days were labelled since the last week-start call or reload.
            positionIndexRegister.clear();
            for (int i = 0; i < labels.size(); i++) {
                EventLabel label = labels.get(i);
                label.setPositionIndex(i);

                // Only multi-day labels are remembered, since only they continue into later days
                // of the week.
                if (label.isMultiDayEventLabel()) {
                    positionIndexRegister.put(label.getEventId(), label.getPositionIndex());
                }
            }
        } else {
            for (EventLabel label: labels) {
                // An event with no register entry gets the Integer.MIN_VALUE default and keeps its
                // current index.
                int i = (Integer) positionIndexRegister.get(label.getEventId(), Integer.MIN_VALUE);
                if (i != Integer.MIN_VALUE) {
                    label.setPositionIndex(i);
                }
            }

            // The shown month view's maxEventLabelNum sets how many rows count as visible.
            MonthCalendarView view = currentDisplayedMonthCalendarView();
            int maxEventLabelNum = view.getMaxEventLabelNum();
            // For each row from 0 up to the label count, a free row is filled by the first label
            // not yet placed; with labels A (registered row 2), B and C, A keeps 2, B takes 0 and
            // C takes 1.
            for (int i = 0; i < labels.size(); i++) {
                boolean match = false;
                for (EventLabel label : labels) {
                    if (label.getPositionIndex() == i) {
                        match = true;
                        break;
                    }
                }
                // A label counts as unplaced when its index is Integer.MIN_VALUE or past the last
                // visible row; with maxEventLabelNum 3, a registered row of 4 is moved down into a
                // free row.
                if (match == false) {

                    OUTSIDE_FOR_LOOP:
                    for (EventLabel label : labels) {
                        if (label.getPositionIndex() == Integer.MIN_VALUE
                                || label.getPositionIndex() > maxEventLabelNum - 1) {
                            label.setPositionIndex(i);

                            // A moved multi-day label is registered at its new row so the rest of
                            // the week follows it.
                            if (label.isMultiDayEventLabel()) {
                                positionIndexRegister.put(label.getEventId(), label.getPositionIndex());
                            }
                            // HIDDEN 状態の複数日連続ラベルはstartからendまで描画するようにする。
                            if (label.getType() == EventLabel.EventLabelType.HIDDEN) {
                                // A HIDDEN label given a new row cannot rely on an earlier bar at
                                // that row, so it is drawn from this day, with its length
                                // recomputed by the same rule as in getEventLabelsOfDay.
                                label.setType(EventLabel.EventLabelType.VALIABLE);
                                int dayDuration = DateUtil.dayDuration(label.getStart(), label.getOrigEnd());
                                if (label.isAllDay() == false) {
                                    if (dayDuration > 1) {
                                        int[] hms = DateUtil.getIntHMSFromDate(label.getOrigEnd());
                                        if (hms[0] == 0 && hms[1] == 0) {
                                            dayDuration = dayDuration - 1;
                                        }
                                    }
                                } else {
                                    dayDuration = dayDuration - 1;
                                }
                                int labelLength = EventLabel.calculateLabelLength(dayDuration, weekDay, weekStart);
                                label.setLabelLength(labelLength);
                            }
                            // Exactly one label is placed per free row before checking the next
                            // row.
                            break OUTSIDE_FOR_LOOP;
                        }
                    }
                }
            }
        }
    }

    /**
     * UcEventのリストを日毎にグループ分けする。
     * @param events
     * @return Key: "y-M-d", Value: 指定日のUcEventリスト
     */
    private Map<String, List<UcEvent>> groupingByDate(List<UcEvent> events) {
        // 表示対象のイベントのみ抽出
        AppSettings settings = AppSettings.getInstance(this);
        // Calendar ids are stored as strings in settings, so each event's id is compared in string
        // form.
        Set<String> invisibles = new HashSet<>(settings.getInvisibleCalendars());
        List<UcEvent> visibleEvents = new ArrayList<>();
        // An event is kept only if its calendar is not hidden and its calendar's sync account is
        // enabled.
        for (UcEvent event: events) {
            if (invisibles.contains(String.valueOf(event.getCalendarId())) == false
                    && settings.isSyncAccountEnable(event.getCalendar().getSyncAccountKey())) {
                visibleEvents.add(event);
            }
        }

        // Keys are unpadded "y-M-d" strings and lookups use DateInfo.toYMDStr, so the two formats
        // must stay the same.
        Map<String, List<UcEvent>> map = new HashMap();
        Calendar cal = Calendar.getInstance();
        for (UcEvent event: visibleEvents) {
            // An event with a dayDuration of 0 adds no entries, so it appears on no day.
            int dayDuration = event.dayDuration();

            // A multi-day event is filed under each day it covers; one from 10:00 on one day to
            // 0:00 two days later, if dayDuration gives 3, is filed under its first two days only.
            for (int index = 0; index < dayDuration; index++) {

                // 複数日イベントで最終日の終了時刻が0:00の場合、含めない
                if (dayDuration > 1 && index == (dayDuration - 1)) {
                    // A last day reached only at 0:00 is skipped, the same rule
                    // getEventLabelsOfDay applies to bar length.
                    int[] hms = DateUtil.getIntHMSFromDate(event.getEnd());
                    if (hms[0] == 0 && hms[1] == 0) {
                        continue;
                    }
                }

                // Each day is counted from the event start rather than stepped, so the shared
                // Calendar carries no state from the previous pass.
                cal.setTime(event.getStart());
                cal.add(Calendar.DATE, index);

                // Calendar.MONTH is zero-based, so 1 is added; month index 0 becomes "1".
                StringBuilder b = new StringBuilder();
                b.append(cal.get(Calendar.YEAR)).append("-");
                b.append(cal.get(Calendar.MONTH) + 1).append("-");
                b.append(cal.get(Calendar.DATE));
                String key = b.toString();

                // The list is fetched or created, and putting it back again each time has no
                // effect beyond the first.
                List<UcEvent> dayEvents = map.get(key);
                if (dayEvents == null) {
                    dayEvents = new ArrayList<>();
                }
                dayEvents.add(event);

                map.put(key, dayEvents);
            }
        }

        // それぞれソート
        for (List<UcEvent> dayEvents: map.values()) {
            // Sorting each day once here keeps labels and list rows in start order without sorting
            // on every draw.
            UcEvent.sortAscByStartDate(dayEvents);
        }

        return map;
    }

    /**
     * Loads the flip and slide animations; only the bottom pair gets listeners, which set the list
     * frame's visibility when each slide ends.
     */
    private void configureAnimation() {
        rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
        rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
        leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
        leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);
        bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);

        // When the list has slid in, the month container scrolls to the target worked out in
        // onTouchEvent so the tapped row stays in view.
        bottomInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                eventListFrame.setVisibility(View.VISIBLE);
                MonthCalendarContainerView container =  currentDisplayedMonthCalendarContainerView();
                container.smoothScrollTo(0, calScrollPosY);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);

        // The frame is hidden only after the slide-out ends, so the animation plays in full.
        bottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                eventListFrame.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * On each touch-up, works out where the month grid should scroll so the touched row stays
     * above the event list, before the list slides in.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int cellHeight = (int) currentDisplayedMonthCalendarView().getCellHeight();
            int containerHeight = currentDisplayedMonthCalendarContainerView().getHeight();
            int scrollPosY = currentDisplayedMonthCalendarContainerView().getScrollY();
            // Only the part of the container above the list can show cells; lineUnit is how many
            // whole rows fit there.
            float cellAreaHeight = (containerHeight - listHeight);
            int lineUnit = (int) (cellAreaHeight / cellHeight);
            float scrollMinY = lineUnit * cellHeight;

            float y = event.getY();
            if (y > scrollMinY) {
                int line = (int) ((y + scrollPosY) / cellHeight) + 1;
                this.calScrollPosY = (line * cellHeight) - (containerHeight - listHeight);
            } else {
                // A touch higher up keeps the current scroll.
                this.calScrollPosY = scrollPosY;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Saves view type and date so onRestoreInstanceState can rebuild the same screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("currCalType", calendarType);
        // DateInfo is stored as a Parcelable and read back with getParcelable.
        outState.putParcelable("currentDate", currentDate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved date is applied to the first month view, and a saved day calendar is shown
        // again.
        calendarType = savedInstanceState.getInt("currCalType");
        currentDate = savedInstanceState.getParcelable("currentDate");
        // changeMonth also restores the year and month labels and makes currentDate the restored
        // value.
        changeMonth(currentDate, monthCalView1);
        if (calendarType == DAY_CALENDAR) {
            changeToDayCalendar();
        }
    }

    /**
     * Handles the event and settings screens' results; onResume runs after it and reloads the
     * events either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EVENT) {

            if (resultCode == EventActivity.RESULT_CREATE) {

                AppSettings settings = AppSettings.getInstance(this);
                // After more than three creations, a stored survey result of 0 shows the survey
                // dialog and 1 shows the in-app review; any other value shows nothing.
                if (settings.getCreateEventCount() > 3) {
                    int result = settings.getUserSurveyResult();
                    if (result == 0) {
                        UserSurveyDialogHelper.showDialog(this);
                    } else if (result == 1) {
                        InAppReviewHelper.showInAppReviewDialog(this);
                    }
                    // The counter is reset and saved whichever dialog, if any, was shown.
                    settings.setCreateEventCount(0);
                    settings.save(this);
                }
            } else if (resultCode == EventActivity.RESULT_DELETE) {

                // A list holding exactly one row is closed after a delete result, since it would
                // have nothing left to show.
                if (eventListView.getAdapter() != null && eventListView.getAdapter().getItemCount() == 1) {
                    hideEventList();
                }
            }

        } else if (requestCode == REQUEST_SETTINGS) {

            if (resultCode == SettingsFragment.RESULT_SETTING_CHANGED) {

                // Ad settings are re-applied because the paid state may have changed; the adView
                // null check prevents a second banner.
                configureAdView();

                // Weekday labels are rebuilt before applyTheme so the theme colors end on top of
                // the new order.
                configureWeekDayLabels();

                // The shown month view is re-laid out and the shown day view gets a layout request
                // for the new settings.
                currentDisplayedMonthCalendarView().reLayout();
                currentDisplayedDayCalendar().requestLayout();
                applyTheme();
            }
        }
    }

    /**
     * After the permission prompt the calendar check runs and the screen jumps to today, which
     * also reads today's events.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_PERMISSION) {

            if (hasCalendarPermission() == true) {
                checkExistCalendar();
                focusToday();
            }

        }
    }

    /**
     * 前の月に切り替えるとき
     */
    private void changeToPrevMonth() {
        // Steps back from the first date of the shown month, so the selected day does not affect
        // the result.
        DateInfo firstDateOfCurrentMonth = currentDisplayedMonthCalendarView().getFirstDateOfMonth();
        DateInfo prevMonth = firstDateOfCurrentMonth.prevMonth();

        // 当月の場合today
        if (prevMonth.isSameMonth(today()) == true) {
            // Landing on the current month selects today instead of the first.
            prevMonth = today();
        }
        // The off-screen view is filled before showPrevious, so it already shows the new month as
        // it slides in.
        changeMonth(prevMonth, willDisplayMonthCalendarView());

        monthCalFlipper.setInAnimation(leftInAnim);
        monthCalFlipper.setOutAnimation(rightOutAnim);
        // Left-in and right-out make the previous month enter from the left.
        monthCalFlipper.showPrevious();

        // The open list belonged to a day of the old month, so it is closed before reading in the
        // background.
        hideEventList();

        // イベントリストの読み込みを開始
        new ReadEventsTask(prevMonth).execute();
    }

    /*
     * 次の月に切り替えるとき
     */
    private void changeToNextMonth() {
        // Mirrors changeToPrevMonth going forward: first of the next month, or today when that is
        // the current month.
        DateInfo firstDateOfCurrentMonth = currentDisplayedMonthCalendarView().getFirstDateOfMonth();
        DateInfo nextMonth = firstDateOfCurrentMonth.nextMonth();

        // 当月の場合today
        if (nextMonth.isSameMonth(today()) == true) {
            nextMonth = today();
        }
        // The off-screen view is filled before showNext slides it in.
        changeMonth(nextMonth, willDisplayMonthCalendarView());

        monthCalFlipper.setInAnimation(rightInAnim);
        monthCalFlipper.setOutAnimation(leftOutAnim);
        monthCalFlipper.showNext();

        // The list is closed, then a ReadEventsTask reads the new month's events off the main
        // thread.
        hideEventList();

        // イベントリストの読み込みを開始
        new ReadEventsTask(nextMonth).execute();
    }

    /**
     * Makes targetDate the current date and updates the header and the given view; it does not
     * read events, so callers do that themselves.
     */
    private void changeMonth(DateInfo targetDate, MonthCalendarView calView) {
        int year = targetDate.getYear();
        int month = targetDate.getMonth();

        // 現在の日付を切り替え
        this.currentDate = targetDate;

        // ラベルを切り替え
        yearLbl.setText(String.valueOf(year));
        TypedArray shortMonths = getResources().obtainTypedArray(R.array.month_short);
        monthLbl.setText(shortMonths.getText(month - 1));
        shortMonths.recycle();

        // The view gets the year and month, then the day to highlight.
        calView.setYearMonth(year, month);
        calView.highlightDay(targetDate);
    }

    /**
     * Fills the off-screen day view with the next day, sets its scroll, then flips it in from the
     * right.
     */
    private void changeToNextDay() {
        DateInfo nextDate = currentDate.nextDay();
        changeDay(willDisplayDayCalendar(), nextDate);
        // Today scrolls to the current time; any other day starts at the top.
        if (today().isSameDate(nextDate)) {
            willDisplayedDayCalendarContainer().scrollToCurrentTime();
        } else {
            willDisplayedDayCalendarContainer().scrollTo(0, 0);
        }
        dayCalFlipper.setInAnimation(rightInAnim);
        dayCalFlipper.setOutAnimation(leftOutAnim);
        dayCalFlipper.showNext();
    }

    /**
     * Mirror of changeToNextDay for the previous day, entering from the left.
     */
    private void changeToPrevDay() {
        DateInfo prevDate = currentDate.previousDay();
        changeDay(willDisplayDayCalendar(), prevDate);
        if (today().isSameDate(prevDate)) {
            willDisplayedDayCalendarContainer().scrollToCurrentTime();
        } else {
            willDisplayedDayCalendarContainer().scrollTo(0, 0);
        }
        dayCalFlipper.setInAnimation(leftInAnim);
        dayCalFlipper.setOutAnimation(rightOutAnim);
        dayCalFlipper.showPrevious();
    }

    /**
     * Sets currentDate before updating so the header and later flings work from the new day.
     */
    private void changeDay(DayCalendarView view, DateInfo targetDate) {
        this.currentDate = targetDate;
        updateDayCalendarViews(targetDate, view);
    }


    /**
     * Serves labels to the calendar views from eventLabelCache; on a miss they are built and
     * cached, which is also when row assignment touches positionIndexRegister.
     */
    @Override
    public List<EventLabel> getEventLabelsOfDate(DateInfo date) {
        List<EventLabel> cachedLabels = eventLabelCache.get(date.toYMDStr());
        // The cache is cleared on each reload and when the cell height changes, so a miss rebuilds
        // from the latest map.
        if (cachedLabels == null) {
            cachedLabels = getEventLabelsOfDay(date);

            // getEventLabelsOfDay always returns a list, possibly empty, so empty results are
            // cached too.
            if (cachedLabels != null) {
                eventLabelCache.put(date.toYMDStr(), cachedLabels);
            }
        }
        return cachedLabels;
    }

    /**
     * Closes the list only when an adapter exists and has no rows, as after deleting the last
     * event of a day.
     */
    private void hideEventListIfNeed() {
        if (eventListView.getAdapter() != null && eventListView.getAdapter().getItemCount() == 0) {
            hideEventList();
        }
    }

    /**
     * ヘッダ部の年月日ラベルをクリックしたとき
     * @param view
     */
    public void onYearMonthClicked(View view) {
        int year = currentDate.getYear();
        int month = currentDate.getMonth();
        int day = currentDate.getDay();
        // The picker takes a zero-based month, so month - 1 is passed; DatePickerListener adds the
        // 1 back.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerListener(), year, month - 1, day);
        dialog.show();
    }

    /**
     * イベントリストを表示する。
     */
    private void showEventList() {
        eventListVisible = true;
        // The flag is set at once, while the frame becomes visible only when the animation ends.
        eventListFrame.startAnimation(bottomInAnim);
    }

    /**
     * イベントリストを隠す
     */
    private void hideEventList() {
        // The slide-out plays only if the list was open, but the month view's scroll offset is
        // reset and the flag cleared in any case.
        if (eventListVisible == true) {
            eventListFrame.startAnimation(bottomOutAnim);
        }
        MonthCalendarView calendarView = currentDisplayedMonthCalendarView();
        calendarView.resetOffsetForScroll();
        eventListVisible = false;
    }

    /**
     * Returns the container paired with the shown month view; both helpers follow the same child
     * index.
     */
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
     * Returns whichever month view is not shown, which the month-change methods fill before
     * flipping.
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
     * Returns the day view not shown, filled by changeToNextDay and changeToPrevDay before the
     * flip.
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
     * Container paired with the off-screen day view, so its scroll can be set before it appears.
     */
    private DayCalendarContainerView willDisplayedDayCalendarContainer() {
        if (dayCalFlipper.getDisplayedChild() == 1) {
            return dayCalContainer1;
        } else {
            return dayCalContainer2;
        }
    }

    /**
     * Points the day view at the date, refreshes the day header, and rebuilds the all-day rows
     * from dayEventMap; it does not change currentDate, so callers set it.
     */
    private void updateDayCalendarViews(DateInfo date, DayCalendarView view) {
        AppSettings appSettings = AppSettings.getInstance(this);
        view.setDate(date);
        // requestLayout and invalidate make the view re-measure and redraw for the new date.
        view.requestLayout();
        view.invalidate();

        yearLbl.setText(String.valueOf(date.getYear()));
        // Day mode uses the localized month name, while changeMonth uses the month_short array.
        monthLbl.setText(date.localizedMonth(this));
        dayLbl.setText(String.valueOf(date.getDay()));
        weekDayLbl.setText("(" + date.localizedWeekDay(this) + ")");
        String rokuyoName = "";
        // The rokuyo label is blank when the setting hides it.
        if (appSettings.isRokuyoVisible()) {
            rokuyoName = Rokuyo.getRokuyoName(date);
        }
        rokuyoLbl.setText(rokuyoName);

        // The day number, weekday and rokuyo labels share one color from dayColor.
        int color = dayColor(date);
        dayLbl.setTextColor(color);
        weekDayLbl.setTextColor(color);
        rokuyoLbl.setTextColor(color);

        // Old rows are removed first, so repeated calls never stack rows.
        allDayEventsLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 祝日表示
        String holidayName = null;
        if (appSettings.isHolidayVisible()) {
            holidayName = Holiday.getHolidayName(date.toYMDStr());
        }
        if (holidayName != null) {
            LinearLayout row = (LinearLayout)inflater.inflate(R.layout.all_day_event_item, allDayEventsLayout, false);
            // The holiday row is tagged with Integer -1, while event rows are tagged with Long
            // instance ids; onAllDayEventClicked reads both as Number.
            row.setTag(-1);
            TextView titleView = (TextView)row.findViewById(R.id.all_day_event_title);
            titleView.setText(holidayName);
            titleView.setBackgroundColor(Color.RED);

            AppSettings.EventCharacterSize size = appSettings.getEventCharacterSize();
            // Text size is scaled from its current pixel size; 36 px with a scale of 1.5 becomes
            // 54 px.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * size.getScale());

            allDayEventsLayout.addView(row);
        }

        // 終日イベント表示
        List<UcEvent> dayEvents = dayEventMap.get(date.toYMDStr());
        // Only all-day events get rows here; timed events are left to the day view itself.
        if (dayEvents != null) {
            List<UcEvent> allDayEvents = new ArrayList<>();
            for (UcEvent e: dayEvents) {
                if (e.isAllDay() == true) {
                    allDayEvents.add(e);
                }
            }
            if (allDayEvents.size() > 0) {
                AppSettings.EventCharacterSize size = appSettings.getEventCharacterSize();
                for (UcEvent e: allDayEvents) {
                    LinearLayout row = (LinearLayout)inflater.inflate(R.layout.all_day_event_item, allDayEventsLayout, false);
                    // The instance id tag lets onAllDayEventClicked find the event behind a row.
                    row.setTag(Long.valueOf(e.getInstanceId()));
                    TextView titleView = (TextView)row.findViewById(R.id.all_day_event_title);
                    titleView.setText(e.getTitle());
                    titleView.setBackgroundColor(e.getColor());
                    titleView.setTextColor(e.getTextColor());

                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * size.getScale());

                    allDayEventsLayout.addView(row);
                }
            }
        }
    }

    /**
     * Holidays take the Sunday color whatever the weekday; otherwise Sunday and Saturday get their
     * colors and other days black.
     */
    private int dayColor(DateInfo date) {
        int color = getResources().getColor(R.color.black);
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

    /**
     * 予定リストの行をクリックしたときの処理。
     * 予定を含んだintentでイベント画面を呼び出す。
     * @param event
     */
    private void onEventListItemClicked(UcEvent event) {
        // イベント画面を呼び出す
        Intent intent = new Intent(this, EventActivity.class);
        // The whole event is passed as an extra; the result comes back to onActivityResult under
        // REQUEST_EVENT.
        intent.putExtra("event", event);
        startActivityForResult(intent, REQUEST_EVENT);
    }

    /**
     * Set by actionSwipeToDelete before the repetition dialog opens and read by the Callback
     * methods below; the copy is taken before any change.
     */
    private UcEvent deleteTarget;
    private UcEvent copiedDeleteTarget;

    /**
     * Deletes the whole event, removes its row by id, then refreshes the month.
     */
    @Override
    public void deleteAll() {
        CalendarDao dao = CalendarDaoFactory.newInstance();
        dao.deleteEvent(this, deleteTarget);
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        // Removal by id takes the first row with a matching id; with none, the adapter is left as
        // it is.
        adapter.removeItem(deleteTarget);
        refreshByDeleteEvent();
    }

    /**
     * Deletes this and later occurrences through the DAO, then updates the list and month the same
     * way.
     */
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
        // The untouched copy goes to the DAO along with the event for deleting this one
        // occurrence.
        dao.deleteThisRepetition(this, deleteTarget, copiedDeleteTarget);
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        adapter.removeItem(deleteTarget);
        refreshByDeleteEvent();
    }

    /**
     * Nothing was deleted, so all rows are rebound and the swiped row reappears.
     */
    @Override
    public void canceled() {
        EventListAdapter adapter = (EventListAdapter) eventListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs after every deletion: closes an emptied list, reloads events synchronously and redraws
     * the shown month.
     */
    private void refreshByDeleteEvent() {
        hideEventListIfNeed();
        // Reloading here also clears the label cache and register, so bars of a deleted multi-day
        // event disappear.
        reloadEventsInCurrentDisplayedCal();
        currentDisplayedMonthCalendarView().invalidate();
    }

    /**
     * 終日イベントをクリックしたとき
     * @param view クリックした予定リスト行
     */
    public void onAllDayEventClicked(View view) {
        // Every event whose instance id equals the row tag starts the event screen.
        for (UcEvent event: events) {
            // タグは祝日行では Integer、予定行では Long
            if (event.getInstanceId() == ((Number) view.getTag()).longValue()) {
                // イベント画面を呼び出す
                Intent intent = new Intent(this, EventActivity.class);
                intent.putExtra("event", event);
                // The event screen result returns to onActivityResult under REQUEST_EVENT.
                startActivityForResult(intent, REQUEST_EVENT);
            }
        }
    }

    /**
     * Toolbarの各ボタンクリックイベント
     * @param view メソッドをbindされる項目
     */
    public void onToolbarClicked(View view) {
        // Each toolbar button is recognized by its view id; other ids do nothing.
        switch (view.getId()) {
            case R.id.today_calendar_button:
                focusToday();
                break;
            case R.id.month_calendar_button:
                changeToMonthCalendar();
                break;
            case R.id.day_calendar_button:
                changeToDayCalendar();
                break;
            case R.id.add_event_button:
                openEventActivity();
                break;
            case R.id.settings_button:
                openSettingsActivity();
                break;
        }
    }

    /**
     * Switches to month mode and brings the shown month view to currentDate, which day navigation
     * may have moved.
     */
    private void changeToMonthCalendar() {
        calendarType = MONTH_CALENDAR;
        dayCalHeaderLayout.setVisibility(View.GONE);
        dayCalFlipper.setVisibility(View.GONE);
        weekdaysCalHeaderLayout.setVisibility(View.VISIBLE);
        monthCalLayout.setVisibility(View.VISIBLE);

        MonthCalendarView calView = currentDisplayedMonthCalendarView();
        // The list is closed when currentDate is no longer the selected day, since it shows that
        // day's events.
        if (currentDate.isSameDate(calView.getSelectedDate()) == false) {
            hideEventList();
        }

        // The month is reset only when the day moved into another month.
        if (currentDate.isSameMonth(calView.getSelectedDate()) == false) {
            currentDisplayedMonthCalendarView().setYearMonth(currentDate.getYear(), currentDate.getMonth());
        }

        // The month view always ends up highlighting currentDate.
        currentDisplayedMonthCalendarView().highlightDay(currentDate);
    }

    /**
     * Fills the shown day view with currentDate and swaps visibility, without a flip animation.
     */
    private void changeToDayCalendar() {
        if (currentDate != null) {
            calendarType = DAY_CALENDAR;
            // The day view is updated before the layouts are shown, so it appears with the right
            // date.
            updateDayCalendarViews(currentDate, currentDisplayedDayCalendar());
            if (today().isSameDate(currentDate)) {
                currentDisplayedDayCalendarContainer().scrollToCurrentTime();
            } else {
                currentDisplayedDayCalendarContainer().scrollTo(0, 0);
            }
            weekdaysCalHeaderLayout.setVisibility(View.GONE);
            monthCalLayout.setVisibility(View.GONE);
            dayCalHeaderLayout.setVisibility(View.VISIBLE);
            dayCalFlipper.setVisibility(View.VISIBLE);

        } else {
            // Without a current date the screen stays as it is and only a toast is shown.
            Toast.makeText(this, R.string.main_select_date_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    private void openEventActivity() {
        Intent intent = new Intent(this, EventActivity.class);
        // currentDate goes to the event screen as its start date.
        intent.putExtra("start_date", currentDate);
        startActivityForResult(intent, REQUEST_EVENT);
    }

    /**
     * Reads today's events synchronously, then moves whichever view is shown to today without a
     * flip.
     */
    private void focusToday() {
        DateInfo today = today();
        // The read covers today's month plus six days on each side, whatever month was shown.
        readEvents(today);
        if (calendarType == MONTH_CALENDAR) {
            // In month mode the shown view is reset in place; the open list is left as it is.
            changeMonth(today, currentDisplayedMonthCalendarView());
        } else if (calendarType == DAY_CALENDAR) {
            this.currentDate = today;
            updateDayCalendarViews(today, currentDisplayedDayCalendar());
            currentDisplayedDayCalendarContainer().scrollToCurrentTime();
        }

    }

    /**
     * Turns gestures from all calendar views into screen actions; all methods run against the
     * shared fields of the activity.
     */
    private class CalendarListener implements MonthCalendarListener, DayCalendarListener {

        /**
         * Selecting a day with events opens or refreshes the list for it; a day without events
         * closes the list.
         */
        @Override
        public void dateSelected(DateInfo date) {
            currentDate = date;
            List<UcEvent> dayEvents = dayEventMap.get(date.toYMDStr());
            if (dayEvents != null && dayEvents.size() > 0) {
                // The month view is offset by listHeight only when the list opens, not on each
                // further tap while it is open.
                if (eventListVisible == false) {
                    showEventList();
                    currentDisplayedMonthCalendarView().offsetForScroll(listHeight);
                }

                AppSettings settings = AppSettings.getInstance(MainActivity.this);
                if (settings.isRokuyoVisible()) {
                    selectedDayLbl.setText(date.localizedYMDWRStr(MainActivity.this));
                } else {
                    selectedDayLbl.setText(date.localizedYMDWStr(MainActivity.this));
                }

                // A new adapter for every tap; it copies the day's list, so later removals do not
                // touch dayEventMap.
                EventListAdapter adapter = new EventListAdapter(dayEvents, date.toDate());
                eventListView.setAdapter(adapter);
            } else {
                hideEventList();
            }
        }

        /**
         * The chosen date becomes currentDate so the event screen opens with it as start date.
         */
        @Override
        public void gestureAddEventAt(DateInfo date) {
            currentDate = date;
            openEventActivity();
        }

        /**
         * Cached labels are dropped when cell height changes, so the next draw rebuilds them.
         */
        @Override
        public void cellHeightChanged() {
            eventLabelCache.clear();
        }

        /**
         * Finds the event by id among that day's events and opens the first match; an unknown id
         * does nothing.
         */
        @Override
        public void eventSelected(long eventId, DateInfo date) {
            List<UcEvent> dayEvents = dayEventMap.get(date.toYMDStr());
            if (dayEvents != null) {
                for (UcEvent event: dayEvents) {
                    if (event.getId() == eventId) {
                        // イベント画面を呼び出す
                        Intent intent = new Intent(MainActivity.this, EventActivity.class);
                        intent.putExtra("event", event);
                        startActivityForResult(intent, REQUEST_EVENT);
                        return;
                    }
                }
            }
        }

        /**
         * A left fling moves forward by a month or a day, a right fling back, according to
         * calendarType.
         */
        @Override
        public void onFlingLeft() {
            if (calendarType == MONTH_CALENDAR) {
                changeToNextMonth();
            } else if (calendarType == DAY_CALENDAR) {
                changeToNextDay();
            }
        }

        @Override
        public void onFlingRight() {
            if (calendarType == MONTH_CALENDAR) {
                changeToPrevMonth();
            } else if (calendarType == DAY_CALENDAR) {
                changeToPrevDay();
            }
        }
    }

    /**
     * Moves back by a month in month mode and by a day in day mode.
     */
    private class PrevMonthButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (calendarType == MONTH_CALENDAR) {
                changeToPrevMonth();
            } else if (calendarType == DAY_CALENDAR) {
                changeToPrevDay();
            }
        }
    }

    /**
     * Moves forward by a month in month mode and by a day in day mode.
     */
    private class NextMonthButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (calendarType == MONTH_CALENDAR) {
                changeToNextMonth();
            } else if (calendarType == DAY_CALENDAR) {
                changeToNextDay();
            }
        }
    }

    private class EventListListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideEventList();
        }
    }

    /**
     * Runs readEvents for a month off the main thread; readEvents itself posts the results back to
     * the main thread.
     */
    private class ReadEventsTask extends AsyncTask<Void, Void, Integer> {
        DateInfo dateInfo;
        public ReadEventsTask(DateInfo date) {
            super();
            this.dateInfo = date;
        }

        /**
         * Uses the same readEvents as the synchronous callers, so the same early return without
         * permission applies.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            readEvents(dateInfo);
            return 0;
        }

        /**
         * Runs on the main thread once the read finishes.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // The redraw happens only if currentDate still matches the requested date, so a task
            // left behind by further flips does not redraw.
            if (currentDate.isSameDate(this.dateInfo)) {
                currentDisplayedMonthCalendarView().invalidate();
            }
        }
    }

    /**
     * イベントリストのアダプタ。
     */
    private class EventListAdapter extends RecyclerView.Adapter<EventListViewHolder> {

        /**
         * A private copy of the day's events, so removing rows never changes dayEventMap lists.
         */
        private ArrayList<UcEvent> events;
        /**
         * The day the list is for, used to tell first, last and middle days of multi-day events.
         */
        private Date date;

        EventListAdapter(List<UcEvent> events, Date targetDate) {
            super();
            this.date = targetDate;
            // The copy is made once here, after which the adapter owns its list.
            this.events = new ArrayList<>(events);
        }

        @Override
        public EventListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View eventListItem = inflater.inflate(R.layout.item_event_list, parent, false);
            return new EventListViewHolder(eventListItem);
        }

        /**
         * Rows are recycled, so every branch below sets both visibility and text to clear what an
         * earlier event left.
         */
        @Override
        public void onBindViewHolder(EventListViewHolder holder, int position) {
            UcEvent event = events.get(position);
            if (event.hasAlarm() == true) {
                holder.alarmIcon.setVisibility(View.VISIBLE);
            } else {
                holder.alarmIcon.setVisibility(View.GONE);
            }

            if (event.isRepetition() == true) {
                holder.repeatIcon.setVisibility(View.VISIBLE);
            } else {
                holder.repeatIcon.setVisibility(View.GONE);
            }
            // 背景色に予定の色を設定
            holder.colorLbl.setBackgroundColor(event.getColor());

            // タイトルを設定
            String title = event.getTitle();
            if (title == null) {
                title = MainActivity.this.getString(R.string.no_title);
            }
            // Titles are shown on a single line.
            String nonMultiLineTitle = StringUtil.toSingleLine(title);
            holder.titleLbl.setText(nonMultiLineTitle);

            // 時間を設定
            if (event.isAllDay() == true) {
                // All-day events show the allday string instead of times; timed ones show start
                // over end.
                holder.time.setText(MainActivity.this.getString(R.string.allday));
            } else {
                StringBuilder b = new StringBuilder();
                b.append(DateUtil.stringFromDate(event.getStart(), "H:mm~"));
                b.append("\n");
                b.append(DateUtil.stringFromDate(event.getEnd(), "H:mm"));
                holder.time.setText(b.toString());
            }
            // Multi-day rows show which day of the event this is and replace the time with only
            // the part that falls on this day.
            int dayDuration = event.dayDuration();
            if (dayDuration > 1) {
                String days;
                // The first day shows day 1 and the start time.
                if (event.isFirstDay(this.date)) {
                    days = String.format(getString(R.string.event_list_cell_days_format), 1);
                    if (event.isAllDay() == false) {
                        holder.time.setText(DateUtil.stringFromDate(event.getStart(), "H:mm~"));
                    }
                } else if (event.isLastDay(this.date)) {
                    // The last day shows the last-day string and the end time.
                    days = MainActivity.this.getString(R.string.event_list_cell_last_day);
                    if (event.isAllDay() == false) {
                        holder.time.setText(DateUtil.stringFromDate(event.getEnd(), "~H:mm"));
                    }
                } else {
                    // Middle days show the allday string; the day number comes from the gap
                    // between the two day starts in milliseconds.
                    Date start = DateUtil.startOfDay(event.getStart());
                    long diff = DateUtil.startOfDay(this.date).getTime() - start.getTime();
                    // 日
                    diff = Math.round(diff / 86400000d);
                    // The gap is divided by one day's milliseconds and rounded, so a day an hour
                    // shorter or longer still counts as one; a gap of two days gives "day 3".
                    days = String.format(getString(R.string.event_list_cell_days_format), (int) diff + 1);
                    holder.time.setText(MainActivity.this.getString(R.string.allday));
                }
                holder.days.setText(days);
                holder.days.setVisibility(View.VISIBLE);
            } else {
                holder.days.setVisibility(View.GONE);
            }

            // With both location and description empty, the text is cleared and the line hidden;
            // otherwise location is prefixed with "@" and followed by the description on one line.
            if (StringUtil.isEmpty(event.getDescription()) && StringUtil.isEmpty(event.getLocation())) {
                holder.descLbl.setText(null);
                holder.descLbl.setVisibility(View.GONE);
            } else {
                StringBuilder builder = new StringBuilder();
                if (!StringUtil.isEmpty(event.getLocation())) {
                    builder.append("@").append(event.getLocation()).append(" ");
                }
                if (!StringUtil.isEmpty(event.getDescription())) {
                    builder.append(event.getDescription());
                }
                String nonMultiLineDesc = StringUtil.toSingleLine(builder.toString());
                holder.descLbl.setText(nonMultiLineDesc);
                holder.descLbl.setVisibility(View.VISIBLE);
            }

            // The listener captures this row's event, so a click opens the event shown, not the
            // one at a shifted position.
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

        /**
         * Removes by position and notifies only that item, so RecyclerView animates the row out.
         */
        public void removeItem(final int position) {
            events.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Searches by event id and removes only the first match.
         */
        public void removeItem(UcEvent event) {
            for (int i = 0; i < events.size(); i++) {
                // Ids are compared rather than objects, so a different UcEvent instance of the
                // same event also matches.
                if (events.get(i).getId() ==  event.getId()) {
                    this.removeItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Looks up the row's child views once so binding does not search the layout again.
     */
    private class EventListViewHolder extends RecyclerView.ViewHolder {

        View colorLbl;
        TextView days;
        TextView time;
        TextView titleLbl;
        TextView descLbl;
        ImageView alarmIcon;
        ImageView repeatIcon;

        public EventListViewHolder(View itemView) {
            super(itemView);

            this.colorLbl = itemView.findViewById(R.id.color_lbl);
            this.days = (TextView) itemView.findViewById(R.id.event_days);
            this.time = (TextView) itemView.findViewById(R.id.event_time_lbl);
            this.titleLbl = (TextView) itemView.findViewById(R.id.event_title_lbl);
            this.descLbl = (TextView) itemView.findViewById(R.id.event_desc_lbl);
            this.alarmIcon = (ImageView) itemView.findViewById(R.id.alarm_icon);
            this.repeatIcon = (ImageView) itemView.findViewById(R.id.repeat_icon);
        }
    }

    /**
     * Jumps to the picked date in the current view type, reading its events before any view is
     * updated.
     */
    private class DatePickerListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            hideEventList();
            // The picker's zero-based month is turned back into DateInfo's 1 to 12 range.
            DateInfo targetDate = new DateInfo(year, month + 1, dayOfMonth);

            // 予定読み込み
            readEvents(targetDate);

            // Month mode resets the shown month view in place; day mode updates the shown day view
            // and its scroll, neither using a flip.
            if (calendarType == MONTH_CALENDAR) {
                // 月カレンダー表示
                changeMonth(targetDate, currentDisplayedMonthCalendarView());
                currentDisplayedMonthCalendarView().highlightDay(targetDate);
            } else if (calendarType == DAY_CALENDAR) {
                // 日カレンダー表示
                currentDate = targetDate;
                // currentDate is set first so later flings step from the picked day.
                updateDayCalendarViews(targetDate, currentDisplayedDayCalendar());
                if (today().isSameDate(targetDate)) {
                    currentDisplayedDayCalendarContainer().scrollToCurrentTime();
                } else {
                    currentDisplayedDayCalendarContainer().scrollTo(0, 0);
                }
            }
        }
    }
}
