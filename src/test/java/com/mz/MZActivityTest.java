package com.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.StandInPlayStore;
import com.wellevel.desperatehousewives.resources.R;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MZActivityTest {
	/**
	 * Two independent RSA pairs made once per class. Only the public half of KEYS is given to the
	 * activity, so OTHER_KEYS gives a wrong signer.
	 */
	static final KeyPair KEYS = keyPair(), OTHER_KEYS = keyPair();

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so each test gets its own store, with empty owned and
	 * history lists, bound before the activity starts.
	 */
	StandInPlayStore store = UnityHostExample.bindStandInStore();
	PrintingCallback callback = new PrintingCallback();
	ActivityController<MZActivity> controller;
	MZActivity activity;

	static KeyPair keyPair() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void start() throws Exception {
		store.addProduct("gold", "Gold", "$0.99", "USD", 990000);
		store.addProduct("silver", "Silver", "$0.49", "USD", 490000);
		store.addProduct("bronze", "Bronze", "$0.19", "USD", 190000);
		controller = Robolectric.buildActivity(MZActivity.class).setup();
		activity = controller.get();
		// Runs what setup posted to the main looper, so it has finished before Init is called.
		shadowOf(Looper.getMainLooper()).idle();
		init("device-1");
	}

	void init(String deviceId) {
		// The key goes in as Base64 with no line breaks. The paid-purchase test expects the device
		// id back as developerPayload in the purchase JSON.
		activity.Init(deviceId, Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
		activity.RegisterTransactionCallbacks(callback);
	}

	/** Buys sku through the store's dialog, which the store completes signed with key. */
	List<String> buy(String sku, KeyPair key) throws Exception {
		activity.PurchaseProduct(sku);
		// The request code the activity used to start the purchase dialog; the paid-purchase test
		// expects 1001.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// completePurchase signs the store's pending purchase and returns the dialog's result
		// Intent, fed back here as if the player had paid. The returned list is the callback's
		// own, so it keeps growing.
		activity.onActivityResult(requestCode, Activity.RESULT_OK, store.completePurchase(key.getPrivate()));
		return callback.calls;
	}

	String log() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StoreKit")) text.append(item.msg).append('\n');
		return text.toString();
	}

	@Test
	public void startBindsTheStoreWithTheThemeAndIsReadyOnceInitialised() {
		assertEquals(R.style.MyTheme, (int) shadowOf(activity).callGetThemeResId());
		assertEquals(0xFF000000, activity.getColor(R.color.background));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// On start the activity is expected to have queried owned purchases and logged an empty
		// list.
		assertTrue(log().contains("### list of purchases:  0"));
		assertTrue(activity.storeKit.IsReady());
	}

	@Test
	public void productsComeBackForKnownIdsOnly() throws Exception {
		activity.ValidateProductIdentifiers(7, new String[] {"gold", "unknown"});
		// The unknown id is dropped, and tag 7 comes back with the one product found. await idles
		// the main looper until that answer arrives.
		assertEquals(Arrays.asList("Products 7 gold $0.99"), callback.await(1));
	}

	@Test
	public void paidPurchaseIsDeliveredAndFinishingConsumesIt() throws Exception {
		List<String> calls = buy("gold", KEYS);
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).matches("Purchased gold \\{.*\"developerPayload\":\"device-1\".*"));

		// FinishTransaction is given the purchase JSON, which is the text after "Purchased gold ".
		activity.FinishTransaction(calls.get(0).substring("Purchased gold ".length()));
		// Waits for the consumption by polling the log up to 500 times at 10 ms, about five
		// seconds.
		for (int i = 0; i < 500 && log().indexOf("Successfully consumed sku: gold") < 0; i++) Thread.sleep(10);
		activity.TriggerUnfinishedTransactions();
		// Still one call: once consumed, gold is no longer reported as unfinished.
		assertEquals(1, calls.size());
	}

	@Test
	public void unfinishedTransactionsAreThisDevicesSignedPurchases() throws Exception {
		// Three purchases are made. Gold is signed with KEYS for device-1, silver is signed with
		// KEYS but for device-2, and bronze is for device-1 but signed with OTHER_KEYS. Only gold
		// should count as unfinished.
		String purchase = buy("gold", KEYS).get(0);
		init("device-2");
		buy("silver", KEYS);
		init("device-1");
		buy("bronze", OTHER_KEYS);
		callback.calls.clear();

		activity.TriggerUnfinishedTransactions();
		assertEquals(Arrays.asList(purchase), callback.calls);
		// Pausing and resuming is expected to report the unfinished purchase once more.
		controller.pause().resume();
		assertEquals(Arrays.asList(purchase, purchase), callback.calls);
	}

	@Test
	public void purchaseHistoryIsLogged() throws Exception {
		String purchase = buy("gold", KEYS).get(0);
		activity.GetPurchaseHistory();
		// History is expected in the log as a header line followed by the purchase JSON.
		assertTrue(log().contains("purchaseDataList: \n" + purchase.substring("Purchased gold ".length())));
	}

	@Test
	public void destroyUnbindsTheStore() {
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(activity.storeKit.IsReady());
	}

	@Test
	public void orientationFollowsTheAutoRotateSetting() {
		// With auto-rotate off, a landscape request is expected to become UNSPECIFIED; with it on,
		// the request is kept.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void productErrors() throws Exception {
		// An empty id list and a list with no known id give two distinct error messages, each
		// matched to its tag.
		activity.ValidateProductIdentifiers(1, new String[0]);
		activity.ValidateProductIdentifiers(2, new String[] {"unknown"});
		assertEquals(Arrays.asList("ProductsError 1 no ids given to find sku detailed info",
				"ProductsError 2 Error, no products found."), callback.await(2));
	}

	@Test
	public void purchaseErrors() throws Exception {
		// The expected calls, in order: silver errs because gold's dialog is still open; the
		// cancel ends gold; gold signed with the wrong key fails verification; silver is bought
		// (not checked). Buying silver again then gives 7 from the store, a dialog result gives 7
		// as well, and the unknown sku gives 4.
		activity.PurchaseProduct("gold");
		activity.PurchaseProduct("silver");
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		buy("gold", OTHER_KEYS);
		buy("silver", KEYS);
		activity.PurchaseProduct("silver");
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		activity.PurchaseProduct("unknown");
		List<String> calls = callback.calls;
		// The cancel, verification and dialog-result errors carry an empty sku, hence their double
		// spaces.
		assertTrue(calls.get(0), calls.get(0).startsWith("Error silver exception while purchase product: Can't start async operation (PurchaseProduct) because another async operation (PurchaseProduct) is in progress."));
		assertEquals("Canceled ", calls.get(1));
		assertEquals("Error  Signature verification failed for sku gold", calls.get(2));
		assertEquals("Error silver 7:Item Already Owned", calls.get(4));
		assertEquals("Error  7:Item Already Owned", calls.get(5));
		assertEquals("Error unknown 4:Item unavailable", calls.get(6));
	}
}
