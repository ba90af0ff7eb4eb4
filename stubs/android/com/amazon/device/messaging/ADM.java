// Stand-in for Amazon Device Messaging (ADM's jar is on no registry, and its servers are out of
// reach). startRegister plays the ADM service: it makes a registration id and hands it to the
// app's ADM receiver in a REGISTRATION broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {

	private final Context mContext;

	public ADM(Context context) {
		mContext = context;
	}

	/**
	 * Always true; real ADM checks device support.
	 */
	public boolean isSupported() {
		return true;
	}

	public void startRegister() {
		Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		intent.setPackage(mContext.getPackageName());
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("registration_id", "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", ""));
		mContext.sendBroadcast(intent);
	}
}
