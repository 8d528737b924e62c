/*
 * Reads and writes calendars, events, event occurrences and reminders through the Android calendar
 * content provider, and converts between provider rows and the app's UcCalendar and UcEvent
 * objects. Each event write goes through eventToContentValues, which also rewrites an all-day
 * event's start and end on the event object itself. The reminder helpers then run, and they need
 * the event id that the insert or update has just set. A date-range read starts from the Instances
 * table, so each occurrence of a repeating event becomes its own UcEvent; shared fields then come
 * from Events and alarm minutes from Reminders. The two repetition-deleting methods cut a series
 * with an UNTIL date and may start a new series after the chosen occurrence.
 */
package com.melrinia.tools.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.Duration;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarCustomSettings;
import com.melrinia.tools.calendar.model.RRule;
import com.melrinia.tools.calendar.model.UcCalendar;
import com.melrinia.tools.calendar.model.UcColors;
import com.melrinia.tools.calendar.model.UcEvent;
import com.melrinia.tools.calendar.util.DateUtil;
import com.melrinia.tools.calendar.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalendarDao_API14 implements CalendarDao {
    /**
     * 取得するカレンダーの情報
     *
     * Calendarsに定義されているカラム情報
     */
    private static final String[] calProjection =
                      new String[] {
                              Calendars._ID,                // 0    (long)
                              Calendars.CALENDAR_DISPLAY_NAME,        // 1     表示名
                              Calendars.CALENDAR_COLOR,                // 2    カラム値
                              Calendars.CALENDAR_ACCESS_LEVEL,        // 3    アクセス権
                              Calendars.ACCOUNT_NAME,        // 4        アカウント名
                              Calendars.ACCOUNT_TYPE,        // 5        アカウントタイプ
                              Calendars.SYNC_EVENTS        // 6    同期の有無
                      };

    /**
     * Package-private, so only code in the same package can construct this class.
     */
    CalendarDao_API14() {}

    /**
     * イベントの挿入
     *
     * @param event  イベントオブジェクト
     */
    @Override
    public void insertEvent(Context context, UcEvent event) {
        // Built first because eventToContentValues also normalizes an all-day event's start and
        // end on the event object, so the object matches what is stored.
        ContentValues cv = eventToContentValues(event);

        // データuri を取得(追加に代用)
        Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, cv);
        // 最後のパス（レコードID）を取得して保存
        event.setId(Long.valueOf(uri.getLastPathSegment()));
        // The id set just above is the provider's new row id, taken from the returned content URI.
        // insertReminders uses it as the reminder's EVENT_ID, so the reminder can only be added
        // after this insert.
        Logger.info("create event success:" + event.getId());

        // 通知を設定
        if (event.hasAlarm()) {
            // 通知を追加する
            insertReminders(context, event);
        }
    }

    /**
     * 通知を追加
     *
     * @param event  イベントオブジェクト
     */
    private void insertReminders(Context context, UcEvent event) {
        // Adds one alert reminder row linked by the event's id, so callers must set that id first.
        // The returned URI is used only for logging.
        ContentValues cv = new ContentValues();
        // 対象のイベントID
        cv.put(Reminders.EVENT_ID, event.getId());
        // 通知時間の設定（何分前か）
        cv.put(Reminders.MINUTES, event.getAlarmMinutes());
        // 通知のアプリ設定(常に１)
        cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);

        // 通知追加
        Uri uri = context.getContentResolver().insert(Reminders.CONTENT_URI, cv);
        // 最後のパスを取得。それ以降が追加されたレコードのID
        Logger.info("create reminder success:" + uri.getLastPathSegment() + " minutes:" + event.getAlarmMinutes());
    }

    /**
     * イベントオブジェクトをContentValuesに変換
     *
     * @param event  イベントオブジェクト
     */
    private ContentValues eventToContentValues(UcEvent event) {
        // イベント登録用のオブジェクト
        ContentValues cv = new ContentValues();
        // These columns are written the same way for timed and all-day events, with ALL_DAY stored
        // as 1 or 0.
        cv.put(Events.CALENDAR_ID, event.getCalendarId());
        cv.put(Events.TITLE, event.getTitle());
        cv.put(Events.DESCRIPTION, event.getDescription());
        cv.put(Events.EVENT_LOCATION, event.getLocation());
        cv.put(Events.ALL_DAY, event.isAllDay() ? 1 : 0);

        // 開始終了日のを取得し日にちのみにしてタイムゾーン調整
        if (event.isAllDay()) {
            // 開始日の設定
            Calendar start = Calendar.getInstance();
            // The date is truncated to local midnight. Adding the zone offset then gives midnight
            // UTC of the same date. Example with a +9h offset and a day on the 5th: 00:00 local
            // plus 9h is 09:00 local, which is 00:00 UTC on the 5th. getOffset counts the daylight
            // saving in force at that midnight.
            start.setTime(event.getStart());
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // getTimeメソッドがデフォルトタイムゾーンの日付を返すためUTCになるようにタイムゾーン分足しておく
            start.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(start.getTimeInMillis()));
            // The normalized start is written back onto the caller's event, so the object now
            // holds the UTC midnight that is stored.
            event.setStart(start.getTime());
            // 終了日の設定
            Calendar end = Calendar.getInstance();
            // The end is truncated the same way and then gets one extra day, because the stored
            // end is exclusive. An event from the 5th to the 6th is stored as UTC midnight of the
            // 5th to UTC midnight of the 7th.
            end.setTime(event.getEnd());
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            // 終了日が含まれるようにするため+1日
            end.add(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(end.getTimeInMillis()));
            event.setEnd(end.getTime());

            cv.put(Events.DTSTART, event.getStart().getTime());
            cv.put(Events.DTEND, event.getEnd().getTime());
            // All-day rows are tagged UTC to match the UTC midnights computed above.
            cv.put(Events.EVENT_TIMEZONE, "UTC");
        } else {
            // Timed events keep their exact instants and are tagged with the device's current zone
            // id.
            cv.put(Events.DTSTART, event.getStart().getTime());
            cv.put(Events.DTEND, event.getEnd().getTime());
            cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }
        cv.put(Events.HAS_ALARM, event.hasAlarm() ? 1 : 0);
        // RRule.NULL is compared by identity, so only that shared instance means the event does
        // not repeat.
        if (event.getRrule() == RRule.NULL) {
            cv.putNull(Events.RRULE);
        } else {
            cv.put(Events.RRULE, event.getRrule().toString());
        }
        // A repeating event carries DURATION instead of DTEND, so for a series DTEND is cleared
        // and the length goes into DURATION. A single event clears DURATION and keeps DTEND.
        if (event.getRrule() == RRule.NULL) {
            cv.putNull(Events.DURATION);
        } else {
            // 終了が開始より前の場合は期間を設定しない
            if (event.getEnd().getTime() >= event.getStart().getTime()) {
                // When the end is before the start, no DURATION value is put, so the column is
                // left out of the values instead of being set.
                cv.put(Events.DURATION, event.getDurationStr());
            }
            cv.putNull(Events.DTEND);
        }
        // イベント色
        cv.put(Events.EVENT_COLOR_KEY, event.getEventColorKey());

        return cv;
    }

    /**
     * カレンダーを全て取得
     *
     * @param context
     * @return カレンダーの一覧(List<UcCalendar>の型)
     */
    @Override
    public List<UcCalendar> selectAllCalendars(Context context) {

        // Custom and text colors are kept by the app rather than the provider, and rowToCalendar
        // looks them up by calendar id.
        CalendarCustomSettings calCusSet = CalendarCustomSettings.getInstance(context);

        // 登録されたカレンダーのURIを取得(全件取得、ソート順は_idのASC)
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI,
                calProjection,
                null,
                null,
                Calendars._ID + " ASC");   // 昇順
        // リストオブジェクトは、レコード数を最初に設定
        List<UcCalendar> calendars = new ArrayList<UcCalendar>(cursor.getCount());
        // カーソルからカレンダーオブジェクト配列にデータを転記
        while (cursor.moveToNext()) {
            // カレンダーデータをカーソルから読み取り
            UcCalendar calendar = rowToCalendar(cursor, calCusSet);
            // カレンダーリストに追加
            calendars.add(calendar);
        }
        cursor.close();
        return calendars;
    }

    /**
     * カレンダーをカーソルから読み取り
     *
     * @param cursor  カレンダー
     */
    private UcCalendar rowToCalendar(Cursor cursor, CalendarCustomSettings calCusSet) {
        // These positions follow the order of calProjection, so reordering that array means
        // changing these indices too.
        int calIdIdx = 0;
        int calDisplayNameIdx = 1;
        int calColorIdx = 2;
        int accessLevelIdx = 3;
        int accountNameIdx = 4;
        int accountTypeIdx = 5;
        int syncEventsIdx = 6;

        int calId = cursor.getInt(calIdIdx);
        String displayName = cursor.getString(calDisplayNameIdx);
        int color = cursor.getInt(calColorIdx);
        int accessLevel = cursor.getInt(accessLevelIdx);
        String accountName = cursor.getString(accountNameIdx);
        String accountType = cursor.getString(accountTypeIdx);
        int syncEvents = cursor.getInt(syncEventsIdx);

        // オブジェクトに変換
        UcCalendar calendar = new UcCalendar();
        calendar.setId(calId);
        calendar.setDisplayName(displayName);
        calendar.setDefaultColor(color);        // デフォルトカラー
        // The user's chosen colors come from CalendarCustomSettings, keyed by the provider id,
        // while the provider's own color is kept as the default.
        calendar.setCustomColor(calCusSet.getCustomColor(calId));  // カスタムカラー
        calendar.setTextColor(calCusSet.getTextColor(calId));   // テキストカラー
        calendar.setAccessLevel(accessLevel);
        calendar.setSyncAccount(accountName);
        calendar.setSyncType(accountType);      // アカウントタイプ
        // Only the value 1 counts as synced; any other value gives false.
        calendar.setSyncEvents(syncEvents == 1);

        return calendar;
    }

    /**
     * カレンダーを取得する（アクセス権限指定）
     * アクセス権限は第二引数に可変引数で指定
     *
     * @param context  Context
     * @param level    アクセス権限
     */
    @Override
    public List<UcCalendar> selectCalendarsByACL(Context context, int... level) {

        CalendarCustomSettings calCusSet = CalendarCustomSettings.getInstance(context);
        // アクセスレベルの第二引数を選択クエリに変換
        StringBuilder clause = new StringBuilder();
        // Builds one placeholder test per level, each followed by OR. For three levels the loop
        // yields "CALENDAR_ACCESS_LEVEL=? OR " three times.
        for (int i = 0; i < level.length; i++) {
            clause.append(Calendars.CALENDAR_ACCESS_LEVEL + "=? ");
            clause.append("OR ");
        }
        // Removes the last four characters, the space and "OR " after the final test. Three levels
        // become "X=? OR X=? OR X=?".
        clause.delete(clause.length() - 4, clause.length());
        // = ? の?に代入される値の配列を作成
        String[] values = new String[level.length];
        // The levels are passed as strings, in the same order as the placeholders.
        for (int i = 0; i < level.length; i++) {
            values[i] = String.valueOf(level[i]);
        }
        // 条件:アクセス権限の第二引数に指定したレベル
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI,
                calProjection,
                clause.toString(),
                values,             // プレースホルダー
                    Calendars._ID + " ASC");   // 昇順
        List<UcCalendar> calendars = new ArrayList<>();
        // A null cursor leaves the empty list, so callers get an empty list rather than null.
        if (cursor != null) {
            // カレンダーオブジェクトリストに返す
            calendars = new ArrayList<UcCalendar>(cursor.getCount());
            while (cursor.moveToNext()) {
                UcCalendar calendar = rowToCalendar(cursor, calCusSet);
                calendars.add(calendar);
            }
            cursor.close();
        }

        return calendars;
    }

    /**
     * 指定IDのカレンダーを取得
     *
     * @param context  Context
     * @param calendarId カレンダーID
     * @return カレンダー（存在しない場合はnull）
     */
    @Override
    public UcCalendar selectCalendarById(Context context, int calendarId) {

        CalendarCustomSettings calCusSet = CalendarCustomSettings.getInstance(context);
        // 取得カレンダーID（第二引数）
        String calId = String.valueOf(calendarId);
        String[] values = {calId};
        // カレンダーID条件でカレンダー取得
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI,
                calProjection,
                Calendars._ID + "=?",
                values,             // プレースホルダー
                Calendars._ID + " ASC"      // 昇順
        );
        // _ID is unique, so at most one row matches. The first row is returned, or null when none
        // matches.
        List<UcCalendar> calendars = new ArrayList<>(cursor.getCount());
        // カレンダーオブジェクトリストに返す
        while (cursor.moveToNext()) {
            UcCalendar calendar = rowToCalendar(cursor, calCusSet);
            calendars.add(calendar);
        }
        cursor.close();
        if (calendars.size() == 0) {
            return null;
        } else {
            return calendars.get(0);
        }
    }

    /**
     * 指定期間のイベントを取得する
     *
     * イベントが重複している場合でも取得できるようにするため
     * インスタンス情報からイベントを取得する
     *
     * @param context
     * @param start    開始日時
     * @param end      終了日時
     */
    @Override
    public List<UcEvent> selectEvents(Context context, Date start, Date end) {
        // Both bounds go into the Instances URI below, which is how that table receives its time
        // range.
        long startTimeMillis = start.getTime();
        long endTimeMillis = end.getTime();

        AppSettings setting = AppSettings.getInstance(context);
        List<String> invisibleCals = setting.getInvisibleCalendars();

        String[] instanceProjection = new String[] {
                Instances._ID,
                Instances.EVENT_ID,
                Instances.CALENDAR_ID,
                Instances.BEGIN,
                Instances.END,
                Instances.START_DAY,
                Instances.END_DAY,
                Instances.START_MINUTE,
                Instances.END_MINUTE,
        };

        // アクセスレベル700・200・600のカレンダーを対象に取得
        List<UcCalendar> calendars =
                selectCalendarsByACL(context,
                        Calendars.CAL_ACCESS_OWNER,
                        Calendars.CAL_ACCESS_READ,
                        Calendars.CAL_ACCESS_EDITOR);

        // A calendar is kept only if its id, as a string, is not in the hidden list and its sync
        // account is enabled in AppSettings.
        List<UcCalendar> visibleCals = new ArrayList<UcCalendar>();
        for (UcCalendar cal : calendars) {
            // カレンダーが表示対象でないなら対象に入れない
            if (invisibleCals.contains(""+cal.getId())) continue;
            // 同期アカウントが無効化されているものは対象に入れない
            if (!setting.isSyncAccountEnable(cal.getSyncAccountKey())) continue;
            // 全ての条件を満たしたカレンダーは可視カレンダーとして扱う
            visibleCals.add(cal);
        }
        // With no visible calendar an empty list is returned at once, so the builder below always
        // has at least one id.
        if (visibleCals.isEmpty()) return new ArrayList<UcEvent>();
        // 表示対象の一覧をストリングに連結
        StringBuilder calendarIds = new StringBuilder();
        if (!visibleCals.isEmpty()) {
            calendarIds.append(Events.CALENDAR_ID + " IN (");
            for (int i = 0; i < visibleCals.size(); i++) {
                calendarIds.append("?,");
            }
            // Drops the trailing comma. Three calendars give "IN (?,?,?," which becomes "IN
            // (?,?,?)" once the parenthesis is added.
            calendarIds.delete(calendarIds.length() - 1, calendarIds.length());
            calendarIds.append(")");
        }
        // カレンダーのIDを文字列に変換
        // そうしないとContentResolverのqueryに値を渡せない
        String[] calIdStrings = new String[visibleCals.size()];
        for (int i = 0; i < visibleCals.size(); i++) {
            calIdStrings[i] = String.valueOf(visibleCals.get(i).getId());
        }

        // インスタンスを検索するためのURIを作成
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // Instances takes its range as two path segments, begin then end, in epoch milliseconds.
        // The provider expands repeating events into their occurrences within that range.
        ContentUris.appendId(builder, startTimeMillis);
        ContentUris.appendId(builder, endTimeMillis);

        Cursor cursor = context.getContentResolver().query(builder.build(),
                instanceProjection,
                calendarIds.toString(),
                calIdStrings,
                Instances.BEGIN + " ASC");

        List<UcEvent> events = new ArrayList<UcEvent>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indices follow instanceProjection. Each row is one occurrence, so a repeating
                // event yields several UcEvents with the same event id but their own instance id,
                // start and end.
                long instanceId = cursor.getLong(0);
                long eventId = cursor.getLong(1);
                int calendarId = cursor.getInt(2);
                Date instanceStart = new Date(cursor.getLong(3));
                Date instanceEnd = new Date(cursor.getLong(4));

                UcEvent event = new UcEvent();
                event.setInstanceId(instanceId);
                event.setId(eventId);
                event.setCalendarId(calendarId);
                event.setCalendarIdWas(calendarId);
                event.setStart(instanceStart);
                event.setEnd(instanceEnd);
                events.add(event);
            }
            cursor.close();
        }

        String[] eventProjection = new String[] {
                Events._ID,
                Events.TITLE,
                Events.ALL_DAY,
                Events.EVENT_LOCATION,
                Events.DESCRIPTION,
                Events.HAS_ALARM,
                Events.RRULE,
                Events.EVENT_COLOR,
                Events.EVENT_COLOR_KEY,
        };


        // 各イベント情報を取得してセット
        for (UcEvent event : events) {
            // イベントIDからイベント情報を取得
            String condition = Events._ID + "=" + event.getId();
            // Runs one Events query per occurrence, keyed by event id. Fields shared by the
            // series, such as title, rule and color, are copied onto each occurrence, while its
            // start and end stay those of the instance.
            Cursor c = context.getContentResolver().query(Events.CONTENT_URI, eventProjection, condition, null, null);
            while (c.moveToNext()) {
                String title = c.getString(1);
                // ALL_DAY and HAS_ALARM are read as text, and any value other than "0" counts as
                // true.
                Boolean allDay = !c.getString(2).equals("0");
                String eventLocation = c.getString(3);
                String description = c.getString(4);
                Boolean hasAlarm = !c.getString(5).equals("0");
                RRule rrule = RRule.parse(c.getString(6));
                int eventColor = c.getInt(7);
                String eventColorKey = c.getString(8);
                event.setTitle(title);
                event.setAllDay(allDay);
                event.setLocation(eventLocation);
                event.setDescription(description);
                event.setHasAlarm(hasAlarm);
                event.setRrule(rrule);
                event.setEventColor(eventColor);
                event.setEventColorKey(eventColorKey);
                // イベント色をデフォルトから輝度調整
                if (eventColorKey != null) {
                    // When a color key is set, the stored color is replaced by its
                    // brightness-adjusted form from UcColors. Without a key the raw EVENT_COLOR
                    // stays.
                    event.setEventColor(UcColors.colorBrightnessAdjustment(eventColor));
                }
            }
            c.close();
        }

        // リマインダーを検索
        for (UcEvent event : events) {
            // Reminders are read only for events flagged with an alarm. findReminder clears the
            // flag when no reminder row exists.
            if (event.hasAlarm()) {
                findReminder(event, context);
            }
        }

        return events;
    }

    /**
     * IDからイベント取得
     *
     * @param context
     * @param id イベントID
     * @return イベントインスタンス
     */
    @Override
    public UcEvent selectEventById(Context context, long id) {
        // If no Events row has this id, this empty UcEvent is returned as is, not null.
        UcEvent event = new UcEvent();

        String[] eventProjection = new String[]{
                Events._ID,             // 0    _IDを取得
                Events.CALENDAR_ID,     // 1    カレンダーIDを取得
                Events.TITLE,           // 2    イベントタイトルを取得
                Events.DTSTART,         // 3    開始
                Events.DTEND,           // 4    終了
                Events.ALL_DAY,         // 5    終日判定
                Events.EVENT_LOCATION,  // 6    場所
                Events.DESCRIPTION,     // 7    詳細
                Events.HAS_ALARM,       // 8    通知
                Events.RRULE,           // 9    繰り返し
                // イベント色の取得
                Events.EVENT_COLOR,         // 10   イベント色
                Events.EVENT_COLOR_KEY,     // 11   イベント色キー
                Events.DURATION,            // 12   期間（繰り返し）
        };

        // _IDを条件にして,取得したいカラムからイベント情報を取得
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
        // The id is in the URI path, so no selection is needed and at most one row comes back.
        Cursor c = context.getContentResolver().query(uri, eventProjection, null, null, null);
        while (c.moveToNext()) {
            // 各カラムの値を取得
            int calendarId = c.getInt(1);
            String title = c.getString(2);
            Date startDate = new Date(c.getLong(3));
            // A repeating row carries DURATION and no DTEND, so its end is the start plus DURATION.
            Date endDate = c.isNull(4) ? new Date(startDate.getTime() + Duration.parse(c.getString(12)).toMillis())
                    : new Date(c.getLong(4));
            Boolean allDay = !c.getString(5).equals("0");
            String location = c.getString(6);
            String description = c.getString(7);
            Boolean hasAlarm = !c.getString(8).equals("0");
            RRule rRule = RRule.parse(c.getString(9));
            // イベント色の取得
            int eventColor = c.getInt(10);
            String eventColorKey = c.getString(11);

            //カラムの値でアプリ内イベント Objectに入れる
            event.setId(id);
            event.setCalendarId(calendarId);
            event.setCalendarIdWas(calendarId);
            event.setTitle(title);
            // Unlike selectEvents, start and end here are the series' stored times, not one
            // occurrence's. An all-day end is the exclusive next-day UTC midnight written by
            // eventToContentValues.
            event.setStart(startDate);
            event.setEnd(endDate);
            event.setAllDay(allDay);
            event.setLocation(location);
            event.setDescription(description);
            event.setHasAlarm(hasAlarm);
            event.setRrule(rRule);
            event.setEventColor(eventColor);
            event.setEventColorKey(eventColorKey);
            // イベント色をデフォルトから輝度調整
            if (eventColorKey != null) {
                event.setEventColor(UcColors.colorBrightnessAdjustment(eventColor));
            }
        }
        c.close();

        // リマインダーを検索
        if (event.hasAlarm()) {
            findReminder(event, context);
        }

        return event;
    }

    /**
     * Remindersのカラム情報を設定し検索
     *
     * リマインドを登録している場合のみ実行する
     *
     * @param event  イベント
     */
    private void findReminder(UcEvent event, Context context) {
        // Reminderテーブルの_ID 、イベントID　、通知時間を取得
        String[] reminderProjection = new String[]{
                Reminders._ID,
                Reminders.EVENT_ID,
                Reminders.MINUTES
        };

        // Selects the event's reminders by event id, lowest _ID first.
        String[] value = new String[]{
                String.valueOf(event.getId())
        };
        // イベントIDが一致するReminderテーブルの情報を取得
        Cursor c = context.getContentResolver().query(Reminders.CONTENT_URI,
                reminderProjection,
                Reminders.EVENT_ID + "=?",
                value,
                Reminders._ID + " ASC"  // 昇順
        );
        // 通知テーブルにイベントが登録されてなければ通知なしにする
        if (c.getCount() > 0) {
            // When several reminders exist, each overwrites the minutes, so the event keeps the
            // one with the highest _ID.
            while (c.moveToNext()) {
                event.setAlarmMinutes(c.getInt(2));
            }
        } else {
            // An event flagged with an alarm but with no reminder row is treated as having no
            // alarm.
            event.setHasAlarm(false);
        }
        c.close();
    }

    /**
     * イベント更新
     *
     * @param context   Context
     * @param event     イベントインスタンス
     */
    @Override
    public void updateEvent(Context context, UcEvent event) {
        // IDが未設定のイベントは更新しない
        if (event.getId() > 0) {
            // Uses the same mapping as insertEvent, so an all-day event's start and end are
            // rewritten on the event object here too.
            ContentValues cv = eventToContentValues(event);
            Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.getId());
            // The row count is only logged; the reminder step below runs whether or not a row was
            // updated.
            int rows = context.getContentResolver().update(uri, cv, null, null);
            if (rows > 0) {
                Logger.info("update event success:" + event.getId());
                Logger.info("update " + rows + " record");
            } else {
                Logger.info("update event fail:" + event.getId());
            }

            // リマインダーの更新
            updateReminder(context, event);
        }
        return;
    }

    /**
     * リマインダーの更新
     *
     * リマインダーが既に設定されている場合はUPDATE、ない場合はINSERT、リマインドなしの場合DELETE
     *
     * @param context
     */
    private void updateReminder(Context context, UcEvent event) {
        int rows;
        // Keeps the reminder in step with hasAlarm. An existing row gets new minutes, a missing
        // row is inserted, and turning the alarm off deletes every reminder of the event.
        if (event.hasAlarm()) {
            String[] reminderProjection = new String[]{
                    Reminders._ID       // _IDのみ取得
            };

            String[] values = new String[]{
                    String.valueOf(event.getId())
            };
            String abtEvent = Reminders.EVENT_ID + "=" + event.getId();
            // イベントIDが一致するReminderテーブルの情報を取得
            Cursor c = context.getContentResolver().query(Reminders.CONTENT_URI,
                    reminderProjection,
                    Reminders.EVENT_ID + "=?",
                    values,
                    abtEvent);

            // 既にリマインダーがあるか
            if (c.getCount() > 0) {
                // 既存リマインダーの変更 更新するにはURI(_ID)が必要
                c.moveToNext();
                // Only the first returned reminder is changed, and its _ID forms the URI that
                // update needs.
                int reminderId = c.getInt(0);
                Uri uri = ContentUris.withAppendedId(Reminders.CONTENT_URI, reminderId);
                ContentValues value = new ContentValues();
                // 通知時間を更新
                value.put(Reminders.MINUTES, event.getAlarmMinutes());
                rows = context.getContentResolver().update(uri, value, null, null);
                if (rows == 1) {
                    Logger.info("update reminder success");
                } else {
                    Logger.info("update reminder failed");
                }
            } else {
                // 通知をINSERT
                insertReminders(context, event);
            }
            c.close();
        } else {
            // リマインダーをOFFにする場合DELETE
            String selection = Reminders.EVENT_ID + "=" + event.getId();
            // Deletes every reminder row of the event; zero rows just means there were none.
            rows = context.getContentResolver().delete(Reminders.CONTENT_URI, selection, null);

            if (rows == 0) {
                Logger.info("nothing to delete reminder");
            } else {
                Logger.info("delete reminder success");
            }
        }
    }

    /**
     * イベント削除
     *
     * @param context   Context
     * @param event     イベントインスタンス
     */
    @Override
    public void deleteEvent(Context context, UcEvent event) {
        // URIは、イベント全体の位置を指定するためのCONTENT_URIとイベントの位置（指定イベントID）を指定
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.getId());
        // 取得したイベント情報をデリート
        int rows = context.getContentResolver().delete(uri, null, null);
        // The whole Events row is deleted, so every occurrence of a series goes with it.
        Logger.info("delete event success:" + event.getId());
        Logger.info("delete " + rows + " record");
    }

    /**
     * 指定したイベントの指定したインスタンス以降繰返しを削除
     *
     * 繰返しイベントをUNTILによって終了する
     *
     * @param context      コンテキスト
     * @param event        イベント
     */
    @Override
    public void deleteHereafterRepetition(Context context, UcEvent event) {
        // 指定したイベントを取得
        UcEvent prev = selectEventById(context, event.getId());
        // 指定インスタンスがイベントの開始と同じ場合はイベントごと削除
        if (prev.getStart().equals(event.getOriginStart())) {
            deleteEvent(context, prev);
            return;
        }

        // The event was re-read from the provider, so the rule and times come from the stored row
        // and not from the caller's occurrence. UNTIL becomes the end of the day before the chosen
        // occurrence: for an occurrence on the 10th it is the end of the 9th, formatted by
        // DateUtil.stringUTCFormat, so nothing on the 10th or later is generated.
        Calendar c = Calendar.getInstance();
        c.setTime(event.getOriginStart());
        c.add(Calendar.DATE, -1);
        String until = DateUtil.stringUTCFormat(DateUtil.endOfDay(c.getTime()));
        // The rule object of the re-read event is changed in place, so updateEvent below writes
        // the new UNTIL.
        prev.getRrule().setUntil(until);
        Logger.debug("until:" + until);
        // eventToContentValues reads an all-day end as the last day, while the stored end is the day
        // after it, so the end goes back one day and the series keeps its length.
        if (prev.isAllDay()) {
            prev.setEnd(new Date(prev.getEnd().getTime() - 86400000L));
        }
        updateEvent(context, prev);
    }

    /**
     * 指定インスタンスの繰返しを削除
     *
     * 繰返しイベントをUNTILでオリジナルの終末を指定
     * その後次のインスタンスから新規に繰り返しイベントを作成
     *
     * @param context      コンテキスト
     * @param event        イベント
     * @param after        新規イベント
     */
    @Override
    public void deleteThisRepetition(Context context, UcEvent event, UcEvent after) {
        // Ends the series before the chosen occurrence, or deletes the event when that occurrence
        // is the first one. The rest of the series is then recreated below as a new event starting
        // at the next occurrence.
        deleteHereafterRepetition(context, event);

        Date afterStart = null;
        try {
            TimeZone tz = TimeZone.getDefault();
            // The rule from before the cut is used, because the stored rule now carries UNTIL.
            String originRrule = event.getOriginRrule().toString();
            RecurrenceRuleScribe ruleMapper = new RecurrenceRuleScribe();
            ParseContext ctx = new ParseContext();
            ctx.setVersion(ICalVersion.V2_0);
            // The text is parsed as an iCalendar 2.0 RRULE value, and its dates are iterated from
            // the chosen occurrence's start in the device zone.
            RecurrenceRule rrule = ruleMapper.parseText(originRrule, null, new ICalParameters(), ctx);
            DateIterator it = rrule.getDateIterator(event.getOriginStart(), tz);
            // 指定インスタンスの次の日時を取得
            if (it.hasNext()) {
                // The first date is taken as the chosen occurrence and skipped, and the second
                // becomes the new series start. For example, a daily rule from the 10th gives the
                // 11th. If no second date exists, nothing is created.
                it.next();
                if (it.hasNext()) {
                    afterStart = it.next();
                }
            }
        } catch (Exception e) {
            // Any parse or iteration error is only logged; afterStart stays null, so no new event
            // is inserted.
            Logger.error("failed to parse RRULE:" + e.toString());
            e.printStackTrace();
        }
        if (afterStart != null) {
            // 指定の間隔を空けた日時をイベントに設定して新規作成
            Date afterEnd = new Date(afterStart.getTime() + after.secondDuration() * 1000L);
            after.setStart(afterStart);
            after.setEnd(afterEnd);
            // insertEvent sets the new row id on after and adds its reminder when it has an alarm.
            CalendarDaoFactory.newInstance().insertEvent(context, after);
        }
    }

    /**
     * カレンダー更新
     * @param context       Context
     * @param calendar      カレンダー情報
     */
    @Override
    public void updateCalendar(Context context, UcCalendar calendar) {
        // Only the id, display name and sync flag are written. Colors chosen in the app stay in
        // CalendarCustomSettings.
        ContentValues cv = calendarToContentValues(calendar);
        // 変更するカレンダーのURIを取得
        Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI, calendar.getId());
        // 変更したカレンダーを保存
        int rows = context.getContentResolver().update(uri, cv, null, null);
        if (rows > 0) {
            Logger.info("update calendar success:" + calendar.getId());
            Logger.info("update " + rows + " record");
        } else {
            Logger.info("update calendar fail:" + calendar.getId());
        }
        return;
    }

    /**
     * カレンダーオブジェクトをContentValuesに変換
     *
     * @param calendar  カレンダーオブジェクト
     */
    private ContentValues calendarToContentValues(UcCalendar calendar) {
        ContentValues values = new ContentValues();
        // どのカレンダーを変更するかIDを指定する
        values.put(Calendars._ID, calendar.getId());
        // 変更する表示名を指定
        values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getDisplayName());
        // 同期の可否を指定
        values.put(Calendars.SYNC_EVENTS, calendar.isSyncEvents() ? 1 : 0);
        return values;
    }
}
