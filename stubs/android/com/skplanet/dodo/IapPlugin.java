// Stand-in for T store's IAP SDK plug-in (the carrier's SDK and payment server are not on any
// registry). It answers unpaid: onError when appid or product_id is missing, else a result whose
// code is not 0000. Only a test's own call to setPaidForTest makes it answer 0000 with a receipt
// and a txid. Answers come on the main thread, after sendPaymentRequest has returned.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IapPlugin {

	public interface RequestCallback {
		void onResponse(IapResponse response);

		void onError(String reqId, String errcode, String errmsg);
	}

	private static boolean sPaid = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private IapPlugin() {
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	/** Test hook: makes the next payments answer 0000. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public Bundle sendPaymentRequest(String params, final RequestCallback callback) {
		final String reqId = UUID.randomUUID().toString();
		final Map<String, String> values = new HashMap<String, String>();
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && eq < pair.length() - 1)
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		final boolean paid = sPaid;
		mHandler.post(new Runnable() {
			public void run() {
				if (!values.containsKey("appid") || !values.containsKey("product_id")) {
					callback.onError(reqId, "9001", "appid and product_id are required");
					return;
				}
				try {
					JSONObject result = new JSONObject();
					if (paid) {
						result.put("code", "0000");
						result.put("message", "Purchase completed.");
						result.put("txid", "TX" + reqId.replace("-", ""));
						result.put("receipt", "RC" + values.get("product_id") + values.get("tid"));
					} else {
						result.put("code", "9100");
						result.put("message", "The item was not paid.");
					}
					callback.onResponse(new IapResponse(new JSONObject().put("result", result).toString()));
				} catch (JSONException e) {
					callback.onError(reqId, "9999", e.getMessage());
				}
			}
		});
		Bundle req = new Bundle();
		req.putString("req.id", reqId);
		return req;
	}

	public void exit() {
	}
}
