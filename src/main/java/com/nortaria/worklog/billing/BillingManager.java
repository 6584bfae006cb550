/*
 * Keeps an in-memory view of the user's Google Play in-app products and purchases for one
 * Activity. The constructor builds a BillingClient with this object as the purchase listener and
 * connects at once, and a successful setup loads product details for ProductIds.getSkus() and then
 * the owned purchases. Later requests go through runWhenConnected, which reconnects if the service
 * dropped. Purchase updates and plan changes both rebuild the owned-purchase map that isPurchased
 * and hasPurchases read.
 */
package com.nortaria.worklog.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.nortaria.worklog.notifier.PlanListener;
import com.nortaria.worklog.purchase.ProductIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener, PlanListener {
    private Activity activity;
    private BillingClient billingClient;
    private boolean connected;
    private Map<String, SkuDetails> skuDetails;
    /**
     * Static, so every instance shares it and each new instance empties it; keyed by SKU.
     */
    private static Map<String, Purchase> ownedPurchases;
    /**
     * Stays -1 until the first setup result arrives, so isPurchased returns false until then.
     */
    private int responseCode = -1;

    public BillingManager(Activity activity) {
        this.activity = activity;

        /*Initialize the BillingClient.*/
        billingClient = BillingClient.newBuilder(this.activity).setListener(this).build();

        skuDetails = new HashMap<>();
        ownedPurchases = new HashMap<>();

        /*Start a connection to Google Play straight away.*/
        startConnection(new Runnable() {
            @Override
            public void run() {
                /*This will fetch the details of our in-app products.*/
                querySkuDetails(ProductIds.getSkus());
                /*This will fetch the list of what in-app products the user has purchased.*/
                queryPurchases();
            }
        });
    }

    /**
     * Runs the task now when connected, otherwise after a successful reconnect; if setup fails the
     * task never runs, and after endConnection requests are dropped silently.
     */
    private void runWhenConnected(Runnable runnable) {
        if (billingClient == null) return; // connection ended
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                /* Rebuild the owned purchases, keyed by SKU, from the in-app purchase queries. */
                Purchase.PurchasesResult inappResult = billingClient.queryPurchases("inapp");
                Purchase.PurchasesResult inappResult2 = billingClient.queryPurchases("inapp");

                // Only the second query's response code is checked; when it is not OK the previous
                // map is kept unchanged.
                if (inappResult2.getResponseCode() == BillingClient.BillingResponse.OK) {
                    inappResult.getPurchasesList().addAll(inappResult2.getPurchasesList());
                    // Cleared before refilling so products no longer owned disappear; repeated
                    // SKUs collapse to one entry, the last one winning.
                    ownedPurchases.clear();
                    for (Purchase purchase : inappResult.getPurchasesList()) {
                        ownedPurchases.put(purchase.getSku(), purchase);
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // The passed list is ignored and the map is rebuilt by a fresh query, so ownedPurchases
        // always comes from queryPurchases.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            queryPurchases();
        }
    }

    public void startConnection(final Runnable onConnected)
    {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                /*BillingClient has been disconnected from Google Play, the connection is retried on the next request.*/
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    connected = true;

                    // A null task is allowed for a plain connect.
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
                // Stored for every setup result, so a failed reconnect makes isPurchased return
                // false until a later setup succeeds.
                responseCode = billingResponseCode;
            }
        });
    }

    public void querySkuDetails(final List<String> skus) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                /*Query the details of the given in-app SKUs in a single API call.*/
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skus).setType("inapp");
                billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            // Cleared only on an OK response, so a failed query keeps the previous
                            // details.
                            skuDetails.clear();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                BillingManager.this.skuDetails.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty skuID gives false; a null one throws from isEmpty.
     */
    public boolean isPurchased(String skuID) {
        return (responseCode == BillingClient.BillingResponse.OK) && !skuID.isEmpty() &&
                (ownedPurchases != null) && ownedPurchases.containsKey(skuID);
    }

    public void endConnection() {
        // Ends only when the client is ready; otherwise the client is kept and later requests may
        // still reconnect.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public boolean hasPurchases() {
        return (ownedPurchases != null) && (ownedPurchases.size() > 0);
    }

    @Override
    public void onPlanChanged() {
        queryPurchases();
    }
}
