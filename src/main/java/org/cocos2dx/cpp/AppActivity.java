package org.cocos2dx.cpp;

import android.os.Bundle;

import com.obvono.lib.controls.GzBaseNativeActivity;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzPrefData;
import com.obvono.lib.utils.GzUtil;

/**
 * The game's activity over the native Cocos2d-x engine: chooses the market, creates the shared
 * util and asks for push registration on the first resume.
 */
public class AppActivity extends GzBaseNativeActivity {

	public static final String GCM_SENDER_ID = "492817365024";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything purchases, since GzUtil.purchase picks the screen from it.
		GzData.SELECTED_PROVIDER = GzData.PROVIDER_MK;
		GzData.mGzUtil = new GzUtil(this);
		// Push is allowed unless the setting was saved as false.
		if (GzPrefData.getGzPreference(this).getBoolean(GzData.GZ_GCM_ENABLED, true))
			GzData.setGCM_STATUS(GzData.GCM_ALLOWED);
		else
			GzData.setGCM_STATUS(GzData.GCM_DIDNTALLOW);
		startGCMService(GCM_SENDER_ID);
	}
}
