/*
 * Implements StoreKitCallback by turning each call into one line, which is printed and appended to
 * a list that tests compare with expected strings. await lets a test wait for answers that arrive
 * later on the main looper.
 */
package com.mz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mz.storekit.StoreKitCallback;
import com.mz.storekit.StoreProduct;

import java.util.ArrayList;
import java.util.List;

/** The Unity side's callback: prints and records every call it gets. */
class PrintingCallback implements StoreKitCallback {
	final List<String> calls = new ArrayList<>();

	void record(String call) {
		System.out.println("callback: " + call);
		calls.add(call);
	}

	/** Idles the main looper until count calls have come, for five seconds at most. */
	List<String> await(int count) throws InterruptedException {
		// Each round idles the main looper so posted callbacks run, then sleeps 10 ms. The list is
		// returned even when fewer than count calls came, leaving the assertion to fail.
		for (long end = System.currentTimeMillis() + 5000; calls.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return calls;
	}

	public void TransactionStatePurchasedCallback(String token, String sku, String originalJson) {
		// The token is not recorded. The sku is printed as given, so an empty one leaves two
		// spaces.
		record("Purchased " + sku + " " + originalJson);
	}

	public void TransactionStateCanceledCallback(String token, String sku) {
		record("Canceled " + sku);
	}

	public void TransactionStateErrorCallback(String token, String sku, String message) {
		record("Error " + sku + " " + message);
	}

	public void ProductsCallback(int tag, ArrayList<StoreProduct> productsList) {
		StringBuilder products = new StringBuilder("Products " + tag);
		for (StoreProduct p : productsList) products.append(" ").append(p.productId).append(" ").append(p.formatedPrice);
		record(products.toString());
	}

	public void ProductsErrorCallback(int tag, String message) {
		record("ProductsError " + tag + " " + message);
	}
}
