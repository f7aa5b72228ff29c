/*
 * Listener the host registers with StoreKit: purchase outcomes arrive through the three
 * transaction methods, product lookups through the two methods that carry a tag, and errors come
 * as text.
 */
package com.mz.storekit;

import java.util.ArrayList;

public interface StoreKitCallback {
	
	public void TransactionStatePurchasedCallback(String token, String sku, String originalJson);
	
	public void TransactionStateCanceledCallback(String token, String sku);

	public void TransactionStateErrorCallback(String token, String sku, String message);
	
	public void ProductsCallback(int tag, ArrayList<StoreProduct> productsList);
	public void ProductsErrorCallback(int tag, String message);
	
}
