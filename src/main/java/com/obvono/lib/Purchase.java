package com.obvono.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: its signed JSON data and the signature.
 */
public class Purchase {

	final String mOriginalJson;
	final String mSignature;
	final String mSku;
	final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives an empty string for a missing field; only invalid JSON throws.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}
}
