/*
 * Main screen with two kinds of navigation. A bottom navigation bar swaps the jobs, catalog and
 * reports fragments into one container. A toolbar menu opens the settings, backups, about, upgrade
 * and more-apps screens. On create it builds the two billing objects, kept in static fields for
 * other code to fetch, and shows the jobs fragment on a fresh start. It also uses launch counters
 * stored in preferences to pick at most one startup dialog, and onDestroy releases both billing
 * objects.
 */
package com.nortaria.worklog;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.nortaria.worklog.database.JobTemplateTable;
import com.nortaria.worklog.jobs.JobsFragment;
import com.nortaria.worklog.fragments.CatalogFragment;
import com.nortaria.worklog.fragments.ReportsFragment;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.nortaria.about.AboutActivity;
import com.nortaria.worklog.nortaria.apps.AppsActivity;
import com.nortaria.worklog.nortaria.backups.BackupsActivity;
import com.nortaria.worklog.purchase.BillingManager;
import com.nortaria.worklog.purchase.PurchaseActivity;

public class MainActivity extends AppCompatActivity
{
    /**
     * Static so other screens can reach them through getBilling and getNotifier. Each onCreate
     * replaces them, and they are null until the first onCreate has assigned them.
     */
    private static BillingManager billing;
    private static com.nortaria.worklog.billing.BillingManager notifier;

    /**
     * Replaces whatever fragment is in the container. Any exception from the transaction, such as
     * committing after the state was saved, is dropped and the current fragment stays.
     */
    private void showFragment(Fragment fragment)
    {
        try
        {
            FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
            fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragTrans.replace(R.id.fragment_container, fragment);
            fragTrans.commit();
        }
        catch (Exception ignored){}
    }
    
    private BottomNavigationView.OnNavigationItemSelectedListener
            navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(MenuItem item)
        {
            // Returning false for unknown items tells the navigation view not to mark that item as
            // selected.
            boolean wasApplied = true;

            switch(item.getItemId())
            {
                case R.id.navigation_worklog:
                    showFragment(new JobsFragment());
                    break;

                case R.id.navigation_catalogs:
                    showFragment(new CatalogFragment());
                    break;

                case R.id.navigation_reports:
                    showFragment(new ReportsFragment());
                    break;

                default:
                    wasApplied=false;
                    break;
            }
            return wasApplied;
        }
    };

    public static BillingManager getBilling()
    {
        return billing;
    }
    public static com.nortaria.worklog.billing.BillingManager getNotifier()
    {
        return notifier;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);

        Utils.initAnalytics(this);

        billing = new BillingManager(MainActivity.this);

        // The fragment manager recreates the fragment of a restored instance, so the default one
        // is added only on a fresh start.
        if(savedInstanceState == null)
            showFragment(new JobsFragment());

        // On the first launch the stored version is set to 124 before the comparison, so a new
        // install skips the what's-new dialog and falls to the else branch. An update from a lower
        // stored value shows the dialog once and stores 124.
        int launchCount = Utils.incrementLaunchCount();

        if(launchCount==1)
            Utils.saveIntPref("appVersion", 124);

        if(124 > Utils.getPrefInt("appVersion"))
        {
            Utils.saveIntPref("appVersion", 124);
            String whatsnew = getString(R.string.app_version) + ". 1.24\n\n";

            whatsnew += getString(R.string.whatsnew_text);

            Utils.showSimpleDialog(this, getString(R.string.whatsnew), whatsnew);
        }
        else
        {
            // Only one dialog shows per launch. The gtweb counter rises on every launch that skips
            // what's-new, and its values 1, 10, 30 and 70 take priority. For example, a launch
            // count of 10 shows the template hint only if gtweb is not also at one of those
            // values; on a first install gtweb is 1, so the new-app dialog shows.
            int n = Utils.incrementCounter("gtweb");
            if(n == 1 || n == 10 || n ==30 || n ==70)
            {
                Utils.showGreenTimesheetDialog(this, getString(R.string.new_app), getString(R.string.app_gt_name) +
                        "\n\nhttps://new-app.example");
            }
            else
            if(launchCount == 10)
            {
                JobTemplateTable templateTable = new JobTemplateTable();
                // The template hint appears only when no job templates exist yet.
                if(templateTable.getCount()==0)
                {
                    Utils.showSimpleDialog(this, getString(R.string.hint), getString(R.string.hint_st));
                }
            }
            else
            if(launchCount == 14)
            {
                Utils.showSimpleDialog(this, getString(R.string.hint), getString(R.string.hint_widget));
            }
        }
        notifier = new com.nortaria.worklog.billing.BillingManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The billing fields are shared statics, so this releases whatever instances the most
        // recent onCreate stored.
        if(billing != null)
            billing.dispose();
        if(notifier != null)
            notifier.endConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasApplied = true;
        int id = item.getItemId();

        // Each menu target is started in its own try block, and a failure is only logged under a
        // distinct tag. The user stays on this screen and the item is still reported as handled.
        if (id == R.id.action_settings)
        {
            try
            {
                startActivity(new Intent(this, SettingsActivity.class));
            }
            catch (Exception ex)
            {
                Utils.logError("MainActivity.onOptionsItemSelected", ex);
            }
        }
        else
        if(id == R.id.action_backups)
        {
            try
            {
                startActivity(new Intent(this, BackupsActivity.class));
            }
            catch (Exception ex)
            {
                Utils.logError("MainActivity.onOptionsItemSelected2", ex);
            }
        }
        else
        if(id == R.id.action_about)
        {
            try
            {
                startActivity(new Intent(this, AboutActivity.class));
            }
            catch (Exception ex)
            {
                Utils.logError("MainActivity.onOptionsItemSelected3", ex);
            }
        }
        else
        if(id == R.id.action_upgrade)
        {
            try
            {
                startActivity(new Intent(this, PurchaseActivity.class));
            }
            catch (Exception ex)
            {
                Utils.logError("MainActivity.onOptionsItemSelected4", ex);
            }
        }
        else
        if(id == R.id.action_more)
        {
            try
            {
                startActivity(new Intent(this, AppsActivity.class));
            }
            catch (Exception ex)
            {
                Utils.logError("MainActivity.onOptionsItemSelected5", ex);
            }
        }
        else
        {
            // Unknown ids go to the superclass, whose result decides whether the item counts as
            // handled.
            wasApplied=super.onOptionsItemSelected(item);
        }

        return wasApplied;
    }
}
