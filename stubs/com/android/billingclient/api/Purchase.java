package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's purchase and its query result. */
public class Purchase {
    public static class PurchasesResult {
        final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
