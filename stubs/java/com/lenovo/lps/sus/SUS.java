package com.lenovo.lps.sus;

import android.content.Context;

/**
 * Stand-in for the app-update service (served by no registry here). A check marks itself started
 * and finds no new version, so nothing is downloaded or installed.
 */
public class SUS {

	private static boolean updateStarted;
	private static String appKey;
	private static String channel;

	public static void setDebugModeFlag(boolean debug) {
	}

	public static boolean isVersionUpdateStarted() {
		return updateStarted;
	}

	public static void AsyncStartVersionUpdateByAppKey(Context context, String key, int versionCode, String appChannel) {
		updateStarted = true;
		appKey = key;
		channel = appChannel;
	}

	/** The app key of the check last started. */
	public static String getAppKey() {
		return appKey;
	}

	/** The channel of the check last started. */
	public static String getChannel() {
		return channel;
	}
}
