/*
 * Launch test of DragonWarTCG. The launcher is both a Cocos2d-x AppActivity and a
 * GzBaseNativeActivity. Launching it selects PROVIDER_MK and marks push GCM_ALLOWED. Once
 * background work settles, it starts a REGISTER service intent to com.google.android.gsf carrying
 * AppActivity.GCM_SENDER_ID as sender.
 */
package com.ralvivia.DragonWarTCG_AND;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.obvono.lib.controls.GzBaseNativeActivity;
import com.obvono.lib.utils.GzData;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragonWarTCGTest {

	@Test
	public void launcherStartsTheGameAndAsksGcmForRegistration() throws Exception {
		Application app = AppHost.start();
		DragonWarTCG launcher = Robolectric.buildActivity(DragonWarTCG.class).setup().get();

		assertTrue(launcher instanceof AppActivity);
		assertTrue(launcher instanceof GzBaseNativeActivity);
		assertEquals(GzData.PROVIDER_MK, GzData.SELECTED_PROVIDER);
		assertEquals(GzData.GCM_ALLOWED, GzData.getGCM_STATUS());
		// The request only appears after AppHost settles the background work the launch started.
		Intent register = AppHost.nextStartedService(app);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(AppActivity.GCM_SENDER_ID, register.getStringExtra("sender"));
	}
}
