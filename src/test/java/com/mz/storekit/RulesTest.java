/*
 * Checks StoreKit's small rules without an activity: code descriptions, IabResult messages,
 * purchase and product parsing, signature checks, and the one-async-operation guard.
 */
package com.mz.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void responseAndResultDescriptions() {
		assertEquals("0:OK", Const.getResponseDesc(0));
		assertEquals("8:Item not owned", Const.getResponseDesc(8));
		assertEquals("-1007:Missing token", Const.getResponseDesc(-1007));
		// 9 is one past the array, so it misses the table and the switch.
		assertEquals("9:Unknown", Const.getResponseDesc(9));
		assertEquals("-1:RESULT_OK", Const.getResultDesc(-1));
		assertEquals("5:Unknown result", Const.getResultDesc(5));
	}

	@Test
	public void resultMessagesAndSuccess() {
		// A blank message is expected to be replaced by the code's description.
		assertEquals("1:User Canceled", new IabResult(1, " ").getMessage());
		IabResult result = new StoreKitException(-1010, "Can't consume").getResult();
		// A StoreKitException's result is expected to append the response description, in
		// parentheses, to its message.
		assertEquals("Can't consume (response: -1010:Invalid consumption attempt)", result.getMessage());
		assertTrue(new IabResult(0, null).isSuccess());
		assertTrue(result.isFailure());
	}

	@Test
	public void purchaseParsingAndPayload() throws Exception {
		Purchase p = new Purchase("inapp", "{\"productId\":\"gold\",\"purchaseToken\":\"t1\",\"developerPayload\":\"d1\"}", "sig");
		assertEquals("gold t1", p.getSku() + " " + p.getToken());
		assertTrue(p.hasDeveloperPayload() && p.isSameDeveloperPayload("d1"));
		assertFalse(p.isSameDeveloperPayload("d2"));
		// There is no developerPayload key, so optString gives an empty string and
		// hasDeveloperPayload is false.
		assertFalse(new Purchase("inapp", "{\"productId\":\"gold\"}", null).hasDeveloperPayload());
		try {
			new Purchase("inapp", "not json", null);
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void productParsing() throws Exception {
		StoreProduct p = new StoreProduct("{\"productId\":\"gold\",\"title\":\"Gold\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}");
		// price_amount_micros 990000 comes back as price 990000.0. The price is therefore a
		// floating-point count of micros, not converted to currency units.
		assertEquals("gold Gold $0.99 USD 990000.0", p.productId + " " + p.title + " " + p.formatedPrice + " " + p.currency + " " + p.price);
		try {
			// Unlike Purchase, StoreProduct fails on missing fields: JSON with only productId
			// throws.
			new StoreProduct("{\"productId\":\"gold\"}");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void signatureVerification() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Base64.DEFAULT wraps lines, unlike the NO_WRAP keys in the activity tests;
		// verifyPurchase's decode reads either form.
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("{\"productId\":\"gold\"}".getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

		assertTrue(Security.verifyPurchase(key, "{\"productId\":\"gold\"}", signature));
		assertFalse(Security.verifyPurchase(key, "{\"productId\":\"silver\"}", signature));
		// Valid Base64 that is no X.509 key makes generatePublic throw, and an empty signature is
		// refused before any decoding; both give false.
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", "{\"productId\":\"gold\"}", signature));
		assertFalse(Security.verifyPurchase(key, "{\"productId\":\"gold\"}", ""));
	}

	@Test
	public void oneAsyncOperationAtATime() throws Exception {
		StoreKit storeKit = new StoreKit();
		// The second start throws while consume is in progress; after flagEndAsync a new start is
		// accepted.
		storeKit.flagStartAsync("consume");
		try {
			storeKit.flagStartAsync("GetSkuDetails");
			fail();
		} catch (StoreKit.AsyncInProgressException e) {
			assertEquals("Can't start async operation (GetSkuDetails) because another async operation (consume) is in progress.", e.getMessage());
		}
		storeKit.flagEndAsync();
		storeKit.flagStartAsync("GetSkuDetails");
	}
}
