// Stand-in for ADM's receiver base (ADM's jar is on no registry): forwards what it receives to
// the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<?> mHandler;

	public ADMMessageReceiver(Class<?> handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, mHandler));
	}
}
