package com.melrinia.tools.calendar.ui.calendar;

import com.melrinia.tools.calendar.model.DateInfo;

/**
 * 月カレンダーのためのリスナ
 * 
 */
public interface MonthCalendarListener extends CalendarGestureListener {

    /**
     * ユーザが日付を選択したとき
     */
    void dateSelected(DateInfo dateInfo);

    /**
     * セルの高さが変化したとき
     */
    void cellHeightChanged();

    /**
     * ジェスチャでイベント登録したい日時をユーザが指定したとき
     */
    void gestureAddEventAt(DateInfo dateInfo);
    
}
