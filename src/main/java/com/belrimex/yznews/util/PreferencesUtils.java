/*
 * Reads and writes single string values in a named private SharedPreferences file; a missing key
 * returns the caller's default.
 */
package com.belrimex.yznews.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写
 */
public class PreferencesUtils {

	public static String getStringPreference(Context c, String fileName, String key, String defaultValue) {
		SharedPreferences preferences = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	public static void setStringPreferences(Context c, String fileName, String key, String value) {
		SharedPreferences preferences = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is on disk once this returns.
		preferences.edit().putString(key, value).commit();
	}
}
