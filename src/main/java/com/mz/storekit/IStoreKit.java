/*
 * Lists the store operations a host exposes, covering setup, product validation, purchasing,
 * finishing transactions, callbacks and history queries.
 */
package com.mz.storekit;

public interface IStoreKit {
	void Init(String devPayload, String base64EncodedPublicKey);
	void FinishTransaction(String prodId);
	void ValidateProductIdentifiers(int tag, String prodIds[]);
	void RegisterTransactionCallbacks(StoreKitCallback callback);
	void PurchaseProduct(String prodIdent);
	void TriggerUnfinishedTransactions();
	void GetPurchaseHistory();
}
