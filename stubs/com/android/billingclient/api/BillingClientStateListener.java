package com.android.billingclient.api;

/** Stand-in for the Play Billing library's connection listener. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
