/* Stand-in for the in-app billing client (com.android.billingclient 1.x): the billing service can't be had here.
   It answers unpaid: it connects, owns nothing, and a purchase flow ends unpaid. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponse {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    // the owned items and connected clients of this process (a new Application starts afresh)
    private static Context app;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            owned.clear();
            clients.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Reports OK at once on the caller's thread; the library binds to the Play billing service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        if (!clients.contains(this)) clients.add(this);
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        ready = false;
        clients.remove(this);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * skuType is ignored here: every item given to ownForTest is returned, whatever its type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned));
    }

    /** No product details are known here: the answer is OK with an empty list. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
    }

    /** No purchase can be made here: the flow ends at once, unpaid, and nothing changes. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    /** For tests only (nothing in the app calls it): marks sku owned and tells the connected clients. */
    public static void ownForTest(String sku) {
        owned.add(new Purchase(sku, System.currentTimeMillis()));
        for (BillingClient client : new ArrayList<>(clients)) {
            client.listener.onPurchasesUpdated(BillingResponse.OK, new ArrayList<>(owned));
        }
    }
}
