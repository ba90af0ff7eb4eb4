/*
 * Tests the popup activity that a push started with the screen off: its dialog text, its buttons
 * and how it ends. Each case sends a GCM message with the screen reported off, takes the intent
 * the receiver started, and builds C2dmPushPopup from it. GzData.STATUS_APP decides the buttons: a
 * stopped app is launched at its main class, while for a running app the popup offers home and
 * closes by itself. tearDown restores the default locale, because the labels follow it.
 */
package com.obvono.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.ralvivia.DragonWarTCG_AND.AppHost;
import com.ralvivia.DragonWarTCG_AND.DragonWarTCG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class C2dmPushPopupTest {

	/**
	 * Locale at construction, put back in tearDown.
	 */
	private final Locale locale = Locale.getDefault();
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = AppHost.start();
		// The class the positive button launches when the app is stopped.
		GzPrefData.getGzPreference(app).putString(GzData.GZ_MAIN_CLASS, DragonWarTCG.class.getName());
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/** A push with the screen off: the notification is posted and the popup's intent started. */
	private Intent pushWithScreenOff(String msg) throws Exception {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		AppHost.gcm("RECEIVE", "msg", msg);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void popupOfAStoppedAppPlaysTheMainClass() throws Exception {
		// AppHost.start left STATUS_APP at DESTORY_APP, so the popup treats the app as stopped.
		C2dmPushPopup popup = Robolectric.buildActivity(C2dmPushPopup.class, pushWithScreenOff("Your deck is ready")).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Card Game", shadowOf(dialog).getTitle().toString());
		assertEquals("Your deck is ready", shadowOf(dialog).getMessage().toString());
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The notification from the same push is still posted while the dialog shows.
		assertEquals(1, shadowOf(notifications).size());

		// Positive button: launch the main class, cancel the notification and finish.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(DragonWarTCG.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void popupOfARunningAppSendsHomeAndClosesByItself() throws Exception {
		Locale.setDefault(Locale.KOREA);
		Intent push = pushWithScreenOff("결투 신청");
		// Marks the app as running before the popup is built, which switches it to the
		// self-closing, home-sending form.
		GzData.STATUS_APP = GzData.RESUME_APP;

		ActivityController<C2dmPushPopup> waitingPopup = Robolectric.buildActivity(C2dmPushPopup.class, push).setup();
		C2dmPushPopup waiting = waitingPopup.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Under the Korean locale the positive button reads "실행".
		assertEquals("실행", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The popup finishes itself between 4900 and 5100 ms after setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertFalse(waiting.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(waiting.isFinishing());
		waitingPopup.destroy();

		ActivityController<C2dmPushPopup> homePopup = Robolectric.buildActivity(C2dmPushPopup.class, push).setup();
		// Negative button of a running app: start the home screen and finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(homePopup.get().isFinishing());
		homePopup.destroy();

		C2dmPushPopup screenOff = Robolectric.buildActivity(C2dmPushPopup.class, push).setup().get();
		// A screen-off broadcast finishes the popup and starts no activity.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screenOff.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
