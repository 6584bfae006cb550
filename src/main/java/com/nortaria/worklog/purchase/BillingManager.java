/*
 * Wraps the Play BillingClient for one-time in-app products and keeps two caches keyed by SKU:
 * product details and owned purchases. The constructor opens the connection, and once setup
 * reports OK it fills both caches. Later calls go through runWhenConnected, which reconnects first
 * when needed. Finished purchase flows come back to onPurchasesUpdated, which re-reads all
 * purchases and then calls the registered BillingListener. The lookup methods answer only after a
 * setup has stored an OK responseCode.
 */
package com.nortaria.worklog.purchase;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.nortaria.worklog.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Support in-app purchases through BillingClient **/
public class BillingManager implements PurchasesUpdatedListener {

    private Activity hostActivity;
    private BillingClient billingClient;
    /**
     * True only between an OK setup and a disconnect callback; runWhenConnected reads it to decide
     * whether to reconnect first.
     */
    private boolean connected;
    /**
     * Holds the result of the latest setup attempt. It stays -1 until the first setup finishes, so
     * until then isPurchased, getPurchase and getSkuDetails give false or null.
     */
    private int responseCode = -1;

    private Map < String, SkuDetails > skuDetails;
    /**
     * Static, so it is shared by every instance, and each new BillingManager replaces it with an
     * empty map.
     */
    private static Map < String, Purchase > purchases;
    BillingListener listener;
    Activity activity;

    public interface BillingListener {
        void onPurchasesChanged();
    }


    public BillingManager(final Activity activity) {
        hostActivity = activity;
        billingClient = BillingClient.newBuilder(hostActivity).setListener(this).build();
        skuDetails = new HashMap<>();
        purchases = new HashMap<>();

        // Both queries wait for the connection; if setup does not return OK the runnable is never
        // run and the caches stay empty.
        startConnection(new Runnable() {
            @Override public void run() {
                querySkuDetails(ProductIds.getSkus());
                queryPurchases();
            }
        });
    }

    private void runWhenConnected(Runnable runnable) { // run now or after connecting
        if(billingClient == null) return; // disposed
        if(connected) {
            runnable.run();
        } else {
            // When setup does not return OK, startConnection drops the runnable, so the requested
            // work is skipped rather than retried.
            this.startConnection(runnable);
        }
    }

    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult subsResult =
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Purchase.PurchasesResult inappResult =
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if(inappResult.getResponseCode() == 0) {
                    subsResult.getPurchasesList().addAll(inappResult.getPurchasesList());

                    // Clearing before refilling makes the map mirror the latest query, so a
                    // purchase no longer returned disappears; a SKU listed twice keeps the last
                    // Purchase put.
                    purchases.clear();
                    for (Purchase purchase : subsResult.getPurchasesList()) {
                        purchases.put(purchase.getSku(), purchase);
                    }

                    if (listener != null) listener.onPurchasesChanged();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List < Purchase > purchases) {

        // The purchases parameter hides the static field and is not stored; everything is
        // refetched instead, so cancelled or failed flows change nothing.
        if (responseCode == BillingClient.BillingResponse.OK &&
                purchases != null) {
            queryPurchases(); // to update all purchases with changed one
            // activity is set only through setListener, so no thank-you toast appears before a
            // screen has registered.
            if (activity != null) {
                Toast toast = Toast.makeText(activity,
                        activity.getString(R.string.thank_message),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * The activity must implement BillingListener or the cast throws ClassCastException; the same
     * object is the context for the toast.
     */
    public void setListener(Activity activity) {
        listener = (BillingListener) activity;
        this.activity = activity;
    }

    public void startConnection(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(int resultCode) {
                // billing service setup is complete
                if(resultCode == BillingClient.BillingResponse.OK) {
                    // Marking connected before running the runnable lets its runWhenConnected
                    // calls run at once instead of reconnecting again.
                    connected = true;
                    if (runnable != null) runnable.run();
                }
                // Stored only after the runnable returns, so a listener notified synchronously
                // from it still sees the previous code, -1 on first setup.
                responseCode = resultCode;
            }
        });
    }

    public void purchase(String sku) {
        purchaseUpgrade(sku, null);
    }

    /**
     * oldSkus names the products the new one replaces; purchase passes null for a plain buy. The
     * outcome arrives through onPurchasesUpdated.
     */
    public void purchaseUpgrade(final String sku, final ArrayList < String > oldSkus) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams buyParams = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(BillingClient.SkuType.INAPP)
                        .setOldSkus(oldSkus)
                        .build();

                billingClient.launchBillingFlow(hostActivity, buyParams);
            }
        });
    }

    public void querySkuDetails(final List<String> skuList) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // On an error or a null list the previous cache is kept; on success it is
                        // replaced wholesale, dropping SKUs missing from the reply.
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            skuDetails.clear();
                            for (SkuDetails browseSkuDetail : skuDetailsList) {
                                skuDetails.put(browseSkuDetail.getSku(), browseSkuDetail);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null before an OK setup, for an empty itemName, or for a SKU absent from the last
     * details reply; itemName must not be null.
     */
    public SkuDetails getSkuDetails(String itemName) {
        SkuDetails result = null;
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (!itemName.isEmpty() && skuDetails != null && skuDetails.containsKey(itemName)) {
                result = skuDetails.get(itemName);
            }
        }

        return result;
    }


    public void dispose() {
        // The client is released and nulled only when it reports ready; after that
        // runWhenConnected returns without running anything.
        if(billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public boolean hasPurchases() {
        return purchases != null && purchases.size() > 0;
    }


    public boolean isPurchased(String itemName) {
        boolean result = false;
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (!itemName.isEmpty() && purchases != null && purchases.containsKey(itemName)) {
                result = true;
            }
        }
        return result;
    }

    public Purchase getPurchase(String itemName) {
        Purchase result = null;
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (!itemName.isEmpty() && purchases != null && purchases.containsKey(itemName)) {
                result = purchases.get(itemName);
            }
        }
        return result;
    }



}
