/*
 * Scrolls a day calendar vertically, also passing each touch to its DayCalendarView child, and can
 * centre the view on the current time.
 */
package com.melrinia.tools.calendar.ui.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DayCalendarContainerView extends ScrollView {

    public DayCalendarContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The child's result is ignored, so the child sees each touch and scrolling still happens.
        getChildAt(0).onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    public void scrollToCurrentTime() {
        post(new Runnable() {
            @Override
            public void run() {

                DayCalendarView dayCalendarView = (DayCalendarView) getChildAt(0);
                int clockY = (int) dayCalendarView.getCurrentTimePosY();

                int h = getHeight();
                // Posted so layout has set the height; subtracting half centres the time line:
                // clockY 900, height 600 scrolls to 600.
                clockY -= h/2;

                scrollTo(0, clockY);
            }
        });

    }

}
