/*
 * Static helpers plus a context-bound instance: log wrappers, a GCM registration request,
 * launching MoreGamesActivity, and purchase, which picks a screen from GzData.SELECTED_PROVIDER
 * and starts it for a result. Static fields hold the GCM token and the Google Play public key, set
 * from elsewhere. showFinishDlg shows a non-cancelable dialog whose button can also finish the
 * activity.
 */
package com.obvono.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obvono.lib.InAppActivityMK;
import com.obvono.lib.InAppActivitySKT;
import com.obvono.lib.exceptions.GzMisMatchProviderException;

/**
 * Shared helpers of the library: logging, GCM registration, the more-games page, the purchase
 * screens and the error dialog.
 */
public class GzUtil {

	public static boolean isMoregamesTest = false;
	public static boolean isGCMTest = false;

	/**
	 * Static, so one value is shared by every caller in the process.
	 */
	private static String mGCMToken = null;
	private static String mGooglePlayPublicKey = null;

	private final Context mContext;

	public GzUtil(Context context) {
		mContext = context;
	}

	public static void ShowLogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void ShowLogI(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * Asks GCM for a registration id; GCM answers with the REGISTRATION broadcast that
	 * GCMReceiver handles.
	 */
	public void getRegistrationId(String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The app extra is a broadcast PendingIntent that identifies the calling package to the
		// registration service.
		intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		mContext.startService(intent);
	}

	public static void setGCMToken(String token) {
		mGCMToken = token;
	}

	public static void setGooglePlayPublicKey(String base64PublicKey) {
		mGooglePlayPublicKey = base64PublicKey;
	}

	public static String getGooglePlayPublicKey() {
		return mGooglePlayPublicKey;
	}

	public static void startMoreGames(Context context, String url) {
		Intent intent = new Intent(context, MoreGamesActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	/**
	 * The close button is width_rate and height_rate times the screen width wide and high.
	 */
	public static void startMoreGames(Context context, String url, float width_rate, float height_rate) {
		// MoreGamesActivity multiplies both rates by the screen width, e.g. 0.1f on a 1080-pixel
		// width gives a 108-pixel side.
		Intent intent = new Intent(context, MoreGamesActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("width_rate", width_rate);
		intent.putExtra("height_rate", height_rate);
		context.startActivity(intent);
	}

	/**
	 * Opens the purchase screen of the selected market for a result with REQUEST_CODE1.
	 */
	public static void purchase(Context context, boolean isForTest, String sendData) throws GzMisMatchProviderException {
		// Only PROVIDER_SKT and PROVIDER_MK have a screen; any other value throws before an intent
		// is built.
		Class<?> screen;
		if (GzData.SELECTED_PROVIDER == GzData.PROVIDER_SKT)
			screen = InAppActivitySKT.class;
		else if (GzData.SELECTED_PROVIDER == GzData.PROVIDER_MK)
			screen = InAppActivityMK.class;
		else
			throw new GzMisMatchProviderException();

		// The intent carries sendData, type and isForTest; context must be an Activity because the
		// screen is started for a result.
		Intent intent = new Intent(context, screen);
		intent.putExtra("sendData", sendData);
		intent.putExtra("type", "Purchase");
		intent.putExtra("isForTest", isForTest);
		((Activity) context).startActivityForResult(intent, GzData.REQUEST_CODE1);
	}

	public static void purchase(Context context, boolean isForTest, String... pids) throws GzMisMatchProviderException {
		// Ids are joined with backticks, e.g. ("a", "b") gives "a`b".
		purchase(context, isForTest, TextUtils.join("`", pids));
	}

	public static void showFinishDlg(final Activity activity, String title, String msg, final boolean finish) {
		// The label is Korean when the default locale's language is ko, else OK.
		String ok = GzAppData.getGzBasicData(activity).getLanguage().equals("ko") ? "확인" : "OK";
		// Not cancelable, so the dialog closes only through its button; finish decides whether the
		// activity ends with it.
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					if (finish)
						activity.finish();
				}
			})
			.show();
	}
}
