package com.mz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInPlayStore;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric, as the Android host, launches MZActivity bound to the stand-in store, and this
 * plays the Unity side. Run: mvn test -Dtest=UnityHostExample -Dskus=gold,silver
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/** The Android host's part: the stand-in store answers the Play Store's billing bind intent. */
	static StandInPlayStore bindStandInStore() {
		Application app = RuntimeEnvironment.getApplication();
		StandInPlayStore store = new StandInPlayStore(app);
		// Robolectric hands this store to any bindService call whose intent has this action and
		// package, so the activity connects to it instead of the Play Store.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	@Test
	public void run() throws Exception {
		// The skus system property overrides the ids looked up; the first id is the one bought.
		String[] skus = System.getProperty("skus", "gold,silver").split(",");
		StandInPlayStore store = bindStandInStore();
		store.addProduct("gold", "Gold coins", "$0.99", "USD", 990000);
		store.addProduct("silver", "Silver coins", "$0.49", "USD", 490000);
		ShadowLog.stream = System.out;

		ActivityController<MZActivity> game = Robolectric.buildActivity(MZActivity.class).setup();
		MZActivity activity = game.get();
		shadowOf(Looper.getMainLooper()).idle();

		PrintingCallback callback = new PrintingCallback();
		// A fresh key whose private half is never used, so nothing the store could sign would
		// verify here.
		String gameKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		activity.Init("example-device", gameKey);
		activity.RegisterTransactionCallbacks(callback);
		activity.ValidateProductIdentifiers(1, skus);
		callback.await(1);

		activity.PurchaseProduct(skus[0]);
		// No request is expected when no dialog was started, for instance for an sku missing from
		// the catalogue.
		if (shadowOf(activity).getLastIntentSenderRequest() != null) {
			// the purchase dialog: the player closes it without paying
			activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		}
		activity.TriggerUnfinishedTransactions();
		activity.GetPurchaseHistory();
		game.pause().stop().destroy();
	}
}
