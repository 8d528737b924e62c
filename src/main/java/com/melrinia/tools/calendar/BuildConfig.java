package com.melrinia.tools.calendar;

public final class BuildConfig {

	public final static String APPLICATION_ID = "com.melrinia.tools.calendar";

	public final static String BUILD_TYPE = "release";

	public final static boolean DEBUG = false;

	public final static int VERSION_CODE = 31010;

	public final static String VERSION_NAME = "1.14.1";
}
