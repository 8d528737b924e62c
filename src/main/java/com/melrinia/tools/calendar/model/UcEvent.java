/*
 * Holds one calendar event (times, repeat rule, alarm, colour and owning calendar) and carries it
 * between Android components as a Parcelable. The first values passed to setStart and setRrule are
 * kept as originStart and originRrule, so later edits can be compared with the state the event was
 * loaded in. init(Context) must run before any of the localized date and time methods, because
 * they read the shared static context. setStart rewrites parts of an existing repeat rule, so the
 * rule has to be set before the start for that rewrite to happen. Static helpers sort event lists
 * and attach calendar objects by id.
 */
package com.melrinia.tools.calendar.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.util.DateUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class UcEvent implements Parcelable {
    private long id = 0;
    private long instanceId = 0;
    private int calendarId = 0;
    /**
     * Set from outside with setCalendarIdWas, and compared with calendarId by isCalendarChanged.
     */
    private int calendarIdWas = 0;
    private String title;
    private Date start;
    /**
     * Keeps the first start ever set; later setStart calls do not replace it.
     */
    private Date originStart;
    private Date end;
    private boolean allDay = false;
    private String location;
    private boolean hasAlarm = false;
    private int alarmMinutes = 0;
    private RRule rrule;
    private RRule originRrule;
    private String description;
    private int eventColor = Color.GRAY;
    /**
     * getColor uses eventColor only while this key is non-null.
     */
    private String eventColorKey;
    /**
     * Shared by every instance and set once through init; the formatting methods fail if it is
     * still null.
     */
    private static Context context;
    private UcCalendar calendar;


    /**
     * デフォルトコンストラクタ。
     */
    public UcEvent() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, including start, end, then
     * originStart; changing one side without the other shifts every later field. The two booleans
     * travel as strings and are read back with Boolean.valueOf.
     */
    private UcEvent(Parcel in) {
        this.id = in.readLong();
        this.instanceId = in.readLong();
        this.calendarId = in.readInt();
        this.calendarIdWas = in.readInt();
        this.title = in.readString();
        this.start = new Date(in.readLong());
        this.end = new Date(in.readLong());
        this.originStart = new Date(in.readLong());
        this.allDay = Boolean.valueOf(in.readString());
        this.location = in.readString();
        this.hasAlarm = Boolean.valueOf(in.readString());
        this.alarmMinutes = in.readInt();
        this.rrule = RRule.parse(in.readString());
        this.originRrule = RRule.parse(in.readString());
        this.description = in.readString();
        this.eventColor = in.readInt();
        this.eventColorKey = in.readString();
        this.calendar = (UcCalendar) in.readParcelable(UcCalendar.class.getClassLoader());
    }

    /**
     * 繰り返し指定なしのデフォルトインスタンスを生成して、返す。
     * @return デフォルトインスタンス。RRuleはnullではなく、RRule.NULL
     */
    public static UcEvent newDefaultInstance() {
        // Because setRrule records the first rule it gets, RRule.NULL also becomes originRrule, so
        // wasRepetition is false for this instance.
        UcEvent event = new UcEvent();
        event.setRrule(RRule.NULL);
        return event;
    }

    /**
     * クラスの初期化をする。
     * 各getterのローカライズ処理に使用するContextを設定する。
     * @param c Context
     */
    public static void init(Context c) {
        context = c;
    }


    /* getter setter */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public void setCalendarIdWas(int calendarIdWas) {
        this.calendarIdWas = calendarIdWas;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        // The first call records the loaded start; every later call only changes start.
        if (this.originStart == null) {
            this.originStart = start;
        }
        // For a repeat that the app's own dialog makes, the day parts follow the new start: BYDAY
        // of a weekly rule, BYMONTHDAY of a monthly one, BYMONTH and BYMONTHDAY of a yearly one.
        // Other rules stay as they are. This only happens when the rrule is already set, and a
        // later setRrule does not re-derive it.
        if (isRepetition() && rrule.isSupportedRule()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            if (rrule.getFrequency() == RRule.Frequency.WEEKLY) {
                rrule.setByDay(RRule.detectByDay(start));
            } else if (rrule.getFrequency() == RRule.Frequency.MONTHLY) {
                // Example: a start on the 15th gives BYMONTHDAY "15".
                rrule.setByMonthDay("" + cal.get(Calendar.DAY_OF_MONTH));
            } else if (rrule.getFrequency() == RRule.Frequency.YEARLY) {
                // Calendar.MONTH counts from 0, so March (2) becomes BYMONTH "3".
                rrule.setByMonth("" + (cal.get(Calendar.MONTH) + 1));
                rrule.setByMonthDay("" + cal.get(Calendar.DAY_OF_MONTH));
            }
        }
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean hasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public int getAlarmMinutes() {
        return alarmMinutes;
    }

    public void setAlarmMinutes(int alarmMinutes) {
        this.alarmMinutes = alarmMinutes;
    }

    public RRule getRrule() {
        return this.rrule;
    }

    /**
     * As with setStart, only the first rule set is kept as originRrule, and it is the same object,
     * not a copy.
     */
    public void setRrule(RRule rrule) {
        if (this.originRrule == null) {
            this.originRrule = rrule;
        }
        this.rrule = rrule;
    }

    public RRule getOriginRrule() {
        return originRrule;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long secondDuration() {
        // Needs both start and end set; integer division drops the leftover milliseconds, so
        // 90,500 ms gives 90.
        return (this.end.getTime() - this.start.getTime()) / 1000;
    }

    public int getEventColor() {
        return eventColor;
    }

    public void setEventColor(int color) {
        eventColor = color;
    }

    public void setEventColorKey(String key) {
        eventColorKey = key;
    }

    public String getEventColorKey() {
        return eventColorKey;
    }

    public void setCalendar(UcCalendar calendar) {
        // A null calendar leaves the id, calendar and colour untouched.
        if (calendar == null) {
            return;
        }
        int oldCalId = calendarId;
        calendarId = calendar.getId();
        this.calendar = calendar;
        // When the id actually changes, the colour and its key are cleared so getColor falls back
        // to the new calendar's colour. Attaching a calendar whose id already matches, as
        // associateWithCalendar does, keeps the event's own colour.
        if (this.calendar != null && oldCalId != calendar.getId()) {
            // イベントカレンダーの変更があった場合、イベントカラーをリセットする
            eventColor = 0;
            eventColorKey = null;
        }
    }

    public UcCalendar getCalendar() {
        return calendar;
    }

    public int getColor() {
        // eventColor alone is ignored: a colour set without a key still yields the calendar
        // colour, or gray without a calendar.
        if (eventColorKey != null) {
            return eventColor;
        } else if (calendar != null) {
            return calendar.getColor();
        }
        return Color.GRAY;
    }

    public int getTextColor() {
        if (calendar != null) {
            return calendar.getTextColor();
        }
        return Color.WHITE;
    }

    public boolean isOverlap(UcEvent e) {
        long myStart = this.getStart().getTime();
        long myEnd = this.getEnd().getTime();
        long otherStart = e.getStart().getTime();
        long otherEnd = e.getEnd().getTime();

        // With ordered ranges, this reduces to "this starts at or after the other ends". Example:
        // 10:00–11:00 against 11:00–12:00 returns false at the next test, so ranges that only
        // touch do not overlap, while 10:00–12:00 against 11:00–13:00 returns true.
        if (myStart >= otherStart && myStart >= otherEnd) {
            return false;
        } else if (myEnd <= otherStart && myEnd <= otherEnd) {
            return false;
        } else {
            return true;
        }
    }

    public String getDurationStr() {
        // Only a timed event whose rule is exactly RRule.NULL gets null; a null rule is not
        // RRule.NULL, so it falls through. Example: a one-day all-day event gives "P86400S".
        if (!allDay && rrule == RRule.NULL) {
            return null;
        }
        return String.format("P%dS", secondDuration());
    }

    public boolean isCalendarChanged() {
        return calendarId != calendarIdWas;
    }

    /**
     * イベントの開始時刻文字列を取得する。
     * @return ローカライズ後の文字列。
     */
    public CharSequence localizedStartTime() {
        return formatTimeAMPM(start);
    }

    /**
     * 24時間表示のイベントの開始時刻文字列を取得する。
     * @return イベントの開始時刻文字列。
     */
    public CharSequence localizedStartTimeH24() {
        return formatTimeH24(start);
    }

    /**
     * イベント終了時刻の時刻文字列を返す。
     * @return ローカライズ後の文字列。
     */
    public CharSequence localizedEndTime() {
        return formatTimeAMPM(end);
    }

    /**
     * 24時間表示のイベント終了時刻の時刻文字列を取得する。
     * @return 終了時刻の時刻文字列。
     */
    public CharSequence localizedEndTimeH24() {
        return formatTimeH24(end);
    }

    /**
     * 指定した日時を24時間表示の時刻形式でフォーマットした文字列を取得する。
     * @return フォーマット後の文字列。
     */
    private CharSequence formatTimeH24(Date date) {
        // Needs init(Context) first, since context is static and read here.
        String format = context.getResources().getString(R.string.event_time_format_h24);
        return DateUtil.stringFromDate(date, format);
    }

    /**
     * 指定した日時をイベント時刻形式でフォーマットした文字列を取得する。
     */
    private String formatTimeAMPM(Date date) {
        String format = context.getResources().getString(R.string.event_time_format);
        return DateUtil.stringFromDate(date, format);
    }

    /**
     * イベントの開始日を、定められた形式に従ってフォーマットした文字列を取得する。
     * @return 整形した日付。
     */
    public String localizedStartDate() {
        return formatYMD(start);
    }

    /**
     * イベントの終了日を、定められた形式に従ってフォーマットした文字列を取得する。
     * @return 整形した日付。
     */
    public String localizedEndDate() {
        return formatYMD(end);
    }

    public Date getOriginStart() {
        return originStart;
    }

    /**
     * このインスタンスが繰り返し予定に該当するか否かを返す。
     * @return true: 繰り返し
     */
    public boolean isRepetition() {
        if (rrule == null) {
            return false;
        }
        return rrule != RRule.NULL;
    }

    public boolean wasRepetition() {
        if (originRrule == null) {
            return false;
        }
        return originRrule != RRule.NULL;
    }

    /**
     * イベントの最終日か判断する。
     * @see {@link DateUtil#isSameYearMonthDate(Date, Date)}
     *
     * @param date 判断対象の日付。
     * @return true: 最終日の場合。
     */
    public boolean isLastDay(Date date) {
        // For all-day events the end is treated as exclusive. Example: start Jan 1 00:00 and end
        // Jan 4 00:00 give dayDuration 3, so the last day is start plus 2 days, Jan 3.
        if (allDay) {
            // 1日 = 86400000ミリ秒
            long lastDay = this.start.getTime() + ((dayDuration() - 1) * 86400000L);
            return DateUtil.isSameYearMonthDate(date, new Date(lastDay));
        }
        // Timed events end on the calendar date of end itself.
        return DateUtil.isSameYearMonthDate(date, this.end);
    }

    /**
     * イベントの初日か判断する。
     * @see {@link DateUtil#isSameYearMonthDate(Date, Date)}
     *
     * @param date 判断対象の日付。
     * @return true: 初日の場合。
     */
    public boolean isFirstDay(Date date) {
        return DateUtil.isSameYearMonthDate(date, this.start);
    }

    private String formatYMD(Date date) {
        StringBuilder formattedDate = new StringBuilder();
        String format = context.getString(R.string.event_date_format);
        formattedDate.append(DateUtil.stringFromDate(date, format));

        // The weekday name is looked up from the same static context, so this also needs init.
        String day = DateUtil.stringDayOfWeek(date, context.getResources());
        formattedDate.append(" (").append(day).append(")");
        return formattedDate.toString();
    }

    /**
     * このイベントの期間（＝日数）を算出し、返す。
     * 終日の場合、1日未満は1日とする。
     * @return このイベントの期間の日数。
     */
    public int dayDuration() {
        if (allDay) {
            // Whole days only: 36 hours gives 1, and anything shorter than a day is raised to 1.
            int days = (int)(secondDuration() / 60 / 60 / 24);
            return (days < 1)? 1: days;
        }
        return DateUtil.dayDuration(this.start, this.end);
    }

    /**
     * setStart runs before setRrule here, so any day-part rewrite in setStart acts on dst's old
     * rule, and the copied rule then replaces it unchanged. A real rule is copied through the
     * RRule copy constructor, while RRule.NULL is shared. If dst already had an origin start or
     * rule, those are kept.
     */
    public static void clone(UcEvent src, UcEvent dst) {
        dst.setCalendarId(src.getCalendarId());
        dst.setCalendarIdWas(src.calendarIdWas);
        dst.setTitle(src.getTitle());
        dst.setStart(src.getStart());
        dst.setEnd(src.getEnd());
        dst.setAllDay(src.isAllDay());
        dst.setLocation(src.getLocation());
        dst.setHasAlarm(src.hasAlarm());
        dst.setAlarmMinutes(src.getAlarmMinutes());
        dst.setRrule(src.getRrule() == RRule.NULL? RRule.NULL: new RRule(src.getRrule()));
        dst.setDescription(src.getDescription());
        dst.setEventColor(src.getEventColor());
        dst.setEventColorKey(src.getEventColorKey());
        dst.setCalendar(src.getCalendar());
    }

    /**
     * 指定したリストを、開始時刻の降順でソートする。
     * @param events ソートするリスト。
     */
    public static void sortDescByStartDate(List<UcEvent> events) {
        // Descending reverses every comparison, so all-day events come last and ids are ordered
        // high to low.
        Collections.sort(events, new EventComparator(EventComparator.DESC));
    }

    /**
     * 指定したリストを開始時刻の昇順でソートする。
     * @param events ソートするリスト
     */
    public static void sortAscByStartDate(List<UcEvent> events) {
        Collections.sort(events, new EventComparator(EventComparator.ASC));
    }

    /**
     * カレンダーリストへのマッピング。
     * イベントリスト内のイベントの所属カレンダーIDから、カレンダーオブジェクトを見つけ、
     * イベントオブジェクトに同じIDを持つカレンダーをセットする。
     *
     * @param events マッピングするイベントリスト
     * @param calendars カレンダーリスト
     */
    public static void associateWithCalendar(List<UcEvent> events, List<UcCalendar> calendars) {
        // Every calendar is checked for every event, so if two calendars share an id the later one
        // in the list wins. Events with no match keep whatever calendar they had.
        for (UcEvent event : events) {
            for (UcCalendar calendar : calendars) {
                if (event.getCalendarId() == calendar.getId()) {
                    event.setCalendar(calendar);
                }
            }
        }
    }

    public String localizedAlarmString(Context c) {
        if (!hasAlarm) {
            return c.getString(R.string.none);
        }
        // For all-day events alarmMinutes counts back from the start of the event's day, and the
        // text shows how many days or weeks before, plus the clock time.
        if (allDay) {
            int minutesPerWeek = 60 * 24 * 7;
            int mins = alarmMinutes;
            int days = (mins % minutesPerWeek) / (60 * 24);
            int weeks = mins / minutesPerWeek;

            // min is the clock time in minutes past midnight. Example: 900 gives min 540, and
            // because min is above 0 the count is moved up one day, giving days 1, so the result
            // reads one day before at 09:00. Example: -540 gives min 540, mins becomes 900, days
            // 0, so the result reads on the day at 09:00. Zero gives min 0, so it reads on the day
            // at 00:00.
            int min = mins < 0? -1 * (mins % (60 * 24)): (60 * 24 - (mins % (60 * 24))) % (60 * 24);
            if (min > 0) {
                mins += 60 * 24;
                days = (mins % minutesPerWeek) / (60 * 24);
                weeks = mins / minutesPerWeek;
            }

            StringBuilder sb = new StringBuilder();
            if (weeks > 0) {
                sb.append("" + weeks);
                if (weeks == 1) {
                    sb.append(c.getString(R.string.term_week));
                } else {
                    sb.append(c.getString(R.string.term_weeks));
                }
            }
            // "Before" is added only when a week or day count was written; same-day alarms show
            // just the on-the-day text.
            if (weeks == 0 && days == 0) {
                sb.append(c.getString(R.string.on_the_day));
            } else if (days > 0) {
                sb.append((sb.length() > 0? " ": "") + days);
                if (days == 1) {
                    sb.append(c.getString(R.string.day));
                } else {
                    sb.append(c.getString(R.string.days));
                }
            }
            if (weeks > 0 || days > 0) {
                sb.append(c.getString(R.string.before));
            }

            String format = c.getString(R.string.event_time_format_h24);
            // Only the hour and minute of today's date are formatted, so the date part has no
            // effect.
            String hm = DateUtil.stringFromDate(DateUtil.setHMS(min / 60, min % 60, 0, new Date()), format);
            sb.append(" (").append(hm).append(")");

            return sb.toString();
        } else {
            // Splits the offset into weeks, days, hours and minutes, with each taken modulo the
            // next larger unit. Example: 1500 gives 1 day, 1 hour and 0 minutes, and the zero
            // parts are left out.
            int min = alarmMinutes % 60;
            int hour = (alarmMinutes % (60 * 24)) / 60;
            int days = (alarmMinutes % (60 * 24 * 7)) / (60 * 24);
            int weeks = alarmMinutes / (60 * 24 * 7);
            StringBuilder sb = new StringBuilder();
            if (weeks > 0) {
                sb.append("" + weeks);
                if (weeks == 1) {
                    sb.append(c.getString(R.string.term_week));
                } else {
                    sb.append(c.getString(R.string.term_weeks));
                }
            }
            if (days > 0) {
                sb.append((sb.length() > 0? " ": "") + days);
                if (days == 1) {
                    sb.append(c.getString(R.string.day));
                } else {
                    sb.append(c.getString(R.string.days));
                }
            }
            if (hour > 0) {
                sb.append((sb.length() > 0? " ": "") + hour);
                if (hour == 1) {
                    sb.append(c.getString(R.string.hour));
                } else {
                    sb.append(c.getString(R.string.hours));
                }
            }
            if (min > 0) {
                sb.append((sb.length() > 0? " ": "") + min);
                if (min == 1) {
                    sb.append(c.getString(R.string.minute));
                } else {
                    sb.append(c.getString(R.string.minutes));
                }
            }
            // Always appended, so an offset of 0 yields only the "before" text with no numbers.
            sb.append(c.getString(R.string.before));

            return sb.toString();
        }
    }

    /**
     * UcEventソートオブジェクト。
     *  (1) 終日イベントは時刻指定があるイベントの前に並べる。
     *  (2) 時刻指定があるイベント同士は開始時刻を元に比較する。
     *  (3) 同順の場合はIDで比較する。
     */
    private static class EventComparator implements Comparator<UcEvent> {
        static final String ASC = "asc";
        static final String DESC = "desc";

        private String sortOrder;

        public EventComparator(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(UcEvent o1, UcEvent o2) {
            int result = 0;
            // Two all-day events tie here whatever their start times, so only their ids order
            // them.
            if (o1.isAllDay() || o2.isAllDay()) {
                if (o1.isAllDay() && !o2.isAllDay()) {
                    result = -1;
                } else if (!o1.isAllDay() && o2.isAllDay()) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                result = o1.start.compareTo(o2.start);
            }
            // Ties fall back to id so the order of equal start times does not depend on input
            // order. Instances of one event share an id and compare equal.
            if (result == 0) {
                result = Long.compare(o1.getId(), o2.getId());
            }
            // sortOrder is compared by reference, so only the DESC constant itself reverses the
            // order.
            return sortOrder == DESC? result * -1: result;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor. start, end and originStart must be non-null,
        // since getTime is called on each.
        dest.writeLong(id);
        dest.writeLong(instanceId);
        dest.writeInt(calendarId);
        dest.writeInt(calendarIdWas);
        dest.writeString(title);
        dest.writeLong(start.getTime());
        dest.writeLong(end.getTime());
        dest.writeLong(originStart.getTime());
        dest.writeString(Boolean.toString(allDay));
        dest.writeString(location);
        dest.writeString(Boolean.toString(hasAlarm));
        dest.writeInt(alarmMinutes);
        dest.writeString(rrule != null? rrule.toString(): null);
        dest.writeString(originRrule != null? originRrule.toString(): null);
        dest.writeString(description);
        dest.writeInt(eventColor);
        dest.writeString(eventColorKey);
        // The calendar is written as a nested Parcelable and read back with UcCalendar's class
        // loader.
        dest.writeParcelable(calendar, 0);
    }

    /**
     * Android looks up this static field by name to rebuild UcEvent objects from a Parcel.
     */
    public static Parcelable.Creator<UcEvent> CREATOR = new Parcelable.Creator<UcEvent>() {
        public UcEvent createFromParcel(Parcel in) {
            return new UcEvent(in);
        }

        public UcEvent[] newArray(int size) {
            return new UcEvent[size];
        }
    };
}
