/*
 * Base Android activity that keeps the shared app status in GzData.STATUS_APP, saves the last
 * paused screen's class name in preferences, and connects push callbacks from ADM or GCM, chosen
 * by GzData.SELECTED_PROVIDER, to its onGetGCMInApp overloads. Each method that opens another
 * screen, buys, or shows the games list sets isStartActivity, either itself or through the
 * overload it calls, so that the next onPause leaves the status alone. onResume clears that flag.
 * A subclass calls startGCMService before onResume to run registration on a background task, or
 * setGCMListener(true) only to receive callbacks. With neither, onResume installs listeners that
 * drop messages.
 */
package com.obvono.lib.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;
import com.obvono.lib.exceptions.GzMisMatchProviderException;
import com.obvono.lib.listeners.GzGCMListener;
import com.obvono.lib.receiver.ADMMessageHandler;
import com.obvono.lib.receiver.GCMReceiver;
import com.obvono.lib.utils.GzAppData;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzData.GAME_TYPE;
import com.obvono.lib.utils.GzData.P_TYPE;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;

public class GzBaseActivity extends Activity implements GzGCMListener {

	private boolean isStartActivity = false; // set when leaving for another screen, so onPause does not mark the app paused
	/**
	 * When true, onResume points the receiver callbacks at this activity's onGetGCMInApp
	 * overloads; it is set by setGCMListener and by startGCMService.
	 */
	private boolean isSetGCM = false;
	/**
	 * Set by startGCMService. While it is true, onResume starts GCMRegisterTask, and that task
	 * clears it once the GCM status is settled or GzData.mGzUtil is null.
	 */
	private boolean isStartGCM = false;
	/**
	 * Sender id kept for the GCM branch of GCMRegisterTask, which passes it to getRegistrationId;
	 * the ADM branch does not use it.
	 */
	private String sender_id;

	private ADM adm;

	/**
	 * Becomes true only after GCMRegisterTask has built an ADM instance; otherwise adm must not be
	 * used.
	 */
	boolean ADMAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	//////////////////////////////// gcm
	//////////////////////////////// ////////////////////////////////
	protected void setGCMListener(boolean isSet) {
		// Only read in onResume, so a change takes effect at the next resume.
		this.isSetGCM = isSet;
	}

	//////////////////////////////// Activity Status
	//////////////////////////////// ////////////////////////////////
	@Override
	protected void onPause() {
		GzUtil.ShowLogD("baseActivity", "onPause");

		// Stores the fully qualified screen class; for example, package "com.example.game" with
		// local class "MainActivity" gives "com.example.game.MainActivity".
		GzPrefData _pref = GzPrefData.getGzPreference(this);
		_pref.putString("GZ_MAIN_CLASS", GzAppData.getGzBasicData(this)
				.getPackageName() + "." + this.getLocalClassName());
		// A pause caused by this app's own navigation or purchase flow does not count as the app
		// going to the background.
		if (isStartActivity == false) {
			GzData.STATUS_APP = GzData.PAUSED_APP;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		GzUtil.ShowLogD("baseActivity", "onResume");

		// Clearing the flag here means a later pause that was not started by navigation marks the
		// app paused.
		GzData.STATUS_APP = GzData.RESUME_APP;
		isStartActivity = false;

		GzUtil.ShowLogD("baseActivity", "isSetGCM : " + isSetGCM);
		// The registration task starts before the listener reset below; once the status is
		// allowed, the task calls resetGCMListener again from its background thread.
		if (isStartGCM) {
			GzUtil.ShowLogD("baseActivity", "start gcm");
			new GCMRegisterTask().execute();
		}

		if (isSetGCM) {
			GzUtil.ShowLogD("baseActivity", "before resetGCMListener");
			// GCM
			resetGCMListener();
			GzUtil.ShowLogD("baseActivity", "after resetGCMListener");
		}

		// With neither flag set, no-op listeners are installed for the selected provider, so
		// incoming callbacks only log and never reach an activity.
		if (isSetGCM == false && isStartGCM == false) {
			dummyGCMListener();
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		GzUtil.ShowLogD("baseActivity", "onDestroy");
		// The status becomes DESTORY_APP only when no screen has resumed. For example, if A opens
		// B and B's onResume sets RESUME_APP, A's later onDestroy keeps it.
		if (GzData.STATUS_APP != GzData.RESUME_APP) {
			GzData.STATUS_APP = GzData.DESTORY_APP;
		}

		super.onDestroy();
	}

	@Override
	public void startActivity(Intent intent) {
		// Marks the next onPause as self-caused; startActivityForResult below does the same.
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
		// Going back to another of the app's screens is treated like leaving for another screen, so
		// the pause that follows does not mark the app paused; back on the task's root leaves the app.
		isStartActivity = !isTaskRoot();
		super.onBackPressed();
	}

	//////////////////////////////// very basic function
	//////////////////////////////// ////////////////////////////////
	protected void startMoreGames(Context ac, String url) {
		// The games list counts as in-app navigation, so this and every startMoreGames overload
		// set the flag, directly or through the overload they call.
		isStartActivity = true;
		GzUtil.startMoreGames(ac, url);
	}

	protected void startMoreGames(Context ac, String url, float width_rate,
			float height_rate) {
		isStartActivity = true;
		GzUtil.startMoreGames(ac, url, width_rate, height_rate);
	}

	protected void startMoreGames(Context ac, int app_id,
			GAME_TYPE game_type, P_TYPE p_type, GAME_TYPE hidden_tab) {
		isStartActivity = true;
		String prefixUrl;
		// GzUtil.isMoregamesTest picks the test host over the live host for the list URL.
		if (GzUtil.isMoregamesTest)
			prefixUrl = "http://dev3.test-host.example";
		else
			prefixUrl = "http://ads.catalog-host.example";

		String url;
		// Language "ko" gives lang=ko and anything else gives lang=en. A hidden_tab value of -1
		// leaves out the hidden_tab parameter. For example, app_id 12, tab value 1 and p_type
		// value 2 give
		// ".../applist.php?lang=en&app_id=12&tab=1&openurl=openURL&check_yn=y&p_type=2".
		if (GzAppData.getGzBasicData(ac).getLanguage().equals("ko")) {
			if (hidden_tab.value() == -1)
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
								app_id, game_type.value(), p_type.value());
			else
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, game_type.value(),
								hidden_tab.value(), p_type.value());
		} else {
			if (hidden_tab.value() == -1)
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
								app_id, game_type.value(), p_type.value());
			else
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, game_type.value(),
								hidden_tab.value(), p_type.value());
		}

		GzUtil.startMoreGames(ac, url);
	}

	protected void startMoreGames(Context ac, int app_id,
			GAME_TYPE game_type, P_TYPE p_type) {

		// Passes GZ_GAME_TYPE_NOTHING as the hidden tab; the URL leaves out hidden_tab only when
		// that constant's value() is -1.
		startMoreGames(ac, app_id, game_type, p_type, GAME_TYPE.GZ_GAME_TYPE_NOTHING);
	}

	/**
	 * Builds the same URL as the four-argument-plus-hidden-tab overload, but opens it with the
	 * given width and height rates.
	 */
	protected void startMoreGames(Context ac, int app_id,
			GAME_TYPE game_type, P_TYPE p_type, GAME_TYPE hidden_tab, float width_rate, float height_rate) {
		isStartActivity = true;
		String prefixUrl;
		if (GzUtil.isMoregamesTest)
			prefixUrl = "http://dev3.test-host.example";
		else
			prefixUrl = "http://ads.catalog-host.example";

		String url;
		if (GzAppData.getGzBasicData(ac).getLanguage().equals("ko")) {
			if (hidden_tab.value() == -1) {
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
								app_id, game_type.value(), p_type.value());
			} else {
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=ko&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, game_type.value(),
								hidden_tab.value(), p_type.value());
			}
		} else {
			if (hidden_tab.value() == -1) {
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&check_yn=y&p_type=%d",
								app_id, game_type.value(), p_type.value());
			} else {
				url = String
						.format(prefixUrl
								+ "/aplatform/static/applist.php?lang=en&app_id=%d&tab=%d&openurl=openURL&hidden_tab=%d&check_yn=y&p_type=%d",
								app_id, game_type.value(),
								hidden_tab.value(), p_type.value());
			}
		}

		GzUtil.startMoreGames(ac, url, width_rate, height_rate);		
	}

	protected void startMoreGames(Context ac, int app_id,
			GAME_TYPE game_type, P_TYPE p_type, float width_rate, float height_rate) {
		startMoreGames(ac, app_id, game_type, p_type, GAME_TYPE.GZ_GAME_TYPE_NOTHING, width_rate, height_rate);
	}	
	
	protected void purchase(Context con, boolean isTest, String appName)
			throws GzMisMatchProviderException {
		// Purchase screens count as in-app navigation; GzMisMatchProviderException from GzUtil
		// passes straight up to the caller.
		isStartActivity = true;
		GzUtil.purchase(con, isTest, appName);
	}

	protected void purchase(Context con, boolean isTest, String... pid)
			throws GzMisMatchProviderException {
		isStartActivity = true;
		GzUtil.purchase(con, isTest, pid);
	}

	//////////////////////////////// etc
	//////////////////////////////// ////////////////////////////////
	protected void startGCMService(String senderID) {

		// Also sets isSetGCM, so the next onResume both starts registration and attaches the real
		// listeners. Calling it after onResume has no effect until the following resume.
		isStartGCM = true;
		isSetGCM = true;
		sender_id = senderID;

	}

	/**
	 * Sends every receiver callback to this activity's onGetGCMInApp overloads, which subclasses
	 * override. ADM is used when the provider is PROVIDER_AZ, otherwise GCM.
	 */
	private void resetGCMListener() {
		// PROVIDER_AZ goes through ADMMessageHandler and every other provider through GCMReceiver;
		// only that one handler's listener is replaced.
		if (GzData.SELECTED_PROVIDER == GzData.PROVIDER_AZ) {
			try {
				// If the ADM class is missing, the exception is caught and no listener is
				// installed for PROVIDER_AZ.
				Class.forName("com.amazon.device.messaging.ADM");
				// Captured so that each of the three receiver callback forms calls the matching
				// onGetGCMInApp overload on this activity.
				final GzGCMListener activity = this;
				ADMMessageHandler
						.setOnReceiveResultListener(new ADMMessageHandler.OnReceiveResultListener() {

							@Override
							public void OnReceiveResult(int appStatus,
									String msg) {
								activity.onGetGCMInApp(appStatus, msg);
								GzUtil.ShowLogD("receiveResult1", "receiveReult : " + appStatus);
							}

							@Override
							public void OnReceiveResult(int appStatus,
									String msg, String player_id,
									String play_code) {
								activity.onGetGCMInApp(appStatus, msg, player_id, play_code);
								GzUtil.ShowLogD("receiveResult2", "receiveReult : " + appStatus);
							}

							@Override
							public void OnReceiveResult(int appStatus,
									String msg, int msgCount) {
								activity.onGetGCMInApp(appStatus, msg, msgCount);
								GzUtil.ShowLogD("receiveResult3", "receiveResult : " + appStatus);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			final GzGCMListener activity = this;
			GCMReceiver
					.setOnReceiveResultListener(new GCMReceiver.OnReceiveResultListener() {

						@Override
						public void OnReceiveResult(int appStatus, String msg) {
							activity.onGetGCMInApp(appStatus, msg);		
							GzUtil.ShowLogD("receiveResult1", "receiveResult : " + appStatus);
						}

						@Override
						public void OnReceiveResult(int appStatus, String msg,
								String player_id, String play_code) {
							activity.onGetGCMInApp(appStatus, msg, player_id, play_code);						
							GzUtil.ShowLogD("receiveResult2", "receiveResult : " + appStatus);
						}

						@Override
						public void OnReceiveResult(int appStatus, String msg,
								int msgCount) {
							activity.onGetGCMInApp(appStatus, msg, msgCount);							
							GzUtil.ShowLogD("receiveResult3", "receiveResult : " + appStatus);
						}
					});
		}
	}

	/**
	 * Same provider choice and class check as resetGCMListener, but the callbacks go to an empty
	 * listener, so messages are only logged.
	 */
	private void dummyGCMListener() {
		GzGCMListener gcm_app_listener = new GzGCMListener() {

			@Override
			public void onGetGCMInApp(int appStatus, String msg) {

			}

			@Override
			public void onGetGCMInApp(int appStatus, String msg,
					String player_id, String play_code) {

			}

			@Override
			public void onGetGCMInApp(int appStatus, String msg, int msgCount) {

			}
		};

		if (GzData.SELECTED_PROVIDER == GzData.PROVIDER_AZ) {
			try {
				Class.forName("com.amazon.device.messaging.ADM");
				ADMMessageHandler
						.setOnReceiveResultListener(new ADMMessageHandler.OnReceiveResultListener() {

							@Override
							public void OnReceiveResult(int appStatus,
									String msg) {
								gcm_app_listener.onGetGCMInApp(appStatus, msg);	
								GzUtil.ShowLogD("dummy 1 receiveResult", "receiveResult : " + appStatus);
							}

							@Override
							public void OnReceiveResult(int appStatus,
									String msg, String player_id,
									String play_code) {
								gcm_app_listener.onGetGCMInApp(appStatus, msg,
										player_id, play_code);								
								GzUtil.ShowLogD("dummy 2 receiveResult", "receiveResult : " + appStatus);
							}

							@Override
							public void OnReceiveResult(int appStatus,
									String msg, int msgCount) {
								gcm_app_listener.onGetGCMInApp(appStatus, msg,
										msgCount);	
								GzUtil.ShowLogD("Dummy 3 receiveResult", "receiveResult : " + appStatus);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			GCMReceiver
					.setOnReceiveResultListener(new GCMReceiver.OnReceiveResultListener() {

						@Override
						public void OnReceiveResult(int appStatus, String msg) {
							gcm_app_listener.onGetGCMInApp(appStatus, msg);							
							GzUtil.ShowLogD("dummy 1 receiveResult", "receiveReult : " + appStatus);
						}

						@Override
						public void OnReceiveResult(int appStatus, String msg,
								String player_id, String play_code) {
							gcm_app_listener.onGetGCMInApp(appStatus, msg,
									player_id, play_code);							
							GzUtil.ShowLogD("dummy 2 receiveResult", "receiveReult : " + appStatus);
						}

						@Override
						public void OnReceiveResult(int appStatus, String msg,
								int msgCount) {
							gcm_app_listener.onGetGCMInApp(appStatus, msg,
									msgCount);							
							GzUtil.ShowLogD("Dummy 3 receiveResult", "receiveResult : " + appStatus);
						}
					});
		}
	}

	/**
	 * Default no-op handlers; a subclass overrides the forms it needs, and the listeners from
	 * resetGCMListener call them.
	 */
	@Override
	public void onGetGCMInApp(int appStatus, String msg) {

	}

	@Override
	public void onGetGCMInApp(int appStatus, String msg, String player_id,
			String play_code) {

	}

	@Override
	public void onGetGCMInApp(int appStatus, String msg, int msgCount) {

	}

	/**
	 * Runs registration off the main thread. It reads the outer activity's fields, so it needs
	 * startGCMService to have set sender_id first.
	 */
	class GCMRegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			GzUtil.ShowLogD("GzBaseActivity", "isStartGCM : " + isStartGCM);
			if (isStartGCM == true) {
				// Loops with no wait until the GCM status becomes allowed or denied; any other
				// status repeats the checks.
				while (isStartGCM) {
					// Without GzData.mGzUtil the loop ends and nothing is registered.
					if (GzData.mGzUtil == null) {
						isStartGCM = false;
						continue;
					}
					if (GzData.getGCM_STATUS() == GzData.GCM_ALLOW
							|| GzData.getGCM_STATUS() == GzData.GCM_ALLOWED) {
						resetGCMListener();
						// ADM needs its class to be present, an instance to be built and
						// isSupported() to be true before startRegister; any other provider
						// registers with sender_id through GzData.mGzUtil.
						if (GzData.SELECTED_PROVIDER == GzData.PROVIDER_AZ) {
							ADMAvailable = false;
							try {
								// PROVIDER_AZ goes through ADM; the class lookup throws when the
								// ADM library is absent on the device, and that is caught below.
								Class.forName("com.amazon.device.messaging.ADM");
								adm = new ADM(GzBaseActivity.this);
								ADMAvailable = true;
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (ADMAvailable) {
								if (adm.isSupported())
									adm.startRegister();
							}
						} else 
							GzData.mGzUtil.getRegistrationId(sender_id);
						
						// Whatever the outcome of registration, the loop ends here, and the next
						// onResume will not start the task again.
						isStartGCM = false;
					} else if (GzData.getGCM_STATUS() == GzData.GCM_DONTALLOW
							|| GzData.getGCM_STATUS() == GzData.GCM_DIDNTALLOW) {
						// A denied status ends the loop without registering or changing listeners.
						isStartGCM = false;
					}
				}
			}
			return null;
		}

	}
	
}
