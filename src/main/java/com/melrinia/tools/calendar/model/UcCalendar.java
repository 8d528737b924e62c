/*
 * Carries one calendar's settings for display and sync: id, account and sync type, name, colours,
 * access level and whether its events sync. getColor prefers a custom colour over the default one,
 * and getSyncAccountKey joins type and account into a single key. The nested comparator orders
 * calendars by sync type, and the Parcelable pair passes every field in one fixed order.
 */
package com.melrinia.tools.calendar.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class UcCalendar implements Parcelable {

	public static final int ACL_READ = 200;
	public static final int ACL_EDITOR = 600;
	public static final int ACL_OWNER  = 700;

	public static final Parcelable.Creator<UcCalendar> CREATOR = new Parcelable.Creator<UcCalendar>() {
		public UcCalendar[] newArray(int size) {
			return new UcCalendar[size];
		}

		public UcCalendar createFromParcel(Parcel source) {
			return new UcCalendar(source);
		}
	};

	/**
	 * Puts calendars whose syncType ends with the suffix tested below ahead of all others.
	 */
	public static class CalendarComparator implements Comparator<UcCalendar> {

		@Override
		public int compare(UcCalendar lhs, UcCalendar rhs) {
			int ret = 0;
			// Returns 0 for two calendars on the same side, so a stable sort such as
			// Collections.sort keeps their incoming order. A null syncType throws
			// NullPointerException.
			if (lhs.getSyncType().endsWith("com.google")
					&& !rhs.getSyncType().endsWith("com.google")) {
				ret = -1;
			} else if (!lhs.getSyncType().endsWith("com.google")
					&& rhs.getSyncType().endsWith("com.google")) {
				ret = 1;
			}
			return ret;
		}
	}
	

	private int id;
	private String syncAccount;
	private String syncType;
	private String displayName;
	private int defaultColor;
	private int customColor;
	/**
	 * White until it is set or read from a parcel.
	 */
	private int textColor = Color.WHITE;
	private int accessLevel;
	private boolean syncEvents;

	public UcCalendar() {
		// NOOP
	}

	/**
	 * Reads in writeToParcel order, which is not declaration order. syncEvents travels as the text
	 * of a boolean.
	 */
	private UcCalendar(Parcel source) {
		this.id 	  	 = source.readInt();
		this.displayName = source.readString();
		this.defaultColor= source.readInt();
		this.customColor = source.readInt();
		this.textColor = source.readInt();
		this.accessLevel = source.readInt();
		this.syncAccount = source.readString();
		this.syncType    = source.readString();
		this.syncEvents  = Boolean.valueOf(source.readString());
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getColor() {
		// 0 stands for no custom colour, so a custom value of 0 (transparent black) falls through
		// to the default.
		if (customColor != 0) {
			return customColor;
		} else {
			return defaultColor;
		}
	}

	public int getDefaultColor() {
		return defaultColor;
	}

	public void setDefaultColor(int defaultColor) {
		this.defaultColor = defaultColor;
	}

	public int getCustomColor() {
		return customColor;
	}

	public void setCustomColor(int customColor) {
		this.customColor = customColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public String getSyncAccount() {
		return syncAccount;
	}

	public void setSyncAccount(String syncAccount) {
		this.syncAccount = syncAccount;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public boolean isSyncEvents() {
		return syncEvents;
	}

	public void setSyncEvents(boolean syncEvents) {
		this.syncEvents = syncEvents;
	}

	public String getSyncAccountKey() {
		// Type "T" and account "A" give "T:A", and a null part appears as "null".
		return syncType + ":" + syncAccount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.displayName);
		dest.writeInt(this.defaultColor);
		dest.writeInt(this.customColor);
		dest.writeInt(this.textColor);
		dest.writeInt(this.accessLevel);
		dest.writeString(this.syncAccount);
		dest.writeString(this.syncType);
		dest.writeString(Boolean.toString(this.syncEvents));
	}
}
