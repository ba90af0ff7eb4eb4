/*
 * A base Activity that keeps a shared app status in GzData, remembers the last paused screen in
 * preferences, and routes GCM receiver results. Navigation calls set a flag so that leaving for
 * another in-app screen is not counted as the app pausing. startGCMService only records a request.
 * The next onResume runs a background task that polls the GCM status and registers once it is
 * allowed. Each resume installs either this activity or a listener that only logs as the
 * GCMReceiver result listener.
 */
package com.obvono.lib.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obvono.lib.exceptions.GzMisMatchProviderException;
import com.obvono.lib.listeners.GzGCMListener;
import com.obvono.lib.receiver.GCMReceiver;
import com.obvono.lib.utils.GzAppData;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;

public class GzBaseActivitySKT extends Activity implements GzGCMListener {
	/**
	 * Set by every call here that opens another screen or leaves through back on a non-root
	 * screen. It is cleared in onResume. While it is true, onPause leaves the global status
	 * unchanged.
	 */
	private boolean isStartActivity = false;
	/**
	 * When true, onResume makes this activity's onGetGCMInApp methods receive GCMReceiver results.
	 */
	private boolean isSetGCM = false;
	/**
	 * A pending registration request, read and cleared by GCMRegisterTask on a background thread.
	 */
	private boolean isStartGCM = false;

	private String sender_id;

	/**
	 * Takes effect at the next onResume, which is the only place this flag is read.
	 */
	protected void setGCMListener(boolean isSet) {
		
		this.isSetGCM = isSet;
	}

	@Override
	protected void onPause() {
		GzUtil.ShowLogD("baseActivity", "onPause");

		// Stores this screen's full class name under GZ_MAIN_CLASS. For example, package
		// "com.example.app" and local name "MainActivity" give "com.example.app.MainActivity".
		GzPrefData _pref = GzPrefData.getGzPreference(this);
		_pref.putString("GZ_MAIN_CLASS", GzAppData.getGzBasicData(this).getPackageName() + "."
				+ this.getLocalClassName());

		// Only a pause that is not caused by launching another in-app screen counts as the app
		// pausing.
		if (!isStartActivity) {
			GzData.STATUS_APP = GzData.PAUSED_APP;
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		GzUtil.ShowLogD("baseActivity", "onResume");

		GzData.STATUS_APP = GzData.RESUME_APP;

		// Cleared so that the next pause counts as leaving the app unless another launch sets it
		// again.
		this.isStartActivity = false;
		GzUtil.ShowLogD("baseActivity", "isSetGCM : " + isSetGCM);
		// Registration runs off the main thread because the task loops until the GCM status is
		// decided.
		if (isStartGCM) {
			new GCMRegisterTask().execute();
		}

		if (isSetGCM) {// resetListener
			GzUtil.ShowLogD("baseActivity", "before resetGCMListener");
			resetGCMListener();
			GzUtil.ShowLogD("baseActivity", "after resetGCMListener");
		}
		// With neither flag set, the receiver gets a listener whose callbacks only log.
		if (!isSetGCM && !isStartGCM) {
			dummyGCMListener();
		}

		super.onResume();
	}

	class GCMRegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			GzUtil.ShowLogD("GzBaseActivity", "isStartGCM : " + isStartGCM);
			// The flag can change between execute() and this run, so it is checked again here.
			if (isStartGCM) {
				// poll until the GCM permission status is decided
				while (isStartGCM) {
					// Without the shared util the loop ends and no registration is attempted.
					if (GzData.mGzUtil == null) {
						isStartGCM = false;
						continue;
					}

					// Allowed statuses register and denied statuses stop. Any other status leaves
					// the flag set, so the loop checks again straight away.
					if (GzData.getGCM_STATUS() == GzData.GCM_ALLOW || GzData.getGCM_STATUS() == GzData.GCM_ALLOWED) {
						// The activity's listener is installed before registering, so a result that arrives
						// during registration reaches this activity.
						resetGCMListener();
						GzData.mGzUtil.getRegistrationId(sender_id);
						// Clearing the flag ends the loop, and a later onResume will not register
						// again.
						isStartGCM = false;

					} else if (GzData.getGCM_STATUS() == GzData.GCM_DONTALLOW
							|| GzData.getGCM_STATUS() == GzData.GCM_DIDNTALLOW) {
						isStartGCM = false;
					}
				}
				return null;
			}

			return null;
		}

	}

	@Override
	protected void onDestroy() {
		GzUtil.ShowLogD("baseActivity", "onDestroy");

		// The status is kept as resumed when another screen has already resumed, so only a
		// teardown that follows a pause or destroy marks the app destroyed.
		if (GzData.STATUS_APP != GzData.RESUME_APP) {
			GzData.STATUS_APP = GzData.DESTORY_APP;
		}
		super.onDestroy();
	}

	public void startActivity(Intent intent) {
		this.isStartActivity = true;
		super.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		this.isStartActivity = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		// Back navigation to another of the app's screens is treated as moving within the app; back
		// on the task's root leaves the foreground.
		this.isStartActivity = !isTaskRoot();
		super.onBackPressed();
	}

	protected void startMoreGames(Context context, String url) {
		isStartActivity = true;
		GzUtil.startMoreGames(context, url);
	}

	protected void startMoreGames(Context context, int app_id, GzData.GAME_TYPE game_type, GzData.P_TYPE p_type,
			GzData.GAME_TYPE hidden_tab) {
		isStartActivity = true;
		String url;
		String server_url;

		// The test flag selects which server builds the list page.
		if (GzUtil.isMoregamesTest) {
			server_url = "http://dev3.sample-dev.example";
		} else {
			server_url = "http://ad.sample-ads.example";
		}

		// Language "ko" gives lang=ko and every other language gives lang=en. hidden_tab is added
		// only when its value is not -1. For example, app_id 12, tab value 1 and p_type value 2
		// with hidden value -1 give
		// "...applist.php?lang=en&app_id=12&tab=1&openurl=openURL&check_yn=y&p_type=2".
		if (GzAppData.getGzBasicData(context).getLanguage().equals("ko")) {
			if (hidden_tab.value() == -1) {
				url = String.format(
						server_url
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
						app_id, game_type.value(), p_type.value());
			} else {
				url = String
						.format(server_url
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, game_type.value(), hidden_tab.value(), p_type.value());
			}
		} else {
			if (hidden_tab.value() == -1) {
				url = String.format(
						server_url
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
						app_id, game_type.value(), p_type.value());
			} else {
				url = String
						.format(server_url
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, game_type.value(), hidden_tab.value(), p_type.value());
			}
		}

		GzUtil.startMoreGames(context, url);
	}

	protected void startMoreGames(Context context, int app_id, GzData.GAME_TYPE game_type, GzData.P_TYPE p_type) {
		// Uses GZ_GAME_TYPE_NOTHING as the hidden tab. Its value decides whether hidden_tab
		// appears in the URL.
		startMoreGames(context, app_id, game_type, p_type, GzData.GAME_TYPE.GZ_GAME_TYPE_NOTHING);
	}

	protected void purchase(Context context, boolean isForTest, String pdata) throws GzMisMatchProviderException {
		// The flag is set before the hand-off, so it stays set even if GzMisMatchProviderException
		// reaches the caller.
		isStartActivity = true;
		GzUtil.purchase(context, isForTest, pdata);
	}

	protected void purchase(Context context, boolean isForTest, String... strings) throws GzMisMatchProviderException {
		isStartActivity = true;
		GzUtil.purchase(context, isForTest, strings);
	}

	/**
	 * Nothing is registered here. Registration starts on the next onResume, so a call made before
	 * a resume, such as in onCreate, registers during that resume.
	 */
	protected void startGCMService(String senderID) {
		isStartGCM = true;
		isSetGCM = true;
		sender_id = senderID;

	}

	/**
	 * Each of the three receiver callback forms forwards to the matching onGetGCMInApp of this
	 * activity and logs the status.
	 */
	private void resetGCMListener() {
		final GzGCMListener gcm_app_listener = this;

		GCMReceiver.setOnReceiveResultListener(new GCMReceiver.OnReceiveResultListener() {

			@Override
			public void OnReceiveResult(int appStatus, String msg) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}

			@Override
			public void OnReceiveResult(int appStatus, String msg, String player_id, String play_code) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg, player_id, play_code);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}

			@Override
			public void OnReceiveResult(int appStatus, String msg, int msgCount) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg, msgCount);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}

		});
	}

	/**
	 * Empty defaults that subclasses override to handle GCM results.
	 */
	@Override
	public void onGetGCMInApp(int appStatus, String msg) {
	}

	@Override
	public void onGetGCMInApp(int appStatus, String msg, String player_id, String play_code) {
	}

	@Override
	public void onGetGCMInApp(int appStatus, String msg, int msgCount) {
	}

	/**
	 * Installs receiver callbacks that reach only empty handlers, so results are just logged.
	 */
	private void dummyGCMListener() {
		final GzGCMListener gcm_app_listener = new GzGCMListener() {

			@Override
			public void onGetGCMInApp(int appStatus, String msg) {
			}

			@Override
			public void onGetGCMInApp(int appStatus, String msg, String player_id, String play_code) {

			}

			@Override
			public void onGetGCMInApp(int appStatus, String msg, int msgCount) {

			}

		};

		GCMReceiver.setOnReceiveResultListener(new GCMReceiver.OnReceiveResultListener() {

			@Override
			public void OnReceiveResult(int appStatus, String msg) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}

			@Override
			public void OnReceiveResult(int appStatus, String msg, String player_id, String play_code) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg, player_id, play_code);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}

			@Override
			public void OnReceiveResult(int appStatus, String msg, int msgCount) {
				gcm_app_listener.onGetGCMInApp(appStatus, msg, msgCount);
				GzUtil.ShowLogD("receiveResult", "receiveReult : " + appStatus);
			}

		});
	}
}
