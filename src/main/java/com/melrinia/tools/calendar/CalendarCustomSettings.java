/*
 * Stores per-calendar background and text colors as int entries in the private
 * "calendar_custom_settings" SharedPreferences file. getInstance copies every stored entry into an
 * in-memory map, and the getters and setters read and change that map under keys built from the
 * calendar id. save writes the whole map back, so changes made through the setters are lost unless
 * save is called afterwards.
 */
package com.melrinia.tools.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class CalendarCustomSettings {
    /**
     * 設定値を保存するSharedPreferencesファイル名
     */
    public static final String CALENDAR_CUSTOM_SETTINGS_FILE = "calendar_custom_settings";

    private Map<String, Object> data;

    public static CalendarCustomSettings getInstance(Context context) {
        CalendarCustomSettings customSettings = new CalendarCustomSettings();

        // カレンダーのカスタム色設定をSharedPreferencesから読み込み
        SharedPreferences preferences = context.getSharedPreferences(CALENDAR_CUSTOM_SETTINGS_FILE, Context.MODE_PRIVATE);
        customSettings.data = (Map<String, Object>) preferences.getAll();
        if (customSettings.data == null) {
            customSettings.data = new HashMap<>();
        }

        return customSettings;
    }

    /**
     * カレンダーごとの背景色を設定します。
     * @param calendarId
     * @param color
     */
    public void setCustomColor(int calendarId, int color) {
        // For calendar id 5 the key is "calendar_5_color"; the value lives only in the map until
        // save.
        String key = idToKey(calendarId);
        this.data.put(key, color);
    }

    /**
     * カレンダーごとの背景色を戻します。
     * @param calendarId
     */
    public int getCustomColor(int calendarId) {
        Integer color = (Integer) data.get(idToKey(calendarId));
        if (color == null) return 0;

        return color.intValue();
    }

    /**
     * カレンダーごとの文字色を設定します。
     * @param calendarId
     * @param color
     */
    public void setTextColor(int calendarId, int color) {
        String key = idToTextColorKey(calendarId);
        this.data.put(key, color);
    }

    /**
     * カレンダーごとの文字色を戻します。
     * @param calendarId
     */
    public int getTextColor(int calendarId) {
        Integer color = (Integer) data.get(idToTextColorKey(calendarId));
        // White is the fallback text color for a calendar with no stored entry, unlike
        // getCustomColor, which falls back to 0.
        if (color == null) return Color.WHITE;

        return color.intValue();
    }

    public void save(Context context) {
        // SharedPreferencesに保存
        SharedPreferences preferences = context.getSharedPreferences(CALENDAR_CUSTOM_SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Every entry is written with putInt, so each value in the map has to be an int; commit
        // writes synchronously on the calling thread.
        for (String key : this.data.keySet()) {
            editor.putInt(key, (int) data.get(key));
        }
        editor.commit();
    }

    private String idToKey(int calendarId) {
        return String.format("calendar_%d_color", calendarId);
    }

    private String idToTextColorKey(int calendarId) {
        return String.format("calendar_%d_text_color", calendarId);
    }
}
