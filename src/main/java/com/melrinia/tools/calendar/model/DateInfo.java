/*
 * Holds one calendar day as year, month 1-12 and day-of-month, with the weekday and day-of-year
 * worked out once at construction from the default Calendar. The navigation methods go through
 * toDate, shift the result with Calendar.add and build a new instance, so year, month and day of
 * the receiver never change. The formatting methods take an Android Context to read string and
 * array resources, and they hand the date text to DateUtil. The Parcelable pair carries five ints
 * and rebuilds the text key, and leaves the cached Date to be computed again on demand.
 */
package com.melrinia.tools.calendar.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.Rokuyo;
import com.melrinia.tools.calendar.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class DateInfo implements Parcelable {

	public static Parcelable.Creator<DateInfo> CREATOR = new Parcelable.Creator<DateInfo>() {

		public DateInfo[] newArray(int size) {
			return new DateInfo[size];
		}

		public DateInfo createFromParcel(Parcel source) {
			return new DateInfo(source);
		}
	};

	/**
	 * Calendar.MONTH counts from 0, hence the +1 that keeps this class's month 1-based.
	 */
	public static DateInfo today() {
		Calendar cal = Calendar.getInstance();
		return new DateInfo(
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DAY_OF_MONTH)
				);
	}

	private int year;
	private int month;
	private int day;
	private int weekDay;
	private int dayOfYear;
	/**
	 * Filled lazily by toDate and not written to the parcel.
	 */
	private Date date;
	private String ymdStr;

	public DateInfo(final int year, final int month, final int day) {
		this.year = year;
		this.month = month;
		this.day = day;

		Calendar cal = Calendar.getInstance();
		// Calendar is lenient by default, so a month of 13 rolls into the next year for the
		// derived fields while year, month and day keep the values passed in. The current time of
		// day stays set, but only the weekday and day of year are read from it.
		cal.set(year, month -1, day);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
		this.weekDay = cal.get(Calendar.DAY_OF_WEEK);
		this.dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		StringBuilder str = new StringBuilder();
		// Not zero-padded: month 3 and day 5 give "...-3-5". The Parcel constructor builds the
		// same text, so both places must stay in step.
		str.append(year).append("-").append(month).append("-").append(day);
		this.ymdStr = str.toString();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getWeekDay() {
		return weekDay;
	}

	public int getDayOfYear() {
		return dayOfYear;
	}

	public String toYMDStr() {
		return ymdStr;
	}

	public Date toDate() {
		// Midnight local time of this day, computed once and cached, so callers get the same Date
		// instance on every call.
		if (date == null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			date = cal.getTime();
		}
		return date;
	}

	public String localizedYMDWRStr(Context c) {
		// Two spaces and the name from Rokuyo.getRokuyoName are added after the weekday form.
		return localizedYMDWStr(c) + "  " + Rokuyo.getRokuyoName(this);
	}

	public String localizedYMDWStr(Context c) {
		// The pattern comes from resources, so the date order follows the app's locale strings,
		// and the weekday is wrapped as " (name)".
		String ymdStr = c.getString(R.string.ymd_date_format);
		Date d = toDate();
		ymdStr = DateUtil.stringFromDate(d, ymdStr);
		String wdayStr = DateUtil.stringDayOfWeek(d, c.getResources());
		StringBuilder builder = new StringBuilder(ymdStr);
		builder.append(" (");
		builder.append(wdayStr);
		builder.append(")");
		return builder.toString();
	}

	public String localizedWeekDay(Context c) {
		Date d = toDate();
		return DateUtil.stringDayOfWeek(d, c.getResources());
	}

	public String localizedMonth(Context c) {
		// Month 1 reads index 0. The TypedArray is recycled before returning, as the platform
		// requires.
		TypedArray names = c.getResources().obtainTypedArray(R.array.month_short);
		String result = (String) names.getText(month - 1);
		names.recycle();
		return result;
	}

	public boolean isSameDate(DateInfo destDateInfo) {
		// Only the three stored fields are compared, and a null argument throws
		// NullPointerException.
		if (this.year == destDateInfo.year
				&& this.month == destDateInfo.month
				&& this.day == destDateInfo.day) {
			return true;
		}
		return false;
	}

	public boolean isSameMonth(DateInfo destDateInfo) {
		if (this.year == destDateInfo.year
				&& this.month == destDateInfo.month) {
			return true;
		}
		return false;
	}

	// 前の月を取得
	public DateInfo prevMonth() {
		// Calendar.add clamps the day to the length of the target month, so day 31 moved back from
		// month 3 lands on the last day of month 2.
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate());
		cal.add(Calendar.MONTH, -1);
		return new DateInfo(
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DAY_OF_MONTH)
		);
	}

	// 次の月を取得
	public DateInfo nextMonth() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate());
		// Day 31 of month 1 likewise becomes the last day of month 2.
		cal.add(Calendar.MONTH, 1);
		return new DateInfo(
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DAY_OF_MONTH)
		);
	}

	// 前の日を取得
	public DateInfo previousDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate());
		// Day steps cross month and year borders through Calendar: day 1 of month 1 goes to day 31
		// of month 12 of the year before.
		cal.add(Calendar.DATE, -1);
		return new DateInfo(
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DAY_OF_MONTH)
		);
	}

	// 次の日を取得
	public DateInfo nextDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate());
		cal.add(Calendar.DATE, 1);
		return new DateInfo(
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DAY_OF_MONTH)
		);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor exactly.
		dest.writeInt(this.year);
		dest.writeInt(this.month);
		dest.writeInt(this.day);
		dest.writeInt(this.weekDay);
		dest.writeInt(this.dayOfYear);
	}

	/**
	 * Reads the five ints in write order. date stays null until toDate is called.
	 */
	private DateInfo(Parcel source) {
		this.year 		= source.readInt();
		this.month 		= source.readInt();
		this.day 		= source.readInt();
		this.weekDay 	= source.readInt();
		this.dayOfYear 	= source.readInt();
		StringBuilder str = new StringBuilder();
		str.append(year).append("-").append(month).append("-").append(day);
		this.ymdStr = str.toString();
	}
}
