/*
 * Turns the purchase state held by MainActivity's BillingManager into feature limits. The plan
 * tier comes from which product ids the manager reports as purchased. isRestricted starts from
 * PurchaseChecker's expiry result and, once any purchase is owned, defers to isWithinFreeQuota,
 * which limits only tier 1 to at most one employer row.
 */
package com.nortaria.worklog.billing;

import com.nortaria.worklog.MainActivity;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.purchase.PurchaseChecker;

public class FeatureGate {
    /* 0 = no plan, 1 = standard, 2 = pro */
    private int getPlanTier() {
        // With no manager available the tier stays 0.
        BillingManager notifier = MainActivity.getNotifier();
        int result = 0;
        if(notifier != null) {
            if(notifier.isPurchased("pro")) {
                result = 2;
            } else if(notifier.isPurchased("standard")) {
                result = 1;
            }
        }
        return result;
    }

    public boolean isRestricted() {
        final PurchaseChecker chk = new PurchaseChecker();
        boolean isRestricted = !chk.isExpired();
        BillingManager manager = MainActivity.getNotifier();
        if(manager != null) {
            if(manager.hasPurchases()) {
                isRestricted = isWithinFreeQuota();
            }
        }

        return isRestricted;
    }

    public boolean isWithinFreeQuota() {
        int planTier = getPlanTier();
        // Tier 1 with 2 employer rows gives false; tiers 0 and 2 give true whatever the count.
        boolean isWithinQuota = (planTier != 1)
                || (new EmployerTable().getCount() <= 1L);
        return isWithinQuota;
    }
}
