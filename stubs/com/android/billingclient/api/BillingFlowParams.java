/* Stand-in for the in-app billing client (com.android.billingclient 1.x): the billing service can't be had here.
   It answers unpaid: it connects, owns nothing, and a purchase flow ends unpaid. */
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Unlike the library's class, this one has no getters, so the values set are never read.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;
    private ArrayList<String> oldSkus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
