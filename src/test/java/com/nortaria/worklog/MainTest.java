/*
 * Robolectric tests that start the application and MainActivity and check what a fresh install
 * leaves behind: seeded database rows, default preferences and night mode, the fragment each
 * bottom tab shows, the screen each menu item opens, the dialog shown on each launch, and a schema
 * upgrade. Queries, row counts, dialog text and activity startup go through static helpers from
 * TestSupport, so the tests read the same database and shared preferences the app writes.
 * launchMessages depends on the order of its own startMain calls, because each launch rewrites the
 * stored appVersion.
 */
package com.nortaria.worklog;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;

import com.nortaria.worklog.database.WorkDatabase;
import com.nortaria.worklog.fragments.CatalogFragment;
import com.nortaria.worklog.fragments.ReportsFragment;
import com.nortaria.worklog.jobs.JobsFragment;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.about.AboutActivity;
import com.nortaria.worklog.nortaria.apps.AppsActivity;
import com.nortaria.worklog.nortaria.backups.BackupsActivity;
import com.nortaria.worklog.purchase.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void appStartLeavesDefaultRowsAndPreferences() {
        // The application object is created by Robolectric before the test runs, so its startup
        // seeding has already happened here.
        App app = (App) RuntimeEnvironment.getApplication();
        // The expected string shows query joining columns with commas and ending each row with a
        // semicolon, with rows in _id order.
        assertEquals("Day,D;Night,N;Business trip,BT;Sick leave,S;Vacation,V;Unpaid vacation,UV;Holiday,H;Day off,DO;",
                query("select name, code from time_types order by _id"));
        // Shift start times are stored as today's midnight plus an offset, e.g. 8 * 3600000 =
        // 28,800,000 ms for the day shift and 20 hours for the night shift.
        long day = Utils.startOfDay(System.currentTimeMillis());
        assertEquals("Day shift,540,60,1," + (day + 8 * 3600000L) + ";Night shift,480,60,2," + (day + 20 * 3600000L) + ";",
                query("select name, duration, breaks, timetype_id, starttime from shift_types order by _id"));
        assertEquals("mi,Miles;km,Kilometers;pc,Pieces;h,Hours;", query("select code, name from m_units order by _id"));
        assertEquals(1, count("select count(*) from tunings"));
        // The first start is recorded as a positive millisecond value under onoDatum, which the
        // trial logic in PlansTest later moves back.
        assertTrue(Utils.getPrefLong("onoDatum") > 0);
        assertEquals(app.getString(R.string.theme_auto),
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_theme", null));
        // The stored theme_auto preference is expected to have switched AppCompat to
        // MODE_NIGHT_AUTO during startup.
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.getDefaultNightMode());
        assertNotNull(CurrencyInfo.getLocaleMap());
    }

    @Test
    public void tabsPutTheirFragmentInTheContainerAndBillingStarts() {
        MainActivity main = startMain();
        assertNotNull(MainActivity.getBilling());
        assertFalse(MainActivity.getNotifier().hasPurchases());
        // tabs and fragments are parallel arrays, so the fragment class at index i is the one tab
        // i must show.
        int[] tabs = {R.id.navigation_catalogs, R.id.navigation_reports, R.id.navigation_worklog};
        Class<?>[] fragments = {CatalogFragment.class, ReportsFragment.class, JobsFragment.class};
        // The worklog fragment is shown before any tab is clicked.
        assertTrue(container(main) instanceof JobsFragment);
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The looper is idled before reading the container so the tab's fragment change has
            // been applied.
            idle();
            assertEquals(fragments[i], container(main).getClass());
        }
    }

    /**
     * Returns whatever fragment currently occupies fragment_container, or null when none is
     * attached.
     */
    private static Fragment container(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity main = startMain();
        // items and screens are parallel arrays; asSubclass fails at runtime if a listed class is
        // not an Activity.
        int[] items = {R.id.action_settings, R.id.action_backups, R.id.action_about, R.id.action_upgrade, R.id.action_more};
        Class<?>[] screens = {SettingsActivity.class, BackupsActivity.class, AboutActivity.class, PurchaseActivity.class, AppsActivity.class};
        for (int i = 0; i < items.length; i++) {
            Activity screen = openFromMenu(main, items[i], screens[i].asSubclass(Activity.class)).get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void launchMessages() {
        App app = (App) RuntimeEnvironment.getApplication();
        // the first launch shows the new-app promo, never the what's-new dialog
        startMain();
        assertTrue(dialogMessage().startsWith(app.getString(R.string.app_gt_name)));
        // The first launch stores the current version, 124, so the next launch is not treated as
        // an upgrade.
        assertEquals(124, Utils.getPrefInt("appVersion"));

        // an upgrade from an older version shows what's new once
        Utils.saveIntPref("appVersion", 123);
        // The stored 123 is lower than 124, so this launch counts as an upgrade and writes 124
        // back.
        startMain();
        assertTrue(dialogMessage().contains(". 1.24"));
        assertEquals(124, Utils.getPrefInt("appVersion"));

        // the job-template hint, while no template exists, and later the widget hint; an upgrade
        // leaves gtweb behind launchCount, since the what's-new launch didn't advance it
        Utils.saveIntPref("launchCount", 9);
        Utils.saveIntPref("gtweb", 8);
        startMain();
        assertEquals(app.getString(R.string.hint_st), dialogMessage());
        Utils.saveIntPref("launchCount", 13);
        Utils.saveIntPref("gtweb", 13);
        startMain();
        assertEquals(app.getString(R.string.hint_widget), dialogMessage());
    }

    @Test
    public void raisedSchemaVersionKeepsTheExistingFileAndItsRows() {
        // The private helper field is read by reflection so onUpgrade can be called directly from
        // the current schema version to one above it.
        SQLiteOpenHelper helper = ReflectionHelpers.getField(App.getDatabase(), "helper");
        helper.onUpgrade(helper.getWritableDatabase(), WorkDatabase.getVersion(), WorkDatabase.getVersion() + 1);
        App.getDatabase().open();
        // Two rows are the default day and night shifts seeded at startup, showing the upgrade did
        // not drop them.
        assertEquals(2, count("select count(*) from shift_types"));
    }
}
