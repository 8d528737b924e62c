/*
 * Holds one colour entry with its key, type and the name and type of its account, plus a static
 * helper that darkens a colour.
 */
package com.melrinia.tools.calendar.model;

import android.graphics.Color;

public class UcColors {
	
	public static int colorBrightnessAdjustment(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Scales the HSV value by 0.88, so 1.0 becomes 0.88 while hue and saturation stay.
		// HSVToColor(float[]) returns an opaque colour, so any alpha in the input is lost.
		hsv[2] *= 0.88f;
		return Color.HSVToColor(hsv);
	}

	private int color;
	private String colorKey;
	private int colorType;
	private String accountName;
	private String accountType;

	public UcColors() {
		// NOOP
	}

	public UcColors(
			final int color,
			final String colorKey,
			final int colorType,
			final String accountName,
			final String accountType) {
		this.color = color;
		this.colorKey = colorKey;
		this.colorType = colorType;
		this.accountName = accountName;
		this.accountType = accountType;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getColorKey() {
		return colorKey;
	}

	public void setColorKey(String colorKey) {
		this.colorKey = colorKey;
	}

	public int getColorType() {
		return colorType;
	}

	public void setColorType(int colorType) {
		this.colorType = colorType;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

}
