/*
 * Thin wrapper over one named private SharedPreferences file. Writes pick the typed setter from
 * the value's runtime class and commit at once; reads are overloads chosen by the static type of
 * the default value.
 */
package com.galnotec.lenovolbg.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

	public static final String GIKOO_FLOW_PREFERENCE = "gikoo_flow_preference";
	public static final String LOGIN_IS_FIRST_KEY = "first_login_pref";
	public static final String ZIP_HAS_UPDATE_KEY = "zip_has_update";
	public static final String ZIP_VERSION_KEY = "zip_version_key";

	private SharedPreferences preference = null;

	public PrefManager(Context context, String prefName) {
		preference = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	/**
	 * Each write commits synchronously; values of any other type, such as Double or null, are
	 * dropped with no error.
	 */
	public void putPreference(String key, Object value) {
		if (value instanceof String) {
			preference.edit().putString(key, (String) value).commit();
		} else if (value instanceof Boolean) {
			preference.edit().putBoolean(key, (Boolean) value).commit();
		} else if (value instanceof Float) {
			preference.edit().putFloat(key, (Float) value).commit();
		} else if (value instanceof Integer) {
			preference.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Long) {
			preference.edit().putLong(key, (Long) value).commit();
		}
	}

	public String getPreference(String key, String defValue) {
		return preference.getString(key, defValue);
	}

	public boolean getPreference(String key, boolean defValue) {
		return preference.getBoolean(key, defValue);
	}

	public float getPreference(String key, float defValue) {
		return preference.getFloat(key, defValue);
	}

	/**
	 * getPreference(key, 5) resolves here, while 5L picks the long version; reading a key stored
	 * under another type throws ClassCastException.
	 */
	public int getPreference(String key, int defValue) {
		return preference.getInt(key, defValue);
	}

	public long getPreference(String key, long defValue) {
		return preference.getLong(key, defValue);
	}
}
