/*
 * Scroll container for a month grid whose child at index 0 must be a MonthCalendarView. Any
 * vertical scroll cancels that child's selection, and overscroll is capped at a few pixels and
 * disabled at the top. Each touch event is passed to the child and to the hosting Activity before
 * the normal scroll handling.
 */
package com.melrinia.tools.calendar.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 月カレンダーをスクロールするためのスクロールビュー
 * 
 */
public class MonthCalendarContainerView extends ScrollView {

    /**
     * Overscroll limit, in pixels, used whenever the view is not at the top.
     */
    private static final int MAX_OVER_SCROLL_Y = 5;
    
    public MonthCalendarContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        int deltaY = t - oldt;
        // Any vertical change, up or down, cancels the selection; horizontal changes alone do not.
        if (Math.abs(deltaY) > 0) {
            // 縦に動いてたら選択をキャンセル
            MonthCalendarView monthCalendarView = (MonthCalendarView) getChildAt(0);
            monthCalendarView.cancelSelection();
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // At scroll position 0 no vertical overscroll is allowed, so pulling down at the top does
        // not move the content.
        if (this.getScrollY() == 0) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, 0, isTouchEvent);
        } else {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, MAX_OVER_SCROLL_Y, isTouchEvent);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The context must be an Activity, otherwise the cast on the next line fails.
        getChildAt(0).onTouchEvent(ev);
        ((Activity)getContext()).onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
