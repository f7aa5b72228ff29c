/*
 * Wraps the Play Store in-app billing service for a host activity: InitContext binds the service,
 * Init stores the device id and public key, and RegisterTransactionCallbacks supplies the listener
 * that receives every result. Product lookups and consumption run on worker threads. Purchases
 * start a store activity, and the host must hand that activity's result to HandlePurchase. A
 * single busy flag, guarded by a lock, lets only one tracked operation run at a time, and it is
 * cleared when that operation finishes. Purchases carry the device id as developer payload, which
 * GetPurchases uses to keep only this device's unconsumed items.
 */
package com.mz.storekit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

public class StoreKit implements IStoreKit {

    /**
     * Sent as the API version argument on every billing service call below.
     */
    final int API_VERSION = 6;

    Activity mContext;
    StoreKitCallback callback;

    IInAppBillingService mService;

    /**
     * Busy flag for the one tracked async operation, read and written only inside
     * mAsyncInProgressLock; mAsyncOperation names that operation for log and error messages and is
     * empty when idle.
     */
    boolean mAsyncInProgress = false;
    private final Object mAsyncInProgressLock = new Object();
    String mAsyncOperation = "";

    boolean mDisposed = false;
    
    /**
     * Set by Init and cleared by Dispose; it is one of the four conditions checked in IsReady.
     */
    boolean mIsInitDone = false;

    /**
     * When this is null, HandlePurchase and GetPurchases skip signature verification and only log
     * a warning.
     */
    String mBase64EncodedPublicKey = null;

    /**
     * Used both as the developer payload for new purchases and as the value GetPurchases compares
     * payloads against.
     */
    private String mDeviceId;

    static final String TAG = "StoreKit";

    /**
     * Only stores values and does not touch the service, so it may run before or after
     * InitContext.
     */
    @Override
    public void Init(String deviceId, String base64EncodedPublicKey) {
        mBase64EncodedPublicKey = base64EncodedPublicKey;
        mDeviceId = deviceId;
        mIsInitDone = true;

        LogInfo("Init, uuid: " + deviceId + ", base64EncodedPublicKey: " + base64EncodedPublicKey);
    }
    
    /**
     * True only once Init has run, the connection has delivered a binder, Dispose has not run and
     * a callback is registered; TriggerUnfinishedTransactions, GetPurchaseHistory and
     * GetSkuDetails stop early otherwise.
     */
    public boolean IsReady() {
    	return mIsInitDone && mService != null && !mDisposed && callback != null;
    }
    
    /**
     * Status snapshot appended to warnings and errors, so a failure shows which IsReady condition
     * was missing.
     */
    private String GetStoreKitInfo() {
    	return "mIsInitDone: " + mIsInitDone + ", mService inited: " + (mService != null) + ", mDisposed:" + mDisposed + ", callback inited:" + (callback != null); 
    }

    /**
     * Binding is asynchronous: this method returns before onServiceConnected sets mService, so
     * IsReady stays false until the connection arrives, and service-dependent calls stop early or
     * report errors until then.
     */
    public void InitContext(Activity context) {
        mContext = context;
        
        // bind to the Play Store in-app billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Newer Android versions reject implicit service intents, so binding needs an explicit
        // package.
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        SetupNewWay();

        LogInfo("InitContext");
    }

    /**
     * Constructs a BillingHelper without keeping it; any exception is printed and ignored, so
     * InitContext carries on.
     */
    private void SetupNewWay() {
        try {
            new BillingHelper(mContext, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the binder as mService when the connection comes up and clears it on disconnect,
     * which switches IsReady accordingly.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * dispose
     */
    public void Dispose() {
        try {
            // If an operation is still running, the unbind is skipped, but the fields below are
            // still cleared, so the instance ends up disposed either way.
            synchronized (mAsyncInProgressLock) {
                if (mAsyncInProgress) throw new AsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }

            LogInfo("Disposing.");

            // Unbinding is only attempted once a binder has arrived.
            if (mService != null) {
                mContext.unbindService(mServiceConn);
            }
        } catch (AsyncInProgressException e) {

        }

        // From here on IsReady stays false, since no method resets mDisposed.
        mDisposed = true;
        mIsInitDone = false;

        mServiceConn = null;
        mService = null;
        mContext = null;
    }

    /**
     * finish the transaction
     *
     * @param purchaseData
     */
    @Override
    public void FinishTransaction(final String purchaseData) {

        // Consumes the purchase described by purchaseData so it can be bought again; success and
        // failure are only logged, and the callback is not told either way.
        LogInfo("start finish transaction: " + purchaseData);

        if (purchaseData == null || purchaseData == "") {
            return;
        }

        try {
            // Claims the busy flag on the calling thread, so a second consume or purchase is
            // rejected while this worker runs; the worker releases the flag at the end.
            flagStartAsync("consume");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The signature is left null because Consume only uses the type, token and
                        // sku parsed from the JSON; a parse error lands in the catch below.
                        Purchase p = new Purchase("inapp", purchaseData, null);

                        // Runs on the worker thread because consumePurchase is a blocking service
                        // call.
                        Consume(p);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogError("error while consuming purchase. error: " + e.getMessage() + " " + purchaseData);
                    }

                    // Reached after success or any caught exception, so the flag is released in
                    // both cases.
                    flagEndAsync();
                }
            })).start();

        } catch (AsyncInProgressException e) {
            e.printStackTrace();
            LogError("error while finish transaction. " + e.getMessage());
            flagEndAsync();
        }
    }

    @Override
    public void ValidateProductIdentifiers(final int tag, String[] ids) {
        // Looks up store details for ids on a worker thread and answers through ProductsCallback
        // or ProductsErrorCallback, echoing tag so the caller can match replies to requests.
        LogInfo("ValidateProductIdentifiers - TAG: " + tag + ", ids: " + ids.toString());
        
        final ArrayList<String> skuList = new ArrayList<String>();
        for (int i=0; i < ids.length; i++) {
            String id = ids[i];
            skuList.add(id);
        }

        // An empty array is rejected at once on the caller's thread, before any flag is taken.
        if (skuList.size() == 0) {
            LogError("no ids given to find sku detailed info");
            callback.ProductsErrorCallback(tag, "no ids given to find sku detailed info");
            return;
        }

        // Captured here so the worker can post its results to the main thread, where the callback
        // runs in both worker outcomes.
        final Handler handler = new Handler(Looper.getMainLooper());

        try {
        	flagStartAsync("GetSkuDetails");
            (new Thread(new Runnable() {
				
				@Override
				public void run() {
		            final SkuResult result = GetSkuDetails(skuList);
		            // The flag is released as soon as the lookup returns and before the result is
		            // posted, so a new operation may start while the callback is still queued.
		            flagEndAsync();
		        
		            
		            // GetSkuDetails sets exactly one of error and result, so a null error means a
		            // non-empty product list.
		            if (result.error == null) {
		            	LogInfo("list of products: " + result.result);
		            	
		            	handler.post(new Runnable() {
		            		
									@Override
		            			public void run() {
		            				callback.ProductsCallback(tag, result.result);
		            			}
		            		});
		            	
		            	
		            } else {
		            	handler.post(new Runnable() {
		            			@Override
		            			public void run() {
		            				callback.ProductsErrorCallback(tag,  result.error);
		            			}
		            		});
		            	
		            }
				}
			})).start();
        } catch (AsyncInProgressException e) {
            // This error is reported directly on the calling thread, not posted like the worker's
            // results.
            e.printStackTrace();
            flagEndAsync();
            callback.ProductsErrorCallback(tag, "unknown error while getting sku details");
        }
    }

    @Override
    public void RegisterTransactionCallbacks(StoreKitCallback callback) {
        LogInfo("RegisterTransactionCallbacks");
        // Replaces any earlier callback; the result paths call it without a null check, so it must
        // be registered before products or purchases are requested.
        this.callback = callback;
    }

    
    /**
     * purchase a product
     * @param sku
     */
    @Override
    public void PurchaseProduct(String sku) {
    	// The device id goes out as developer payload, so GetPurchases can later tell this
    	// device's purchases apart.
    	String developerPayload = mDeviceId;
    	
    	try {
            // On success the flag stays set after this method returns, and only HandlePurchase
            // clears it; until the host passes the activity result there, other tracked operations
            // are rejected.
            flagStartAsync("PurchaseProduct");
			try {
				// If the service is not bound yet, mService is null and the resulting exception is
				// caught below and reported with the readiness snapshot.
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, "inapp", developerPayload);
				
				int response =  buyIntentBundle.getInt("RESPONSE_CODE");
				
				// 0: BILLING_RESPONSE_RESULT_OK
				if (response != 0) {
					LogInfo("error while purchase product. responseCode: " + Const.getResponseDesc(response));
					// The token is empty because no purchase exists yet; the sku and the store's
					// response description are reported.
					callback.TransactionStateErrorCallback("", sku, Const.getResponseDesc(response));
					flagEndAsync();
					return;
				}
				
				
				LogInfo("start purchase - sku: " + sku);
				
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
				// Launches the store's purchase screen; 1001 is the request code that the activity
				// result carries back.
				mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), 
    	                1001, new Intent(), 0, 0, 0);
				
			} catch (Exception e) {
				e.printStackTrace();
				String msg = "exception while purchase product: " + e.getMessage() + " - " + GetStoreKitInfo(); 
				callback.TransactionStateErrorCallback("", sku, msg);
	            flagEndAsync();
			}
			
            
        } catch (AsyncInProgressException e) {
            // Another operation holds the flag, so this purchase is refused without changing it.
            e.printStackTrace();
            String msg = "exception while purchase product: " + e.getMessage() + " - " + GetStoreKitInfo();
            callback.TransactionStateErrorCallback("", sku, msg);
        }
    }

    /**
     * handle purchases
     *
     * @param resultCode
     * @param data
     */
    public void HandlePurchase(int resultCode, Intent data) {

        // Clears the flag left set by PurchaseProduct before anything else, so every outcome below
        // frees it.
        flagEndAsync();

        // Without data only the result code can be judged: RESULT_CANCELED is reported as a
        // cancel, and any other code is reported as an error.
        if (data == null) {
            if (resultCode == Activity.RESULT_CANCELED){
                LogInfo("purchasing canceled, data null");
                callback.TransactionStateCanceledCallback("", "");
            } else {
                String errorMsg = "error while purchasing. data: null, and resultCode: " + resultCode;
                callback.TransactionStateErrorCallback("", "", errorMsg);
            }
            
            return;
        }

        // A missing RESPONSE_CODE defaults to 0 and therefore counts as success.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Example: RESULT_OK with response 7 goes to the error callback with the already-owned
        // description, while RESULT_CANCELED with response 0 is reported as a cancel; every other
        // failing pair is also reported as a cancel.
        if (resultCode != Activity.RESULT_OK || response != 0) {
            LogInfo("purchasing failed or canceled, resultCode: " + Const.getResultDesc(resultCode) + " responseCode: " + Const.getResponseDesc(response) + " purchaseData: " + purchaseData);
            // 7: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
            if (response == 7) {
            	callback.TransactionStateErrorCallback("", "", Const.getResponseDesc(response));
            } else {
            	callback.TransactionStateCanceledCallback("", "");
            }
            return;
        }

        // Both values are needed: the JSON for parsing and the signature for verification.
        if (purchaseData == null || dataSignature == null) {
        	String errorMsg = "unknown error, purchaseData: " + purchaseData + " or dataSignature: " + dataSignature + " is null";
        	LogError(errorMsg);
        	callback.TransactionStateErrorCallback("", "", errorMsg);
        	return;
        }

        if (purchaseData != null) {
            try {

                Purchase purchase = new Purchase("inapp", purchaseData, dataSignature);
                
                LogInfo("purchase successful: " + purchaseData);

                String sku = purchase.getSku();

                // Verification runs only when Init supplied a key; a failed check reports an
                // error, and the purchased callback is then not sent.
                if (mBase64EncodedPublicKey != null) {
                    // verify the purchase signature
                    if (!Security.verifyPurchase(mBase64EncodedPublicKey, purchaseData, dataSignature)) {
                        String error = "Signature verification failed for sku " + sku;
                        LogError(error);
                        callback.TransactionStateErrorCallback("", "", error);
                        return;
                    }
                    LogInfo("Purchase signature successfully verified.");
                } else {
                    LogWarning("skip purchase signature check because there is no mBase64EncodedPublicKey.");
                }

                // The raw JSON passed here is the form FinishTransaction accepts for consuming the
                // item.
                callback.TransactionStatePurchasedCallback(purchase.getToken(), purchase.getSku(), purchase.getOriginalJson());

            } catch (JSONException e) {
                e.printStackTrace();
                String errorMsg = "error while parsing purchaseData: " + purchaseData + ", error:" + e.getMessage();
                callback.TransactionStateErrorCallback("", "", errorMsg);
            }
        }
    }

    private Purchase CreatePurchase(String purchaseData, String dataSignature) {
    	if (purchaseData != null) {
            try {
                new Purchase("inapp", purchaseData, dataSignature);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return null;
	}

	/**
     * trigger the unfinished transactions (purchases)
     */
    @Override
    public void TriggerUnfinishedTransactions() {
    	// Replays each verified, unconsumed purchase for this device through the purchased
    	// callback, so items bought earlier but never consumed can be finished with
    	// FinishTransaction.
    	if (!IsReady()) {
    		LogWarning("TriggerUnfinishedTransactions() - StoreKit not ready yet or disposed. StoreKitInfo: " + GetStoreKitInfo());
    		return;
    	}
    	
        // get un-consumed purchases
        ArrayList<Purchase> unconsumedPurchases = GetPurchases();

        // The list comes from a blocking GetPurchases call on the calling thread; if it is empty,
        // because of an error or because there are no items, no callback is sent.
        for (int i = 0; i < unconsumedPurchases.size(); i++) {

            Purchase p =  unconsumedPurchases.get(i);
            LogInfo("purchase to cosume: " + p.getOriginalJson());

            callback.TransactionStatePurchasedCallback(p.getToken(), p.getSku(), p.getOriginalJson());
        }
    }

    /**
     * get purchase history
     */
    @Override
    public void GetPurchaseHistory() {
    	if (!IsReady()) {
    		LogWarning("GetPurchaseHistory() - StoreKit not ready yet or disposed. StoreKitInfo: " + GetStoreKitInfo());
    		return;
    	}
    	
        try {
            // The results are only logged and never reach the callback; a RemoteException is only
            // printed.
            Bundle historyResult = mService.getPurchaseHistory(API_VERSION, mContext.getPackageName(), "inapp", null, null);

            int response = historyResult.getInt("RESPONSE_CODE");

            if (response == 0) {

                ArrayList<String> purchaseItemList = historyResult.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = historyResult.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                LogInfo( "purchaseItemList: \n" + TextUtils.join("\n", purchaseItemList));
                LogInfo( "purchaseDataList: \n" + TextUtils.join("\n", purchaseDataList));

            } else {
                LogError("error while getting purchase history. error " + Const.getResponseDesc(response));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * get item from purchased list
     * @param sku
     * @return the purchase, or null if none matches
     */
    Purchase GetPurchasedItem (String sku) {
        // Queries the service afresh on each call and returns the first purchase with a matching
        // sku; TextUtils.equals also treats two nulls as equal.
        ArrayList<Purchase> purchases = GetPurchases();

        for (Purchase p : purchases) {
            if (TextUtils.equals(p.getSku(), sku)) {
                return p;
            }
        }
        return null;
    }

    /**
     * get purchases
     * @return list of un-consumed purchases for this device
     */
    ArrayList<Purchase> GetPurchases () {

        // Only purchases is returned; purchasesFromOtherDevices only feeds the count logged below.
        // A non-zero response or a RemoteException yields an empty list.
        ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        ArrayList<Purchase> purchasesFromOtherDevices = new ArrayList<Purchase>();

        try {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != 0) {
                LogError("error while getting unconsumed purchases. error " + Const.getResponseDesc(response));
                return purchases;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data list and the signature list are parallel and are matched by index i.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                // An entry that throws while being parsed or checked is printed and skipped, and
                // the loop continues.
                try {
	                Purchase purchase = new Purchase("inapp", purchaseData, signature);
	                
	                if (mBase64EncodedPublicKey != null) {
	                    // verify the purchase signature
	                    if (!Security.verifyPurchase(mBase64EncodedPublicKey, purchaseData, signature)) {
	                        LogError("Signature verification failed for sku " + purchase.getSku());
	                        continue;
	                    }
	                } else {
	                    LogWarning("skip purchase signature check because there is no mBase64EncodedPublicKey.");
	                }
	                
	                // purchases with another device's payload are kept apart
	                if (purchase.hasDeveloperPayload() && !purchase.isSameDeveloperPayload(mDeviceId)) {

	                    LogWarning("developer payloads are not the same, purchased: '" + purchase.getDeveloperPayload() + "' deviceId: '" + mDeviceId + "'");
	                    purchasesFromOtherDevices.add(purchase);
	                    
	                } else purchases.add(purchase);
                } catch (Exception e) {
                	e.printStackTrace();
                }

            }

            LogInfo(purchases.size() + " un-consumed purchased found");
            LogInfo(purchasesFromOtherDevices.size() + " un-consumed purchased for other devices found");

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return purchases;
    }

    /**
     * consume the purchase item
     *
     * @param itemInfo
     * @throws StoreKitException
     */
    void Consume(Purchase itemInfo) throws StoreKitException {

        // Only "inapp" items pass; every Purchase built in this class uses that type.
        if (!itemInfo.getItemType().equals("inapp")) {
            throw new StoreKitException(-1010,
                    "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }

        try {
            String token = itemInfo.getToken();
            String sku = itemInfo.getSku();
            // A null or empty token can't identify the item to the service, so this fails with
            // code -1007 before any service call.
            if (token == null || token.equals("")) {

                LogError("Can't consume " + sku + ". No token.");
                throw new StoreKitException(-1007, "PurchaseInfo is missing token for sku: "
                        + sku + " " + itemInfo);
            }

            LogInfo("Consuming sku: " + sku + ", token: " + token);
            // Blocking service call; its only caller here, FinishTransaction, runs it on a worker
            // thread.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // Responses 0 and 8 both return normally, so consuming an item that is no longer owned
            // ends without an exception; any other code is thrown as the result code.
            if (response == 0) {
                LogInfo( "Successfully consumed sku: " + sku);
            }  else if (response == 8) {
                // 8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, only logged
                LogWarning("Error consuming consuming sku " + sku + ". " + Const.getResponseDesc(response) + ". item: " + itemInfo.getOriginalJson());
            }
            else {
                LogError("Error consuming consuming sku " + sku + ". " + Const.getResponseDesc(response));
                throw new StoreKitException(response, "Error consuming sku " + sku);
            }
        } catch (RemoteException e) {
            // The RemoteException is rewrapped with code -1001 and kept as the cause.
            throw new StoreKitException(-1001, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }
    
    
    /**
     * Result holder for GetSkuDetails: exactly one of error and result is set, which
     * ValidateProductIdentifiers relies on.
     */
    class SkuResult {
    	String error;
    	ArrayList<StoreProduct> result;
    }

    /**
     * Blocking lookup that throws no Exception; every failure, including a not-ready instance,
     * becomes an error string.
     */
    SkuResult GetSkuDetails (ArrayList<String> skuList) {
        
    	SkuResult skuResult = new SkuResult();
    	
    	if (!IsReady()) {
    		skuResult.error = "GetSkuDetails() - StoreKit not ready yet or disposed. StoreKitInfo: " + GetStoreKitInfo();
    		LogError(skuResult.error);
    		return skuResult;
    	}

        try {

            Bundle skuDetails = new Bundle();
            skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

            // The ids are sent under ITEM_ID_LIST, and the details come back as one JSON string
            // per product under DETAILS_LIST.
            Bundle skuDetailsBundle = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), "inapp", skuDetails);

            int response = skuDetailsBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetailsBundle.getStringArrayList("DETAILS_LIST");

                // A successful response with no details becomes an error rather than an empty
                // list.
                if (responseList.size() > 0) {

                    ArrayList<StoreProduct> list = new ArrayList<StoreProduct>();
                    for (int i = 0; i < responseList.size(); i++) {
                        String thisResponse = responseList.get(i);
                        // A single malformed entry throws JSONException, and the generic catch
                        // turns that into an error for the whole lookup.
                        StoreProduct product = new StoreProduct(thisResponse);
                        list.add(product);
                    }

                    LogInfo("adding products: " + list.size());

                    skuResult.result = list;
                } else {
                	skuResult.error = "Error, no products found.";
                }

            } else {
            	skuResult.error = "Error while getting products. Error " + Const.getResponseDesc(response);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            skuResult.error = "Error while getting products from remote: " + e.getMessage();
            
        } catch (Exception e) {
            e.printStackTrace();
            skuResult.error = "Error while getting products: " + e.getMessage();
        }
        
        
        
        return skuResult;
    }


    /**
     * The check and the set happen under one lock, so two threads can't both claim the flag; the
     * one that loses gets AsyncInProgressException naming the operation already running.
     */
    void flagStartAsync(String operation) throws AsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new AsyncInProgressException("Can't start async operation (" +
                        operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            LogInfo("Starting async operation: " + operation);
        }
    }

    /**
     * Calling this while idle just resets the same fields again.
     */
    void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            LogInfo("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * These logging helpers tag every message with TAG, so all output can be filtered together.
     */
    static void LogInfo(String msg) {
        Log.i(TAG, msg);
    }

    static void LogWarning(String msg) {
        Log.w(TAG, msg);
    }

    static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * exception
     */
    static class AsyncInProgressException extends Exception {
        /**
         * Thrown by flagStartAsync when the flag is already taken; Dispose and the public entry
         * points catch it.
         */
        public AsyncInProgressException(String message){
            super(message);
        }
    }

}
