/*
 * Models one event as it is laid out on a calendar grid: its id, title, times, colours, display
 * type, row position and how many day cells it spans. origStart and origEnd, when set, take the
 * place of start and end for sorting and for the date text, and a non-null origStart marks a
 * multi-day label. The static helpers size a label for the rest of its week and sort labels with
 * all-day ones first. isOverlap pads short events to MIN_DURATION minutes before it tests, and the
 * Parcelable pair copies the fields in one fixed order.
 */
package com.melrinia.tools.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class EventLabel implements Parcelable {

	public enum EventLabelType {
		NORMAL,
		VALIABLE,
		HIDDEN
	}

	public static Parcelable.Creator<EventLabel> CREATOR = new Parcelable.Creator<EventLabel>() {
		public EventLabel[] newArray(int size) {
			return new EventLabel[size];
		}

		public EventLabel createFromParcel(Parcel source) {
			return new EventLabel(source);
		}
	};

	/**
	 * A count of minutes. isOverlap treats any event shorter than this as 40 * 60 * 1000 =
	 * 2,400,000 ms long.
	 */
	public static final int MIN_DURATION = 40;

	/**
	 * Only weekStart 1 and 2 give a length; any other value yields 0. For 1, weekDay 3 gives 5.
	 * For 2, weekDay 2 gives 0 + 7 = 7 and weekDay 1 gives 1 + 0 = 1. The result never exceeds
	 * maxLabelLength.
	 */
	public static int calculateLabelLength(int maxLabelLength, int weekDay, int weekStart) {
		int result = 0;
		switch (weekStart) {
		case Calendar.SUNDAY:
			// Days from weekDay to Saturday inclusive: Sunday (1) gives 7 and Saturday (7) gives
			// 1.
			result = 8 - weekDay;
			break;
		case Calendar.MONDAY:
			// Days from weekDay to the next Sunday inclusive. Saturday (7) gives rest 2 and 2 / 8
			// = 0, so 2.
			int rest = (9 - weekDay) % 8;
			result = (9 - weekDay) / 8 + rest;
			break;
		default:
			break;
		}
		return Math.min(maxLabelLength, result);
	}

	public static void sortAscByStartDate(ArrayList<EventLabel> data) {
		// Sorts the list in place.
		Collections.sort(data, new EventLabelComparator());
	}

	private static class EventLabelComparator implements Comparator<EventLabel> {
		@Override
		public int compare(EventLabel lhs, EventLabel rhs) {
			int ret = 0;
			// Two timed labels are compared by their original start when one is set, else by their
			// start.
			if (!lhs.isAllDay() && !rhs.isAllDay()) {
				Date lhsStart = lhs.getOrigStart() == null ? lhs.getStart() : lhs.getOrigStart();
				Date rhsStart = rhs.getOrigStart() == null ? rhs.getStart() : rhs.getOrigStart();
				ret = lhsStart.compareTo(rhsStart);
			} else if (lhs.isAllDay() && !rhs.isAllDay()) {
				ret = -1;
			} else if (!lhs.isAllDay() && rhs.isAllDay()) {
				ret = 1;
			}
			// Equal starts, and any two all-day labels, fall back to eventId, which gives a total
			// order.
			if (ret == 0) {
				ret = Long.compare(lhs.getEventId(), rhs.getEventId());
			}
			return ret;
		}
	}

	private long eventId;
	private String title;
	private String resizedTitle;
	private Date start;
	private Date end;
	private Date origStart;
	private Date origEnd;
	private boolean allday;
	private int color;
	private int textColor;
	private EventLabelType type = EventLabelType.NORMAL;
	/**
	 * Stays Integer.MIN_VALUE until setPositionIndex is called.
	 */
	private int positionIndex = Integer.MIN_VALUE;
	private int labelLength = 1;

	public EventLabel() {
		// NOOP
	}

	/**
	 * Reads the fields in writeToParcel order. resizedTitle is not in the parcel and stays null.
	 * EventLabelType.valueOf throws IllegalArgumentException for a string that is not a constant
	 * name.
	 */
	private EventLabel(Parcel source) {
		this.eventId 		= source.readLong();
		this.title 			= source.readString();
		this.start = new Date(source.readLong());
		this.end   = new Date(source.readLong());
		this.origStart = (Date) source.readValue(Date.class.getClassLoader());
		this.origEnd   = (Date) source.readValue(Date.class.getClassLoader());
		this.allday = Boolean.valueOf(source.readString());
		this.color = source.readInt();
		this.textColor = source.readInt();
		this.type 	= EventLabelType.valueOf(source.readString());
		this.positionIndex 	= source.readInt();
		this.labelLength 	= source.readInt();
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDateText() {
		// A label without origStart shows times only, as in "9:05~10:30". One with origStart uses
		// "M/d H:mm" and falls back to end when origEnd is null. SimpleDateFormat uses the default
		// locale and time zone.
		Date dateA = (origStart == null) ? start : origStart;
		Date dateB = (origEnd == null) ? end : origEnd;
		String format = (origStart == null) ? "H:mm" : "M/d H:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(dateA) + "~" + sdf.format(dateB);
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

	public Date getOrigStart() {
		return origStart;
	}

	public void setOrigStart(Date origStart) {
		this.origStart = origStart;
	}

	public Date getOrigEnd() {
		return origEnd;
	}

	public void setOrigEnd(Date origEnd) {
		this.origEnd = origEnd;
	}
	
	public boolean isAllDay() {
		return allday;
	}

	public void setAllDay(boolean allday) {
		this.allday = allday;
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setResizedTitle(String resizedTitle) {
		this.resizedTitle = resizedTitle;
	}

	public String getResizedTitle() {
		return resizedTitle;
	}

	public EventLabelType getType() {
		return type;
	}

	public void setType(EventLabelType type) {
		this.type = type;
	}

	public int getPositionIndex() {
		return positionIndex;
	}

	public void setPositionIndex(int positionIndex) {
		this.positionIndex = positionIndex;
	}

	public int getLabelLength() {
		return labelLength;
	}

	public void setLabelLength(int labelLength) {
		this.labelLength = labelLength;
	}

	public boolean isMultiDayEventLabel() {
		return origStart != null;
	}

	public boolean isOverlap(EventLabel other) {
		long labelStart = getStart().getTime();
		long labelEnd   = getEnd().getTime();
		long otherStart = other.getStart().getTime();
		long otherEnd   = other.getEnd().getTime();
		// Pads either range to 40 minutes: 10:00-10:10 becomes 10:00-10:40 and so overlaps another
		// event starting at 10:30.
		if (labelEnd - labelStart < EventLabel.MIN_DURATION * 60 * 1000) {
			labelEnd = labelStart + EventLabel.MIN_DURATION * 60 * 1000; 
		}
		if (otherEnd - otherStart < EventLabel.MIN_DURATION * 60 * 1000) {
			otherEnd = otherStart + EventLabel.MIN_DURATION * 60 * 1000; 
		}
		// The three tests catch the other's start inside this label, the other's end inside it, or
		// this label inside the other. Ends are exclusive, so 10:00-11:00 and 11:00-12:00 pass
		// none of them and do not overlap.
		return (labelStart <= otherStart && labelEnd > otherStart)
				|| (labelStart < otherEnd && labelEnd >= otherEnd)
				|| (labelStart >= otherStart && labelEnd <= otherEnd);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * start and end are written via getTime, so they must be non-null here. origStart and origEnd
	 * may be null and are read back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.eventId);
		dest.writeString(this.title);
		dest.writeLong(this.start.getTime());
		dest.writeLong(this.end.getTime());
		dest.writeValue(this.origStart);
		dest.writeValue(this.origEnd);
		dest.writeString(Boolean.toString(this.allday));
		dest.writeInt(this.color);
		dest.writeInt(this.textColor);
		dest.writeString(this.type.name());
		dest.writeInt(this.positionIndex);
		dest.writeInt(this.labelLength);
	}
}
