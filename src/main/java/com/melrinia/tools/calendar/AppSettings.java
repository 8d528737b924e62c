/*
 * Holds the app's user settings as one plain object that is loaded from and written back to the
 * private "settings" SharedPreferences file. getInstance builds a fresh object on each call by
 * reading every key, parsing stored strings into ints and enums, parsing the sync-account map from
 * JSON, and substituting defaults for absent keys. Callers then change values through the setters
 * and persist them with save, which writes every field through one editor. Nothing is cached, so
 * two instances loaded at different times can differ, and the last save wins.
 */
package com.melrinia.tools.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettings {
	/**
	 * 設定値を保存するSharedPreferencesファイル名
	 */
	public static final String SETTINGS_PREFERENCES_FILE = "settings";

	/**
	 * Names of calendars hidden from display, persisted as one colon-joined string, so a name must
	 * not contain ':' to come back unchanged after a save and reload.
	 */
	private List<String> invisibleCalendars;
	/**
	 * Only 0 (Sunday) or 1 (Monday) ends up here, because setStartDayOfWeek folds every other
	 * value to Sunday.
	 */
	private int startDayOfWeek = START_DAY_OF_WEEK_SUNDAY;
	public static int START_DAY_OF_WEEK_SUNDAY = 0;
	public static int START_DAY_OF_WEEK_MONDAY = 1;
	private int appThemeId;
	private boolean holiday; // 国民の祝日表示
	private boolean rokuyo; // 六曜表示
	private boolean paid;
	private String appVersion;
	private TimeFormat timeFormat;
	private int defaultCalendarId;
	private EventCharacterSize eventCharacterSize;
	/**
	 * Per-account sync switch keyed by account name; an account with no entry counts as enabled.
	 */
	private Map<String, Boolean> syncAccountState = new HashMap<>();
	private int createEventCount;
	private int userSurveyResult;

	/**
	 * Epoch milliseconds of the last recorded interstitial display; 0 means none was recorded.
	 */
	private long showInterstitialAtLong;

	public enum TimeFormat {
		AMPM, H24
	}

	/**
	 * Each value falls back to a default when its key is absent: start day "0", theme "0",
	 * holidays shown, rokuyo hidden, AMPM, unpaid, default calendar "-1", MEDIUM size and counters
	 * 0. Several ints are stored as strings, so a non-numeric stored value makes Integer.valueOf
	 * throw NumberFormatException, and an unknown time-format name makes TimeFormat.valueOf throw
	 * IllegalArgumentException.
	 */
	public static AppSettings getInstance(Context context) {
		AppSettings appSettings = new AppSettings();

		SharedPreferences pref = context.getSharedPreferences(SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		appSettings.setStartDayOfWeek(Integer.valueOf(pref.getString(context.getString(R.string.prefkey_first_day_of_week), "0")));
		appSettings.invisibleCalendars = new ArrayList<>();
		String invisibleCalendars = pref.getString(context.getString(R.string.prefkey_invisible_calendars), null);
		if (invisibleCalendars != null) {
			// String.split drops trailing empty strings, so the trailing colon that
			// calendarsToString appends does no harm: "Work:Home:" yields "Work" and "Home".
			for (String calendarName : invisibleCalendars.split(":")) {
				appSettings.invisibleCalendars.add(calendarName);
			}
		}

		appSettings.setAppThemeId(Integer.valueOf(pref.getString(context.getString(R.string.prefkey_app_theme), "0")));

		appSettings.setHolidayVisible(pref.getBoolean(context.getString(R.string.prefkey_holiday), true));

		appSettings.setRokuyoVisible(pref.getBoolean(context.getString(R.string.prefkey_rokuyo), false));

		appSettings.setTimeFormat(TimeFormat.valueOf(pref.getString(context.getString(R.string.prefkey_time_format), TimeFormat.AMPM.name())));

		appSettings.setPaid(pref.getBoolean(context.getString(R.string.prefkey_paid), false));

		appSettings.setAppVersion(pref.getString(context.getString(R.string.prefkey_app_version), ""));

		appSettings.setDefaultCalendarId(Integer.valueOf(pref.getString(context.getString(R.string.prefkey_default_calenadr_id), "-1")));

		// Unlike the time format, an unrecognized size name does not throw, because find falls
		// back to MEDIUM.
		appSettings.setEventCharacterSize(EventCharacterSize.find(pref.getString(context.getString(R.string.prefkey_event_char_size), EventCharacterSize.MEDIUM.name())));

		appSettings.setCreateEventCount(pref.getInt(context.getString(R.string.prefkey_create_event_count), 0));

		appSettings.setUserSurveyResult(pref.getInt(context.getString(R.string.prefkey_user_survey_result), 0));

		String syncAccount = pref.getString(context.getString(R.string.prefkey_sync_account), null);
		if (syncAccount != null) {
			// Gson parses into a raw HashMap, so JSON true and false arrive as Boolean objects,
			// which is what isSyncAccountEnable reads; with no stored string, the empty map from
			// the field initializer stays.
			HashMap<String, Boolean> syncAccountData = new Gson().fromJson(syncAccount, HashMap.class);
			appSettings.setSyncAccountState(syncAccountData);
		}

		appSettings.showInterstitialAtLong = pref.getLong(context.getString(R.string.prefkey_show_interstitial_at), 0L);

		return appSettings;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public boolean isPaidVersion() {
		return this.paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public boolean isHolidayVisible() {
		return holiday;
	}

	public void setHolidayVisible(boolean holiday) {
		this.holiday = holiday;
	}

	public void setRokuyoVisible(boolean rokuyo) {
		this.rokuyo = rokuyo;
	}

	public boolean isRokuyoVisible() {
		return rokuyo;
	}

	public void setTimeFormat(TimeFormat timeFormat) {
		this.timeFormat = timeFormat;
	}

	public TimeFormat getTimeFormat() {
		return this.timeFormat;
	}

	public void setAppThemeId(int appTheme) {
		this.appThemeId = appTheme;
	}

	public int getAppThemeId() {
		return this.appThemeId;
	}

	/**
	 * 表示しないカレンダー名一覧を戻します。
	 */
	public List<String> getInvisibleCalendars() {
		return invisibleCalendars;
	}

	/**
	 * 表示しないカレンダー名一覧を設定します。
	 * 
	 * @param invisibleCalendars
	 */
	public void setInvisibleCalendars(List<String> invisibleCalendars) {
		this.invisibleCalendars = invisibleCalendars;
	}

	public int getStartDayOfWeek() {
		return startDayOfWeek;
	}

	/**
	 * Example: 1 stays Monday, while 0, 6 or -1 all become Sunday.
	 */
	public void setStartDayOfWeek(int firstDayOfWeek) {
		if (firstDayOfWeek == START_DAY_OF_WEEK_MONDAY) {
			this.startDayOfWeek = START_DAY_OF_WEEK_MONDAY;
		} else {
			this.startDayOfWeek = START_DAY_OF_WEEK_SUNDAY;
		}
	}

	public int getDefaultCalendarId() {
		return defaultCalendarId;
	}

	public void setDefaultCalendarId(int defaultCalendarId) {
		this.defaultCalendarId = defaultCalendarId;
	}

	public EventCharacterSize getEventCharacterSize() {
		return eventCharacterSize;
	}

	public void setEventCharacterSize(EventCharacterSize eventCharacterSize) {
		this.eventCharacterSize = eventCharacterSize;
	}

	public int getCreateEventCount() {
		return createEventCount;
	}

	public int getUserSurveyResult() {
		return userSurveyResult;
	}

	public void setUserSurveyResult(int userSurveyResult) {
		this.userSurveyResult = userSurveyResult;
	}

	public void setCreateEventCount(int createEventCount) {
		this.createEventCount = createEventCount;
	}

	/**
	 * プリファレンス保存用にコロン区切り文字列に変換します。
	 */
	private String calendarsToString() {
		StringBuilder value = new StringBuilder();
		for (String calendarName : invisibleCalendars) {
			value.append(calendarName).append(":");
		}
		return value.toString();
	}

	/**
	 * アカウント情報の同期が有効かどうかを戻します。(true:有効)
	 * 
	 * @param account アカウント
	 * @return true:同期有効
	 */
	public boolean isSyncAccountEnable(String account) {
		// A stored false turns sync off for that account; an account with no entry falls through
		// to true.
		if (syncAccountState.get(account) != null) {
			return syncAccountState.get(account);
		}
		return true;
	}

	public void setSyncAccountState(Map<String, Boolean> syncAccountState) {
		this.syncAccountState = syncAccountState;
	}

	public void setInterstitialAt(Date date) {
		this.showInterstitialAtLong = date.getTime();
	}

	/**
	 * Returns true when nothing has been recorded. Otherwise it returns true only once more than
	 * 30 × 60 × 1000 = 1,800,000 ms have passed since setInterstitialAt, so 29 minutes later gives
	 * false and 31 minutes later gives true.
	 */
	public boolean isAvailableShowInterstitialAd() {
		if (this.showInterstitialAtLong == 0L) {
			return true;
		}

		long diff = new Date().getTime() - this.showInterstitialAtLong;

		return diff > 30 * 60 * 1000;
	}

	/**
	 * The ints that getInstance parses from strings are written back as strings with
	 * String.valueOf, so both sides must keep that storage type. timeFormat and eventCharacterSize
	 * must be non-null here because name() is called on them; getInstance always sets both.
	 */
	public void save(Context context) {
		Resources r = context.getResources();
		SharedPreferences pref = context.getSharedPreferences(SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(r.getString(R.string.prefkey_invisible_calendars), calendarsToString());
		e.putString(r.getString(R.string.prefkey_first_day_of_week), String.valueOf(startDayOfWeek));
		e.putString(r.getString(R.string.prefkey_app_theme), String.valueOf(appThemeId));
		e.putString(r.getString(R.string.prefkey_time_format), timeFormat.name());
		e.putBoolean(r.getString(R.string.prefkey_holiday), holiday);
		e.putBoolean(r.getString(R.string.prefkey_rokuyo), rokuyo);
		e.putBoolean(r.getString(R.string.prefkey_paid), paid);
		e.putString(r.getString(R.string.prefkey_app_version), appVersion);
		e.putString(context.getString(R.string.prefkey_default_calenadr_id), String.valueOf(defaultCalendarId));
		e.putString(context.getString(R.string.prefkey_event_char_size), eventCharacterSize.name());
		e.putInt(context.getString(R.string.prefkey_create_event_count), createEventCount);
		e.putInt(context.getString(R.string.prefkey_user_survey_result), userSurveyResult);

		Gson gson = new Gson();
		String syncAccountJson = gson.toJson(syncAccountState);
		e.putString(context.getString(R.string.prefkey_sync_account), syncAccountJson);

		e.putLong(context.getString(R.string.prefkey_show_interstitial_at), showInterstitialAtLong);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following getInstance already sees the new values.
		e.apply();
	}

	public enum EventCharacterSize {
		SMALL, MEDIUM, LARGE, EXTRA_LARGE;

		/**
		 * Matches by exact, case-sensitive enum name; null or any unmatched name gives MEDIUM
		 * instead of throwing.
		 */
		public static EventCharacterSize find(String name) {
			for (EventCharacterSize value : EventCharacterSize.values()) {
				if (value.name().equals(name)) {
					return value;
				}
			}
			return MEDIUM;
		}

		/**
		 * Multiplier for event text size: SMALL 0.8, MEDIUM 1.0 through the default branch, LARGE
		 * 1.2 and EXTRA_LARGE 1.4.
		 */
		public float getScale() {
			float scale = 1f;
			switch (this) {
				case SMALL:
					scale = 0.8f;
					break;

				case LARGE:
					scale = 1.2f;
					break;

				case EXTRA_LARGE:
					scale = 1.4f;
					break;

				default:
					break;
			}
			return scale;
		}
	}
}
