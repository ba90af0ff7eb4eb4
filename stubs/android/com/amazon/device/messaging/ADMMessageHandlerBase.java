// Stand-in for ADM's handler service base (ADM's jar is on no registry): dispatches each intent
// it handles to the app's callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	public ADMMessageHandlerBase(String className) {
		super(className);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(intent);
		} else if (intent.hasExtra("error")) {
			onRegistrationError(intent.getStringExtra("error"));
		} else if (intent.hasExtra("unregistered")) {
			onUnregistered(intent.getStringExtra("unregistered"));
		} else {
			onRegistered(intent.getStringExtra("registration_id"));
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
