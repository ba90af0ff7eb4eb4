/*
 * Drives push delivery end to end under Robolectric and checks what each message leads to. GCM
 * broadcasts go through AppHost.gcm and ADM broadcasts through adm. The tests check which
 * onGetGCMInApp overload of a live Game activity fires, and whether a notification, popup activity
 * or wake lock follows. setUp resets the shared static app state and stores the launcher class
 * under GZ_MAIN_CLASS before each test, so notifications point there. The activity lifecycle
 * decides foreground or background: a resumed Game gets status 0 and no notification, while a
 * paused one gets a background status and a posted notification.
 */
package com.obvono.lib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.obvono.lib.controls.GzBaseActivity;
import com.obvono.lib.listeners.GzGCMListener;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.PushWakeLock;
import com.ralvivia.DragonWarTCG_AND.AppHost;
import com.ralvivia.DragonWarTCG_AND.DragonWarTCG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * Class name written to GZ_MAIN_CLASS in setUp; the no-listener test expects the
	 * notification's content intent to name it.
	 */
	static final String MAIN_CLASS = DragonWarTCG.class.getName();

	private Application app;
	private GzPrefData pref;

	/**
	 * Minimal listener activity that records each callback as a space-joined string, so a test can
	 * assert both which overload fired and with what arguments.
	 */
	public static class Game extends GzBaseActivity {
		final List<String> received = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Registers this activity as the push listener, so broadcasts reach the overloads
			// below instead of the no-listener path.
			setGCMListener(true);
		}

		@Override
		public void onGetGCMInApp(int appStatus, String msg) {
			// Plain-message overload; per the first test it is also chosen when msg_count is "0"
			// and player_id is empty, giving "0 hello".
			received.add(appStatus + " " + msg);
		}

		@Override
		public void onGetGCMInApp(int appStatus, String msg, String player_id, String play_code) {
			// Chosen when player_id and play_code are present, e.g. "0 duel p7 c9".
			received.add(appStatus + " " + msg + " " + player_id + " " + play_code);
		}

		@Override
		public void onGetGCMInApp(int appStatus, String msg, int msgCount) {
			// Chosen for a non-zero msg_count, e.g. msg "gifts" with "3" gives "0 gifts 3".
			received.add(appStatus + " " + msg + " " + msgCount);
		}
	}

	@Before
	public void setUp() {
		// Resets static GzData and receiver state and puts AsyncTask work on one executor, so
		// AppHost.gcm can wait for the receiver's background work to finish.
		app = AppHost.start();
		pref = GzPrefData.getGzPreference(app);
		pref.putString(GzData.GZ_MAIN_CLASS, MAIN_CLASS);
	}

	/**
	 * Looks up the notification under the fixed id the library posts to; null means nothing was
	 * posted, and a later post under the same id replaces the earlier one.
	 */
	private Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2115637);
	}

	/**
	 * Sets the screen state PowerManager reports; the no-listener tests use it to pick between the
	 * popup, the wake lock and nothing.
	 */
	private void screenOn(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
	}

	@Test
	public void gcmMessageInTheForegroundCallsTheMatchingOverloadOnly() throws Exception {
		// setup() takes the activity to resumed, so every message here counts as foreground.
		Game game = Robolectric.buildActivity(Game.class).setup().get();

		AppHost.gcm("RECEIVE", "msg", "duel", "player_id", "p7", "play_code", "c9");
		AppHost.gcm("RECEIVE", "msg", "gifts", "msg_count", "3");
		AppHost.gcm("RECEIVE", "msg", "hello", "msg_count", "0", "player_id", "");

		assertEquals(List.of("0 duel p7 c9", "0 gifts 3", "0 hello"), game.received);
		// Foreground delivery goes only to the listener; no notification is posted.
		assertNull(posted());
	}

	@Test
	public void gcmMessageInTheBackgroundCallsTheListenerAndPostsTheNotification() throws Exception {
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		// Pausing marks the app as in the background, which changes the status passed to the
		// listener and makes the receiver also post a notification.
		controller.pause();

		// The title extra becomes the notification title and msg becomes its text.
		AppHost.gcm("RECEIVE", "msg", "gifts", "msg_count", "2", "title", "Dragon mail");

		assertEquals(List.of(GzGCMListener.BACKGROUND_APP + " gifts 2"), controller.get().received);
		Notification notification = posted();
		assertEquals("Dragon mail", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("gifts", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the class stored under GZ_MAIN_CLASS.
		assertEquals(pref.getString(GzData.GZ_MAIN_CLASS, null),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Writes the push-enabled flag into the preferences file named after the package; with no
	 * listener registered, this flag decides whether anything is posted.
	 */
	private void pushOn(boolean on) {
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(GzData.GZ_GCM_ENABLED, on).commit();
	}

	@Test
	public void gcmMessageWithNoListenerPostsByScreenStateAndSetting() throws Exception {
		// With push off, neither a screen-on nor a screen-off message posts a notification or
		// starts an activity.
		pushOn(false);
		AppHost.gcm("RECEIVE", "msg", "quiet");
		screenOn(false);
		AppHost.gcm("RECEIVE", "msg", "dark");
		assertNull(posted());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Push on with the screen still off: the default title "Card Game" is used, and the popup
		// activity is started with the message text as its msg extra.
		pushOn(true);
		AppHost.gcm("RECEIVE", "msg", "night");
		assertEquals("Card Game", posted().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MAIN_CLASS, shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals("com.obvono.lib.utils.C2dmPushPopup", popup.getComponent().getClassName());
		assertEquals("night", popup.getStringExtra("msg"));
	}

	@Test
	public void gcmMessageWithThePopupOffWakesTheScreenInstead() throws Exception {
		// With GZ_GCM_POPUP off and the screen off, the receiver takes a wake lock instead of
		// starting the popup.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(GzData.GZ_GCM_POPUP, false).commit();
		screenOn(false);

		AppHost.gcm("RECEIVE", "msg", "wake");

		assertNotNull(posted());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Delivers an ADM message in three steps: the broadcast is delivered on the main looper, the
	 * receiver starts ADMMessageHandler, and the handler is run by hand because Robolectric only
	 * records started services.
	 */
	private void adm(String message) throws Exception {
		Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE");
		intent.setPackage(app.getPackageName());
		intent.putExtra("message", message);
		intent.putExtra("timeStamp", "1765500000");
		intent.putExtra("adm_message_md5", "not-the-checksum");
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent handlerIntent = shadowOf(app).getNextStartedService();
		IntentServiceController<ADMMessageHandler> handler = Robolectric.buildIntentService(ADMMessageHandler.class, handlerIntent);
		// startCommand hands the intent to the IntentService's worker thread. The loop therefore
		// polls up to 250 times at 20 ms, about 5 s, until the service stops itself, and the
		// assert fails if it never does.
		handler.create().startCommand(0, 1);
		for (int i = 0; i < 250 && !shadowOf(handler.get()).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertTrue(shadowOf(handler.get()).isStoppedBySelf());
	}

	@Test
	public void admMessageReachesTheListenerAndTheNotification() throws Exception {
		// Selects the ADM provider before the activity starts, as in a build that receives push
		// through ADM.
		GzData.SELECTED_PROVIDER = GzData.PROVIDER_AZ;
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();

		adm("castle attacked");
		// Resumed activity: status 0 to the listener and no notification.
		assertEquals(List.of("0 castle attacked"), controller.get().received);
		assertNull(posted());

		controller.pause();
		adm("castle fell");
		// Index 1 because the first message stays in the list; the paused delivery carries status
		// 1 and posts a notification with the message as text.
		assertEquals("1 castle fell", controller.get().received.get(1));
		assertEquals("castle fell", posted().extras.getString(Notification.EXTRA_TEXT));

		// Push and screen off: the ADM message posts nothing, so the notification found is still
		// the one from the previous step.
		pushOn(false);
		screenOn(false);
		adm("castle quiet");
		assertEquals("castle fell", posted().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationWhoseIconIsNoBitmapIsStillPosted() throws Exception {
		// Points the icon name at a framework drawable that is not a bitmap; both the GCM and ADM
		// paths must still post.
		pref.putString(GzData.GZ_ICON_NAME, "android:drawable/btn_default");

		AppHost.gcm("RECEIVE", "msg", "by gcm");
		assertEquals("by gcm", posted().extras.getString(Notification.EXTRA_TEXT));
		adm("by adm");
		assertEquals("by adm", posted().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void wakeLockIsReleasedAfterFiveSeconds() {
		// Release is scheduled on the main looper: the lock is still held at 4999 ms and released
		// once the clock reaches 5000 ms.
		PushWakeLock.acquireWakeLock(app);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(lock.isHeld());
	}
}
