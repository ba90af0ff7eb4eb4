/*
 * Reads and writes the library's settings through private SharedPreferences, by default the file
 * named after the app's package name; the factory picks the file and each instance wraps it.
 */
package com.obvono.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, kept in the SharedPreferences named by the app's package name.
 */
public class GzPrefData {

	private final SharedPreferences mPref;

	private GzPrefData(SharedPreferences pref) {
		mPref = pref;
	}

	public static GzPrefData getGzPreference(Context context) {
		return getGzPreference(context, context.getPackageName());
	}

	public static GzPrefData getGzPreference(Context context, String packageName) {
		return new GzPrefData(context.getSharedPreferences(packageName, Context.MODE_PRIVATE));
	}

	public void putString(String key, String value) {
		// commit writes synchronously, so the value is stored when putString returns.
		mPref.edit().putString(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}
}
