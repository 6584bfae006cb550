/* Stand-in for the in-app billing client (com.android.billingclient 1.x): the billing service can't be had here.
   It answers unpaid: it connects, owns nothing, and a purchase flow ends unpaid. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final long purchaseTime;

    /**
     * Built from an sku and a time; the library's Purchase is built from the purchase JSON and its
     * signature.
     */
    Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
