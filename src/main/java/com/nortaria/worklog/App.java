/*
 * Sets up process-wide state at startup. It records itself for static access, applies default
 * preferences, and maps the saved theme to a night mode. It also opens the shared WorkDatabase,
 * starts the trial clock and loads currency locales. Other code reaches the context and the
 * database through the static getters.
 */
package com.nortaria.worklog;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.nortaria.worklog.database.WorkDatabase;
import com.nortaria.worklog.nortaria.CurrencyInfo;
import com.nortaria.worklog.purchase.PurchaseChecker;

public class App extends Application
{
    private static App instance = null;
    private static WorkDatabase database;

    public static App getInstance()
    {
        return instance;
    }

    /**
     * Once onCreate has set the shared database, this reopens and returns it. Before that, each
     * call opens and returns a new instance without storing it.
     */
    public static WorkDatabase getDatabase()
    {
        if (database != null)
        {
            database.open();
            return database;
        }
        else
        {
            WorkDatabase db = new WorkDatabase();
            db.open();
            return db;
        }
    }

    public static void reloadDatabase()
    {
        database = getDatabase();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        // Passing false applies the XML defaults only if they were never applied before, so stored
        // user choices are kept.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_theme", "");

        if(theme.equals(getString(R.string.theme_dark)))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
        if(theme.equals(getString(R.string.theme_light)))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);

        database=new WorkDatabase();
        database.open();

        new PurchaseChecker().initTrialStart();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        CurrencyInfo.loadLocales();
    }
}
