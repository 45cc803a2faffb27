/*
 * Reads and writes user-info strings in one private preferences file; a key never written reads
 * back as an empty string, and each write is committed synchronously before returning.
 */
package com.galnotec.lenovolbg.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored user info: one private preferences file, a string per key.
 */
public class Preference {

	private static final String USER_INFO = "gikoo_user_info";

	public static String getUserInfo(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void setUserInfo(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
	}
}
