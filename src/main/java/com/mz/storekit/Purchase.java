/*
 * Holds one purchase: the item type and the raw JSON as given, plus the product id, token and
 * developer payload, which the constructor reads from that JSON once.
 */
package com.mz.storekit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its JSON and signature.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException out of the constructor. A missing key gives an empty
        // string from optString, not null, so the three fields read here are never null.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getDeveloperPayload() { return mDeveloperPayload; }

    public boolean hasDeveloperPayload() {
        return mDeveloperPayload != null && mDeveloperPayload.length() > 0;
    }

    public boolean isSameDeveloperPayload(String payload) {
        // A null argument gives false, since equals(null) is false.
        return mDeveloperPayload != null && mDeveloperPayload.equals(payload);
    }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
