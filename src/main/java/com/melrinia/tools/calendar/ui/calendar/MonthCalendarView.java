package com.melrinia.tools.calendar.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarDataSource;
import com.melrinia.tools.calendar.Holiday;
import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.Rokuyo;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;

import java.util.Calendar;
import java.util.List;

/**
 * 月ごとの予定を表示するカレンダー
 *
 * The weeks needed by the month fill the visible height of the parent scroll view; cells of the
 * neighbouring months fill the first and last week.
 */
public class MonthCalendarView extends View {

    private int year;
    private int month;

    /**
     * Dates of the cells, row by row from the week's first column.
     */
    private DateInfo[] cellDates = new DateInfo[0];
    private int rowCount;

    private float cellWidth;
    private float cellHeight;

    /**
     * Extra height below the grid, so the calendar can scroll above the event list.
     */
    private int scrollOffset;

    private float dispDensity;
    private float headerHeight;
    private float labelHeight;

    private int startDayOfWeek;
    private boolean rokuyoVisible;

    private DateInfo selectedDate;

    /**
     * The cell touched down; a scroll clears it through cancelSelection so no tap follows.
     */
    private DateInfo pressedDate;
    private PointF touchDownPoint;

    private Paint gridLine = new Paint();
    private Paint selectedRect = new Paint();
    private Paint dayText = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint rokuyoText = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint eventRect = new Paint();
    private Paint eventText = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    private MonthCalendarListener listener;

    private CalendarDataSource dataSource;

    private GestureDetector gestureDetector = new GestureDetector(getContext(), new MonthCalendarGestureListener());

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        dispDensity = getResources().getDisplayMetrics().density;
        gridLine.setColor(Color.LTGRAY);
        gridLine.setStrokeWidth(1f);
        selectedRect.setColor(Color.LTGRAY);
        dayText.setTextSize(dip(12));
        rokuyoText.setTextSize(dip(9));
        rokuyoText.setColor(Color.GRAY);

        loadSettings();
    }

    private void loadSettings() {

        AppSettings settings = AppSettings.getInstance(getContext());
        startDayOfWeek = settings.getStartDayOfWeek();
        rokuyoVisible = settings.isRokuyoVisible();
        float scale = settings.getEventCharacterSize().getScale();
        headerHeight = dip(18);
        labelHeight = dip(15) * scale;
        eventText.setTextSize(dip(10) * scale);
    }

    /**
     * Shows the month; month is 1-based.
     */
    public void setYearMonth(int year, int month) {

        this.year = year;
        this.month = month;

        // 先頭列の曜日（日曜始まりなら1、月曜始まりなら2）まで戻る
        int firstColumn = (startDayOfWeek == AppSettings.START_DAY_OF_WEEK_MONDAY) ? Calendar.MONDAY : Calendar.SUNDAY;
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        int lead = (cal.get(Calendar.DAY_OF_WEEK) - firstColumn + 7) % 7;
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        rowCount = (lead + days + 6) / 7;

        cal.add(Calendar.DAY_OF_MONTH, -lead);
        cellDates = new DateInfo[rowCount * 7];
        for (int i = 0; i < cellDates.length; i++) {
            cellDates[i] = new DateInfo(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        requestLayout();
        invalidate();
    }

    /**
     * Reads the week start, rokuyo and character size again after a settings change.
     */
    public void reLayout() {

        loadSettings();
        setYearMonth(year, month);
    }

    public void highlightDay(DateInfo date) {
        this.selectedDate = date;
        invalidate();
    }

    public DateInfo getSelectedDate() {
        return selectedDate;
    }

    public DateInfo getFirstDateOfMonth() {
        return new DateInfo(year, month, 1);
    }

    public float getCellHeight() {
        return cellHeight;
    }

    /**
     * Label rows that fit below the day number of a cell.
     */
    public int getMaxEventLabelNum() {
        return Math.max(0, (int) ((cellHeight - headerHeight) / labelHeight));
    }

    public void offsetForScroll(int listHeight) {
        scrollOffset = listHeight;
        requestLayout();
    }

    public void resetOffsetForScroll() {
        scrollOffset = 0;
        requestLayout();
    }

    public void cancelSelection() {
        pressedDate = null;
    }

    /**
     * colors[4] (the header colour) marks the selected day.
     */
    public void applyTheme(int[] colors) {
        selectedRect.setColor(colors[4]);
        invalidate();
    }

    public void setMonthCalendarListener(MonthCalendarListener listener) {
        this.listener = listener;
    }

    public void setCalendarDataSource(CalendarDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The scroll view passes its own height even with an UNSPECIFIED spec; the weeks share it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        cellWidth = width / 7f;
        float newCellHeight = rowCount > 0 ? (float) height / rowCount : 0;
        setMeasuredDimension(width, height + scrollOffset);

        if (newCellHeight != cellHeight) {
            cellHeight = newCellHeight;
            if (listener != null) {
                listener.cellHeightChanged();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int maxLabelNum = getMaxEventLabelNum();
        FontMetrics dayMetrics = dayText.getFontMetrics();
        FontMetrics eventMetrics = eventText.getFontMetrics();

        for (int row = 0; row < rowCount; row++) {
            float top = row * cellHeight;

            // 日付・六曜（週の先頭列から順に）
            for (int col = 0; col < 7; col++) {
                DateInfo date = cellDates[row * 7 + col];
                float left = col * cellWidth;

                if (selectedDate != null && selectedDate.isSameDate(date)) {
                    canvas.drawRect(left, top, left + cellWidth, top + cellHeight, selectedRect);
                }

                dayText.setColor(dayColor(date));
                // Cells of the neighbouring months are drawn faded.
                if (date.getMonth() != month) {
                    dayText.setAlpha(0x60);
                }
                float baseY = top + dip(3) - dayMetrics.ascent;
                canvas.drawText(String.valueOf(date.getDay()), left + dip(4), baseY, dayText);

                if (rokuyoVisible) {
                    String rokuyo = Rokuyo.getRokuyoName(date);
                    canvas.drawText(rokuyo, left + cellWidth - rokuyoText.measureText(rokuyo) - dip(2), baseY, rokuyoText);
                }
            }

            // 予定ラベル: the data source assigns rows in the order the days of a week are asked for
            for (int col = 0; col < 7; col++) {
                if (dataSource == null) break;
                List<EventLabel> labels = dataSource.getEventLabelsOfDate(cellDates[row * 7 + col]);
                if (labels == null) continue;

                for (EventLabel label : labels) {
                    int index = label.getPositionIndex();
                    if (label.getType() == EventLabel.EventLabelType.HIDDEN || index < 0 || index >= maxLabelNum) {
                        continue;
                    }
                    float left = col * cellWidth + dip(1);
                    float right = Math.min(col + label.getLabelLength(), 7) * cellWidth - dip(1);
                    float labelTop = top + headerHeight + index * labelHeight;
                    float labelBottom = labelTop + labelHeight - dip(1);

                    eventRect.setColor(label.getColor());
                    canvas.drawRect(left, labelTop, right, labelBottom, eventRect);

                    // The title is cut at the right edge of its bar.
                    canvas.save();
                    canvas.clipRect(left, labelTop, right, labelBottom);
                    eventText.setColor(label.getTextColor());
                    float textY = labelTop + (labelHeight - dip(1) - eventMetrics.ascent - eventMetrics.descent) / 2;
                    canvas.drawText(label.getTitle(), left + dip(2), textY, eventText);
                    canvas.restore();
                }
            }

            canvas.drawLine(0, top, getWidth(), top, gridLine);
        }

        for (int col = 1; col < 7; col++) {
            canvas.drawLine(col * cellWidth, 0, col * cellWidth, rowCount * cellHeight, gridLine);
        }
    }

    /**
     * The same colours as the day view's header: holidays and Sundays red, Saturdays blue.
     */
    private int dayColor(DateInfo date) {

        if (Holiday.isHoliday(date.toYMDStr()) || date.getWeekDay() == Calendar.SUNDAY) {
            return getResources().getColor(R.color.sunday_text);
        } else if (date.getWeekDay() == Calendar.SATURDAY) {
            return getResources().getColor(R.color.saturday_text);
        }
        return getResources().getColor(R.color.day_text);
    }

    /**
     * The date of the cell at a point of the view's content.
     */
    private DateInfo dateAt(float x, float y) {

        if (cellWidth <= 0 || cellHeight <= 0) return null;
        int col = Math.min(6, Math.max(0, (int) (x / cellWidth)));
        int row = (int) (y / cellHeight);
        if (row < 0 || row >= rowCount) return null;
        return cellDates[row * 7 + col];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent scroll view forwards its touches in its own coordinates, so its scroll is
        // added to find the cell.
        gestureDetector.onTouchEvent(event);
        float scrollY = ((View) getParent()).getScrollY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownPoint = new PointF(event.getX(), event.getY());
            pressedDate = dateAt(event.getX(), event.getY() + scrollY);
            break;
        case MotionEvent.ACTION_UP:
            // タップ: a move under 50 raw pixels, as in the day view
            if (pressedDate != null && Math.abs(touchDownPoint.x - event.getX()) < 50
                    && Math.abs(touchDownPoint.y - event.getY()) < 50) {
                selectedDate = pressedDate;
                invalidate();
                if (listener != null) {
                    listener.dateSelected(pressedDate);
                }
            }
            pressedDate = null;
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }

    private class MonthCalendarGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A long press on a cell adds an event on that date; the tap is then dropped.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null && pressedDate != null) {
                listener.gestureAddEventAt(pressedDate);
            }
            pressedDate = null;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            double xDiff = Math.abs(e2.getX() - e1.getX());
            double yDiff = Math.abs(e2.getY() - e1.getY());
            // As in the day view: mostly horizontal, over 100 px and faster than 500 px/s.
            if (listener != null && xDiff > yDiff && xDiff > 100 && Math.abs(velocityX) > 500) {
                pressedDate = null;
                if (velocityX > 0) {
                    listener.onFlingRight();
                } else {
                    listener.onFlingLeft();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    private float dip(float num) {
        return num * dispDensity;
    }
}
