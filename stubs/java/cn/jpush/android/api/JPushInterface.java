package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client (the real SDK is served by no registry here). It keeps
 * the alias the app registers and answers the callback with status 0, as the service does on
 * success; no message is ever pushed.
 */
public class JPushInterface {

	private static boolean initialized;
	private static String alias;

	public static void init(Context context) {
		initialized = true;
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			callback.gotResult(initialized ? 0 : -1, newAlias, null);
		}
	}

	/** The alias last registered. */
	public static String getAlias() {
		return alias;
	}
}
