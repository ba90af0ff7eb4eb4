package com.ralvivia.DragonWarTCG_AND;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

/**
 * The host's part in the tests: waits for the app's background work and plays GCM.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Runs the main looper until the app has started a service, for at most five seconds. */
	public static Intent nextStartedService(Application app) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
				return intent;
			Thread.sleep(10);
		}
		throw new AssertionError("no service was started");
	}

	/** GCM's answer to the REGISTER request: the REGISTRATION broadcast with the id. */
	public static void answerGcmRegistration(Application app, String registrationId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setPackage(app.getPackageName());
		intent.putExtra("registration_id", registrationId);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
