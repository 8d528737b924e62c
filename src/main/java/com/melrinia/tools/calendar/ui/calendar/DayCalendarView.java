/*
 * Draws one day as a timeline: 24 hour lines with labels in a left gutter, each timed event of the
 * set date as a rounded box with a darker date header and a wrapped title, and a line with an
 * arrow at the current time. Sizes come from the screen density, and onMeasure fixes the scale at
 * one density-pixel per minute. prepareOnDraw runs from onLayout and refresh; it fetches events
 * from the data source and turns them into EventDrawInfo entries, whose positions, widths and text
 * lines onDraw then only paints. Events that overlap in time are placed side by side in columns by
 * calculateLabelPosX and calculateLabelWidth, which rely on drawInfoList matching the timed-event
 * list index by index. Taps are hit-tested against the boxes and reported to the listener, and
 * horizontal flings are reported as left or right.
 */
package com.melrinia.tools.calendar.ui.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.CalendarDataSource;
import com.melrinia.tools.calendar.model.DateInfo;
import com.melrinia.tools.calendar.model.EventLabel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * 日ごとの予定を表示するカレンダー
 * 
 */
public class DayCalendarView extends View {

    /**
     * X where the hour lines, the current-time line and the event columns begin; the space to its
     * left holds the hour labels, and onMeasure sets it to the width of "00:00" plus 12dp.
     */
    private float hourLineStartX;

    /**
     * 時間の予定を分で割ったときの高さ
     */
    private float minuteHeight = 1.0f;

    /**
     * Current time as pixels below the 0:00 line, not counting paddingTop; it is captured in
     * onMeasure, so it only moves when the view is measured again.
     */
    private float currentTimePosY;

    /**
     * Gap above the 0:00 line that keeps the first hour label on screen, because each label's
     * baseline sits on its line; the measured height adds the same 20dp.
     */
    private float paddingTop;

    /**
     * 画面の密度
     */
    private float dispDensity;

    /**
     * 時間線のペイント
     */
    private Paint hourLine = new Paint();

    /**
     * 時間ラベルのペイント
     */
    private Paint hourLbl = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * 現在時間線のペイント
     */
    private Paint currentTime = new Paint();

    /**
     * 予定ラベル背景矩形のペイント
     */
    private Paint eventRect = new Paint();

    /**
     * 予定ラベルテキストのペイント
     */
    private Paint eventText = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * 予定ラベル日付のペイント
     */
    private Paint eventDate = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * 現在時間の矢印
     */
    private Path currentTimePath = new Path();

    /**
     * Initial colours, which only the constructor copies into the paints, so changing these fields
     * later does not change drawing.
     */
    private int colorHourLine = Color.LTGRAY;
    private int colorHourLbl = Color.GRAY;
    private int colorCurrentTime = Color.RED;
    private int colorEventLabel = Color.GRAY;
    private int colorEventText = Color.WHITE;

    /**
     * Label text indexed by hour of day; onDraw reads all 24 entries.
     */
    String[] hourLbls = new String[] { "0:00", "1:00", "2:00", "3:00", "4:00", "5:00",
            "6:00", "7:00", "8:00", "9:00", "10:00", "11:00", "12:00", "13:00",
            "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00",
            "21:00", "22:00", "23:00" };

    /**
     * 予定ラベルマージン
     */
    private float eventLabelPadding;

    /**
     * 予定ラベル外マージン
     */
    private float eventlabelMargin;

    // 日付情報
    private DateInfo dateInfo;

    /**
     * Set on ACTION_DOWN and compared with the up point on ACTION_UP to tell a tap from a drag.
     */
    private PointF touchDownPoint;

    private PointF touchUpPoint;

    /**
     * Receives event selections and flings; while it is null both are ignored.
     */
    private DayCalendarListener listener;

    /**
     * Built in a field initializer, which Java runs after the View constructor, so getContext() is
     * already available here; onTouchEvent feeds it every event.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new DayCalendarGestureListener());
    
    private CalendarDataSource dataSource;

    /**
     * One entry per timed event, in the same order as the timed-event list built in prepareOnDraw;
     * the layout helpers pair the two lists by index.
     */
    private List<EventDrawInfo> drawInfoList = new ArrayList<EventDrawInfo>();

    /**
     * Converts all dp sizes with the display density and applies the initial colours and stroke
     * widths to the paints; text sizes are only set later, in onMeasure.
     */
    public DayCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 画面密度
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // dip() multiplies by this value, so it must be set before the dip calls below.
        dispDensity = metrics.density;
        paddingTop = dip(20);
        eventLabelPadding = dip(3);
        eventlabelMargin = dip(1);

        // 時間線ペイントを設定
        hourLine.setColor(colorHourLine);
        hourLine.setStrokeWidth(1f);
        // 時間ラベルを設定
        hourLbl.setColor(colorHourLbl);
        hourLbl.setTypeface(Typeface.DEFAULT_BOLD);
        // 現在時間を設定
        currentTime.setColor(colorCurrentTime);
        currentTime.setStrokeWidth(dip(1));
        // 予定ラベル矩形を設定
        eventRect.setColor(colorEventLabel);
        eventRect.setStrokeWidth(1f);
        // 予定ラベル文字を設定
        eventText.setColor(colorEventText);
        // 予定ラベル日付を設定
        eventDate.setColor(colorEventText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // At density 1 this is one pixel per minute, so a day is 1440 × density pixels tall; at
        // density 2 that gives 2880 px plus 40 px of top gap.
        minuteHeight = 1.0f * dispDensity;
        // The width is taken from the spec whatever its mode, while the height ignores the spec
        // and is the day height plus the 20dp top gap.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),(int)(minuteHeight * 60 * 24 + dip(20)));
        // 時間ラベルの文字サイズを決定
        hourLbl.setTextSize(minuteHeight * 60 * 0.25f);
        // 十分のっけられる時間間隔部分の幅を計算
        hourLineStartX = hourLbl.measureText("00:00") + dip(12);

        // 現在時間を設定
        Calendar calendar = Calendar.getInstance();
        // Minutes since midnight on the device clock, times minuteHeight; for example, 14:30 at
        // density 2 gives 870 × 2 = 1740.
        currentTimePosY = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * minuteHeight;
        
        AppSettings appSettings = AppSettings.getInstance(getContext());
        AppSettings.EventCharacterSize eventCharacterSize = appSettings.getEventCharacterSize();
        // The event title text is 12dp and the date header is 12.6dp, each scaled by the
        // character-size setting.
        eventText.setTextSize(minuteHeight * 60 * 0.20f * eventCharacterSize.getScale());
        eventDate.setTextSize(minuteHeight * 60 * 0.21f * eventCharacterSize.getScale());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The boxes are rebuilt on every layout because the column widths use getWidth(), which is
        // only known once the view has been laid out.
        prepareOnDraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 時間線を描画
        for (int i = 0; i < 24; i++) {
            // Hour i lies i × 60 minutes below the top gap; lines are drawn for 0:00 through 23:00
            // only.
            float posY = i * 60 * minuteHeight + paddingTop;
            canvas.drawLine(hourLineStartX, posY, getWidth(), posY, hourLine);
        }
        // 時間ラベルを描画
        for (int i = 0; i < 24; i++) {
            float posX = dip(8);
            float posY = i * 60 * minuteHeight + paddingTop;
            // The label's baseline is the hour line itself, so the text sits just above the line.
            canvas.drawText(hourLbls[i], posX, posY, hourLbl);
        }

        // 予定ラベルを描画
        if (this.drawInfoList != null) {
            // Metrics are read once per frame because every label uses the same two paints.
            FontMetrics headerMetrics = eventDate.getFontMetrics();
            FontMetrics metrics = eventText.getFontMetrics();
            for (EventDrawInfo drawInfo : drawInfoList) {
                // 予定矩形描画
                float radius = dip(3);
                // The shared eventRect paint is recoloured for each label: the body gets the event
                // colour, then the header band is drawn over the top of the box in a darker shade.
                this.eventRect.setColor(drawInfo.getColor());
                canvas.drawRoundRect(drawInfo.getLabelRect(), radius, radius, this.eventRect);

                // ヘッダー描画
                this.eventRect.setColor(drawInfo.getColor2());
                canvas.drawRoundRect(drawInfo.getHeaderRect(), radius, radius, this.eventRect);


                // 左マージン
                float posX = drawInfo.getPosX() + this.eventLabelPadding;
                // 日付
                float posY =  drawInfo.getPosY() - headerMetrics.ascent + this.eventLabelPadding;
                this.eventDate.setColor(drawInfo.getTextColor());
                // Header baseline: the box top, plus the ascent height (ascent is negative, hence
                // the minus), plus one padding.
                canvas.drawText(drawInfo.getHeaderText(), posX, posY, this.eventDate);


                // 予定描画
                for (int i = 0; i < drawInfo.getBodyText().size(); i++) {
                    posY = drawInfo.getPosY() - metrics.ascent + 2 * this.eventLabelPadding - (i + 1) * metrics.ascent * 1.3f;
                    String text = drawInfo.getBodyText().get(i);
                    this.eventText.setColor(drawInfo.getTextColor());
                    canvas.drawText(text, posX, posY, this.eventText);
                }


            }
        }

        // 現在時間を描画
        float timePosY = this.currentTimePosY + this.paddingTop;
        // The line starts at the gutter edge; the path below adds a triangle whose tip touches
        // that point.
        canvas.drawLine(this.hourLineStartX, timePosY, getWidth(), timePosY, currentTime);
        this.currentTimePath.moveTo(this.hourLineStartX, timePosY);
        // The triangle's base lies a quarter of the gutter width back from the tip, and the
        // triangle reaches one eighth of the gutter width above and below the line; with a 96 px
        // gutter the base is at x = 72, 12 px above and below.
        this.currentTimePath.lineTo(this.hourLineStartX - this.hourLineStartX / 4, timePosY - this.hourLineStartX / 8);
        this.currentTimePath.lineTo(this.hourLineStartX - this.hourLineStartX / 4, timePosY + this.hourLineStartX / 8);
        this.currentTimePath.lineTo(this.hourLineStartX, timePosY);
        canvas.drawPath(this.currentTimePath, currentTime);
        // The path is a reused field, so it is reset after drawing; without the reset each frame
        // would add another triangle.
        this.currentTimePath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event so it can detect flings; the tap handling below runs
        // independently of it.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownPoint = new PointF(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            touchUpPoint = new PointF(event.getX(), event.getY());
            // A tap is a down and an up that are less than 50 px apart on both axes; down (100,
            // 200) with up (130, 240) counts, up (160, 200) does not.
            if (Math.abs(touchDownPoint.x - touchUpPoint.x) < 50 && Math.abs(touchDownPoint.y - touchUpPoint.y) < 50) {
                // タップ
                DayCalendarContainerView scrollView = (DayCalendarContainerView)getParent();
                // The parent must be a DayCalendarContainerView or the cast fails; its scroll
                // offset is added to y before the point is tested against the boxes.
                PointF tapPoint = new PointF(touchUpPoint.x, touchUpPoint.y + scrollView.getScrollY());
                for (EventDrawInfo eventDrawInfo : this.drawInfoList) {
                    // Every box containing the point is reported, so boxes that overlap on screen
                    // can produce more than one call.
                    if (eventDrawInfo.hitTest(tapPoint)) {
                        // タップ座標が予定ラベルに含まれていたら、選択イベントを投げる
                        if (this.listener != null) {
                            this.listener.eventSelected(eventDrawInfo.getEventId(), dateInfo);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);

    }

    /**
     * 再描画指示
     */
    public void refresh() {
        // Rebuilds the boxes from the data source before invalidating; drawing alone never fetches
        // events again, so call this after changing the date or the data source.
        prepareOnDraw();
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        // The state is a Bundle holding the sizing fields, with the superclass state stored under
        // "parent".
        Bundle ss = new Bundle();
        ss.putFloat("minuteHeight", minuteHeight);
        ss.putFloat("hourLineStartX", hourLineStartX);
        ss.putFloat("paddingTop", paddingTop);
        ss.putFloat("dispDensity", dispDensity);
        ss.putFloat("eventLabelPadding", eventLabelPadding);
        ss.putFloat("eventlabelMargin", eventlabelMargin);
        ss.putParcelable("parent", superState);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the Bundle produced by onSaveInstanceState; the event boxes are not
        // saved and are rebuilt by the next layout.
        Bundle ss = (Bundle) state;
        minuteHeight = ss.getFloat("minuteHeight");
        hourLineStartX = ss.getFloat("hourLineStartX");
        paddingTop = ss.getFloat("paddingTop");
        dispDensity = ss.getFloat("dispDensity");
        this.eventLabelPadding = ss.getFloat("eventLabelPadding");
        this.eventlabelMargin = ss.getFloat("eventlabelMargin");
        super.onRestoreInstanceState(ss.getParcelable("parent"));
    }

    /**
     * 描画の準備をする
     */
    private void prepareOnDraw() {

        // Cleared first, so with no data source, no date or no events the view draws no boxes.
        this.drawInfoList.clear();

        // 予定データ取得
        List<EventLabel> eventLabels = null;
        if (this.dataSource != null && this.dateInfo != null) {
            eventLabels = this.dataSource.getEventLabelsOfDate(dateInfo);
        }

        // 各予定ラベルの矩形やテキストを用意する
        if (eventLabels != null) {
            // 終日予定以外の予定のみを選択
            List<EventLabel> timedEventLabels = new ArrayList<EventLabel>();
            for (EventLabel eventLabel : eventLabels) {
                // All-day events are left out; only timed events get a box.
                if (eventLabel.isAllDay() == false) {
                    timedEventLabels.add(eventLabel);
                }
            }

            // 表示する予定ラベル情報を用意
            this.drawInfoList = new ArrayList<DayCalendarView.EventDrawInfo>(timedEventLabels.size());
            FontMetrics headerMetrics = eventDate.getFontMetrics();
            // Header band height: the ascent height of the date text plus padding above and below.
            float headerHeight = headerMetrics.ascent * (-1) + eventLabelPadding * 2;
            // Boxes are never shorter than 40 minutes' worth of height; the margins are subtracted
            // later, after this minimum is applied.
            float minimumLabelHeight = this.minuteHeight * 40;
            for (EventLabel timedEvent : timedEventLabels) {
                EventDrawInfo drawInfo = new EventDrawInfo();
                drawInfo.setEventId(timedEvent.getEventId());
                drawInfo.setStart(timedEvent.getStart());
                drawInfo.setEnd(timedEvent.getEnd());
                // Placeholder width: the first calculateLabelPosX pass uses it to push overlapping
                // boxes apart in 100 px steps, so calculateLabelWidth can count columns by their X
                // positions.
                drawInfo.setWidth(100f);
                drawInfo.setColor(timedEvent.getColor());
                drawInfo.setTextColor(timedEvent.getTextColor());
                // 0:00からの時間を計算して、何分かをグローバル縮尺率をかけて高さとする
                Date startDate = timedEvent.getStart();
                // ローカル時間にする
                long startTime = startDate.getTime() + TimeZone.getDefault().getOffset(startDate.getTime());
                // Adds the default time zone's offset at that instant and keeps the remainder of a
                // day, giving milliseconds since local midnight; 00:30 UTC with a +9 h offset
                // gives 09:30, which is minute 570, so posY = 570 × minuteHeight + paddingTop.
                long startTimeDaily = startTime % (1000 * 60 * 60 * 24);
                int startMinute = (int) (startTimeDaily / (60 * 1000));
                drawInfo.setPosY(startMinute * this.minuteHeight + this.paddingTop);
                // 0:00からの時間を計算して、何分分かをグローバル縮尺率をかけて長さとする
                Date endDate = timedEvent.getEnd();
                long time = endDate.getTime() - startDate.getTime();
                // The duration is end minus start in whole minutes, truncated, and it is not
                // limited to the end of the day.
                int minutes = (int) (time / (60 * 1000));
                float height = minutes * this.minuteHeight;
                // タップ反応範囲が小さくなるので、タップされやすいように、表示する時間が短い場合は矩形を大きくする
                height = height < minimumLabelHeight ? minimumLabelHeight : height;
                drawInfo.setLabelHeight(height);

                drawInfo.setHeaderHeight(headerHeight);

                drawInfoList.add(drawInfo);
            }

            // 計算した予定から、表示位置、サイズを算出する
            calculateLabelPosX(timedEventLabels);
            // Three passes: place columns using the 100 px placeholder, give each overlap group an
            // equal share of the width right of the gutter, then place again with the real widths,
            // so X becomes the gutter plus column × column width.
            calculateLabelWidth(timedEventLabels);
            calculateLabelPosX(timedEventLabels);

            // マージンをつける
            for (EventDrawInfo drawInfo : this.drawInfoList) {
                // Insets every box by the margin on all sides so neighbouring boxes do not touch;
                // the text fitting below uses these inset sizes.
                drawInfo.setPosX(drawInfo.getPosX() + eventlabelMargin);
                drawInfo.setPosY(drawInfo.getPosY() + eventlabelMargin);
                drawInfo.setWidth(drawInfo.getWidth() - eventlabelMargin * 2);
                drawInfo.setLabelHeight(drawInfo.getLabelHeight() - eventlabelMargin * 2);
            }
            // マージンをつけたサイズからから文字を描画するときの枠を算出
            for (int i = 0; i < timedEventLabels.size(); i++) {
                EventLabel evtLabel = timedEventLabels.get(i);
                // Index i pairs each event with its draw info, relying on drawInfoList having been
                // filled in timed-event order.
                EventDrawInfo eventDrawInfo = this.drawInfoList.get(i);
                String title = evtLabel.getTitle();
                // 描画するときの矩形内に文字が収まるように改行する
                ArrayList<String> list = new ArrayList<String>();
                StringBuilder tempBuilder = new StringBuilder(); 
                int index = 0;
                while (index < title.length()) {
                    String nextCh = title.substring(index, index + 1);
                    tempBuilder.append(nextCh);
                    // 矩形からあふれたら 
                    if (eventText.measureText(tempBuilder.toString()) > eventDrawInfo.getWidth() - eventLabelPadding * 2) {
                        // 一つ後戻りさせて保存
                        tempBuilder.deleteCharAt(tempBuilder.length() - 1);
                        // When adding a character makes the line wider than the box minus padding
                        // on both sides, the line is saved without that character and a new line
                        // starts with it.
                        list.add(tempBuilder.toString());
                        tempBuilder = new StringBuilder(nextCh);
                    }
                    index++;
                }
                // あふれた文字があれば保存する
                if (tempBuilder.length() > 0) {
                    // The last, partly filled line is kept as well.
                    list.add(tempBuilder.toString());
                }
                // 矩形縦幅より、文字をおける量が少なかったら、おけるだけ文字をおく
                FontMetrics metrics = eventText.getFontMetrics();
                // Number of lines that fit: the box height less one ascent and twice the padding,
                // divided by the line spacing of 1.3 × ascent, truncated; height 78, ascent −10
                // and padding 3 give (78 − 10 − 6) / 13 = 4.
                int lineCount = (int)((eventDrawInfo.getLabelHeight() + metrics.ascent - eventLabelPadding * 2)  / (metrics.ascent * (-1) * 1.3f));
                // Extra lines are dropped from the end; if the count is 0 or less, every line is
                // kept.
                if (lineCount < list.size() && lineCount > 0) {
                    int removeCount = list.size() - lineCount;
                    for (int j = 0; j < removeCount; j++) {
                        list.remove(list.size() - 1);
                    }
                }
                eventDrawInfo.setBodyText(list);

                // 日付も矩形に収まるように 
                title = evtLabel.getDateText();
                tempBuilder = new StringBuilder(); 
                index = 0;
                while (index < title.length()) {
                    String nextCh = title.substring(index, index + 1);
                    tempBuilder.append(nextCh);
                    // 矩形からあふれたら 
                    if (eventDate.measureText(tempBuilder.toString()) > eventDrawInfo.getWidth() - eventLabelPadding * 2) {
                        // 一つ後戻りさせる
                        tempBuilder.deleteCharAt(tempBuilder.length() - 1);
                        // The date header is never wrapped; it is cut at the first character that
                        // would overflow.
                        break;
                    }
                    index++;
                }
                eventDrawInfo.setHeaderText(tempBuilder.toString());
            }
        }
    }

    /**
     * 予定ラベルの横幅を表示時間が重複するなら減らして算出する
     * @param evtLabelsList 予定ラベル
     */
    private void calculateLabelWidth(List<EventLabel> evtLabelsList) {

        // Only boxes in the leftmost column start a group, and each group is every event linked to
        // that box through a chain of time overlaps.
        for (int i = 0; i < evtLabelsList.size(); i++) {
            EventDrawInfo eventDrawInfo = drawInfoList.get(i);
            // Exact float comparison works here because calculateLabelPosX assigns hourLineStartX
            // itself to any box it does not move.
            if (eventDrawInfo.getPosX() == hourLineStartX) {
                // 左端に表示されるなら重複を数える

                Set<EventLabel> eventSet = new HashSet<EventLabel>();
                eventSet.add(evtLabelsList.get(i));
                // 重複している予定を集める
                collectOverlapEvent(evtLabelsList, eventSet);

                // 予定の数から横幅を分割する
                List<EventDrawInfo> tempList = new ArrayList<DayCalendarView.EventDrawInfo>();
                // The group is sorted by start time and mapped back to draw infos by event id;
                // every draw info with a matching id is added.
                ArrayList<EventLabel> evtList = new ArrayList<EventLabel>(eventSet);
                EventLabel.sortAscByStartDate(evtList);
                for (EventLabel evtLbl : evtList) {
                    for (EventDrawInfo calcedEventInfo : this.drawInfoList) {
                        if (evtLbl.getEventId() == calcedEventInfo.getEventId()) {
                            tempList.add(calcedEventInfo);
                        }
                    }
                }
                // 予定の最大数を算出
                float posX = 0;
                // Columns are counted as the number of times X reaches a new maximum while walking
                // the group in start order; boxes at the gutter, gutter + 100 and gutter + 200
                // give 3.
                int columnCount = 0;
                for (EventDrawInfo evtInfo : tempList) {
                    if (evtInfo.getPosX() > posX) {
                        posX = evtInfo.getPosX();
                        columnCount++;
                    }
                }
                // 最大数で横幅割
                float width = getWidth() - this.hourLineStartX;
                // Every member of the group gets the same share; a 720 px view with a 96 px gutter
                // and 3 columns gives (720 − 96) / 3 = 208 px each.
                float columnWidth = width / columnCount;
                for (EventDrawInfo groupDrawInfo : tempList) {
                    groupDrawInfo.setWidth(columnWidth);
                }
            }
        }
    }

    /**
     * Adds to eventSet every event that isOverlap reports as overlapping any member, and repeats
     * until a pass adds nothing, so the set ends as the whole chain; if A overlaps B and B
     * overlaps C, all three join even when A and C do not overlap. Membership follows EventLabel
     * equality through the HashSet.
     */
    private void collectOverlapEvent(List<EventLabel> evtLabelsList, Set<EventLabel> eventSet) {

        int oldCount = eventSet.size();
        // 選択されている予定について、表示時間が重複する予定があれば追加する
        for (EventLabel candidate : evtLabelsList) {
            for (EventLabel memberEvent : eventSet) {
                if (memberEvent.isOverlap(candidate)) {
                    // リストに入れる
                    eventSet.add(candidate);
                    // Stops at the first matching member, since further matches would not change
                    // the result.
                    break;
                }
            }
        }

        // セットに追加した数が変わっていたら再帰
        if (oldCount != eventSet.size()) {
            collectOverlapEvent(evtLabelsList, eventSet);
        }
    }

    /**
     * 予定ラベルの位置を表示時間が重複するなら右にずらして算出する
     * @param evtLabelsList 予定ラベル
     */
    private void calculateLabelPosX(List<EventLabel> evtLabelsList) {
        // Each box starts at the gutter and is then pushed right past earlier overlapping boxes;
        // only boxes earlier in the list are considered, so the result depends on the list order.
        for (int i = 0; i < evtLabelsList.size(); i++) {
            drawInfoList.get(i).setPosX(this.hourLineStartX);
            offsetPosX(evtLabelsList, i);
        }
    }

    /**
     * Compares box i with each earlier box j that overlaps it in time; if both share an X, i moves
     * to j's right edge and the check starts over, until no earlier overlapping box shares its X.
     * With A 9–10, B 9:30–10:30, C 9:45–11 and width 100, A stays at the gutter, B moves to gutter
     * + 100, and C moves to + 100 past A and then to + 200 past B.
     */
    private void offsetPosX(List<EventLabel> evtLabelsList, int i) {
        EventLabel selectedEvent = evtLabelsList.get(i);
        // 選択された予定より前の予定について重複チェック
        EventDrawInfo calculatedDrawInfo = this.drawInfoList.get(i);
        for (int j = 0; j < i; j++) {
            EventLabel evt = evtLabelsList.get(j);
            EventDrawInfo evtDrawInfo = this.drawInfoList.get(j);
            if (selectedEvent.isOverlap(evt)) {
                // 重複しているなら、横にずらす
                if (calculatedDrawInfo.getPosX() == evtDrawInfo.getPosX()) {
                    calculatedDrawInfo.setPosX(evtDrawInfo.getPosX() + evtDrawInfo.getWidth());
                    offsetPosX(evtLabelsList, i);
                }
            }
        }
    }

    /**
     * Offset below the 0:00 line, excluding the top gap, as of the last measure.
     */
    public float getCurrentTimePosY() {
        return currentTimePosY;
    }
    
    public void applyTheme(int[] colors) {
    }

    public void setDayCalendarListener(DayCalendarListener listener) {
        this.listener = listener;
    }
    
    public void setCalendarDataSource(CalendarDataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * Only stores the date; the boxes are rebuilt on the next layout or refresh().
     */
    public void setDate(DateInfo dateInfo) {
        this.dateInfo = dateInfo;
    }

    /**
     * Turns horizontal flings into listener calls.
     */
    private class DayCalendarGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            double xDiff = Math.abs(e2.getX() - e1.getX());
            double yDiff = Math.abs(e2.getY() - e1.getY());
            // A fling counts when it moves further in x than in y, covers more than 100 px
            // horizontally and is faster than 500 px/s; positive velocity is reported as right and
            // negative as left.
            if (listener != null && xDiff > yDiff && xDiff > 100
                    && Math.abs(velocityX) > 500) {
                if (velocityX > 0) {
                    listener.onFlingRight();
                } else {
                    listener.onFlingLeft();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Converts dp to pixels; dip(20) at density 2.0 is 40.
     */
    private float dip(float num) {
        return num * dispDensity;
    }

    /**
     * Geometry, text and colours of one event box, filled by prepareOnDraw and read by onDraw and
     * onTouchEvent.
     */
    private static class EventDrawInfo implements Parcelable {

        private float posX;

        private float posY;

        private float width;

        private float height;

        private float headerHeight;

        private long eventId;

        private List<String> bodyText;

        private String headerText; // 日付

        private Date start;

        private Date end;

        private int color;

        private int textColor;

        private RectF headerRect;

        private RectF labelRect;

        public EventDrawInfo() {

        }

        public boolean hitTest(PointF point) {
            return getLabelRect().contains(point.x, point.y);
        }

        /**
         * Builds the rectangle on the first call and returns that same object afterwards, so
         * position or size changes made after the first call do not reach it; prepareOnDraw
         * creates fresh instances and finishes setting them before they are drawn.
         */
        public RectF getLabelRect() {
            if(labelRect == null) {
                labelRect = new RectF(posX, posY, posX + width, posY + height);
            }
            return labelRect;
        }

        /**
         * Cached the same way as getLabelRect, with the same left, top and width but only
         * headerHeight tall.
         */
        public RectF getHeaderRect() {
            if(headerRect == null) {
                headerRect = new RectF(posX, posY, posX + width, posY + headerHeight);
            }
            return headerRect;
        }

        public float getPosX() {
            return posX;
        }

        public void setPosX(float posX) {
            this.posX = posX;
        }

        public float getPosY() {
            return posY;
        }

        public void setPosY(float posY) {
            this.posY = posY;
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public float getLabelHeight() {
            return height;
        }

        public void setLabelHeight(float height) {
            this.height = height;
        }

        public float getHeaderHeight() {
            return headerHeight;
        }

        public void setHeaderHeight(float headerHeight) {
            this.headerHeight = headerHeight;
        }

        public long getEventId() {
            return eventId;
        }

        public void setEventId(long eventId) {
            this.eventId = eventId;
        }

        public List<String> getBodyText() {
            return bodyText;
        }

        public void setBodyText(List<String> bodyText) {
            this.bodyText = bodyText;
        }

        public Date getStart() {
            return start;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setHeaderText(String headerText) {
            this.headerText = headerText;
        }

        public String getHeaderText() {
            return this.headerText;
        }

        /**
         * Header shade: the colour's HSV value lowered by 0.10, for example from 0.80 to 0.70,
         * with hue and saturation kept.
         */
        public int getColor2() {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] -= 0.10f;
            return Color.HSVToColor(hsv);
        }

        public static Parcelable.Creator<EventDrawInfo> CREATOR = new Parcelable.Creator<EventDrawInfo>() {

            @Override
            public EventDrawInfo[] newArray(int size) {
                return new EventDrawInfo[size];
            }

            @Override
            public EventDrawInfo createFromParcel(Parcel source) {
                return new EventDrawInfo(source);
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the reads in the Parcel constructor; start and end must
            // be non-null, and textColor and the cached rectangles are not written.
            dest.writeFloat(this.posX);
            dest.writeFloat(this.posY);
            dest.writeFloat(this.width);
            dest.writeFloat(this.height);
            dest.writeFloat(this.headerHeight);
            dest.writeLong(this.eventId);
            dest.writeList(this.bodyText);
            dest.writeLong(this.start.getTime());
            dest.writeLong(this.end.getTime());
            dest.writeInt(this.color);
            dest.writeString(this.headerText);
        }

        /**
         * Reads the fields in the order writeToParcel wrote them; the rectangles are rebuilt
         * lazily from the restored values.
         */
        private EventDrawInfo(Parcel in) {
            this.posX = in.readFloat();
            this.posY = in.readFloat();
            this.width = in.readFloat();
            this.height = in.readFloat();
            this.headerHeight = in.readFloat();
            this.eventId = in.readLong();
            this.bodyText = in.readArrayList(EventDrawInfo.class.getClassLoader());
            this.start = new Date(in.readLong());
            this.end = new Date(in.readLong());
            this.color = in.readInt();
            this.headerText = in.readString();
        }
    }
}
