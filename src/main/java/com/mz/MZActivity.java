/*
 * Hosts the Unity player and owns one StoreKit instance: it is created and given this activity in
 * onCreate, disposed in onDestroy, fed billing results from onActivityResult, and asked to replay
 * unfinished transactions on each resume once ready. Each IStoreKit method forwards unchanged to
 * that instance.
 */
package com.mz;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.mz.storekit.IStoreKit;
import com.mz.storekit.StoreKit;
import com.mz.storekit.StoreKitCallback;
import com.unity3d.player.UnityPlayerActivity;

public class MZActivity extends UnityPlayerActivity implements IStoreKit {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		storeKit = new StoreKit();
		storeKit.InitContext(this);

		Log.i("MZActivity", "Hello World");
	}

	public void onDestroy() {
		super.onDestroy();
		storeKit.Dispose();
	}

	/**
	 * Only results with request code 1001 reach HandlePurchase; results with any other request
	 * code are ignored here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			storeKit.HandlePurchase(resultCode, data);
		}
	}

	/**
	 * The null check covers a resume that arrives while storeKit is still unset.
	 */
	protected void onResume() {
		super.onResume();
		
		// Handle unfinished transactions
		if (storeKit != null && storeKit.IsReady())
			storeKit.TriggerUnfinishedTransactions();
	}

	final int DEFAULT_ACCELEROMETER_ROTATION  = 0; 
	// Only applies the requested orientation when the device's auto-rotation setting is enabled
	@Override
	public void setRequestedOrientation(int requestedOrientation) {            
        // A missing setting falls back to 0, which counts as rotation disabled.
        boolean isAccelerometerRotationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, DEFAULT_ACCELEROMETER_ROTATION) == 1;
        // After inversion the flag means locked: a setting of 1 gives true, then false, so the
        // logged value is false and super is called.
        isAccelerometerRotationEnabled = !isAccelerometerRotationEnabled;
        System.out.println("Rotation locked "+isAccelerometerRotationEnabled);
        if (!isAccelerometerRotationEnabled) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }
	
	/*
		StoreKit
	*/
	StoreKit storeKit;
	/**
	 * Every forwarder needs storeKit from onCreate.
	 */
	public void Init(String devPayload, String base64EncodedPublicKey) {
		storeKit.Init(devPayload, base64EncodedPublicKey);
	}
	public void FinishTransaction(String prodId) {
		storeKit.FinishTransaction(prodId);
	}
	public void ValidateProductIdentifiers(int tag, String prodIds[]) {
		storeKit.ValidateProductIdentifiers(tag, prodIds);
	}
	public void RegisterTransactionCallbacks(StoreKitCallback callback) {
		storeKit.RegisterTransactionCallbacks(callback);
	}
	public void PurchaseProduct(String prodIdent) {
		storeKit.PurchaseProduct(prodIdent);
	}
	public void TriggerUnfinishedTransactions() {
		storeKit.TriggerUnfinishedTransactions();
	}
	public void GetPurchaseHistory() {
		storeKit.GetPurchaseHistory();
	}
}
