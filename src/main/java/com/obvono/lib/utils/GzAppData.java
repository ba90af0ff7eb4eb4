package com.obvono.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Basic facts of the running app: package, language, resources by name and version.
 */
public class GzAppData {

	private final Context mContext;

	/**
	 * Nothing is cached; every getter reads the context afresh.
	 */
	private GzAppData(Context context) {
		mContext = context;
	}

	public static GzAppData getGzBasicData(Context context) {
		return new GzAppData(context);
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}

	public String getLanguage() {
		// The two-letter code of the default locale, e.g. "ko"; it follows later locale changes.
		return Locale.getDefault().getLanguage();
	}

	/** The id of the named resource in the app's package, 0 when there is none. */
	public int getResId(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, getPackageName());
	}

	public String getAppVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Empty when the package cannot be found.
			return "";
		}
	}
}
