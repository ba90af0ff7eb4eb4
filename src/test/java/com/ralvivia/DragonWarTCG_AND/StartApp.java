/*
 * Prints each step of a launch rather than asserting it. After the launcher resumes, it prints the
 * provider, push status and registration request. After a REGISTRATION broadcast, it prints the
 * server's answer and the stored id. After a pause, it prints the app status and the stored main
 * class. try-with-resources closes the server even if a step throws.
 */
package com.ralvivia.DragonWarTCG_AND;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.PushServer;

/**
 * Starts the launcher in its host (Robolectric) and prints what the app did; the host answers
 * GCM's registration request, and the push server stand-in answers on loopback.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = AppHost.start();
		try (PushServer server = new PushServer()) {
			GzPrefData pref = GzPrefData.getGzPreference(app);
			pref.putString(GzData.GZ_GCM_URL, server.url());

			// Built step by step to resumed, so a later pause can move STATUS_APP to PAUSED_APP.
			ActivityController<DragonWarTCG> launcher = Robolectric.buildActivity(DragonWarTCG.class).create().start().resume();
			Intent register = AppHost.nextStartedService(app);
			System.out.println("provider: " + GzData.getProvider());
			System.out.println("push status: 0x" + Integer.toHexString(GzData.getGCM_STATUS()));
			System.out.println("GCM request: " + register.getAction() + " to " + register.getPackage()
					+ ", sender " + register.getStringExtra("sender"));

			AppHost.gcm("REGISTRATION", "registration_id", "APA91bStartAppRegistration");
			// Blocks up to 5 s for the server's reply to the registration.
			System.out.println("push server answered: " + server.nextAnswer(5000));
			System.out.println("stored registration_id: " + pref.getString("registration_id", null));

			launcher.pause();
			shadowOf(Looper.getMainLooper()).idle();
			// The label is added only when the pause was recorded as PAUSED_APP.
			System.out.println("STATUS_APP: 0x" + Integer.toHexString(GzData.STATUS_APP)
					+ (GzData.STATUS_APP == GzData.PAUSED_APP ? " (PAUSED_APP)" : ""));
			System.out.println("GZ_MAIN_CLASS: " + pref.getString(GzData.GZ_MAIN_CLASS, null));
		}
	}
}
