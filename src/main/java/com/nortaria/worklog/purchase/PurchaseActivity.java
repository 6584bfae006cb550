/*
 * Runs the purchase screen: current prices, what the user already owns, trial status, and buttons
 * for buying standard or pro, or upgrading to pro. It borrows MainActivity's shared BillingManager
 * and registers itself as its listener. Each refreshed purchase list then redraws the plan hints
 * and is passed on to MainActivity's notifier. Trial text comes from new PurchaseChecker
 * instances, which read a static trial start set elsewhere.
 */
package com.nortaria.worklog.purchase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.nortaria.worklog.MainActivity;
import com.nortaria.worklog.R;
import com.nortaria.worklog.notifier.PlanListener;
import com.nortaria.worklog.nortaria.Utils;

import java.util.ArrayList;

/** Buying versions of program */
public class PurchaseActivity extends AppCompatActivity implements BillingManager.BillingListener {

    /**
     * Null when MainActivity has no BillingManager; every use checks for that and falls back to
     * trial-only display.
     */
    BillingManager billing;

    @Override
    public void onPurchasesChanged() {
        refreshPlanUi();

        PlanListener notifier = MainActivity.getNotifier(); // let MainActivity know about the change
        if (notifier != null) {
            notifier.onPlanChanged();
        }
    }

    /**
     * Fills the three hint views for one SKU. hint1 gets the generic text. hint2 gets the title,
     * description and price, plus the purchase date and time when owned. hint3 gets the upgrade
     * note if requested. Empty strings leave hint2 and hint3 as they were, which is why
     * refreshPlanUi hides them first.
     */
    private void showPlanHints(String plan, boolean setUpgradeInfo) {
        TextView hint1 = findViewById(R.id.hint1);
        TextView hint2 = findViewById(R.id.hint2);
        TextView hint3 = findViewById(R.id.hint3);

        String s1 = "";
        String s2 = "";
        String s3 = "";
        if (billing != null) {
            Purchase purchase = billing.getPurchase(plan);
            SkuDetails skuDetail = billing.getSkuDetails(plan);
            s1 = getString(R.string.sub_text1);
            // Details stay null until the asynchronous details query has answered after an OK
            // setup; then only the purchase date, if any, fills hint2.
            if (skuDetail != null) {
                s2 = skuDetail.getTitle() +
                        System.getProperty("line.separator") +
                        skuDetail.getDescription() +
                        System.getProperty("line.separator") +
                        skuDetail.getPrice();
            }
            // getPurchaseTime is in milliseconds and is shown with the device's own date and time
            // formats.
            if (purchase != null) s2 += System.getProperty("line.separator") +
                    getString(R.string.sub_purchase_date) + ": " +
                    DateFormat.getDateFormat(this).format(purchase.getPurchaseTime()) + " " +
                    DateFormat.getTimeFormat(this).format(purchase.getPurchaseTime());

            // Only the standard plan passes true, pointing the user to the pro upgrade.
            if (setUpgradeInfo) s3 = getString(R.string.sub_upgrade);
        }
        hint1.setText(s1);
        if (!s2.isEmpty()) {
            hint2.setText(s2);
            hint2.setVisibility(View.VISIBLE);
        }
        if (!s3.isEmpty()) {
            hint3.setText(s3);
            hint3.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlanUi() {
        final CardView standardCard = findViewById(R.id.standard_card);
        final CardView proCard = findViewById(R.id.pro_card);

        final TextView hint1 = findViewById(R.id.hint1); // trial info
        final TextView hint2 = findViewById(R.id.hint2);
        final TextView hint3 = findViewById(R.id.hint3);

        // Reset on every refresh so hints from a previous plan do not linger; showPlanHints makes
        // them visible again only when it has text.
        hint2.setVisibility(View.GONE);
        hint3.setVisibility(View.GONE);

        boolean b1;
        if (billing != null) {

            // Pro is checked first because it covers standard: owning pro hides both buy cards,
            // while owning only standard hides the standard card and leaves pro available as an
            // upgrade.
            if (billing.isPurchased("pro")) {
                standardCard.setVisibility(View.GONE);
                proCard.setVisibility(View.GONE);
                showPlanHints("pro", false);

            } else {
                b1 = billing.isPurchased("standard");
                if (b1) {
                    standardCard.setVisibility(View.GONE);
                    showPlanHints("standard", true);
                }

                else {
                    // With no purchase the trial status is shown; a new PurchaseChecker suffices
                    // because its trial start is static. Example: a trial begun ten days ago shows
                    // 25 days left.
                    if (new PurchaseChecker().isExpired()) {
                        hint1.setText(getString(R.string.trial_expired));
                    } else {
                        String s1 = getString(R.string.trialNotExpired) +
                                ": " + Long.toString(new PurchaseChecker().getDaysLeft());
                        hint1.setText(s1);
                    }
                }
            }

        } else {
            // Without a BillingManager only the trial text is shown, never plan hints.
            if (new PurchaseChecker().isExpired()) {
                hint1.setText(getString(R.string.trial_expired));
            } else {
                String s1 = getString(R.string.trialNotExpired) +
                        ": " + Long.toString(new PurchaseChecker().getDaysLeft());
                hint1.setText(s1);
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
        setTitle(getString(R.string.upgrade));

        TextView standardUpTo = findViewById(R.id.standard_up_to);
        standardUpTo.setText(getString(R.string.up_to) + " 1");

        final TextView priceStandard = findViewById(R.id.price_standard);
        final Button buttonStandard = findViewById(R.id.buyStandard);
        final TextView priceFull = findViewById(R.id.price_pro);
        final Button buttonFull = findViewById(R.id.buyPro);

        // Define child listener
        billing = MainActivity.getBilling();
        if (billing != null) {
            // Prices come from the cached details, so if that query has not answered yet the price
            // views keep their layout text.
            SkuDetails skuDetail = billing.getSkuDetails("standard");
            if (skuDetail != null) priceStandard.setText(skuDetail.getPrice());

            skuDetail = billing.getSkuDetails("pro");
            if (skuDetail != null) priceFull.setText(skuDetail.getPrice());

            // Registering makes later purchase refreshes call onPurchasesChanged here and gives
            // BillingManager this activity for its thank-you toast.
            billing.setListener(this);
        }

        buttonStandard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (billing != null) billing.purchase("standard");
            }
        });
        buttonFull.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (billing != null) {
                    // An owner of standard buys pro as an upgrade naming standard as the replaced
                    // product; otherwise pro is bought outright.
                    if (billing.isPurchased("standard")) { // pro > standard
                        ArrayList < String > skulistold = new ArrayList<>();
                        skulistold.add("standard");
                        billing.purchaseUpgrade("pro", skulistold);
                    } else {
                        billing.purchase("pro");
                    }

                } // not null
            }
        });

        TextView gt_ref = findViewById(R.id.gt_ref);
        gt_ref.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://products.example"));
                startActivity(intent);
            }
        });

        // Background
        ScrollView scrollView = findViewById(R.id.sv);
        scrollView.setBackgroundColor(Utils.getCardBackgroundColor(this));

        // Drawn once now from cached state; later changes arrive through onPurchasesChanged.
        refreshPlanUi();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar's home arrow just closes the screen; other items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default: result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
