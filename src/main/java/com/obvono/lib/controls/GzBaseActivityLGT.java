package com.obvono.lib.controls;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.feelingk.lguiab.LguIAPLib;
import com.obvono.lib.exceptions.GzMisMatchProviderException;
import com.obvono.lib.listeners.GzGCMListener;
import com.obvono.lib.receiver.GCMReceiver;
import com.obvono.lib.utils.GzAppData;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;

/**
 * <b>Base Activity</b> <br>
 * Base class for LGU+ in-app activities that tracks the app status and wires
 * up the GCM receiver listener.
 */
public class GzBaseActivityLGT extends LguIAPLib implements GzGCMListener {
	/**
	 * Set just before this activity starts another screen, opens more games, starts a purchase or
	 * handles back to another screen, so the next onPause is not reported as the app going to the
	 * background.
	 */
	private boolean isStartActivity = false;

	/**
	 * For GCM. and you using GCM, setting this method for GCM
	 */
	protected void setGCMListener(boolean isSet) {
		isSetGCM = isSet;
	}

	@Override
	protected void onPause() {
		GzUtil.ShowLogD("baseActivity", "onPause");
		GzPrefData _pref = GzPrefData.getGzPreference(this);
		// Stores the fully qualified name of the activity last paused, the package name plus the
		// local class name.
		_pref.putString("GZ_MAIN_CLASS",
				GzAppData.getGzBasicData(this).getPackageName() + "."
						+ this.getLocalClassName());

		// A pause caused by this activity's own navigation leaves STATUS_APP unchanged; only other
		// pauses mark the app as paused.
		if (!isStartActivity)
			GzData.STATUS_APP = GzData.PAUSED_APP;

		super.onPause();
	}

	@Override
	protected void onResume() {
		GzUtil.ShowLogD("baseActivity", "onResume");
		GzData.STATUS_APP = GzData.RESUME_APP;

		// The navigation that set the flag has finished once this activity is visible again.
		isStartActivity = false;

		GzUtil.ShowLogD("baseActivity", "isSetGCM : " + isSetGCM);
		// A fresh task is started on each resume while registration is pending; the flag is only
		// cleared inside the task.
		if (isStartGCM) {
			new GCMRegisterTask().execute();
		}

		if (isSetGCM) {
			GzUtil.ShowLogD("baseActivity", "before resetGCMListener");
			resetGCMListener();
			GzUtil.ShowLogD("baseActivity", "after resetGCMListener");

		}

		// With no GCM use requested, a listener that ignores every message is installed, so the
		// receiver never calls into this activity.
		if (!isSetGCM && !isStartGCM) {
			dummyGCMListener();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		GzUtil.ShowLogD("baseActivity", "onDestroy");
		// When another activity has already set RESUME_APP, destroying this one must not overwrite
		// that state.
		if (GzData.STATUS_APP == GzData.RESUME_APP) {

		} else {
			GzData.STATUS_APP = GzData.DESTORY_APP;
		}

		super.onDestroy();

	}

	@Override
	public void startActivity(Intent intent) {
		isStartActivity = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		isStartActivity = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		isStartActivity = !isTaskRoot();
		super.onBackPressed();
	}

	/**
	 * if need show more games
	 */
	protected void startMoreGames(Context context, String url) {
		isStartActivity = true;
		GzUtil.startMoreGames(context, url);
	}

	/**
	 * A hidden_gameType value of -1 leaves hidden_tab out of the URL; any other value is sent as
	 * hidden_tab, placed before check_yn.
	 */
	protected void startMoreGames(Context context, int app_id,
			GzData.GAME_TYPE game_type, GzData.P_TYPE p_type, GzData.GAME_TYPE hidden_gameType) {
		isStartActivity = true;
		String DOMAIN_URL = "";
		String MORE_URL = "";
		if (GzUtil.isMoregamesTest) {
			DOMAIN_URL = "http://staging.moregames.example";
		} else {
			DOMAIN_URL = "http://ads.moregames.example";
		}
		int gameType = game_type.value();
		int pType = p_type.value();
		int hiddenType = hidden_gameType.value();

		// Any language other than "ko" gets the English page.
		if (GzAppData.getGzBasicData(context).getLanguage().equals("ko")) {
			if (hiddenType == -1) {
				MORE_URL = String
						.format(DOMAIN_URL
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
								app_id, gameType, pType);
			} else {
				MORE_URL = String
						.format(DOMAIN_URL
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, gameType, hiddenType, pType);
			}

		} else {
			if (hiddenType == -1) {
				MORE_URL = String
						.format(DOMAIN_URL
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
								app_id, gameType, pType);
			} else {
				MORE_URL = String
						.format(DOMAIN_URL
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, gameType, hiddenType, pType);
			}

		}
		GzUtil.startMoreGames(context, MORE_URL);
	}

	/**
	 * if need show more games
	 */
	protected void startMoreGames(Context context, int app_id,
			GzData.GAME_TYPE game_type, GzData.P_TYPE p_type) {
		// The GZ_GAME_TYPE_NOTHING value is passed as the hidden tab, which gives the URL without
		// hidden_tab if its value is -1.
		startMoreGames(context, app_id, game_type, p_type,
				GzData.GAME_TYPE.GZ_GAME_TYPE_NOTHING);
	}

	/**
	 * if need buy IAP
	 */
	protected void purchase(Context context, boolean isForTest, String pdata)
			throws GzMisMatchProviderException {
		isStartActivity = true;

		GzUtil.purchase(context, isForTest, pdata);

	}

	/**
	 * if need buy IAP
	 */
	protected void purchase(Context context, boolean isForTest, String... pdata)
			throws GzMisMatchProviderException {
		isStartActivity = true;

		GzUtil.purchase(context, isForTest, pdata);
	}

	/*************** GCM ***********************/
	private String sender_id;
	private boolean isSetGCM = false;
	private boolean isStartGCM = false;

	/**
	 * Requests GCM registration on the next resume.
	 * 
	 * @param senderID
	 *            : GCM sender ID passed on to the registration
	 */
	protected void startGCMService(String senderID) {
		// Setting isSetGCM as well means the next resume also routes GCM results to this activity.
		isStartGCM = true;
		isSetGCM = true;
		sender_id = senderID;

	}

	/**
	 * GCM APP
	 * 
	 * @param appStat
	 *            : GCM APP STATUS
	 * @param msg
	 *            : GCM APP SEND MESSAGE
	 */
	public void onGetGCMInApp(int appStat, String msg) {

	}

	/**
	 * GCM APP
	 * 
	 * @param appStat
	 *            : GCM APP STATUS
	 * @param msg
	 *            : GCM APP SEND MESSAGE
	 * @param player_id
	 *            : player ID sent with the message
	 * @param play_code
	 *            : play code sent with the message
	 */
	public void onGetGCMInApp(int appStat, String msg, String player_id,
			String play_code) {

	}

	public void onGetGCMInApp(int appStatus, String msg, int msgCount) {

	}

	/**
	 * Replaces the receiver's single static listener, so the most recently resumed activity gets
	 * the callbacks; the anonymous class keeps a reference to this activity.
	 */
	private void resetGCMListener() {
		final GzBaseActivityLGT lgt = this;
		GCMReceiver.setOnReceiveResultListener(new GCMReceiver.OnReceiveResultListener() {
			public void OnReceiveResult(int appStat, String msg) {
				lgt.onGetGCMInApp(appStat, msg);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStat);
			}

			public void OnReceiveResult(int appStat, String msg,
					String player_id, String play_code) {
				lgt.onGetGCMInApp(appStat, msg, player_id, play_code);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStat);
			}

			public void OnReceiveResult(int appStatus, String msg, int msgCount) {
				lgt.onGetGCMInApp(appStatus, msg, msgCount);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}
		});
	}

	/**
	 * Installs a listener that only logs, replacing whatever listener the receiver held before.
	 */
	private void dummyGCMListener() {
		final GzGCMListener gcm_app_listener = new GzGCMListener() {

			public void onGetGCMInApp(int appStatus, String msg) {

			}

			public void onGetGCMInApp(int appStatus, String msg,
					String player_id, String play_code) {

			}

			public void onGetGCMInApp(int appStatus, String msg, int msgCount) {

			}
		};
		GCMReceiver.setOnReceiveResultListener(new GCMReceiver.OnReceiveResultListener() {
			public void OnReceiveResult(int appStat, String msg) {
				gcm_app_listener.onGetGCMInApp(appStat, msg);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStat);
			}

			public void OnReceiveResult(int appStat, String msg,
					String player_id, String play_code) {
				gcm_app_listener.onGetGCMInApp(appStat, msg, player_id,
						play_code);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStat);
			}

			public void OnReceiveResult(int appStatus, String msg, int msgCount) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg, msgCount);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}
		});
	}

	class GCMRegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			GzUtil.ShowLogD("GzBaseActivity", "isStartGCM : " + isStartGCM);
			// The loop has no sleep and spins until the GCM status becomes one of the four known
			// values or mGzUtil is null; any other status keeps this background thread busy.
			if (isStartGCM) {

				// Polls until the user's GCM choice is known
				while (isStartGCM) {
					if (GzData.mGzUtil == null) {
						isStartGCM = false;
					} else {

						if ((GzData.getGCM_STATUS() == GzData.GCM_ALLOW)
								|| (GzData.getGCM_STATUS() == GzData.GCM_ALLOWED)) {
							// The activity's listener is installed before registering, so a result that arrives
							// during registration reaches this activity.
							resetGCMListener();
							GzData.mGzUtil.getRegistrationId(sender_id);
							isStartGCM = false;
						} else if ((GzData.getGCM_STATUS() == GzData.GCM_DONTALLOW)
								|| (GzData.getGCM_STATUS() == GzData.GCM_DIDNTALLOW)) {
							isStartGCM = false;
						}

					}
				}
			}
			return null;
		}

	}
}
