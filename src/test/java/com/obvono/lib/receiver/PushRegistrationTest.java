/*
 * Follows a push registration id from GCM or ADM through the library to a registration server and
 * into the stored preference registration_id. setUp starts a local PushServer and stores its url
 * under GZ_GCM_URL; tearDown closes it. Each test sends a REGISTRATION broadcast or runs
 * ADMMessageHandler, then reads what the server got, waiting up to 5 s. Other tests cover refused
 * push and the three carrier base activities, which share the static carrierReceived list.
 */
package com.obvono.lib.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.obvono.dungeons.util.Base64;
import com.obvono.lib.MCrypt;
import com.obvono.lib.controls.GzBaseActivityKT;
import com.obvono.lib.controls.GzBaseActivityLGT;
import com.obvono.lib.controls.GzBaseActivitySKT;
import com.obvono.lib.controls.GzBaseNativeActivity;
import com.obvono.lib.listeners.GzGCMListener;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;
import com.ralvivia.DragonWarTCG_AND.AppHost;
import com.ralvivia.DragonWarTCG_AND.DragonWarTCG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private Application app;
	private GzPrefData pref;
	private PushServer server;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		pref = GzPrefData.getGzPreference(app);
		// A fresh server per test, so answers from one test cannot leak into the next.
		server = new PushServer();
		pref.putString(GzData.GZ_GCM_URL, server.url());
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void gcmRegistrationFromTheLauncherIsStoredOnceTheServerAccepts() throws Exception {
		Robolectric.buildActivity(DragonWarTCG.class).setup();
		// The launcher starts a registration service request once its background work settles.
		assertNotNull(AppHost.nextStartedService(app));

		AppHost.gcm("REGISTRATION", "registration_id", "APA91bRegistered");

		String deviceInfo = server.nextRegistered(5000);
		assertNotNull(deviceInfo);
		// The device info length is a multiple of 32 characters, which matches hex of whole
		// 16-byte blocks as built by encrypted below.
		assertEquals(0, deviceInfo.length() % 32);
		assertEquals("APA91bRegistered", pref.getString("registration_id", null));
	}

	@Test
	public void serverErrorCodeLeavesTheRegistrationUnstored() throws Exception {
		// A game URL without the device_info parameter: the server gets no device details.
		pref.putString(GzData.GZ_GCM_URL, server.url() + "?game=Casino&info=");

		AppHost.gcm("REGISTRATION", "registration_id", "APA91bRefused");

		// The server answers "9001" for this URL, and the library then leaves registration_id
		// unset.
		assertEquals("9001", server.nextAnswer(5000));
		assertNull(pref.getString("registration_id", null));
	}

	/**
	 * Expected device_info value: the text is Base64-encoded, encrypted by MCrypt with
	 * AES/CBC/NoPadding, then written as hex.
	 */
	private static String encrypted(String plain) throws Exception {
		return MCrypt.bytesToHex(new MCrypt("AES/CBC/NoPadding").encrypt(Base64.encode(plain.getBytes())));
	}

	@Test
	public void storedBodyGoesWithTheRegistrationWhateverGameTheUrlNames() throws Exception {
		pref.putString(GzData.GZ_GCM_URL, server.url() + "?game=Bingo&device_info=");
		// The stored body is joined to the registration id with "::" before encryption, e.g.
		// "acct42::APA91bBody", whatever game the URL names.
		pref.putString(GzData.GZ_GCM_BODY, "acct42");

		// Runs with isGCMTest off and then on, checking that the switch changes nothing sent for
		// either GCM or ADM.
		for (boolean testServer : new boolean[] { false, true }) {
			GzUtil.isGCMTest = testServer;
			AppHost.gcm("REGISTRATION", "registration_id", "APA91bBody");
			assertEquals(encrypted("acct42::APA91bBody"), server.nextRegistered(5000));

			Intent adm = new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "amzn1.body");
			// The ADM REGISTRATION intent goes straight to the handler service, not through a
			// receiver.
			Robolectric.buildIntentService(ADMMessageHandler.class, adm).create().startCommand(0, 1);
			assertEquals(encrypted("acct42::amzn1.body"), server.nextRegistered(5000));
		}
	}

	/**
	 * Native activity that selects ADM, sets up GzUtil and allows push before asking for
	 * registration; the next test checks that this starts ADMMessageHandler with an id.
	 */
	public static class AmazonGame extends GzBaseNativeActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			GzData.SELECTED_PROVIDER = GzData.PROVIDER_AZ;
			GzData.mGzUtil = new GzUtil(this);
			GzData.setGCM_STATUS(GzData.GCM_ALLOW);
			startGCMService("");
		}
	}

	@Test
	public void admRegistrationReachesTheHandlerAndTheServer() throws Exception {
		Robolectric.buildActivity(AmazonGame.class).setup();

		// The started service intent already carries the registration id ADM made.
		Intent handlerIntent = AppHost.nextStartedService(app);
		assertEquals(ADMMessageHandler.class.getName(), handlerIntent.getComponent().getClassName());
		String registrationId = handlerIntent.getStringExtra("registration_id");
		Robolectric.buildIntentService(ADMMessageHandler.class, handlerIntent).create().startCommand(0, 1);

		assertNotNull(server.nextRegistered(5000));
		// The id is stored after the server round trip on another thread, so this polls up to 100
		// times at 20 ms.
		for (int i = 0; i < 100 && pref.getString("registration_id", null) == null; i++)
			Thread.sleep(20);
		assertEquals(registrationId, pref.getString("registration_id", null));
	}

	@Test
	public void refusedPushSendsNothing() throws Exception {
		// Push disabled in preferences: the launch sets GCM_DIDNTALLOW and starts no service.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(GzData.GZ_GCM_ENABLED, false).commit();

		Robolectric.buildActivity(DragonWarTCG.class).setup();

		assertEquals(GzData.GCM_DIDNTALLOW, GzData.getGCM_STATUS());
		assertNull(AppHost.nextStartedService(app));
	}

	/**
	 * Shared by the three carrier activities below; the loop clears it for each one.
	 */
	static final List<String> carrierReceived = new ArrayList<>();

	public static class CarrierGame extends GzBaseActivitySKT {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startGCMService("492817365024");
		}

		@Override
		public void onGetGCMInApp(int appStatus, String msg) {
			carrierReceived.add(appStatus + ":" + msg);
		}
	}

	public static class KtCarrierGame extends GzBaseActivityKT {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startGCMService("492817365024");
		}

		@Override
		public void onGetGCMInApp(int appStatus, String msg) {
			carrierReceived.add(appStatus + ":" + msg);
		}
	}

	public static class LgtCarrierGame extends GzBaseActivityLGT {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startGCMService("492817365024");
		}

		@Override
		public void onGetGCMInApp(int appStatus, String msg) {
			carrierReceived.add(appStatus + ":" + msg);
		}
	}

	@Test
	public void carrierBaseActivitiesKeepReceivingPushAfterRegistering() throws Exception {
		// Each pass resets app state, then forces GCM_ALLOWED so the carrier activity registers at
		// once. It must still receive the RECEIVE message in the foreground.
		for (Class<? extends Activity> game : List.of(CarrierGame.class, KtCarrierGame.class, LgtCarrierGame.class)) {
			AppHost.start();
			carrierReceived.clear();
			GzData.mGzUtil = new GzUtil(app);
			GzData.setGCM_STATUS(GzData.GCM_ALLOWED);
			Robolectric.buildActivity(game).setup();
			assertNotNull(AppHost.nextStartedService(app));

			AppHost.gcm("RECEIVE", "msg", "A new duel awaits");

			assertEquals(game.getSimpleName(), List.of(GzGCMListener.FOREGROUND_APP + ":A new duel awaits"), carrierReceived);
		}
	}
}
