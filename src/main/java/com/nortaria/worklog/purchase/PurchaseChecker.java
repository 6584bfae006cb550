/*
 * Decides access from two inputs: a 35-day trial counted from a stored start time, and the plan
 * level read from MainActivity's BillingManager (pro 2, standard 1, none 0). The standard plan is
 * also capped by the employer count in EmployerTable. The trial start is static, so initTrialStart
 * or restoreTrialStart must run before any instance counts days.
 */
package com.nortaria.worklog.purchase;

import android.widget.Toast;

import com.nortaria.worklog.App;
import com.nortaria.worklog.MainActivity;
import com.nortaria.worklog.R;
import com.nortaria.worklog.Tuning;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.TuningTable;
import com.nortaria.worklog.nortaria.Utils;

import java.util.Calendar;

/*
    Reads purchases, all calculations and checks
    Binding other classes and data
 */
public class PurchaseChecker {
    private final long trialDays = 35;
    private static long trialStart; // also kept under the "onoDatum" preference key
    public static long standardLimit = 1;

    /**
     * A stored 0 means no trial yet, so today becomes the start and is written to preferences and
     * as Tuning row 1.
     */
    public void initTrialStart() {
        trialStart = Utils.getPrefLong("onoDatum");
        if (trialStart == 0) {
            trialStart = Calendar.getInstance().getTimeInMillis();
            Utils.saveLongPref("onoDatum", trialStart);
            TuningTable tuningTable = new TuningTable();
            tuningTable.add(new Tuning("", trialStart, 1L) );
        }
    }

    /**
     * Copies the start from Tuning row 1 into preferences, or starts a new trial today if that row
     * is missing.
     */
    public void restoreTrialStart() {
        TuningTable tuningTable = new TuningTable();
        Tuning tuning = tuningTable.get(1L);
        if (tuning == null) {
            trialStart = Calendar.getInstance().getTimeInMillis();
            Utils.saveLongPref("onoDatum", trialStart);
            tuningTable.add(new Tuning("", trialStart, 1L) );

        } else {
            trialStart = tuning.getTimestamp();
            Utils.saveLongPref("onoDatum", trialStart);

        }
    }

    private int planLevel() {
        int level = 0;
        BillingManager billing = MainActivity.getBilling();
        if (billing != null) {
            if (billing.isPurchased("pro")) level = 2;
            else if (billing.isPurchased("standard")) level = 1;
        }
        return level;
    }

    public long getDaysLeft() {
        long today = Calendar.getInstance().getTimeInMillis();
        // Counts whole days, truncated: after 35.9 days daysGone is 35, so 0 days are left and the
        // trial has not expired; day 36 gives -1.
        long daysGone = (today - trialStart) / 86400000;
        // A clock set before the trial start counts as 36 days gone, giving -1, which reads as
        // expired.
        if (daysGone < 0) daysGone = trialDays + 1;
        return trialDays - daysGone;
    }

    public boolean isExpired() {
        long daysLeft = getDaysLeft();
        return daysLeft < 0;
    }

    public String getPlanName() {
        String result = App.getInstance().getString(R.string.trial_ver);
        int lvl = planLevel();
        if (lvl == 2) result = App.getInstance().getString(R.string.plan_pro);
        else if (lvl == 1) result = App.getInstance().getString(R.string.plan_standard);
        return result;
    }

    /**
     * Any purchase replaces the trial check, so even an expired trial has access if the employer
     * limit allows it.
     */
    public boolean hasAccess() {
        boolean result = !isExpired();
        BillingManager billing = MainActivity.getBilling();
        if (billing != null) {
            if (billing.hasPurchases()) {
                result = checkPurchaseLimit();
            }
        }
        return result;
    }

    public boolean isUnderStandardLimit() {
        // With the limit at 1, a standard user may add an employer only while none exist; other
        // plan levels are never limited.
        return (planLevel() != 1 || (new EmployerTable().getCount() < standardLimit));
    }

    public boolean checkPurchaseLimit() {
        boolean result = true;
        if (planLevel() == 1) {
            if (new EmployerTable().getCount() > standardLimit) {
                result = false;
                Toast toast = Toast.makeText(App.getInstance().getApplicationContext(),
                        App.getInstance().getApplicationContext().getString(R.string.purchases_limits),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

        return result;
    }

}
