package com.melrinia.tools.calendar;

import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;

import java.util.List;

/**
 * カレンダービューにデータを提供するためのインターフェイス
 */
public interface CalendarDataSource {

    /**
     * 日付ごとのイベントラベル情報一式を返します。
     */
    List<EventLabel> getEventLabelsOfDate(DateInfo date);
}
