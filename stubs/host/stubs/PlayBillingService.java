// Stand-in for Google Play's in-app billing service (billing is not rebuilt). It answers unpaid:
// in-app billing is supported, nothing is owned, and the buy intent opens PlayBuyScreen, which
// returns "canceled by the user" (response code 1). Only a test's own call to sellWith makes it
// sell: purchases are then signed with the private key the test holds, and consumed by token.
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {

	private final Context context;
	private PrivateKey sellerKey;
	/** Owned purchases by token: purchase data and signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private final ArrayList<String> consumed = new ArrayList<>();

	public PlayBillingService(Context context) {
		this.context = context;
	}

	/** Test hook: sell from now on, signing with this key. */
	public void sellWith(PrivateKey key) {
		sellerKey = key;
	}

	/** Test hook: the user already owns this product (the service must be selling). */
	public String own(String sku) {
		String[] purchase = sign(sku);
		owned.put(purchase[2], purchase);
		return purchase[2];
	}

	/** Tokens consumed so far. */
	public ArrayList<String> consumed() {
		return consumed;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// An owned sku is sold again here; Play answers 7 (item already owned).
		Intent screen = new Intent(context, PlayBuyScreen.class);
		if (sellerKey != null) {
			String[] purchase = sign(sku);
			owned.put(purchase[2], purchase);
			screen.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
			screen.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuationToken are ignored, so all owned items come in one page; Play lists
		// only the asked type and may page.
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[3]);
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (owned.remove(purchaseToken) == null)
			return 8; // item not owned
		consumed.add(purchaseToken);
		return 0;
	}

	/** Purchase data, its signature, token and product id. */
	private String[] sign(String sku) {
		String token = UUID.randomUUID().toString();
		try {
			String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", context.getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", token).toString();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(sellerKey);
			signature.update(data.getBytes("UTF-8"));
			return new String[] {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP), token, sku};
		} catch (JSONException | java.io.IOException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
