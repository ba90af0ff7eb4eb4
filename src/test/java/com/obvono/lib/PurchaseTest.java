/*
 * Robolectric tests of the purchase path: GzUtil.purchase choosing a market screen, and the
 * InAppActivityMK and InAppActivitySKT screens driven to their results. Google Play is played by a
 * PlayBillingService bound in setUp and by a PlayBuyScreen activity run by hand, and purchases are
 * signed with freshly generated RSA keys to cover the signature check. InAppActivitySKT's outcome
 * is set through IapPlugin.setPaidForTest. Each screen is set up and AppHost.settle called before
 * its result is read.
 */
package com.obvono.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.obvono.lib.controls.GzBaseActivity;
import com.obvono.lib.exceptions.GzMisMatchProviderException;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzUtil;
import com.ralvivia.DragonWarTCG_AND.AppHost;
import com.skplanet.dodo.IapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import stubs.PlayBillingService;
import stubs.PlayBuyScreen;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Seven backtick-separated fields for InAppActivitySKT; the sold test expects the fourth back
	 * as productID, and a five-field variant must get the error dialog.
	 */
	static final String SKT_DATA = "0000123456`unused`unused`0910012345`Gem pack`TID-77`bp=1";

	private Application app;
	private PlayBillingService billing;

	/**
	 * Calls purchase with isForTest true from a real activity, so tests can read the started
	 * intent.
	 */
	public static class Game extends GzBaseActivity {
		void buy(String... pids) throws GzMisMatchProviderException {
			purchase(this, true, pids);
		}
	}

	@Before
	public void setUp() {
		app = AppHost.start();
		billing = new PlayBillingService(app);
		// Binds exactly this intent, action plus package, to the fake service, matching the intent
		// IabHelper.startSetup builds.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a new pair, so two calls give unrelated keys, which the wrong-key test
		// relies on.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String publicKey(KeyPair pair) {
		// The form IabHelper decodes: Base64 of the X.509-encoded public key, on one line.
		return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private <T extends Activity> T screen(Class<T> type, String sendData) throws Exception {
		Intent intent = new Intent(app, type).putExtra("sendData", sendData).putExtra("type", "Purchase").putExtra("isForTest", true);
		// setup runs create, start and resume, so the screen has begun its work before settle.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		AppHost.settle();
		return activity;
	}

	/** Google Play's part: runs the buy screen the app launched and hands its result back. */
	private InAppActivityMK buyOnPlay(String sku) throws Exception {
		InAppActivityMK mk = screen(InAppActivityMK.class, sku);
		// The MK screen must have launched an intent sender; sending it starts PlayBuyScreen,
		// which is run and whose result goes back under the same request code.
		ShadowActivity.IntentSenderRequest request = shadowOf(mk).getLastIntentSenderRequest();
		assertNotNull(request);
		request.send();
		Activity buyScreen = Robolectric.buildActivity(PlayBuyScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(mk).callOnActivityResult(request.requestCode, shadowOf(buyScreen).getResultCode(), shadowOf(buyScreen).getResultIntent());
		AppHost.settle();
		return mk;
	}

	@Test
	public void purchaseOpensTheSelectedMarketsScreen() throws Exception {
		Game game = Robolectric.buildActivity(Game.class).setup().get();

		// SELECTED_PROVIDER is static, so each case sets it before buying.
		GzData.SELECTED_PROVIDER = GzData.PROVIDER_MK;
		game.buy("gem_100");
		ShadowActivity.IntentForResult mk = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(InAppActivityMK.class.getName(), mk.intent.getComponent().getClassName());
		assertEquals(GzData.REQUEST_CODE1, mk.requestCode);
		assertEquals("Purchase", mk.intent.getStringExtra("type"));

		GzData.SELECTED_PROVIDER = GzData.PROVIDER_SKT;
		game.buy("0000123456", "unused", "unused", "0910012345");
		Intent skt = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(InAppActivitySKT.class.getName(), skt.getComponent().getClassName());
		// The four ids arrive as one backtick-joined sendData string.
		assertEquals("0000123456`unused`unused`0910012345", skt.getStringExtra("sendData"));
		assertTrue(skt.getBooleanExtra("isForTest", false));
	}

	@Test
	public void purchaseWithNoScreenForTheProviderThrows() throws Exception {
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		// Neither PROVIDER_KT nor 0 has a screen in GzUtil.purchase, so each must throw.
		for (int provider : new int[] {GzData.PROVIDER_KT, 0}) {
			GzData.SELECTED_PROVIDER = provider;
			try {
				game.buy("gem_100");
				fail("no screen for provider " + provider);
			} catch (GzMisMatchProviderException expected) {
			}
		}
	}

	@Test
	public void googlePlayUnpaidEndsCanceledWithTheMessage() throws Exception {
		// sellWith is never called here; the screen must finish with result code 0x101 and an
		// ErrorMsg holding response code 1.
		InAppActivityMK mk = buyOnPlay("gem_100");

		assertTrue(mk.isFinishing());
		assertEquals(0x101, shadowOf(mk).getResultCode());
		assertTrue(shadowOf(mk).getResultIntent().getStringExtra("ErrorMsg").contains("response: 1"));
	}

	@Test
	public void googlePlaySoldIsConsumedAndEndsOk() throws Exception {
		KeyPair seller = keyPair();
		GzUtil.setGooglePlayPublicKey(publicKey(seller));
		// The app verifies with the public half of the key the fake signs with, so verification
		// passes and one consume is expected.
		billing.sellWith(seller.getPrivate());

		InAppActivityMK mk = buyOnPlay("gem_100");

		assertEquals(GzData.RESULT_OK, shadowOf(mk).getResultCode());
		assertTrue(mk.isFinishing());
		assertEquals(1, billing.consumed().size());
	}

	@Test
	public void googlePlayOwnedProductIsConsumedBeforeBuying() throws Exception {
		KeyPair seller = keyPair();
		GzUtil.setGooglePlayPublicKey(publicKey(seller));
		billing.sellWith(seller.getPrivate());
		// The value own returns must be consumed first, and the new purchase makes a second
		// consume.
		String owned = billing.own("gem_100");

		InAppActivityMK mk = buyOnPlay("gem_100");

		assertEquals(owned, billing.consumed().get(0));
		assertEquals(2, billing.consumed().size());
		assertEquals(GzData.RESULT_OK, shadowOf(mk).getResultCode());
	}

	@Test
	public void googlePlayPurchaseSignedWithAnotherKeyDoesNotCount() throws Exception {
		// Public and private halves come from different pairs, so verification fails: nothing is
		// consumed and the result is not OK.
		GzUtil.setGooglePlayPublicKey(publicKey(keyPair()));
		billing.sellWith(keyPair().getPrivate());

		InAppActivityMK mk = buyOnPlay("gem_100");

		assertNotEquals(GzData.RESULT_OK, shadowOf(mk).getResultCode());
		assertTrue(billing.consumed().isEmpty());
	}

	/**
	 * Expects the latest dialog to carry the expected title and the screen to be finishing once
	 * its positive button is pressed and the main looper has idled.
	 */
	private void assertParameterErrorDialogFinishes(Activity screen) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("오류", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void googlePlayWithTwoProductIdsShowsTheErrorDialog() throws Exception {
		// Two joined product ids must lead InAppActivityMK to the error dialog.
		assertParameterErrorDialogFinishes(screen(InAppActivityMK.class, "gem_100`gem_200"));
	}

	@Test
	public void tStoreUnpaidEndsWithTheStoresCodeAndMessage() throws Exception {
		InAppActivitySKT skt = screen(InAppActivitySKT.class, SKT_DATA);

		assertEquals(GzData.RESULT_ERROR, shadowOf(skt).getResultCode());
		// An unpaid InAppActivitySKT puts the store's code in resultData and its message in
		// resultData_sub.
		assertEquals("9100", shadowOf(skt).getResultIntent().getStringExtra("resultData"));
		assertEquals("The item was not paid.", shadowOf(skt).getResultIntent().getStringExtra("resultData_sub"));
		assertTrue(skt.isFinishing());
	}

	@Test
	public void tStoreSoldEndsOkWithTheProductIdAndTid() throws Exception {
		IapPlugin.setPaidForTest(true);

		InAppActivitySKT skt = screen(InAppActivitySKT.class, SKT_DATA);

		assertEquals(GzData.RESULT_OK, shadowOf(skt).getResultCode());
		Intent result = shadowOf(skt).getResultIntent();
		assertEquals("success", result.getStringExtra("resultData"));
		assertEquals("0910012345", result.getStringExtra("productID"));
		// The tid must start with TX, so it is not the TID field of SKT_DATA.
		assertTrue(result.getStringExtra("tid").startsWith("TX"));
	}

	@Test
	public void tStoreWithFiveFieldsShowsTheErrorDialog() throws Exception {
		assertParameterErrorDialogFinishes(screen(InAppActivitySKT.class, "0000123456`unused`unused`0910012345`Gem pack"));
	}
}
