/*
 * Robolectric tests for the trial and purchase rules: which screen an add action opens, what the
 * purchase screen shows, and how the standard and pro plans limit employers. Each test starts
 * MainActivity first, since billing and the purchase notifier are reached through its static
 * getters. Ownership is then set with BillingClient.ownForTest, and the trial is ended by moving
 * the stored first-start time back. Screen changes are read from the next started intent, so each
 * click check sees only the activity that click launched.
 */
package com.nortaria.worklog;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.nortaria.worklog.billing.FeatureGate;
import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.employers.EmployerActivity;
import com.nortaria.worklog.jobs.JobActivity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.purchase.PurchaseActivity;
import com.nortaria.worklog.purchase.PurchaseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

    /**
     * Clicks the view, idles the looper so the click handler runs, then returns the class of the
     * activity started next, or null if none was started.
     */
    private Class<?> click(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    // moves the recorded first start 40 days back, as time passing would, and starts the app's trial check again
    private void passTrial() {
        // 40 days of 86,400,000 ms each, more than the 35 days a fresh start reports as left.
        long start = System.currentTimeMillis() - 40L * 86400000L;
        Utils.saveLongPref("onoDatum", start);
        ContentValues values = new ContentValues();
        values.put("long_value", start);
        // Row 1 of tunings holds the same start time, so both the preference and the row are moved
        // back and agree.
        App.getDatabase().update("tunings", values, "_id = ?", new String[]{"1"});
        new PurchaseChecker().initTrialStart();
    }

    private PurchaseActivity openPurchase(MainActivity main) {
        return openFromMenu(main, R.id.action_upgrade, PurchaseActivity.class).get();
    }

    private Class<?> addEmployer(MainActivity main) throws Exception {
        // Opens the catalog through TestSupport with argument 5, then reports what the floating
        // add button launches.
        showCatalog(main, 5);
        return click(main, R.id.fab);
    }

    @Test
    public void insideTrialAddingIsOpen() throws Exception {
        MainActivity main = startMain();
        // Inside the trial, adding a job goes straight to the job editor and a fresh start leaves
        // 35 days.
        assertEquals(JobActivity.class, click(main, R.id.action_add_job));
        assertTrue(new FeatureGate().isRestricted());
        assertEquals(35, new PurchaseChecker().getDaysLeft());
    }

    @Test
    public void afterTrialAddingIsRefused() throws Exception {
        MainActivity main = startMain();
        passTrial();
        // Once the trial has passed, every add action sends the user to the purchase screen
        // instead.
        assertEquals(PurchaseActivity.class, click(main, R.id.action_add_job));
        assertEquals(PurchaseActivity.class, click(main, R.id.action_add_tr));
        assertEquals(PurchaseActivity.class, click(main, R.id.action_add_by_template));
        assertFalse(new FeatureGate().isRestricted());
        // The expired state is shown in hint1 of the purchase screen.
        assertEquals(main.getString(R.string.trial_expired), text(openPurchase(main), R.id.hint1));
    }

    @Test
    public void purchaseScreenBuysNothingUntilOwned() {
        MainActivity main = startMain();
        PurchaseActivity purchase = openPurchase(main);
        // Inside the trial, hint1 shows the days left after a colon, and the standard price stays
        // empty in this run.
        assertEquals(main.getString(R.string.trialNotExpired) + ": 35", text(purchase, R.id.hint1));
        assertEquals("", text(purchase, R.id.price_standard));

        // Neither buy button grants anything on its own; both plans stay unowned and the standard
        // card stays visible.
        purchase.findViewById(R.id.buyStandard).performClick();
        purchase.findViewById(R.id.buyPro).performClick();
        assertFalse(MainActivity.getBilling().hasPurchases());
        assertFalse(MainActivity.getNotifier().hasPurchases());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.standard_card).getVisibility());

        // Recording standard ownership updates the purchase screen that is already open, hiding
        // the standard card and offering the upgrade to pro.
        BillingClient.ownForTest("standard");
        assertEquals(View.GONE, purchase.findViewById(R.id.standard_card).getVisibility());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.pro_card).getVisibility());
        assertEquals(main.getString(R.string.sub_upgrade), text(purchase, R.id.hint3));
        assertEquals(main.getString(R.string.thank_message), ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.getNotifier().isPurchased("standard"));
    }

    @Test
    public void buyAfterMainIsClosedEndsUnpaid() {
        // MainActivity is created and destroyed before the purchase screen opens, so the buy click
        // runs after main has gone.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.buyStandard).performClick();
        assertFalse(MainActivity.getBilling().isPurchased("standard"));
    }

    @Test
    public void standardAllowsOneEmployer() throws Exception {
        MainActivity main = startMain();
        BillingClient.ownForTest("standard");
        // With standard owned and no employer yet, adding opens the employer editor.
        assertEquals(EmployerActivity.class, addEmployer(main));
        new EmployerTable().add(new Employer("First", null, false, false, false, 0));
        // One employer is the standard limit, so a further add redirects to the purchase screen.
        assertEquals(PurchaseActivity.class, click(main, R.id.fab));
        assertTrue(new FeatureGate().isRestricted());

        // A second employer exceeds the standard limit: hasAccess turns false and the latest toast
        // is the limits message.
        new EmployerTable().add(new Employer("Second", null, false, false, false, 0));
        assertFalse(new FeatureGate().isRestricted());
        assertFalse(new PurchaseChecker().hasAccess());
        assertEquals(main.getString(R.string.purchases_limits), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proHasNoLimit() throws Exception {
        MainActivity main = startMain();
        BillingClient.ownForTest("pro");
        // Pro keeps the employer editor reachable even with two employers already stored.
        new EmployerTable().add(new Employer("First", null, false, false, false, 0));
        new EmployerTable().add(new Employer("Second", null, false, false, false, 0));
        assertEquals(EmployerActivity.class, addEmployer(main));
        assertTrue(new FeatureGate().isRestricted());
        assertTrue(new PurchaseChecker().hasAccess());
    }

    @Test
    public void planLabelFollowsThePlan() {
        startMain();
        assertEquals("Trial version", new PurchaseChecker().getPlanName());
        // The label follows ownership: it reads Trial version with nothing owned, and Pro once pro
        // is owned, even with standard owned too.
        BillingClient.ownForTest("standard");
        assertEquals("Standard", new PurchaseChecker().getPlanName());
        BillingClient.ownForTest("pro");
        assertEquals("Pro", new PurchaseChecker().getPlanName());
    }
}
