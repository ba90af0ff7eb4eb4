/*
 * Wraps the Play billing service behind listener callbacks. startSetup binds the service and
 * reports whether version 3 in-app billing is supported; the connection stores the binder in
 * mService, which the query, buy and consume calls use, so setup must have connected first. Owned
 * purchases are paged in on a background task. The buy screen is launched for a result that
 * handleActivityResult routes to the listener saved at launch. Owned and newly bought purchases
 * both pass verifyPurchase before a Purchase is built, and dispose unbinds and clears the shared
 * state.
 */
package com.obvono.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.obvono.lib.utils.GzUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (version 3) for one activity: binds the billing service, lists
 * owned purchases, runs the buy screen and consumes. A purchase counts only when its signature
 * verifies against the app's public key.
 */
public class IabHelper {

	/**
	 * Codes from the billing service; the negative ones are created by this class for its own
	 * failures, such as a failed bind or a bad signature.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Bundle keys and the product type exchanged with the billing service; they must match the
	 * service's names exactly.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Application context; dispose sets it to null, so no call is valid after dispose.
	 */
	private Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Set when the service connects and cleared on disconnect or dispose; queryPurchases,
	 * launchPurchaseFlow and consume dereference it directly.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The pending buy screen's request code and listener, kept for handleActivityResult to match
	 * and answer.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The result normally arrives later in onServiceConnected; only when bindService itself
	 * refuses is the listener told at once, with IABHELPER_ERROR_BASE.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Asks for API version 3 and the inapp type; any nonzero code becomes a failed
					// result with the unsupported message.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "In-app billing is not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result.mMessage);
				if (listener != null)
					listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The connection is dropped on a refused bind so that dispose does not try to unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR_BASE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Unbinds only after a successful bind and only once, since everything is cleared below
		// and a second dispose finds mServiceConn null.
		if (mServiceConn != null && mContext != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
		mContext = null;
	}

	/** Lists the owned purchases off the main thread and answers on it. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Filled on the worker thread and handed to the listener on the main thread; after an
		// error on a later page it still holds the purchases from earlier pages.
		final Inventory inv = new Inventory();
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					int response = queryPurchases(inv);
					return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onQueryInventoryFinished(result, inv);
			}
		}.execute();
	}

	/**
	 * Loops until the continuation token is null or empty and returns the first non-OK response
	 * code unchanged. Purchases that fail verification or JSON parsing are skipped, and a later
	 * purchase with the same product id replaces the earlier one in the map.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (!verifyPurchase(purchaseData, signature)) {
					logDebug("Owned purchase signature verification FAILED: " + purchaseData);
					continue;
				}
				try {
					Purchase purchase = new Purchase(purchaseData, signature);
					inv.mPurchaseMap.put(purchase.mSku, purchase);
				} catch (Exception e) {
					logDebug("Bad owned purchase data: " + purchaseData);
				}
			}
			// E.g. a page returning token "t" leads to a second request carrying "t"; a page
			// without a token ends the loop.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Starts the service's buy screen; the result arrives through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				if (listener != null)
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored only after the service granted a buy intent, so a refused request leaves the
			// previous values in place.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The service's answer comes back to act's onActivityResult, which must pass it on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any exception, including a RemoteException or a missing pending intent, is reported
			// as IABHELPER_SEND_INTENT_FAILED.
			if (listener != null)
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** False for another request code; else reads the buy screen's result and tells the purchase listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A missing RESPONSE_CODE extra counts as OK, so resultCode alone then decides the
			// outcome.
			int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// A purchase is produced only on this branch, and only when data and signature are
			// both present, verify and parse.
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature");
				} else if (!verifyPurchase(purchaseData, dataSignature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
				} else {
					try {
						purchase = new Purchase(purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (Exception e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Canceled with an OK code maps to USER_CANCELED, e.g. RESULT_CANCELED with no
				// RESPONSE_CODE extra gives response 1; a canceled result carrying its own error
				// code keeps it.
				result = new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK
						? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase finished: " + result.mMessage);
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Runs on the calling thread; a non-OK code or a RemoteException becomes an IabException
	 * carrying the result.
	 */
	public void consume(Purchase itemInfo) throws IabException {
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), itemInfo.mToken);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(new IabResult(response, "Error consuming sku " + itemInfo.mSku));
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming."));
		}
	}

	/** Consumes off the main thread and answers on it. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// consume signals every failure as an IabException, so its result becomes the task result
		// and reaches the listener on the main thread.
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					consume(purchase);
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku);
				} catch (IabException e) {
					return e.mResult;
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	/** SHA1withRSA over the purchase data with the app's public key; with no key nothing verifies. */
	boolean verifyPurchase(String signedData, String signature) {
		// An empty key, data or signature fails at once; any exception while decoding or
		// verifying, such as malformed Base64, is logged and also yields false.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so the string must be
			// checked exactly as received.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog)
			GzUtil.ShowLogD("IabHelper", msg);
	}
}
