/*
 * Stores and reads string and long values in one app-private SharedPreferences file named
 * "sp_app_adv". Every method opens that file through getPrefs, and each write uses commit(), so
 * the value is written to disk before the method returns.
 */
package com.meldabex.adv.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AdvPrefs {
	private static SharedPreferences getPrefs(Context context) {
		SharedPreferences setting = context.getSharedPreferences("sp_app_adv",
				Context.MODE_APPEND);
		return setting;
	}
	public static void putString(Context context, String key, String value) {
		SharedPreferences sharedPreferences = getPrefs(context);
		sharedPreferences.edit().putString(key, value).commit();
	}
	
	public static void putLong(Context context, String key, long value) {
		SharedPreferences sharedPreferences = getPrefs(context);
		sharedPreferences.edit().putLong(key, value).commit();
	}
	
	public static String getString2(Context context, String key) {
		SharedPreferences sharedPreferences = getPrefs(context);
		// A key that was never stored reads as the empty string here, not null.
		return sharedPreferences.getString(key, "");
	}
	
	public static String getStringOrDefault(Context context, String key, String defaultValue) {
		SharedPreferences sharedPreferences = getPrefs(context);
		return sharedPreferences.getString(key, defaultValue);
	}

	public static long getLong2(Context context, String key) {
		SharedPreferences sharedPreferences = getPrefs(context);
		// A key that was never stored reads as 0, so a stored 0 and an absent key look the same.
		return sharedPreferences.getLong(key, 0l);
	}
	
	public static void remove2(Context context, String key) {
		SharedPreferences sharedPreferences = getPrefs(context);
		sharedPreferences.edit().remove(key).commit();
	}
}
