package com.ralvivia.DragonWarTCG_AND;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obvono.lib.receiver.ADMMessageHandler;
import com.obvono.lib.receiver.GCMReceiver;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzUtil;
import com.obvono.lib.utils.PushWakeLock;
import com.skplanet.dodo.IapPlugin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in the tests: a fresh app state, the app's background work run to its end,
 * and GCM's broadcasts.
 */
public final class AppHost {

	private static ExecutorService background;

	private AppHost() {
	}

	/** The app as a new process would find it, with its background tasks on one host thread. */
	public static Application start() {
		// Static state outlives a test in the same JVM, so every field the tests touch is reset
		// here.
		GzData.STATUS_APP = GzData.DESTORY_APP;
		GzData.SELECTED_PROVIDER = 0;
		GzData.setGCM_STATUS(0x200);
		GzData.mGzUtil = null;
		GCMReceiver.setOnReceiveResultListener(null);
		ADMMessageHandler.setOnReceiveResultListener(null);
		GzUtil.isMoregamesTest = false;
		GzUtil.isGCMTest = false;
		GzUtil.setGooglePlayPublicKey(null);
		IapPlugin.setPaidForTest(false);
		PushWakeLock.releaseLock();
		// One thread runs every AsyncTask in order, so settle() can wait for them by queuing an
		// empty task behind them.
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return app;
	}

	/** Runs the app's background tasks and the main looper until both are idle. */
	public static void settle() throws Exception {
		// Ten rounds are needed because a task may post to the main looper and a looper step may
		// start another task. Each wait throws TimeoutException after 5 s.
		for (int i = 0; i < 10; i++) {
			background.submit(() -> { }).get(5, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next service the app started, after its background work. */
	public static Intent nextStartedService(Application app) throws Exception {
		settle();
		return shadowOf(app).getNextStartedService();
	}

	/** A GCM broadcast (REGISTRATION or RECEIVE) to the app, delivered. */
	public static void gcm(String action, String... extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		intent.setPackage(app.getPackageName());
		// Extras come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
		// the last key.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		settle();
	}
}
