/* Stand-in for the in-app billing client (com.android.billingclient 1.x): the billing service can't be had here.
   It answers unpaid: it connects, owns nothing, and a purchase flow ends unpaid. */
package com.android.billingclient.api;

/** Never made here: the stand-in knows no product details. */
public class SkuDetails {
    private String sku;
    private String price;
    private String title;
    private String description;

    private SkuDetails() {
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
