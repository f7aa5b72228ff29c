package com.mz.storekit;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Handles the interactions with Play Store (via Billing library) and maintains the connection to it through BillingClient
 */
class BillingHelper implements PurchasesUpdatedListener {

    /**
     * Set only by a successful setup and cleared on disconnect; executeServiceRequest uses it to
     * decide whether to reconnect first.
     */
    boolean mIsServiceConnected;
    BillingClient mBillingClient;
    int mBillingClientResponseCode;
	Activity activity;
	BillingUpdatesListener billingUpdatesListener;
	
	public BillingHelper(Activity activity, BillingUpdatesListener updatesListener) {
		this.activity = activity;
		billingUpdatesListener = updatesListener;
		mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
		
		if (PermissionChecker.checkSelfPermission(activity, "android.permission.INTERNET") == PermissionChecker.PERMISSION_GRANTED) {

		}
		
		StoreKit.LogInfo("### BillingHelper com.android.vending");
			
		// The first purchase query runs only once the initial setup reports OK.
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				queryPurchases();
			}
		});
	}

	public void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
            	StoreKit.LogInfo("Setup finished. Response code: " + billingResponseCode);
            	
				// On any other code executeOnSuccess is dropped, not retried, so the queued
				// request never runs.
				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					mIsServiceConnected = true;
					if (executeOnSuccess != null)
						executeOnSuccess.run();
				}
				// Recorded after executeOnSuccess has run, so that callback still sees the
				// previous code.
				mBillingClientResponseCode = billingResponseCode;
			}

			@Override
			public void onBillingServiceDisconnected() {
				mIsServiceConnected = false;
			}
		});
	}
	
	/**
     * Logs the updated purchases
     * @param purchases Purchases list that was just updated
     */
    @Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<com.android.billingclient.api.Purchase> purchases) {
    	StoreKit.LogInfo("### onPurchasesUpdated: " + purchases);
	}
    
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
            	StoreKit.LogInfo("### queryPurchases");
                com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                onQueryPurchasesFinished(purchasesResult);
            }
        };

        // Runs now if connected; otherwise it waits for a new connection and is lost if that setup
        // fails.
        executeServiceRequest(queryToExecute);
    }
	/**
     * Handle a result from querying of purchases and log the number of purchases
     */
    private void onQueryPurchasesFinished(com.android.billingclient.api.Purchase.PurchasesResult result) {
        List<com.android.billingclient.api.Purchase> purchases = result.getPurchasesList();
        StoreKit.LogInfo("### list of purchases:  " + purchases.size());
    }
    
    interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }
	
	/**
	 * Execute a service request
	 *
	 * If the service is connected then simply executes the request, otherwise
	 * attempts to connect and executes the request once connected.
	 * @param runnable the request to execute when server is connected
	 */
	private void executeServiceRequest(Runnable runnable) {
		// A disconnect clears the flag, so the next request starts a new connection before
		// running.
		if (mIsServiceConnected) {
			runnable.run();
		} else {

			startServiceConnection(runnable);
		}
	}
}
