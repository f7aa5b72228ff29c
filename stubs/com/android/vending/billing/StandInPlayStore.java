/*
 * Serves the billing calls from an in-memory catalogue and purchase lists, and makes purchases
 * only through completePurchase. Unlike the Play Store, it ignores the API version, package name
 * and item type.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service, in the same process. It answers unpaid: it owns no
 * purchase and every purchase dialog ends cancelled, unless the caller's own completePurchase call
 * completes the pending purchase.
 */
public class StandInPlayStore extends IInAppBillingService.Stub {
    final Context context;
    final Map<String, String> catalogue = new LinkedHashMap<>();
    final ArrayList<String[]> owned = new ArrayList<>();   // {sku, purchase JSON, signature, token}
    final ArrayList<String[]> history = new ArrayList<>();
    String pendingSku;
    String pendingPayload;

    public StandInPlayStore(Context context) {
        this.context = context;
    }

    /** Adds a product to the catalogue as the JSON of its details. */
    public synchronized void addProduct(String id, String title, String formattedPrice, String currency, long priceMicros) throws JSONException {
        catalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("title", title)
                .put("price", formattedPrice).put("price_currency_code", currency)
                .put("price_amount_micros", priceMicros).toString());
    }

    /**
     * Completes the pending purchase: the purchase JSON with a fresh token, signed with the given key,
     * becomes owned. Returns the result Intent that the purchase dialog hands back.
     */
    public synchronized Intent completePurchase(PrivateKey key) throws Exception {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("packageName", context.getPackageName()).put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String[] purchase = {pendingSku, json, signature, token};
        owned.add(purchase);
        history.add(purchase);
        pendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(id)) details.add(catalogue.get(id));
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) return response(4);
        for (String[] p : owned) {
            if (p[0].equals(sku)) return response(7);
        }
        pendingSku = sku;
        pendingPayload = developerPayload;
        Bundle result = response(0);
        // No activity here handles this intent, so the purchase ends only when the caller delivers
        // the result itself.
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored, and all owned purchases come in one page with no
        // continuation token, which the Play Store may return for a long list.
        return lists(owned);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] p : owned) {
            if (p[3].equals(purchaseToken)) {
                owned.remove(p);
                return 0;
            }
        }
        return 8;
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return lists(history);
    }

    Bundle lists(ArrayList<String[]> purchases) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] p : purchases) {
            skus.add(p[0]);
            data.add(p[1]);
            signatures.add(p[2]);
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
